/*
 * Opens the common settings screen from its menu item under request code 1234. When that request
 * returns, every stored setting is read again and applied to the board, the confirm button, the
 * sounds and any heat or terrain map. The values are reapplied whatever the result code is.
 */
package cn.garlavik.aq.module.common;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import cn.garlavik.aq.module.main.GoThemeManager;
import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.mvp.BasePresenter;

public class CommonSettingsPresenter extends BasePresenter<GameContext> {

    public CommonSettingsPresenter(BaseActivity activity, GameContext model) {
        super(activity, model);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must match the request code used in onMenuItemSelected.
        if (requestCode == 1234) {
            if (model.confirmButton != null) {
                // Move way 2 shows the confirm button; any other way hides it.
                if (AppSettings.getMoveWay() == 2) {
                    model.confirmButton.setVisibility(View.VISIBLE);
                } else {
                    model.confirmButton.setVisibility(View.GONE);
                }
            }
            model.boardView.setDrawNumberStyle(AppSettings.getDrawNumberStyle());
            // Stone size 0, 1 or 2 sets a stone spacing of 0, 2 or 4. Any other value leaves the
            // current spacing unchanged.
            switch (AppSettings.getStoneSize()) {
                case 0:
                    model.boardView.setStoneSpace(0);
                    break;
                case 1:
                    model.boardView.setStoneSpace(2);
                    break;
                case 2:
                    model.boardView.setStoneSpace(4);
                    break;
            }
            model.boardView.setGoTheme(GoThemeManager.getInstance().getTheme(AppSettings.getThemeStyle()));
            model.boardView.setDisplayCoordinate(AppSettings.isDisplayCoordinates());
            model.moveSoundOn = AppSettings.isPutStoneSoundEnable();
            model.captureSoundOn = AppSettings.isTakeStoneSoundEnable();
            // These maps may be absent on a given screen, and each one follows the board's
            // coordinate setting.
            if (model.heatMapView != null) {
                model.heatMapView.setDisplayCoordinate(model.boardView.isDisplayCoordinate());
            }
            if (model.terrainMapView != null) {
                model.terrainMapView.setDisplayCoordinate(model.boardView.isDisplayCoordinate());
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_common_settings) {
            Intent intent = new Intent(activity, CommonSettingsActivity.class);
            activity.startActivityForResult(intent, 1234);
            EventTracker.trackEvent(activity, "3_COMMON_SETTINGS");
            return true;
        }
        return super.onMenuItemSelected(item);
    }

}
