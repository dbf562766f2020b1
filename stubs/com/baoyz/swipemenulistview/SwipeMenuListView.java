// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview): a ListView whose rows get a menu of
// buttons built by the SwipeMenuCreator. Dragging or flinging a row to the left opens its menu
// (dragging it back, or touching another row, closes it); a button tap goes to the
// OnMenuItemClickListener with the row's adapter position, the menu and the button index.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private float mStartOffset;
    private SwipeMenuLayout mTouchView;
    private SwipeMenuLayout mOpenView;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinFlingVelocity;

    public interface OnMenuItemClickListener {
        /** Returns true to keep the menu open after the tap. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public SwipeMenuListView(Context context) {
        super(context);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(this, adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.mMenuCreator = menuCreator;
    }

    public SwipeMenuCreator getMenuCreator() {
        return mMenuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.mOnMenuItemClickListener = onMenuItemClickListener;
    }

    public OnMenuItemClickListener getOnMenuItemClickListener() {
        return mOnMenuItemClickListener;
    }

    /** Opens the menu of the row at this adapter position, if the row is on screen. */
    public void smoothOpenMenu(int position) {
        SwipeMenuLayout layout = findLayout(position + getHeaderViewsCount());
        if (layout != null) {
            if (mOpenView != null && mOpenView != layout) {
                mOpenView.closeMenu();
            }
            layout.openMenu();
            mOpenView = layout;
        }
    }

    private SwipeMenuLayout findLayout(int listPosition) {
        View child = getChildAt(listPosition - getFirstVisiblePosition());
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchView != null && isHorizontalDrag(ev)) {
                    mSwiping = true;
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchView != null && (mSwiping || isHorizontalDrag(ev))) {
                    mSwiping = true;
                    mTouchView.swipeTo(mStartOffset + ev.getX() - mDownX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping && mTouchView != null) {
                    finishSwipe();
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    mSwiping = false;
                    return true;
                }
                mSwiping = false;
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mSwiping = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
        int position = pointToPosition((int) mDownX, (int) mDownY);
        mTouchView = position == INVALID_POSITION ? null : findLayout(position);
        if (mOpenView != null && mOpenView != mTouchView) {
            mOpenView.closeMenu();
            mOpenView = null;
        }
        mStartOffset = mTouchView == null ? 0 : mTouchView.getSwipeOffset();
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        return dx > mTouchSlop && dx > dy;
    }

    private void finishSwipe() {
        float velocity = 0;
        if (mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000);
            velocity = mVelocityTracker.getXVelocity();
        }
        boolean open;
        if (Math.abs(velocity) > mMinFlingVelocity) {
            open = velocity < 0;
        } else {
            open = -mTouchView.getSwipeOffset() > mTouchView.getMenuWidth() / 2f;
        }
        if (open) {
            mTouchView.openMenu();
            mOpenView = mTouchView;
        } else {
            mTouchView.closeMenu();
            if (mOpenView == mTouchView) {
                mOpenView = null;
            }
        }
    }
}
