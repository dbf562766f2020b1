package cn.gartezo.app.model.event;

/**
 * Holds nothing. Receivers can match it only by class.
 */
public final class Hollow {
}
