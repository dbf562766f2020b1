package cn.gartezo.app.model.event;

/**
 * Empty final class. Its type is the only thing it conveys.
 */
public final class Fill {
}
