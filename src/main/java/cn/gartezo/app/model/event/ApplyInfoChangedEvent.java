package cn.gartezo.app.model.event;

/**
 * The team's sign-up info can (enabled) or cannot be edited any more.
 */
public final class ApplyInfoChangedEvent {
    public boolean enabled;

    public ApplyInfoChangedEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
