// Stand-in for simonvt's NumberPicker backport (net.simonvt.numberpicker): the platform's
// android.widget.NumberPicker, which has the same API (setMinValue, setMaxValue, setValue, getValue).
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
