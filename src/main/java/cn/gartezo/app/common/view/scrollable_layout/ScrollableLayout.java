/*
 * Collapses the header before the content can scroll, and expands it again on a downward drag, by
 * scrolling the whole layout. dispatchTouchEvent claims vertical drags past the touch slop while
 * the header can still move, routes them through scrollBy and scrollTo, and cancels the children's
 * gesture. scrollBy and scrollTo clamp to minY..maxY and keep currentY equal to the scroll
 * position. onMeasure sets maxY from the header's height.
 */
package cn.gartezo.app.common.view.scrollable_layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical layout whose first child is a header that scrolls away before the page below it
 * (the helper's current ScrollableChild) scrolls. currentY runs from minY (header fully shown)
 * to the header's height (header gone).
 */
public class ScrollableLayout extends LinearLayout {

    public ScrollableHelper helper = new ScrollableHelper();
    public int currentY;
    public int minY = 0;
    public int maxY = 0;
    /** whether the current gesture started on the header */
    public boolean touchOnHeader;

    private final int touchSlop;
    private float downY;
    private float lastY;
    private boolean dragging;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ScrollableHelper getHelper() {
        return helper;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View header = getChildAt(0);
        if (header != null) {
            // The header is measured with an unbounded height, so maxY is its full natural height.
            measureChildWithMargins(header, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
            maxY = header.getMeasuredHeight();
        }
        // The pages get the whole height once the header has scrolled away.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) + maxY, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = y;
                dragging = false;
                // ev.getY() ignores this view's scroll, so adding currentY gives the content
                // position. For example, currentY 100, maxY 300 and y 150 give 250, which is on
                // the header.
                touchOnHeader = y + currentY < maxY;
                break;
            case MotionEvent.ACTION_MOVE:
                // deltaY is positive when the finger moves up. lastY is updated even before the
                // slop is passed, so movement within the slop never scrolls.
                float deltaY = lastY - y;
                lastY = y;
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    boolean collapse = deltaY > 0 && currentY < maxY;
                    boolean expand = deltaY < 0 && currentY > minY && (touchOnHeader || helper.isTop());
                    if (collapse || expand) {
                        scrollBy(0, (int) deltaY);
                        // The children get a copy marked ACTION_CANCEL so they drop their own
                        // press or scroll while this layout consumes the move.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        return true;
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Because of the clamp, an overshooting delta just stops at the edge: currentY 290 with
        // maxY 300 and scrollBy 25 ends at 300.
        y = Math.max(minY, Math.min(maxY, y));
        currentY = y;
        super.scrollTo(x, y);
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollTo(0, currentY + y);
    }
}
