package cn.gartezo.app.model.event;

/**
 * Nothing inside. The class itself is the only information.
 */
public final class Empty {
}
