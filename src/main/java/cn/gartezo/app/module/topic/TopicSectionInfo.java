/*
 * State of the pinned section header: the active tab and the two counts shown beside the tab
 * labels; TopicAdapter reads it, and its tab clicks write tabState.
 */
package cn.gartezo.app.module.topic;

public class TopicSectionInfo {
    public static final int TAB_TYPE_COMMENT = 0x1;
    public static final int TAB_TYPE_PRAISE = 0x2;

    // "评论" 数字
    public int commentCount;

    // "赞" 数字
    public int praiseCount;

    public int tabState = TAB_TYPE_COMMENT;

    public TopicSectionInfo(int tabState) {
        this.tabState = tabState;

        commentCount = 0;
        praiseCount = 0;
    }
}
