package cn.gartezo.app.model.event;

/**
 * Has no fields, so only its type can be distinguished.
 */
public final class Filler {
}
