package cn.gartezo.app.model.event;

/**
 * 容器类 - 一个bool值和一个字符串
 */
public final class FlagText {
    /**
     * Both fields are public and can change after construction. message may be null.
     */
    public boolean enabled;
    public String message;

    public FlagText(boolean enabled, String message) {
        this.enabled = enabled;
        this.message = message;
    }
}
