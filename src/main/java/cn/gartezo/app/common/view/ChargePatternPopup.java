/*
 * Builds in code a fixed-width popup of three stacked text rows: free, charged and cancel. Each of
 * the first two rows calls its listener method and then dismisses, while cancel only dismisses.
 * Callers show it through the public popup field, since the class has no show method of its own.
 */
package cn.gartezo.app.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import in.srain.cube.util.LocalDisplay;

/**
 * Asks whether an activity is free (免费) or charged (收费). The choice goes to the listener,
 * then the popup closes.
 */
public final class ChargePatternPopup {
	public PopupWindow popup;
	private final OnChargePatternSelectedListener listener;

	public ChargePatternPopup(Context context, OnChargePatternSelectedListener listener) {
		this.listener = listener;
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.WHITE);

		panel.addView(createItem(context, "免费", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click handler reads popup only at click time, after the constructor has
				// assigned it.
				ChargePatternPopup.this.listener.onFreeSelected();
				popup.dismiss();
			}
		}));
		panel.addView(createItem(context, "收费", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChargePatternPopup.this.listener.onChargeSelected();
				popup.dismiss();
			}
		}));
		panel.addView(createItem(context, "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		}));

		// 240dp wide and wrapping the three rows' height; focusable, so it takes key presses such
		// as back.
		popup = new PopupWindow(panel, LocalDisplay.dp2px(240), LinearLayout.LayoutParams.WRAP_CONTENT, true);
		// With a background set, outside touches dismiss the popup.
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	private static TextView createItem(Context context, String text, View.OnClickListener clickListener) {
		TextView item = new TextView(context);
		item.setText(text);
		item.setGravity(Gravity.CENTER);
		item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		item.setTextColor(Color.parseColor("#333333"));
		// Each row fills the panel's width at a fixed 48dp height.
		item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocalDisplay.dp2px(48)));
		item.setOnClickListener(clickListener);
		return item;
	}
}
