package cn.gartezo.app.common.view.scrollable_layout;

import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;

/**
 * Tells ScrollableLayout whether the page below its header is scrolled to its top.
 */
public class ScrollableHelper {

    /**
     * A page below the header; it hands out the view that scrolls.
     */
    public interface ScrollableChild {
        View getScrollableView();
    }

    /** the page shown now */
    public ScrollableChild currentScrollableContainer;

    public boolean isTop() {
        View view = currentScrollableContainer == null ? null : currentScrollableContainer.getScrollableView();
        if (view == null) {
            return true;
        }
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            if (list.getChildCount() == 0) {
                return true;
            }
            return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
        }
        if (view instanceof ScrollView || view instanceof WebView) {
            return view.getScrollY() <= 0;
        }
        return !view.canScrollVertically(-1);
    }
}
