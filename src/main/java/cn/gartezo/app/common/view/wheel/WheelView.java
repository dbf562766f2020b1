/*
 * Draws a vertical picker from a WheelAdapter and turns vertical drags into single-step changes of
 * the current item. onTouchEvent adds the finger movement to scrollOffset and calls setCurrentItem
 * once for each half row passed. When the finger lifts, the offset returns to zero. setCurrentItem
 * wraps or clamps the index, notifies the listeners and redraws. onDraw centres the current item,
 * shifted by the live offset, and draws its neighbours a row height apart.
 */
package cn.gartezo.app.common.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker: visibleItems rows with the current item in the middle, followed by the label.
 * Dragging moves the current item one row per row height; every change reaches the listeners.
 */
public class WheelView extends View {
	private WheelAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	private boolean cyclic = false;
	private String label;
	private float itemTextSize;
	private float valueTextSize;
	private int valueTextColor = Color.parseColor("#333333");
	private int itemTextColor = Color.parseColor("#999999");
	private final int itemHeight;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

	private float lastY;
	private float scrollOffset;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The row height is fixed at 36 dp, and measuring, drawing and dragging all use it.
		itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
		setItemTextSize(14);
		setValueTextSize(16);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// A shorter adapter pulls the current item to its last index, or to 0 when the adapter is
		// empty, without notifying the listeners.
		if (adapter != null && currentItem >= adapter.getItemsCount()) {
			currentItem = Math.max(0, adapter.getItemsCount() - 1);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (cyclic) {
			// Negative indexes wrap too: index -1 with 10 items gives ((-1 % 10) + 10) % 10 = 9.
			index = ((index % count) + count) % count;
		} else {
			index = Math.max(0, Math.min(count - 1, index));
		}
		// Listeners hear only real changes, each with the old and the new index.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(old, currentItem);
			}
			invalidate();
		}
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	/** in sp */
	public void setItemTextSize(int size) {
		itemTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
		invalidate();
	}

	/** in sp */
	public void setValueTextSize(int size) {
		valueTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
		invalidate();
	}

	public void setValueTextColor(int color) {
		valueTextColor = color;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : itemHeight * visibleItems;
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		float centerY = getHeight() / 2f + scrollOffset;
		// One extra row is drawn on each side, so 5 visible rows draw offsets -3..3 and rows
		// sliding in during a drag already show.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			boolean current = i == 0;
			paint.setTextSize(current ? valueTextSize : itemTextSize);
			paint.setColor(current ? valueTextColor : itemTextColor);
			// Subtracting half of descent plus ascent centres the glyphs vertically on the row's
			// centre line.
			float baseline = centerY + i * itemHeight - (paint.descent() + paint.ascent()) / 2;
			if (current && label != null) {
				text = text + label;
			}
			canvas.drawText(text, getWidth() / 2f, baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				// This stops a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				scrollOffset += event.getY() - lastY;
				lastY = event.getY();
				// a drag of half a row moves to the next item
				while (scrollOffset > itemHeight / 2f && (cyclic || currentItem > 0)) {
					// Taking a row off while stepping to the previous item keeps the text under
					// the finger: with 108-px rows, an offset of 60 becomes -48.
					scrollOffset -= itemHeight;
					setCurrentItem(currentItem - 1);
				}
				// A non-cyclic wheel stops stepping at its ends, so the offset keeps growing there
				// until the finger lifts.
				while (scrollOffset < -itemHeight / 2f && (cyclic || adapter == null || currentItem < adapter.getItemsCount() - 1)) {
					scrollOffset += itemHeight;
					setCurrentItem(currentItem + 1);
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The wheel jumps back onto the row grid without animation, and the item chosen
				// during the drag stays.
				scrollOffset = 0;
				invalidate();
				return true;
		}
		return super.onTouchEvent(event);
	}
}
