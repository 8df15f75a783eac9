package cn.garlavik.aq.module.common;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import cn.garlavik.aq.module.main.GoThemeManager;
import cn.garlavik.aq.res.ResourceIds;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.mvp.BasePresenter;

public class CommonSettingsPresenter extends BasePresenter<GameContext> {

    public CommonSettingsPresenter(BaseActivity activity, GameContext context) {
        super(activity, context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1234 must match the request code used when the settings screen is opened below.
        if (requestCode == 1234) {
            if (context.settingsPanel != null) {
                // Settings panel mode 2 shows the panel; any other mode hides it.
                if (AppSettings.getSettingsPanelMode() == 2) {
                    context.settingsPanel.setVisibility(View.VISIBLE);
                } else {
                    context.settingsPanel.setVisibility(View.GONE);
                }
            }
            context.boardView.setDrawNumberStyle(AppSettings.getDrawNumberStyle());
            // Stone space modes 0, 1 and 2 map to gaps of 0, 2 and 4. Any other value leaves the
            // current gap unchanged.
            switch (AppSettings.getStoneSpaceMode()) {
                case 0:
                    context.boardView.setStoneSpace(0);
                    break;
                case 1:
                    context.boardView.setStoneSpace(2);
                    break;
                case 2:
                    context.boardView.setStoneSpace(4);
                    break;
            }
            context.boardView.setGoTheme(GoThemeManager.getInstance().getTheme(AppSettings.getGoTheme()));
            context.boardView.setDisplayCoordinate(AppSettings.isDisplayCoordinate());
            context.showMoveNumber = AppSettings.isShowMoveNumber();
            context.showMarkup = AppSettings.isShowMarkup();
            // The heat and terrain maps follow the board's coordinate setting, and either may not
            // exist.
            if (context.heatMapView != null) {
                context.heatMapView.setDisplayCoordinate(context.boardView.isDisplayCoordinate());
            }
            if (context.terrainMapView != null) {
                context.terrainMapView.setDisplayCoordinate(context.boardView.isDisplayCoordinate());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ResourceIds.IdRes.action_common_settings) {
            Intent intent = new Intent(activity, CommonSettingsActivity.class);
            activity.startActivityForResult(intent, 1234);
            EventTracker.onEvent(activity, "3_COMMON_SETTINGS");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
