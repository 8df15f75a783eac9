/*
 * Shows the settings screen, loads each control from the values stored in AppSettings, and then
 * attaches listeners that write user changes back to AppSettings. The theme pager's page index and
 * the spinners' item positions are stored directly as the setting values. When the page becomes
 * visible again, every control is reloaded from AppSettings. When the view is destroyed, the
 * stored settings are sent as analytics events. The ad banner is created with the view and follows
 * the fragment's lazy-load, pause, resume and destroy callbacks.
 */
package cn.garlavik.aq.module.main;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.garlavik.aq.resources.R;
import cn.garlavik.aq.module.advertise.AdBanner;
import cn.garlavik.aq.module.common.AppSettings;
import cn.garlavik.aq.module.common.EventTracker;
import cn.garlavik.lib.base.BaseFragment;
import cn.garlavik.lib.base.util.DeviceUtil;
import cn.garlavik.lib.board.theme.GoTheme;

import java.util.HashMap;
import java.util.Map;

public class FragmentSettings extends BaseFragment {
    /**
     * These view fields are null until onViewCreated assigns them, which is why setUserVisibleHint
     * checks the content view before using them.
     */
    private Spinner moveTypeSpinner;
    private Spinner moveNumberShowSpinner;
    private Spinner stoneSizeSpinner;
    private CheckBox displayCoordinatesBox;
    private CheckBox moveSoundEnableBox;
    private CheckBox takeSoundEnableBox;
    private AdBanner adBanner;

    private ViewPager themePager;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view) {
        TextView chooseTheme = view.findViewById(R.id.choose_theme);
        // The heading is set from the stored theme before the pager exists, so it is correct even
        // before any page is selected.
        updateThemeText(chooseTheme);

        themePager = view.findViewById(R.id.theme_pager);
        // Pages follow the order of the manager's theme list, so a page position is the same index
        // that getTheme later resolves.
        GoThemePagerAdapter adapter = new GoThemePagerAdapter(getContext(), GoThemeManager.getInstance().getThemes());
        themePager.setAdapter(adapter);
        // Converts 15dp to pixels for the current screen density; for example, a density of 2.0
        // gives a 30px gap between pages.
        themePager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
        // The pager is positioned before the page listener is added, so restoring the saved theme
        // does not call setThemeStyle.
        themePager.setCurrentItem(AppSettings.getThemeStyle());
        themePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stores the page index as the theme style and refreshes the heading from it;
                // reportSettings later reads the same index.
                AppSettings.setThemeStyle(position);
                updateThemeText(chooseTheme);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        moveTypeSpinner = view.findViewById(R.id.move_type);
        // The stored value is used as the item position, so its range must match the spinner's
        // entries; the selection is made without animation and before the listener is attached.
        moveTypeSpinner.setSelection(AppSettings.getMoveWay(), false);
        moveTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppSettings.setMoveWay(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        moveNumberShowSpinner = view.findViewById(R.id.move_number_show);
        moveNumberShowSpinner.setSelection(AppSettings.getDrawNumberStyle(), false);
        moveNumberShowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppSettings.setDrawNumberStyle(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        stoneSizeSpinner = view.findViewById(R.id.stone_size);
        stoneSizeSpinner.setSelection(AppSettings.getStoneSize(), false);
        stoneSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppSettings.setStoneSize(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        displayCoordinatesBox = view.findViewById(R.id.display_coordinates);
        displayCoordinatesBox.setChecked(AppSettings.isDisplayCoordinates());
        // Method references to static handlers are enough here, because the handlers only write
        // AppSettings and do not touch fragment state.
        displayCoordinatesBox.setOnCheckedChangeListener(FragmentSettings::onDisplayCoordinatesChanged);

        moveSoundEnableBox = view.findViewById(R.id.move_sound_enable);
        moveSoundEnableBox.setChecked(AppSettings.isPutStoneSoundEnable());
        moveSoundEnableBox.setOnCheckedChangeListener(FragmentSettings::onMoveSoundEnableChanged);

        takeSoundEnableBox = view.findViewById(R.id.take_sound_enable);
        takeSoundEnableBox.setChecked(AppSettings.isTakeStoneSoundEnable());
        takeSoundEnableBox.setOnCheckedChangeListener(FragmentSettings::onTakeSoundEnableChanged);

        // Built last, after the views, and looked up through getContentView() rather than the view passed
        // in.
        adBanner = new AdBanner(hostActivity, getContentView().findViewById(R.id.ad_container), "YOUR_APP_ID",
                "YOUR_AD_UNIT_ID", 5);
    }

    /**
     * Resolves the theme from the stored style index rather than from the pager, so it reflects
     * whatever was saved last.
     */
    private void updateThemeText(TextView textView) {
        GoTheme theme = GoThemeManager.getInstance().getTheme(AppSettings.getThemeStyle());
        // The theme's name is shown for the default language and its englishName for any other.
        String current = DeviceUtil.isDefaultLanguage() ? theme.name : theme.englishName;
        // The chosen name is substituted into the placeholder of the choose_theme string resource.
        textView.setText(String.format(getString(R.string.choose_theme), current));
    }

    @Override
    protected void onLazyLoad() {
        // Depends on onViewCreated having already created adBanner before the lazy load runs.
        adBanner.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs each time the view is torn down, so it reports the settings as stored at that
        // moment, and it runs before the banner is released.
        reportSettings();

        adBanner.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        adBanner.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        adBanner.onResume();
    }

    /**
     * This hint can arrive before the view exists, even once the fragment is added; the content
     * view guards the view fields, which onViewCreated assigns.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Reloads every control when the page is shown again. The listeners are attached by now,
        // so a control whose value changes here writes that same value back to AppSettings;
        // setCurrentItem triggers onPageSelected only if the page actually differs.
        if (getContentView() != null && isVisibleToUser) {
            themePager.setCurrentItem(AppSettings.getThemeStyle());
            moveTypeSpinner.setSelection(AppSettings.getMoveWay(), false);
            moveNumberShowSpinner.setSelection(AppSettings.getDrawNumberStyle(), false);
            stoneSizeSpinner.setSelection(AppSettings.getStoneSize(), false);
            displayCoordinatesBox.setChecked(AppSettings.isDisplayCoordinates());
            moveSoundEnableBox.setChecked(AppSettings.isPutStoneSoundEnable());
            takeSoundEnableBox.setChecked(AppSettings.isTakeStoneSoundEnable());
        }
    }

    // Sends the current settings as analytics events
    private void reportSettings() {
        // A fresh map is built for each event, and values are read from AppSettings, not from the
        // views. Integers become decimal strings and booleans become "true" or "false"; for
        // example, a stone size of 2 is sent as "2".
        Map<String, String> map = new HashMap<>();
        // Always reports the theme's name field, whichever language is in use.
        map.put("Name", GoThemeManager.getInstance().getTheme(AppSettings.getThemeStyle()).name);
        EventTracker.trackEventWithProps(getContext(), "3_CHOOSE_THEME", map);

        map = new HashMap<>();
        map.put("Type", String.valueOf(AppSettings.getMoveWay()));
        EventTracker.trackEventWithProps(getContext(), "3_INPUT_METHOD", map);

        map = new HashMap<>();
        map.put("Type", String.valueOf(AppSettings.getDrawNumberStyle()));
        EventTracker.trackEventWithProps(getContext(), "3_STONE_NUMBER", map);

        map = new HashMap<>();
        map.put("Type", String.valueOf(AppSettings.getStoneSize()));
        EventTracker.trackEventWithProps(getContext(), "3_STONE_SIZE", map);

        map = new HashMap<>();
        map.put("Enable", String.valueOf(AppSettings.isDisplayCoordinates()));
        EventTracker.trackEventWithProps(getContext(), "3_DISPLAY_COORDINATES", map);

        map = new HashMap<>();
        map.put("Enable", String.valueOf(AppSettings.isPutStoneSoundEnable()));
        EventTracker.trackEventWithProps(getContext(), "3_MOVE_SOUND_ENABLE", map);

        map = new HashMap<>();
        map.put("Enable", String.valueOf(AppSettings.isTakeStoneSoundEnable()));
        EventTracker.trackEventWithProps(getContext(), "3_TAKE_SOUND_ENABLE", map);
    }

    /**
     * Each of these three handlers ignores the button and persists only the new checked state.
     */
    private static void onDisplayCoordinatesChanged(CompoundButton buttonView, boolean isChecked) {
        AppSettings.setDisplayCoordinates(isChecked);
    }

    private static void onMoveSoundEnableChanged(CompoundButton buttonView, boolean isChecked) {
        AppSettings.setPutStoneSoundEnable(isChecked);
    }

    private static void onTakeSoundEnableChanged(CompoundButton buttonView, boolean isChecked) {
        AppSettings.setTakeStoneSoundEnable(isChecked);
    }
}
