package cn.gartezo.app.model.event;

/**
 * Wraps one boolean, set through the constructor or by direct assignment.
 */
public final class FlagHolder {
    public boolean enabled;

    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
