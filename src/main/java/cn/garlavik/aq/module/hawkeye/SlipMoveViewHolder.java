/*
 * Fills one slip-list row with the move number, board coordinate, color name and value.
 * initViewWithAdapter caches the four text views in fields, so it must run before bindData, and
 * each instance serves one row.
 */
package cn.garlavik.aq.module.hawkeye;

import android.view.View;
import android.widget.TextView;

import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.adapter.DelegateResolver;
import cn.garlavik.lib.base.adapter.ItemDelegate;
import cn.garlavik.lib.base.util.NumberUtil;

public class SlipMoveViewHolder implements ItemDelegate<SlipMove> {

    private TextView numberView;
    private TextView positionView;
    private TextView colorView;
    private TextView valueView;

    @Override
    public int getLayoutRes() {
        return R.layout.item_slip_move;
    }

    @Override
    public void initViewWithAdapter(View convertView, DelegateResolver<SlipMove> resolver) {
        numberView = convertView.findViewById(R.id.number);
        positionView = convertView.findViewById(R.id.position);
        colorView = convertView.findViewById(R.id.color);
        valueView = convertView.findViewById(R.id.value);
    }

    @Override
    public void bindData(SlipMove data, int position) {
        numberView.setText(String.valueOf(data.mNumber));
        positionView.setText(data.mCoordinate);
        // Color code 1 shows the black label; any other code shows the white label.
        String color = data.mColor == 1 ? colorView.getResources().getString(R.string.black) : colorView.getResources().getString(R.string.white);
        colorView.setText(color);
        // The value is shown to three decimal places, with no sign added.
        valueView.setText(NumberUtil.format(data.mValue, 3));
    }
}
