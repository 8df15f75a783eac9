/*
 * Binds a game record to a row of the live-games list, filling the layout's text views and two
 * player avatars. initViewWithAdapter looks up the views once and keeps them in fields, and
 * bindData then fills them for each record, so it must run first. Every view is set on each bind,
 * including the result colour and the case with no extra data, so a reused row keeps nothing from
 * the record it showed before.
 */
package cn.garlavik.aq.module.main;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.garlavik.aq.AQApplication;
import cn.garlavik.aq.R;
import cn.garlavik.aq.common.crawler.yike.LiveSGF;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.lib.base.adapter.DelegateResolver;
import cn.garlavik.lib.base.adapter.ItemDelegate;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class LiveSgfItemHolder implements ItemDelegate<SGF> {
    private TextView gameName;
    private TextView blackName;
    private ImageView blackHead;
    private TextView whiteName;
    private ImageView whiteHead;
    private TextView result;
    private TextView moveCount;
    private TextView date;

    @Override
    public int getLayoutRes() {
        return R.layout.vw_live_sgf_item;
    }

    @Override
    public void initViewWithAdapter(View view, DelegateResolver<SGF> resolver) {
        gameName = view.findViewById(R.id.game_name);
        blackName = view.findViewById(R.id.black_name);
        blackHead = view.findViewById(R.id.black_head);
        whiteName = view.findViewById(R.id.white_name);
        whiteHead = view.findViewById(R.id.white_head);
        result = view.findViewById(R.id.result);
        moveCount = view.findViewById(R.id.move_count);
        date = view.findViewById(R.id.date);
    }

    @Override
    public void bindData(SGF sgf, int position) {
        gameName.setText(sgf.getGameName());
        blackName.setText(sgf.mBlackPlayer);
        whiteName.setText(sgf.mWhitePlayer);
        result.setText(sgf.mResult);
        // The result text sets the colour. It is red when it equals the localised on-live status
        // and blue when it equals the notice status. Any other value is dark grey, including null,
        // because equals on the resource string returns false for null.
        if (AQApplication.instance.getString(R.string.status_on_live).equals(sgf.mResult)) {
            result.setTextColor(Color.RED);
        } else if (AQApplication.instance.getString(R.string.status_live_notice).equals(sgf.mResult)) {
            result.setTextColor(Color.BLUE);
        } else {
            result.setTextColor(Color.parseColor("#FF303030"));
        }

        // mExtra must be null or a LiveSGF; any other type throws ClassCastException at this cast.
        LiveSGF extra = (LiveSGF) sgf.mExtra;
        // Without extra data the avatars go back to the placeholder and the move count is cleared,
        // so a recycled row does not show the previous game's values.
        if (extra != null) {
            // Glide shows the account-circle placeholder while the face loads, and crops the
            // loaded image to a circle.
            Glide.with(blackHead.getContext()).load(extra.getBlackFace())
                    .apply(new RequestOptions().placeholder(R.drawable.ic_account_circle_black_24dp).circleCrop()).into(blackHead);
            Glide.with(whiteHead.getContext()).load(extra.getWhiteFace())
                    .apply(new RequestOptions().placeholder(R.drawable.ic_account_circle_black_24dp).circleCrop()).into(whiteHead);

            // The move count comes from the move_number string resource, formatted with the
            // extra's hand count.
            moveCount.setText(AQApplication.instance.getString(R.string.move_number, extra.getHandsCount()));
        } else {
            // Clearing any pending Glide load first keeps an earlier request for this view from
            // later overwriting the placeholder set below.
            Glide.with(blackHead.getContext()).clear(blackHead);
            Glide.with(whiteHead.getContext()).clear(whiteHead);
            blackHead.setImageResource(R.drawable.ic_account_circle_black_24dp);
            whiteHead.setImageResource(R.drawable.ic_account_circle_black_24dp);
            moveCount.setText("");
        }
        date.setText(sgf.mDate);
    }
}
