// Stands in for the IndicatorSeekBar library's listener (com.github.warkiz.widget:indicatorseekbar,
// not served): the callbacks the app overrides.
package com.warkiz.widget;

public interface OnSeekChangeListener {

    /**
     * The progress changed, by the user or by setProgress.
     */
    void onSeeking(SeekParams seekParams);

    void onStartTracking(IndicatorSeekBar seekBar);

    /**
     * The user let go of the bar.
     */
    void onStopTracking(IndicatorSeekBar seekBar);
}
