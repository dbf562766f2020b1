/*
 * Builds a small horizontal menu in a PopupWindow for one comment: a reply entry always, plus a
 * divider and a delete entry when showDelete is true. Each entry calls the matching
 * CommentActionListener method with the comment and then dismisses the popup. show places it below
 * or above the tapped view, depending on which half of the screen the view starts in.
 */
package cn.gartezo.app.module.comment;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.model.Comment;

import in.srain.cube.util.LocalDisplay;

/**
 * 自定义PopupWindow
 */
public final class CommentMenuPopup {
	private Context context;
	private MyApplication application;
	CommentActionListener listener;
	PopupWindow popupWindow;


	public CommentMenuPopup(final Context context, CommentActionListener listener, final Comment comment, boolean showDelete) {

		this.context = context;
		this.listener = listener;
		application = MyApplication.getInstance();
		// The menu is added into the root FrameLayout of an inflated layout, and that whole view
		// becomes the popup content.
		View contentView = View.inflate(this.context, R.layout.simple_root_view, null);
		FrameLayout rootLayout = (FrameLayout) contentView.findViewById(R.id.fl_root_view);

		LinearLayout commentMenuLayout = new LinearLayout(context);
		commentMenuLayout.setOrientation(LinearLayout.HORIZONTAL);
		commentMenuLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		TextView replyMenu = new TextView(context); // 回复
		// Padding values are raw pixels, not dp.
		replyMenu.setPadding(25, 10, 25, 10);
		replyMenu.setText(R.string.reply);
		replyMenu.setTextSize(16);
		replyMenu.setTextColor(Color.parseColor("#ffffff"));
		LinearLayout.LayoutParams replyParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		commentMenuLayout.addView(replyMenu, replyParams);
		replyMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentMenuPopup.this.listener.onReply(comment);
				popupWindow.dismiss();
			}
		});

		if (showDelete) {
			View divider = new View(context); // 分割线
			divider.setBackgroundColor(Color.parseColor("#666666"));
			ViewGroup.LayoutParams dParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// One pixel wide, and as tall as the menu row through MATCH_PARENT.
			dParams.width = 1;
			divider.setLayoutParams(dParams);
			commentMenuLayout.addView(divider);

			TextView deleteMenu = new TextView(context);
			deleteMenu.setText(R.string.delete);
			deleteMenu.setTextSize(16);
			deleteMenu.setTextColor(Color.parseColor("#ffffff"));
			deleteMenu.setPadding(25, 10, 25, 10);
			LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			commentMenuLayout.addView(deleteMenu, deleteParams);
			deleteMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CommentMenuPopup.this.listener.onDelete(comment);
					popupWindow.dismiss();
				}
			});
		}

		rootLayout.addView(commentMenuLayout);
		// Wraps its content; the true argument makes the popup focusable.
		popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
	}


	/**
	 * 显示弹窗
	 *
	 * @param target 目标元素
	 */
	public final void show(final View target) {
		int[] loc = new int[2];
		target.getLocationInWindow(loc);

		int heightPixels = LocalDisplay.SCREEN_HEIGHT_PIXELS; // 屏幕高度
		// A view starting in the upper half (y at most half the screen height) gets the popup
		// below it with an upward arrow, overlapping its bottom by 20 px. Any other view gets it
		// 50 px above its top. E.g. on a 1920 px screen, a view at y 400 and 120 px tall passes
		// 400 ≤ 960, so the popup top is 400 + 120 − 20 = 500.
		if (loc[1] <= heightPixels / 2) {
			popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_comment_menu_top_arrow));
			// TOP|CENTER_HORIZONTAL with x 0 centres the popup across the window, not under the
			// view.
			popupWindow.showAtLocation(target, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, loc[1] + target.getHeight() - 20);
		} else {
			popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_comment_menu_bottom_arrow));
			popupWindow.showAtLocation(target, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, loc[1] - 50);
		}
	}

}
