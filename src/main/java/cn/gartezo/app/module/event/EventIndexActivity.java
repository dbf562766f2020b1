/*
 * Builds the event home screen. onCreate inflates the layout and sets the title, then fills the
 * function-button panel with three equal-width buttons split by one-pixel vertical dividers and
 * gives each button its own click listener. Every listener calls selectMenuButton with the button
 * it was built for, so the row acts like a tab strip. After the first tap exactly one button is
 * selected. The other callbacks pass straight through to BaseActivity.
 */
package cn.gartezo.app.module.event;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import org.json.JSONArray;
import org.json.JSONException;

public class EventIndexActivity extends BaseActivity {
    /**
     * Holds this activity. It is set at the start of onCreate, before any view is built with it.
     */
    Context context;

    private LinearLayout menuLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentFromLayout(R.layout.match_index);
        titleBar.setTitle("\u8d5b\u4e8b\u4e3b\u9875");
        // The panel must be a LinearLayout, or this cast throws, and the weighted
        // LinearLayout.LayoutParams below only take effect in one.
        menuLayout = (LinearLayout) findViewById(R.id.ll_function_btn_panel);

        Button menuButton1 = new Button(context);
        // Width 0 with weight 1f makes the three buttons split the leftover width equally. For
        // example, a 302px panel minus two 1px dividers leaves 300px, so each button gets 100px.
        menuButton1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        menuButton1.setBackgroundResource(R.drawable.general_gray_btn_selector);
        menuButton1.setText("\u83dc\u53551");
        menuLayout.addView(menuButton1);

        View vertiSeparator1 = new View(context);
        // The divider is a fixed 1px wide and full row height with no weight, so its width is
        // taken before the weighted split.
        vertiSeparator1.setLayoutParams(new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        vertiSeparator1.setBackgroundColor(Color.parseColor("#c1c1c1"));
        menuLayout.addView(vertiSeparator1);

        Button menuButton2 = new Button(context);
        menuButton2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        menuButton2.setBackgroundResource(R.drawable.general_gray_btn_selector);
        menuButton2.setText("\u83dc\u53552");
        menuLayout.addView(menuButton2);

        View vertiSeparator2 = new View(context);
        vertiSeparator2.setLayoutParams(new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        vertiSeparator2.setBackgroundColor(Color.parseColor("#c1c1c1"));
        menuLayout.addView(vertiSeparator2);

        Button menuButton3 = new Button(context);
        menuButton3.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        menuButton3.setBackgroundResource(R.drawable.general_gray_btn_selector);
        menuButton3.setText("\u83dc\u53553");
        menuLayout.addView(menuButton3);

        // Listeners are attached only after every child has been added, because selectMenuButton
        // reads the button's parent, which addView sets.
        menuButton1.setOnClickListener(new FirstMenuClickListener(this, menuButton1));

        menuButton2.setOnClickListener(new SecondMenuClickListener(this, menuButton2));

        menuButton3.setOnClickListener(new ThirdMenuClickListener(this, menuButton3));
    }

    /**
     * These four overrides add nothing and leave cache, data, no-network and key handling to
     * BaseActivity.
     */
    @Override
    public void onCacheLoaded(String response, boolean success) {
        super.onCacheLoaded(response, success);
    }

    @Override
    public void onData(String apiName, ApiResult result, JSONArray jsonArray, Paging paging) throws JSONException {
        super.onData(apiName, result, jsonArray, paging);
    }

    @Override
    public void onNoNetwork(String category) {
        super.onNoNetwork(category);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The three menu buttons act as tabs: the tapped one is shown selected and the other buttons
     * of the row are cleared.
     */
    static void selectMenuButton(View button) {
        // The button must already be attached to its row, or the parent is not a ViewGroup holding
        // its siblings.
        ViewGroup row = (ViewGroup) button.getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            // The instanceof check skips the plain-View dividers. For example, tapping the second
            // button visits buttons at indices 0, 2 and 4 and dividers at 1 and 3; index 2 becomes
            // selected and 0 and 4 are cleared.
            if (child instanceof Button) {
                child.setSelected(child == button);
            }
        }
    }

    /**
     * The listener uses the button it stored rather than the clicked view v; both are the same,
     * since each listener is set only on its own button.
     */
    static final class FirstMenuClickListener implements View.OnClickListener {
        private final View button;

        FirstMenuClickListener(EventIndexActivity activity, View button) {
            this.button = button;
        }

        @Override
        public void onClick(View v) {
            selectMenuButton(button);
        }
    }

    static final class SecondMenuClickListener implements View.OnClickListener {
        private final View button;

        SecondMenuClickListener(EventIndexActivity activity, View button) {
            this.button = button;
        }

        @Override
        public void onClick(View v) {
            selectMenuButton(button);
        }
    }

    static final class ThirdMenuClickListener implements View.OnClickListener {
        private final View button;

        ThirdMenuClickListener(EventIndexActivity activity, View button) {
            this.button = button;
        }

        @Override
        public void onClick(View v) {
            selectMenuButton(button);
        }
    }
}
