package cn.gartezo.app.model.event;

/**
 * 容器类 - 包装一个字符串和一个数字
 */
public final class TextCount {
    /**
     * Pairs a string with an int. Neither value is checked.
     */
    public String text;
    public int count;

    public TextCount(String text, int count) {
        this.text = text;
        this.count = count;
    }
}
