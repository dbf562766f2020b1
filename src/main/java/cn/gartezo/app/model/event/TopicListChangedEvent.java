package cn.gartezo.app.model.event;

/**
 * A topic was posted or deleted; the topic lists reload. type is the list type of the topic list
 * that deleted it, which has already dropped the row; it is null after a new topic.
 */
public final class TopicListChangedEvent {
    public Integer type;

    public TopicListChangedEvent(int type) {
        this.type = type;
    }

    /**
     * Leaves type null. The int constructor always boxes a value.
     */
    public TopicListChangedEvent() {
    }
}
