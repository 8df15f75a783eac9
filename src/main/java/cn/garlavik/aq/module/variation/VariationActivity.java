package cn.garlavik.aq.module.variation;

import android.content.Intent;

import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.aq.module.live.LiveVariationActivity;
import cn.garlavik.lib.base.BaseActivity;

/**
 * An engine candidate's line on its own board: the live variation screen, titled with the
 * candidate's point.
 */
public class VariationActivity extends LiveVariationActivity {

    /**
     * before is the position the candidate is played on, after the position at the line's end.
     */
    public static void start(BaseActivity activity, AnalyseMove move, FeatureBoard before, FeatureBoard after) {
        // Without an end position there is no line to show, so nothing starts. move must not be
        // null.
        if (after == null) {
            return;
        }
        Intent intent = new Intent(activity, VariationActivity.class);
        // The candidate's coordinate becomes the screen's title.
        intent.putExtra(KEY_NAME, move.mCoordinate);
        intent.putExtra(KEY_ORIGINAL, before);
        intent.putExtra(KEY_VARIATION, after);
        activity.startActivity(intent);
    }
}
