package cn.gartezo.app.model.event;

import cn.gartezo.app.model.Comment;

/**
 * A comment was posted (added true) or deleted (the byte-marker constructor); comment lists add it
 * at the top and comment counts move by one.
 */
public final class CommentChangedEvent {
    public Comment comment = null;
    public boolean added = true;

    public CommentChangedEvent(Comment comment) {
        this.comment = comment;
    }

    // 带标记参数的构造函数总是将 added 置为 false
    public CommentChangedEvent(Comment comment, byte marker) {
        // The marker value is never read. It only selects this overload.
        this.comment = comment;
        this.added = false;
    }

    /**
     * Leaves comment null and added true.
     */
    public CommentChangedEvent() {
    }
}
