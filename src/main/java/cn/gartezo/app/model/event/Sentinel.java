package cn.gartezo.app.model.event;

/**
 * Has no state. An instance means nothing beyond its type.
 */
public final class Sentinel {
}
