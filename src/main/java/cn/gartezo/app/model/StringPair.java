/*
 * Holds a key and a value, both defaulting to empty strings.
 */
package cn.gartezo.app.model;

public final class StringPair {
	public String key = "";
	public String value = "";

	public StringPair() {
	}

	public StringPair(String k, String v) {
		key = k;
		value = v;
	}
}
