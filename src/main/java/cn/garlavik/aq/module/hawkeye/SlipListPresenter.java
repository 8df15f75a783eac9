/*
 * Shows the model game's slip moves in a vertical list below one header row and moves the host
 * activity to a move when its row is tapped. The constructor inflates the list, attaches an
 * adapter that creates a new row delegate each time one is resolved, adds the header and loads the
 * moves from the model's game record.
 */
package cn.garlavik.aq.module.hawkeye;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.adapter.DelegateAdapter;
import cn.garlavik.lib.base.adapter.ItemDelegate;
import cn.garlavik.lib.base.page.BasePage;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.view.RecyclerViewEx;

public class SlipListPresenter extends BasePage<HawkEyeModel> {

    private RecyclerViewEx table;

    private DelegateAdapter<SlipMove> adapter;

    public SlipListPresenter(BaseActivity activity, HawkEyeModel model) {
        super(activity, model);

        initTable();
    }

    private void onItemClick(RecyclerView parent, int position, View view) {
        // Tap positions include the header. With one header, a tap at position 3 maps to item 2.
        // The range check drops taps on the header and any position past the last item.
        position -= adapter.getHeaderCount();

        if (position >= 0 && position < adapter.size()) {
            SlipMove move = adapter.getItem(position);
            ((HawkEyeActivity) activity).setMoveIndex(move.mNumber);
        }
    }

    private void initTable() {
        table = (RecyclerViewEx) ViewInflater.inflate(activity, R.layout.vw_slip_list).findViewById(R.id.table);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        table.setLayoutManager(layoutManager);
        table.setNestedScrollingEnabled(false);

        adapter = new DelegateAdapter<SlipMove>(table, false) {
            @NonNull
            @Override
            public ItemDelegate<SlipMove> resolveDelegate(Object o) {
                // A new delegate each time, since each one keeps its row's views in its own
                // fields.
                return new SlipMoveViewHolder();
            }
        };
        table.setAdapter(adapter);
        table.setOnItemClickListener((parent, position, view) -> onItemClick(parent, position, view));

        View headerView = ViewInflater.inflate(activity, R.layout.item_slip_move_header);
        // The header is counted by getHeaderCount, which onItemClick subtracts from each tap
        // position.
        adapter.addHeader(headerView);

        loadMoves();
    }

    private void loadMoves() {
        // model.sgf must already be set when the presenter is constructed.
        adapter.setItems(model.sgf.mSlipMoves);
    }

    public View getView() {
        return table;
    }

    public String getTitle() {
        return getString(R.string.tab_title_slips);
    }
}
