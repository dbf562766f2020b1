package cn.gartezo.app.model.event;

import cn.gartezo.app.model.Post;

/**
 * The user deleted one of their posts in the feed (动态); the feed drops the row with post's id at
 * once, before the server answers.
 */
public final class DynamicStateDeletedEvent {
    /**
     * Keeps the given Post reference itself, so later changes to that object show here.
     */
    public Post post;

    public DynamicStateDeletedEvent(Post post) {
        this.post = post;
    }
}
