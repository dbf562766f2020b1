package cn.gartezo.app.common.view.wheel;

/**
 * Shows the numbers min..max, each formatted with format (e.g. "%02d").
 */
public class NumericWheelAdapter implements WheelAdapter {
	private final int min;
	private final int max;
	private final String format;

	public NumericWheelAdapter(int min, int max, String format) {
		this.min = min;
		this.max = max;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		// Both ends count, so min 1 and max 12 give 12 items.
		return max - min + 1;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = min + index;
		// Index 0 is min. With "%02d" and min 0 it shows "00", and a null format shows plain
		// decimal digits.
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
