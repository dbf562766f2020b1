package cn.gartezo.app.model.event;

/**
 * Carries no data. Only its class distinguishes it.
 */
public final class Pad {
}
