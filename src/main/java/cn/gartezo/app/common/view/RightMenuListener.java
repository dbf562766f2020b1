/*
 * Callbacks fired by the share, praise and comment buttons of RightMenuPopup.
 */
package cn.gartezo.app.common.view;

public abstract interface RightMenuListener {
	public abstract void onCommentClick();

	public abstract void onPraiseClick();

	public abstract void onShareClick();
}
