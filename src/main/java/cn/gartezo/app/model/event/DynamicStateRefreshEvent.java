package cn.gartezo.app.model.event;

/**
 * Asks the feed (动态) to reload: sportId is the sport to filter by ("" for all sports, as after a
 * new remark, topic or album photos), or "LAST_SPORT_ID" to keep the current filter.
 */
public final class DynamicStateRefreshEvent {

    /**
     * Public and mutable. The constructor stores any string, null included.
     */
    public String sportId;

    public DynamicStateRefreshEvent(String sportId) {
        this.sportId = sportId;
    }
}
