/*
 * Wraps a payload with a fixed kind plus mutable flags and count.
 */
package cn.gartezo.app.model;

public final class Envelope {
	public final int kind;
	public final Object payload;
	public int flags;
	public int count;

	public Envelope(int kind, Object payload) {
		this.kind = kind;
		this.payload = payload;
	}
}
