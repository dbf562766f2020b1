package cn.gartezo.app.common.view.wheel;

/**
 * Called when the current item of a WheelView changes.
 */
public interface OnWheelChangedListener {
	/**
	 * @param oldValue the index before
	 * @param newValue the index now
	 */
	void onChanged(int oldValue, int newValue);
}
