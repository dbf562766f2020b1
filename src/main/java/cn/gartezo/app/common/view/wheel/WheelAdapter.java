package cn.gartezo.app.common.view.wheel;

/**
 * The values a WheelView shows.
 */
public interface WheelAdapter {
	int getItemsCount();

	String getItem(int index);
}
