package cn.gartezo.app.model.event;

/**
 * 容器类 - 一个字符串
 */
public final class NameHolder {
    /**
     * Public and mutable. The constructor accepts any string, null included.
     */
    public String name;

    public NameHolder(String name) {
        this.name = name;
    }
}
