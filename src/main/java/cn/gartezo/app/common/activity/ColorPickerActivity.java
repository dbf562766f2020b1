/*
 * Lets the user pick a colour on a colour wheel linked to a saturation/value bar, and reports the
 * outcome as a broadcast whose action the caller passes in the "action" extra. The confirm button
 * broadcasts success with the colour, and the back key broadcasts a failure; both go through the
 * one result method, which relies on the action read in onCreate.
 */
package cn.gartezo.app.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.view.CustomTitleBar;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

public class ColorPickerActivity extends BaseActivity {
    private ColorPicker colorPicker;
    /**
     * Every result broadcast uses this action, so the caller's receiver has to listen for the same
     * string it passed in.
     */
    private String broadcastAction;
    private CustomTitleBar titleBar2;

    @Override
    public final String getPageName() {
        return "ColorPickerActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar2 = super.titleBar;
        titleBar2.setTitle("选择颜色");

        setContentFromLayout(R.layout.color_picker);

        titleBar2.setRightBtnText(R.string.sure);
        titleBar2.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public final void onRightBtnClicked(View view) {
                sendResult(true);
                // 删除栈顶Activity
                ActivityStack.getInstance();
                ActivityStack.finishActivity(ActivityStack.peek());

            }
        });
        broadcastAction = getIntent().getStringExtra("action");
        // -1 is the default when no old colour is given; a missing extra hides the old-colour
        // centre.
        int oldColor = getIntent().getIntExtra("oldColor", -1);

        colorPicker = (ColorPicker) findViewById(R.id.picker);
        SVBar svBar = (SVBar) findViewById(R.id.svbar);
        // Linking the bar makes its saturation and value setting part of the wheel's colour, which
        // getColor later returns.
        colorPicker.addSVBar(svBar);

        // The old colour is shown only when the extra is present, so a caller that passes -1 as a
        // real colour still sees it.
        if (getIntent().hasExtra("oldColor")) {
            colorPicker.setShowOldCenterColor(true);
            colorPicker.setOldCenterColor(oldColor);
        } else {
            colorPicker.setShowOldCenterColor(false);
        }
    }

    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        if (KeyCode == KeyEvent.KEYCODE_BACK) {
            sendResult(false);
        }
        return super.onKeyDown(KeyCode, event);
    }

    private void sendResult(boolean b) {
        Intent intent = new Intent(broadcastAction);
        if (b) {
            intent.putExtra("success", true);
            // The colour is sent as lower-case hex of the full ARGB int with no leading "#", e.g.
            // opaque red 0xFFFF0000 becomes "ffff0000".
            intent.putExtra("color", Integer.toHexString(colorPicker.getColor()));
        } else {
            intent.putExtra("success", false);
        }
        sendBroadcast(intent);
    }
}
