package cn.gartezo.app.model.event;

/**
 * Has no fields or methods. Instances differ only by their type.
 */
public final class Placeholder {
}
