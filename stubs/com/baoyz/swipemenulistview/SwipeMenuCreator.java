// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview): the callback that fills each row's menu.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    /**
     * Called once for every row view the list builds; menu.getViewType() is the row's adapter
     * view type, so different rows can get different buttons.
     */
    void create(SwipeMenu menu);
}
