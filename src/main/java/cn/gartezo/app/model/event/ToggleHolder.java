/*
 * Carries one public mutable boolean, first set by the constructor.
 */
package cn.gartezo.app.model.event;

public final class ToggleHolder {
    public boolean enabled;

    public ToggleHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
