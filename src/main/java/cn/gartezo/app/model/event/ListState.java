package cn.gartezo.app.model.event;

import cn.gartezo.app.model.Comment;

public final class ListState {
    public Comment holder = null;
    public boolean hasMore = true;

    public ListState(Comment holder) {
        this.holder = holder;
    }

    // 带标记参数的构造函数总是将 hasMore 置为 false
    public ListState(Comment holder, byte marker) {
        // The marker value is never read. It only selects this overload.
        this.holder = holder;
        this.hasMore = false;
    }

    /**
     * Leaves holder null and hasMore true.
     */
    public ListState() {
    }
}
