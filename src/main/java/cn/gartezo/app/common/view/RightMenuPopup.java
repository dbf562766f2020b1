/*
 * Shows a drop-down menu with share, praise and comment buttons below an anchor view, built once
 * in the constructor from one layout. Each button calls the matching RightMenuListener method and
 * then dismisses the popup, so the listener must be non-null before any click. The praise and
 * comment views show a count followed by a suffix when the count is positive, and a plain label
 * otherwise. setLikeCount and setCommentCount rewrite those labels after construction.
 */
package cn.gartezo.app.common.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.gartezo.app.R;

public final class RightMenuPopup {
	private LinearLayout commentButton;
	private int commentCount = 0;
	private LinearLayout praiseButton;
	private int likeCount = 0;

	private TextView commentCountView;
	private TextView praiseCountView;
	private Context context;
	RightMenuListener listener;

	PopupWindow popup;
	private LinearLayout shareButton;

	public RightMenuPopup(Context context, RightMenuListener listener,
			int likeCount, int commentCount) {
		this.context = context;
		this.listener = listener;
		this.likeCount = likeCount;
		this.commentCount = commentCount;
		View v = View.inflate(this.context, R.layout.general_right_menu, null);
		this.shareButton = ((LinearLayout) v.findViewById(R.id.ll_btn_share));
		this.praiseButton = ((LinearLayout) v.findViewById(R.id.ll_btn_praise));
		this.commentButton = ((LinearLayout) v
				.findViewById(R.id.ll_btn_comment));
		this.praiseCountView = ((TextView) v.findViewById(R.id.tv_praise_num));
		this.commentCountView = ((TextView) v
				.findViewById(R.id.tv_comment_num));
		// For example, a likeCount of 12 shows "12个赞", while 0 or a negative count shows "点赞".
		if (this.likeCount > 0) {
			this.praiseCountView.setText(this.likeCount + "个赞");
		} else {
			this.praiseCountView.setText("点赞");
		}
		if (this.commentCount > 0) {
			this.commentCountView.setText(this.commentCount + "条评论");
		} else {
			this.commentCountView.setText("评论");
		}
		// The last argument makes the popup focusable.
		this.popup = new PopupWindow(v, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		// Besides being focusable, the popup takes touches and draws bg_pop_menu_1 behind the
		// inflated menu.
		this.popup.setTouchable(true);
		this.popup.setBackgroundDrawable(this.context.getResources()
				.getDrawable(R.drawable.bg_pop_menu_1));

		this.shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				RightMenuPopup.this.listener.onShareClick();
				RightMenuPopup.this.popup.dismiss();
			}
		});
		this.praiseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				RightMenuPopup.this.listener.onPraiseClick();
				RightMenuPopup.this.popup.dismiss();
			}
		});
		this.commentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				RightMenuPopup.this.listener.onCommentClick();
				RightMenuPopup.this.popup.dismiss();
			}
		});
	}

	/**
	 * Places the popup just below the anchor, with no offset.
	 */
	public final void show(View preView) {
		this.popup.showAsDropDown(preView);
	}

	/**
	 * Changes only the label; the likeCount field set in the constructor keeps its old value.
	 */
	public final void setLikeCount(int count) {
		if (count > 0) {
			this.praiseCountView.setText(count + "个赞");
		} else {
			this.praiseCountView.setText("点赞");
		}
	}

	public final void setCommentCount(int count) {
		if (count > 0) {
			this.commentCountView.setText(count + "条评论");
		} else {
			this.commentCountView.setText("评论");
		}
	}
}
