package cn.gartezo.app.model.event;

/**
 * 容器类 - 包含一个字符串。
 */
public final class TextHolder {

    /**
     * Public and mutable. The constructor stores any string, null included.
     */
    public String text;

    public TextHolder(String text) {
        this.text = text;
    }
}
