package cn.gartezo.app.model.event;

/**
 * 容器类 - 包装2个字符串
 */
public final class TextPair {
    /**
     * The constructor's first argument goes to first and its second to second.
     */
    public String first;
    public String second;

    public TextPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
