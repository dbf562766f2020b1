package cn.gartezo.app.model.event;

/**
 * A match was favoured (followed) or no longer; url is the favour or cancel URL that was called,
 * by which the home page finds the card to update.
 */
public final class FavorChangedEvent {
    /**
     * Both fields are public and can change after construction. url may be null.
     */
    public boolean favored;
    public String url;

    public FavorChangedEvent(boolean favored, String url) {
        this.favored = favored;
        this.url = url;
    }
}
