// Stand-in for android-viewbadger (com.readystatesoftware.viewbadger): a small round TextView drawn
// over the top-right corner of its target view (the target is wrapped in a FrameLayout in its
// parent, in its place). It starts hidden; show() makes the count visible, hide() removes it.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    private static final int DEFAULT_MARGIN_DIP = 5;
    private static final int DEFAULT_CORNER_RADIUS_DIP = 8;
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;

    private View target;
    private int badgeMarginH;
    private int badgeMarginV;
    private int badgeColor;
    private boolean isShown;
    private GradientDrawable badgeBg;

    public BadgeView(Context context) {
        this(context, (View) null);
    }

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;
        badgeMarginH = dipToPixels(DEFAULT_MARGIN_DIP);
        badgeMarginV = badgeMarginH;
        badgeColor = DEFAULT_BADGE_COLOR;
        setTypeface(Typeface.DEFAULT_BOLD);
        int paddingPixels = dipToPixels(5);
        setPadding(paddingPixels, 0, paddingPixels, 0);
        setTextColor(DEFAULT_TEXT_COLOR);
        setGravity(Gravity.CENTER);
        isShown = false;
        if (target != null) {
            applyTo(target);
        } else {
            show();
        }
    }

    private void applyTo(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent == null) {
            return;
        }
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        FrameLayout container = new FrameLayout(getContext());
        int index = parent.indexOfChild(target);
        parent.removeView(target);
        parent.addView(container, index, lp);
        container.addView(target);
        setVisibility(View.GONE);
        container.addView(this);
        parent.invalidate();
    }

    public View getTarget() {
        return target;
    }

    public void show() {
        show(false, null);
    }

    /**
     * No animation is passed, so show(true) makes the badge appear at once, whereas the library's
     * show(true) fades it in.
     */
    public void show(boolean animate) {
        show(animate, null);
    }

    public void show(Animation anim) {
        show(true, anim);
    }

    public void show(boolean animate, Animation anim) {
        applyLayoutParams();
        if (badgeBg == null) {
            badgeBg = new GradientDrawable();
            badgeBg.setCornerRadius(dipToPixels(DEFAULT_CORNER_RADIUS_DIP));
        }
        badgeBg.setColor(badgeColor);
        setBackgroundDrawable(badgeBg);
        setVisibility(View.VISIBLE);
        if (animate && anim != null) {
            startAnimation(anim);
        }
        isShown = true;
    }

    public void hide() {
        hide(false, null);
    }

    public void hide(boolean animate, Animation anim) {
        setVisibility(View.GONE);
        if (animate && anim != null) {
            startAnimation(anim);
        }
        isShown = false;
    }

    public void toggle() {
        if (isShown) {
            hide();
        } else {
            show();
        }
    }

    /**
     * The badge is always placed at the top right, while the library lets another corner or the
     * center be chosen.
     */
    private void applyLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.TOP;
        lp.setMargins(0, badgeMarginV, badgeMarginH, 0);
        setLayoutParams(lp);
    }

    @Override
    public boolean isShown() {
        return isShown;
    }

    public int getHorizontalBadgeMargin() {
        return badgeMarginH;
    }

    public int getVerticalBadgeMargin() {
        return badgeMarginV;
    }

    public void setBadgeMargin(int badgeMargin) {
        this.badgeMarginH = badgeMargin;
        this.badgeMarginV = badgeMargin;
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        this.badgeMarginH = horizontal;
        this.badgeMarginV = vertical;
    }

    public int getBadgeBackgroundColor() {
        return badgeColor;
    }

    public void setBadgeBackgroundColor(int badgeColor) {
        this.badgeColor = badgeColor;
        if (badgeBg != null) {
            badgeBg.setColor(badgeColor);
        }
    }

    private int dipToPixels(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics());
    }
}
