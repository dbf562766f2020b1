package cn.gartezo.app.model.event;

import cn.gartezo.app.model.Post;

/**
 * 容器类 - 一个目标对象
 */
public final class TargetHolder {
    /**
     * Keeps the given Post reference itself, so later changes to that object show here.
     */
    public Post target;

    public TargetHolder(Post target) {
        this.target = target;
    }
}
