/*
 * Declares an empty final class with no fields or methods.
 */
package cn.gartezo.app.model.event;

public final class Stub {
}
