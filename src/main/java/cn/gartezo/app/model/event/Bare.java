package cn.gartezo.app.model.event;

/**
 * Has no fields or methods. Its identity comes from its type alone.
 */
public final class Bare {
}
