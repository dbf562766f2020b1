package cn.gartezo.app.model.event;

/**
 * Has no fields, so receivers can tell it apart only by its class.
 */
public final class Blank {
}
