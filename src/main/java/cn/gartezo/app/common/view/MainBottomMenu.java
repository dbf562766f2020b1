/*
 * Builds a five-tab bottom bar in code, with each tab a text cell of equal weight and a red unread
 * dot only in the last cell. Taps go through onTabClicked, which compares the tab's 1-based index
 * with selectedIndex to pick the clicked or reclicked callback. Tapping never changes the
 * selection, so the owner must call setSelectedIndex after switching, or later taps on the new tab
 * still count as clicks rather than reclicks.
 */
package cn.gartezo.app.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The main screen's bottom menu: 首页, 活动, 动态, 团队, 我的 (index 1 to 5). A tap on another tab
 * reports its "clicked" callback; a tap on the selected tab reports the "reclicked" one (for
 * 动态 the sport filter, for 团队 onTeamReclicked, for 我的 onMineReclicked). The selection itself
 * is set by the owner through setSelectedIndex. A red dot on 我的 shows unread items.
 */
public class MainBottomMenu extends LinearLayout {

	public interface OnBtnClickedListener {
		void onHomeClicked();

		void onHomeReclicked();

		void onActivityClicked();

		void onActivityReclicked();

		void onDynamicClicked();

		void onTeamClicked();

		void onMineClicked();

		void onTeamReclicked();

		void onMineReclicked();

		void onSportFilterClicked();
	}

	private static final String[] TITLES = {"首页", "活动", "动态", "团队", "我的"};
	private static final int COLOR_SELECTED = Color.parseColor("#fc8902");
	private static final int COLOR_NORMAL = Color.parseColor("#666666");

	private final TextView[] tabs = new TextView[TITLES.length];
	private View unreadDot;
	/**
	 * 1-based; it starts on 首页, so a first tap there already counts as a reclick.
	 */
	private int selectedIndex = 1;
	private OnBtnClickedListener listener;

	public MainBottomMenu(Context context) {
		super(context);
		init(context);
	}

	public MainBottomMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setBackgroundColor(Color.WHITE);
		// Density turns the dot's 8dp size and margins into pixels, truncated by the int casts.
		float density = context.getResources().getDisplayMetrics().density;
		for (int i = 0; i < TITLES.length; i++) {
			FrameLayout cell = new FrameLayout(context);
			TextView tab = new TextView(context);
			tab.setText(TITLES[i]);
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			cell.addView(tab, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// Captured as i + 1 so the handler passes the same 1-based index that selectedIndex
			// and the switch use.
			final int index = i + 1;
			cell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onTabClicked(index);
				}
			});
			tabs[i] = tab;
			addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			// The dot is built only for the last cell, 我的; setUnreadVisible relies on init having
			// created it.
			if (i == TITLES.length - 1) {
				unreadDot = new View(context);
				GradientDrawable dot = new GradientDrawable();
				dot.setShape(GradientDrawable.OVAL);
				dot.setColor(Color.RED);
				unreadDot.setBackgroundDrawable(dot);
				int size = (int) (8 * density);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				params.topMargin = (int) (8 * density);
				// With top-centre gravity, the 20dp left margin shifts the 8dp dot right of the
				// label's centre.
				params.leftMargin = (int) (20 * density);
				cell.addView(unreadDot, params);
				unreadDot.setVisibility(GONE);
			}
		}
		// Applies the initial colours so that tab 1 is highlighted before the owner makes any
		// call.
		setSelectedIndex(selectedIndex);
	}

	private void onTabClicked(int index) {
		// Taps made before setOnBtnClickedListener are dropped, not queued.
		if (listener == null) {
			return;
		}
		boolean reclicked = index == selectedIndex;
		switch (index) {
			case 1:
				if (reclicked) listener.onHomeReclicked();
				else listener.onHomeClicked();
				break;
			case 2:
				if (reclicked) listener.onActivityReclicked();
				else listener.onActivityClicked();
				break;
			case 3:
				if (reclicked) listener.onSportFilterClicked();
				else listener.onDynamicClicked();
				break;
			case 4:
				if (reclicked) listener.onTeamReclicked();
				else listener.onTeamClicked();
				break;
			case 5:
				if (reclicked) listener.onMineReclicked();
				else listener.onMineClicked();
				break;
		}
	}

	public void setOnBtnClickedListener(OnBtnClickedListener listener) {
		this.listener = listener;
	}

	/**
	 * @param index 1 (首页) to 5 (我的)
	 */
	public void setSelectedIndex(int index) {
		selectedIndex = index;
		for (int i = 0; i < tabs.length; i++) {
			// An index outside 1–5 is still stored but leaves every tab unselected, and then no
			// tap counts as a reclick.
			tabs[i].setTextColor(i + 1 == index ? COLOR_SELECTED : COLOR_NORMAL);
			tabs[i].setSelected(i + 1 == index);
		}
	}

	public void setUnreadVisible(boolean visible) {
		unreadDot.setVisibility(visible ? VISIBLE : GONE);
	}
}
