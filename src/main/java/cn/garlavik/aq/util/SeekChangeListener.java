package cn.garlavik.aq.util;

import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

/**
 * An IndicatorSeekBar listener whose callbacks do nothing, so callers override only the ones
 * they need.
 */
public abstract class SeekChangeListener implements OnSeekChangeListener {

    /**
     * The class is abstract with no abstract method, so it is only used through a subclass.
     */
    @Override
    public void onSeeking(SeekParams seekParams) {
    }

    @Override
    public void onStartTracking(IndicatorSeekBar seekBar) {
    }

    @Override
    public void onStopTracking(IndicatorSeekBar seekBar) {
    }
}
