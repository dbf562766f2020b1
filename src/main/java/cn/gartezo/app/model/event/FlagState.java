package cn.gartezo.app.model.event;

/**
 * 容器类 - 包装一个标志位状态
 */
public final class FlagState {
    /**
     * The false initializer is always overwritten by the only constructor.
     */
    public boolean enabled = false;

    public FlagState(boolean enabled) {
        this.enabled = enabled;
    }
}
