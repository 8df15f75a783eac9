/*
 * A horizontal row of a minus button, a number-only EditText that takes the spare width, and a
 * plus button. Both buttons read the current value through getNumber and write the stepped value
 * back through setNumber. Typed text and button presses therefore share the field's text as their
 * only state.
 */
package cn.garlavik.aq.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A whole-number field between a minus and a plus button that step it by one, not below 0.
 */
public class PlusMinusEditText extends LinearLayout {

    private EditText editText;

    public PlusMinusEditText(Context context) {
        this(context, null);
    }

    public PlusMinusEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        Button minus = new Button(context);
        minus.setText("-");
        // Clamped at 0: with the field at 0, empty or unparsable, minus leaves it at 0.
        minus.setOnClickListener(v -> setNumber(Math.max(0, getNumber() - 1)));
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setGravity(Gravity.CENTER);
        editText.setText("0");
        Button plus = new Button(context);
        plus.setText("+");
        plus.setOnClickListener(v -> setNumber(getNumber() + 1));
        addView(minus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 lets the field fill whatever width the two buttons leave.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(plus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The typed number, 0 when the field is empty or not a number.
     */
    public int getNumber() {
        try {
            // Text too large for an int also fails to parse and reads as 0.
            return Integer.parseInt(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setNumber(int number) {
        editText.setText(String.valueOf(number));
    }
}
