/*
 * Wires the hawk_eye button to log a tracking event and open HawkEyeListActivity with the SGF last
 * given to setSgf. The button is looked up in the fragment's content view when a fragment is
 * given, and otherwise in the activity.
 */
package cn.garlavik.aq.module.main;

import android.view.View;

import cn.garlavik.aq.R;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.module.common.EventTracker;
import cn.garlavik.aq.module.hawkeye.HawkEyeListActivity;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseFragment;
import cn.garlavik.lib.base.helper.BaseHelper;

/**
 * 神之眼模式入口按钮
 */
public class HawkEyeButtonHelper extends BaseHelper {

  /**
   * This stays null until setSgf is called, and a tap before then passes null to
   * HawkEyeListActivity.start.
   */
  private SGF sgf;

  public HawkEyeButtonHelper(BaseActivity activity, BaseFragment model) {
    super(activity, model);
    bindButton();
  }

  private void bindButton() {
    if (model != null) {
      model.getContentView().findViewById(R.id.hawk_eye).setOnClickListener(this::onHawkEyeClick);
    } else {
      activity.findViewById(R.id.hawk_eye).setOnClickListener(this::onHawkEyeClick);
    }
  }

  private void onHawkEyeClick(View v) {
    EventTracker.trackEvent(activity, "3_AI_HAWK_EYE");
    HawkEyeListActivity.start(activity, sgf);
  }

  public void setSgf(SGF sgf) {
    this.sgf = sgf;
  }
}
