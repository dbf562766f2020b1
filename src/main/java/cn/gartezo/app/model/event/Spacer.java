package cn.gartezo.app.model.event;

/**
 * Carries no state. Only its type tells it apart.
 */
public final class Spacer {
}
