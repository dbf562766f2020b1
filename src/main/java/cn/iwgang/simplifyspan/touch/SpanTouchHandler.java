/*
 * LinkMovementMethod for TextViews whose text holds PressableSpan spans, shared through one lazily
 * created instance. Down marks the span under the finger pressed and selects its text; moving off
 * that span drops the press; any other action, such as up or cancel, clears press and selection
 * and hands the event to LinkMovementMethod only if a press survived, which is where a link click
 * can fire. Every event reports as consumed.
 */
package cn.iwgang.simplifyspan.touch;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.iwgang.simplifyspan.customspan.PressableSpan;

public final class SpanTouchHandler extends LinkMovementMethod {
    private static SpanTouchHandler getInstance;

    public static SpanTouchHandler obtain() {
        // Created on first call and reused, so pressedSpan is shared by every TextView using this
        // handler.
        if (getInstance == null) {
            getInstance = new SpanTouchHandler();
        }
        return getInstance;
    }

    private PressableSpan pressedSpan;

    @Override
    public final boolean onTouchEvent(TextView widget, Spannable buffer,
                                      MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressedSpan = findSpanAt(widget, buffer, event);
            if (pressedSpan != null) {
                pressedSpan.setPressed(true);
                Selection.setSelection(buffer,
                        buffer.getSpanStart(pressedSpan),
                        buffer.getSpanEnd(pressedSpan));
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            PressableSpan touchedSpan = findSpanAt(widget, buffer, event);
            // Moving inside the same span keeps the press; down on a link, a drag off it, then up
            // gives no click.
            if (pressedSpan != null && touchedSpan != pressedSpan) {
                pressedSpan.setPressed(false);
                pressedSpan = null;
                Selection.removeSelection(buffer);
            }
        } else {
            if (pressedSpan != null) {
                pressedSpan.setPressed(false);
                super.onTouchEvent(widget, buffer, event);
            }
            pressedSpan = null;
            Selection.removeSelection(buffer);
        }
        return true;
    }

    private static PressableSpan findSpanAt(TextView widget, Spannable buffer, MotionEvent event) {
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();

        // View coordinates become layout coordinates: a touch at x 50 with total left padding 10
        // and scroll 0 maps to 40.
        touchX -= widget.getTotalPaddingLeft();
        touchY -= widget.getTotalPaddingTop();

        touchX += widget.getScrollX();
        touchY += widget.getScrollY();

        final Layout layout = widget.getLayout();
        final int line = layout.getLineForVertical(touchY);
        final int offset = layout.getOffsetForHorizontal(line, touchX);

        // A zero-width range finds spans covering that offset; when several overlap, the first
        // returned is used.
        PressableSpan targets[] = buffer.getSpans(offset, offset, PressableSpan.class);

        return targets.length > 0 ? targets[0] : null;
    }
}
