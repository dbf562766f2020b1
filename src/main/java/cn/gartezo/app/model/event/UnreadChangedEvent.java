package cn.gartezo.app.model.event;

/**
 * Whether anything is left unread changed; the unread dot of the bottom menu and the badge of the
 * message menu follow hasUnread.
 */
public final class UnreadChangedEvent {
    public boolean hasUnread;

    public UnreadChangedEvent(boolean hasUnread) {
        this.hasUnread = hasUnread;
    }
}
