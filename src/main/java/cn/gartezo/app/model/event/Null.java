package cn.gartezo.app.model.event;

/**
 * Has no fields. Only its type distinguishes an instance.
 */
public final class Null {
}
