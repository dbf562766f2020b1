/*
 * One row of the topic detail list: an ITEM_TYPE_* constant plus an untyped payload that
 * TopicAdapter casts by that type to Comment, Praiser or TopicSectionInfo.
 */
package cn.gartezo.app.module.topic;

/**
 * Desc: 话题 item
 */
public class TopicListItem {
    public static final int ITEM_TYPE_PRAISE  = 2;
    public static final int ITEM_TYPE_COMMENT = 1;
    public static final int ITEM_TYPE_SECTION = 0;

    /**
     * 每个item的类型
     */
    public int type;

    /**
     * 每个item携带的数据
     */
    public Object data;

    /**
     * 备用 Int
     */
    public int extraInt1;

    public int extraInt2;

    public TopicListItem(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
