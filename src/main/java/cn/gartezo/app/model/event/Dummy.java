package cn.gartezo.app.model.event;

/**
 * Has no members. Two instances differ only by identity.
 */
public final class Dummy {
}
