package cn.gartezo.app.model.event;

/**
 * A comment on ownerId (a topic, album, post ...) was added (added true) or deleted; pages showing
 * that owner's comment count move it by one.
 */
public final class CommentCountChangedEvent {
    /**
     * Fields are public and can change after construction. ownerId may be null.
     */
    public String ownerId;
    public boolean added;

    public CommentCountChangedEvent(String ownerId, boolean added) {
        this.ownerId = ownerId;
        this.added = added;
    }
}
