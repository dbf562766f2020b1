package cn.gartezo.app.model.event;

/**
 * ownerId (a topic, album, photo's picName ...) was praised (praised true) or its praise was taken
 * back; pages showing it update its praise state and count.
 */
public final class PraiseChangedEvent {
    public String ownerId;
    /**
     * The false default is always replaced by the constructor's praised argument.
     */
    public boolean praised = false;

    public PraiseChangedEvent(String ownerId, boolean praised) {
        this.ownerId = ownerId;
        this.praised = praised;
    }
}
