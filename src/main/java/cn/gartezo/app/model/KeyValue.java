/*
 * A plain mutable pair of two strings.
 */
package cn.gartezo.app.model;

public final class KeyValue {
	public String key;
	public String value;

	public KeyValue(String key1, String value1) {
		key = key1;
		value = value1;
	}
}
