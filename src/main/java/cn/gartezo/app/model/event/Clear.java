package cn.gartezo.app.model.event;

/**
 * Has no state, so only its type sets it apart.
 */
public final class Clear {
}
