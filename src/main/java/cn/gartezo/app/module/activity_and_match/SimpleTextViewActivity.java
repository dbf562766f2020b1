/*
 * Shows a page whose title and body text come from the title and content extras of the starting
 * intent.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.view.CustomTitleBar;

public class SimpleTextViewActivity extends BaseActivity {

    private CustomTitleBar pageTitleBar;

    @Override
    public String getPageName() {
        return "SimpleTextViewActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base class's title bar is kept here before the layout is set, and it later receives
        // the title extra.
        pageTitleBar = titleBar;
        setContentFromLayout(R.layout.simple_textview_activity);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");

        pageTitleBar.setTitle(title);
        final TextView contentView = (TextView) findViewById(R.id.tv_content);
        contentView.setText(content);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
