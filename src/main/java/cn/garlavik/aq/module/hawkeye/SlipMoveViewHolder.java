package cn.garlavik.aq.module.hawkeye;

import android.view.View;
import android.widget.TextView;

import cn.garlavik.aq.res.ResourceIds.IdRes;
import cn.garlavik.aq.res.ResourceIds.LayoutRes;
import cn.garlavik.aq.res.ResourceIds.StringRes;
import cn.garlavik.lib.base.adapter.DelegateResolver;
import cn.garlavik.lib.base.adapter.ItemDelegate;
import cn.garlavik.lib.base.util.NumberUtil;

/**
 * List row for one slip move: its move number, coordinate, colour and value.
 */
public class SlipMoveViewHolder implements ItemDelegate<SlipMove> {

    private TextView numberView;
    private TextView positionView;
    private TextView colorView;
    private TextView valueView;

    @Override
    public int getLayoutRes() {
        return LayoutRes.item_slip_move;
    }

    @Override
    public void initViewWithAdapter(View convertView, DelegateResolver<SlipMove> resolver) {
        numberView = convertView.findViewById(IdRes.number);
        positionView = convertView.findViewById(IdRes.position);
        colorView = convertView.findViewById(IdRes.color);
        valueView = convertView.findViewById(IdRes.value);
    }

    @Override
    public void bindData(SlipMove data, int position) {
        numberView.setText(String.valueOf(data.mNumber));
        positionView.setText(data.mCoordinate);
        // A colour of 1 is shown as black, and any other value as white.
        String color = data.mColor == 1 ? colorView.getResources().getString(StringRes.black) : colorView.getResources().getString(StringRes.white);
        colorView.setText(color);
        // The value is shown with three decimal places.
        valueView.setText(NumberUtil.format(data.mValue, 3));
    }
}
