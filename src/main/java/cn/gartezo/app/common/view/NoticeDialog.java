/*
 * Builds a confirm-style dialog from one inflated layout with a title, a message and two buttons
 * that stay hidden until a setter turns them on. setOkButton and setCancelButton make a button
 * visible, store its listener and route its clicks to this class's onClick. onClick runs the
 * stored listener, if there is one, and then always dismisses the dialog. setTitle, setTitleText
 * and setMessage write straight into the layout's text views. While cancelOnTouchOutside is true,
 * a touch that reaches the dialog itself dismisses it.
 */
package cn.gartezo.app.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.R;

public final class NoticeDialog extends Dialog implements View.OnClickListener {
	private boolean cancelOnTouchOutside = true;
	private Context context;
	private LinearLayout container;
	private View.OnClickListener okListener = null;
	private View.OnClickListener cancelListener = null;

	private TextView messageView;
	private TextView titleView;
	private TextView okButton;
	private TextView cancelButton;

	public NoticeDialog(Context context) {
		super(context, R.style.no_background_dialog);
		this.context = context;
		this.container = ((LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.notice_data_dialog, null));
		this.titleView = ((TextView) this.container.findViewById(R.id.tv_title));
		this.messageView = ((TextView) this.container
				.findViewById(R.id.tv_message));
		this.okButton = ((TextView) this.container.findViewById(R.id.btn_ok));
		this.cancelButton = ((TextView) this.container
				.findViewById(R.id.btn_cancel));
		// The message starts empty, and setMessage(null) leaves the current text in place.
		this.messageView.setText("");
		this.okButton.setVisibility(View.GONE);
		this.cancelButton.setVisibility(View.GONE);
		// The width comes from LocalDisplay.SCREEN_WIDTH_DP and the height is -2 (wrap content).
		this.container.setLayoutParams(new ViewGroup.LayoutParams(
				in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_DP, -2));
		super.setContentView(this.container);
	}

	public final void setTitleText(String text) {
		this.titleView.setText(text);
	}

	/**
	 * Overrides Dialog.setTitle(int), so the resource text goes to the layout's title view instead
	 * of the window title.
	 */
	public final void setTitle(int resId) {
		this.titleView.setText(this.context.getResources().getString(resId));
	}

	public final void setMessage(String text) {
		if (text != null) {
			this.messageView.setText(text);
		}
	}

	public final void setOkButton(String text, View.OnClickListener listener) {
		this.okListener = listener;
		this.okButton.setVisibility(View.VISIBLE);
		// A null label becomes empty, so the button still shows, just with no text.
		if (text == null) {
			text = "";
		}
		this.okButton.setText(text);
		this.okButton.setOnClickListener(this);
	}

	public final void setCancelButton(String text, View.OnClickListener listener) {
		this.cancelListener = listener;
		this.cancelButton.setVisibility(View.VISIBLE);
		if (text == null) {
			text = "";
		}
		this.cancelButton.setText(text);
		this.cancelButton.setOnClickListener(this);
	}

	public final void setOkButton(View.OnClickListener listener) {
		String setNewPrice = this.context.getResources().getString(R.string.sure);
		setOkButton(setNewPrice, listener);
	}

	/**
	 * The listener is null, so a tap only dismisses, because onClick skips a missing listener.
	 */
	public final void setDefaultCancelButton() {
		String cancel = this.context.getResources().getString(R.string.cancel);
		setCancelButton(cancel, null);
	}

	public final void onClick(View v) {
		if (v == this.okButton) {
			if (this.okListener != null) {
				this.okListener.onClick(v);
			}
		} else if ((v == this.cancelButton) && (this.cancelListener != null)) {
			this.cancelListener.onClick(v);
		}
		dismiss();
	}

	public final boolean onTouchEvent(MotionEvent event) {
		if (this.cancelOnTouchOutside) {
			dismiss();
		}
		return super.onTouchEvent(event);
	}
}
