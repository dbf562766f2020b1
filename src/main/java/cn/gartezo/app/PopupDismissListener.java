/*
 * Forwards a PopupWindow dismissal to the owning fragment's dismissSharePopup; BaseContentFragment
 * passes one when it builds its popup.
 */
package cn.gartezo.app;

import android.widget.PopupWindow;

final class PopupDismissListener implements PopupWindow.OnDismissListener {
    final BaseContentFragment fragment;

    PopupDismissListener(BaseContentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss() {
        this.fragment.dismissSharePopup();
    }
}
