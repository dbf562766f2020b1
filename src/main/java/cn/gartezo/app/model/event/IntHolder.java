package cn.gartezo.app.model.event;

/**
 * 容器类 - 包含单个整型值
 */
public final class IntHolder {
    /**
     * Public and mutable, so any holder of the instance can change it.
     */
    public int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
