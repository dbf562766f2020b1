package cn.gartezo.app.model.event;

/**
 * 容器类 - 包装一个标志位状态
 */
public final class TextFlag {
    /**
     * Fields are public and can change after construction. text may be null.
     */
    public String text;
    public boolean flag;

    public TextFlag(String text, boolean flag) {
        this.text = text;
        this.flag = flag;
    }
}
