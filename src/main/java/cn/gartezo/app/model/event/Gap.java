package cn.gartezo.app.model.event;

/**
 * Has no members, so an instance is told apart only by its type.
 */
public final class Gap {
}
