/*
 * Pairs a key/value option with whether it is currently selected.
 */
package cn.gartezo.app.model;

public final class ChoiceState {
	public StringPair pair = new StringPair();
	public boolean selected = false;
}
