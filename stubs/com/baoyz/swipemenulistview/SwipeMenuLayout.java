// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview): one row, the adapter's view on top
// of its menu buttons; opening the menu slides the row left to uncover the buttons.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class SwipeMenuLayout extends FrameLayout {

    private View mContentView;
    private LinearLayout mMenuView;
    private SwipeMenu mMenu;
    private int mPosition;
    private boolean mOpen;
    private OnItemButtonClickListener mButtonClickListener;

    interface OnItemButtonClickListener {
        void onItemButtonClick(SwipeMenuLayout layout, SwipeMenu menu, int index);
    }

    public SwipeMenuLayout(View contentView, SwipeMenu menu, OnItemButtonClickListener listener) {
        super(contentView.getContext());
        mContentView = contentView;
        mMenu = menu;
        mButtonClickListener = listener;
        mMenuView = new LinearLayout(getContext());
        mMenuView.setOrientation(LinearLayout.HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            mMenuView.addView(createButton(items.get(i), i));
        }
        mMenuView.setVisibility(View.GONE);
        addView(mMenuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
        if (contentView.getLayoutParams() == null) {
            contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                contentView.getLayoutParams().height));
    }

    private View createButton(SwipeMenuItem item, final int index) {
        LinearLayout button = new LinearLayout(getContext());
        button.setId(item.getId());
        button.setGravity(Gravity.CENTER);
        button.setOrientation(LinearLayout.VERTICAL);
        // A width of zero or less becomes WRAP_CONTENT in this stub, unlike the library, which
        // passes the item's width as it is, so an unset width gives the button no width there.
        int width = item.getWidth() > 0 ? item.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
        button.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        if (item.getBackground() != null) {
            button.setBackgroundDrawable(item.getBackground());
        }
        if (item.getIcon() != null) {
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(item.getIcon());
            button.addView(icon);
        }
        if (!TextUtils.isEmpty(item.getTitle())) {
            TextView title = new TextView(getContext());
            title.setText(item.getTitle());
            title.setGravity(Gravity.CENTER);
            // A title colour of 0 gives white text here, and a size of 0 or less keeps the default
            // text size, unlike the library, which applies both values as set, so an unset colour
            // shows transparent text there.
            title.setTextColor(item.getTitleColor() != 0 ? item.getTitleColor() : Color.WHITE);
            if (item.getTitleSize() > 0) {
                title.setTextSize(item.getTitleSize());
            }
            button.addView(title);
        }
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonClickListener != null && mOpen) {
                    mButtonClickListener.onItemButtonClick(SwipeMenuLayout.this, mMenu, index);
                }
            }
        });
        return button;
    }

    public View getContentView() {
        return mContentView;
    }

    public SwipeMenu getMenu() {
        return mMenu;
    }

    public View getMenuView() {
        return mMenuView;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public boolean isOpen() {
        return mOpen;
    }

    /** Width of all buttons together, in pixels. */
    int getMenuWidth() {
        int width = 0;
        for (SwipeMenuItem item : mMenu.getMenuItems()) {
            width += item.getWidth();
        }
        if (width <= 0 && mMenuView.getWidth() > 0) {
            width = mMenuView.getWidth();
        }
        return width;
    }

    /** Follows the finger while the row is dragged: dx <= 0 uncovers the menu. */
    void swipeTo(float dx) {
        if (mMenu.getMenuItems().isEmpty()) {
            return;
        }
        int menuWidth = getMenuWidth();
        float x = Math.max(-menuWidth, Math.min(0, dx));
        mMenuView.setVisibility(View.VISIBLE);
        mContentView.setTranslationX(x);
    }

    float getSwipeOffset() {
        return mContentView.getTranslationX();
    }

    public void openMenu() {
        if (mMenu.getMenuItems().isEmpty()) {
            return;
        }
        mOpen = true;
        mMenuView.setVisibility(View.VISIBLE);
        mContentView.setTranslationX(-getMenuWidth());
    }

    public void closeMenu() {
        mOpen = false;
        mContentView.setTranslationX(0);
        mMenuView.setVisibility(View.GONE);
    }
}
