package cn.gartezo.app.api;

/**
 * Marks the object a request hands back with its result (see RequestHelper.request).
 */
public interface ApiCallback {
}
