/*
 * Gives a SimpleDraweeView a pressed-state gray tint: a touch-down puts a gray MULTIPLY color
 * filter on the drawable shown at that moment, and a release or cancel removes it. Whatever the
 * action, the event still goes to the superclass handler, so clicks and its return value behave as
 * before.
 */
package cn.gartezo.app.common.view.nine_grid_view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 按下时显示灰色滤镜的DraweeView
 */
public class TouchFilterDraweeView extends SimpleDraweeView {
    public TouchFilterDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TouchFilterDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchFilterDraweeView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Drawable drawable = getDrawable();
                if (drawable != null) {
                    // The gray factor dims the image but keeps its colors visible.
                    drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                }
                break;
            case MotionEvent.ACTION_UP:
            // Clearing on cancel stops the tint from sticking when the touch is stolen, e.g. by a
            // parent that starts scrolling.
            case MotionEvent.ACTION_CANCEL:
                Drawable drawable2 = getDrawable();
                if (drawable2 != null) {
                    drawable2.clearColorFilter();
                }
                break;
        }
        // Returning the superclass result keeps the usual rule that later events of the gesture
        // arrive only if the view accepted the down event.
        return super.onTouchEvent(event);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
