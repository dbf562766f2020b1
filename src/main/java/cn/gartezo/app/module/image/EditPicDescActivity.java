/*
 * Lets the user edit one picture's description and save it with a fallback request to
 * /album/editPic. The picture name and current description arrive as Intent extras. onCreate wires
 * the title bar, fills the editor and keeps a remaining-character counter in step through a
 * TextWatcher that caps the text at 50 characters. Tapping save disables the button and shows a
 * loading popup. onData or onNoNetwork, matched by the same tag, then dismiss the popup and either
 * finish the screen or re-enable the button. Leaving by the back arrow or the hardware back key
 * first asks for confirmation in a NoticeDialog.
 */
package cn.gartezo.app.module.image;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.PicDescChangedEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 编辑图片描述Activity
 */
public class EditPicDescActivity extends BaseActivity {

    @Override
    public final String getPageName() {
        return "EditPicDescActivity";
    }

    private CustomTitleBar titleBar30;
    private TextView leftCountView;
    private EditText descEditText;

    /**
     * Stays 0 until onCreate sets it, which happens before the counter and the watcher first read
     * it.
     */
    private int maxLength = 0; // 文本最大长度
    /**
     * Recomputed on every text change, so it can show -1 for a moment when a 51st character
     * arrives, before afterTextChanged trims it back.
     */
    private int remainingCount = 0; // 还剩余可输入的字数

    private String picName; // 图片的名称

    private String picDesc; // 图片的描述


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // titleBar comes from BaseActivity. A field copy lets the anonymous listeners and the
        // response handlers toggle the save button later.
        titleBar30 = titleBar;
        titleBar30.setTitle("编辑图片描述");

        // The layout must be in place before the findViewById lookups further down, or they find
        // no views.
        setContentFromLayout(R.layout.edit_text);
        titleBar30.setRightBtnText(R.string.save);
        titleBar30.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                // OK finishes whichever activity is on top of ActivityStack. The default cancel
                // button leaves the edit untouched.
                final NoticeDialog dialog = new NoticeDialog(context);
                dialog.setTitleText("提示");
                dialog.setMessage("确定放弃编辑？");
                dialog.setOkButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                    }
                });
                dialog.setDefaultCancelButton();
                dialog.show();
            }
        });
        titleBar30.setRightTextBtnPressDelay(false);
        titleBar30.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View view) {
                // 发起网络请求之前需要disable保存按钮
                titleBar30.setRightTextBtnEnabled(false);
                // The popup stays up until onData or onNoNetwork dismisses it through
                // loadingPopup.
                showLoadingPopup("正在保存", false);

                Map<String, String> params = new HashMap<>();
                // picName passes unchanged from the Intent and tells the server which picture to
                // update.
                params.put("picName", picName);
                Editable descText = descEditText.getText();
                // 提交修改后的图片描述给服务器
                params.put("picDesc", descText.toString().trim());
                // The tag equals the path, so the reply reaches the "/album/editPic" case in
                // onData or onNoNetwork.
                sendFallbackRequest("/album/editPic", "/album/editPic", params, null, false);
            }
        });

        leftCountView = (TextView) findViewById(R.id.tv_can_input_left);
        descEditText = (EditText) findViewById(R.id.et_edit_text);

        // 获取图片的描述和名称
        Intent intent = getIntent();
        picName = intent.getStringExtra("picName");
        picDesc = intent.getStringExtra("picDesc");

        maxLength = 50;
        // The Intent must carry picDesc, because length() is called on it. For example, a
        // 12-character description shows 38 remaining.
        remainingCount = maxLength - picDesc.length();
        leftCountView.setText(remainingCount + "");

        // 设置图片描述
        descEditText.setText(picDesc);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs on every edit, including the trim made in afterTextChanged. That
                // re-entry is what brings a transient -1 back to 0.
                remainingCount = maxLength - s.length();
                leftCountView.setText(remainingCount + "");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the text has grown past 50, the range from one before the selection start
                // to the selection end is removed. For example, typing at cursor 21 removes index
                // 20, the character just typed. The delete fires the watcher again, which
                // recounts.
                if (s.length() > maxLength) {
                    // 删除超出长度的字
                    s.delete(descEditText.getSelectionStart() - 1, descEditText.getSelectionEnd());
                }
            }
        };
        descEditText.addTextChangedListener(textWatcher);
    }

    @Override
    public final void onData(String tag, ApiResult result, JSONArray data, Paging paging)
            throws JSONException {
        switch (tag) {
            case "/album/editPic": {
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    // This code shows the server's message and closes the editor without posting
                    // any change event.
                    case 20010:
                        ToastUtils.showShortToast(result.message);
                        ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                        break;
                    // On success, the posted event carries the same trimmed text that was sent, so
                    // subscribers can show it without reloading.
                    case 30001:
                        ToastUtils.showShortToast("保存成功");
                        // 发送图片描述修改事件
                        EventBus.getDefault().post(
                                new PicDescChangedEvent(picName, descEditText.getText().toString().trim()));
                        ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                        break;
                    // Any other code keeps the screen open so the user can change the text and
                    // retry.
                    default:
                        // 提交失败时，重新enable保存按钮
                        titleBar30.setRightTextBtnEnabled(true);
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            }
        }
    }

    @Override
    public final void onNoNetwork(String tag) {
        switch (tag) {
            case "/album/editPic":
                // Dismissing only the popup keeps the user's unsaved text on screen.
                LoadingHelper.dismiss(loadingPopup);
                // 发生异常时，重新enable保存按钮
                titleBar30.setRightTextBtnEnabled(true);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, so the system's own back handling never finishes the
        // screen. Only the dialog's OK does. Every other key returns false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                final NoticeDialog dialog = new NoticeDialog(context);
                dialog.setTitleText("提示");
                dialog.setMessage("确定放弃编辑？");
                dialog.setOkButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                    }
                });
                dialog.setDefaultCancelButton();
                dialog.show();
                return true;
            }
        }
        return false;
    }

}
