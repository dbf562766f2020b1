/*
 * Edits one text field of a user profile (nickname, self-description or name), chosen by the
 * integer "type" extra, and saves it to the server. onCreate sets the title, the length limit and
 * the starting text from the serialized UserProfile. A TextWatcher keeps a remaining-character
 * counter and trims input that goes past the limit. The save button disables itself, shows a
 * loading popup and sends a request whose action path comes back to onData, which re-enables the
 * button, writes the value into the shared user object, posts a UserProfileChangedEvent and
 * finishes. The title-bar back button and the back key ask for confirmation before discarding.
 */
package cn.gartezo.app.module.user;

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
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.common.view.SoundToast;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.UserProfile;
import cn.gartezo.app.model.event.UserProfileChangedEvent;

import com.hyphenate.chat.EMClient;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class EditUserInfoTextActivity extends BaseActivity {
    private CustomTitleBar titleBar;
    private EditText editText;
    private TextView inputCountView;

    private String action;
    /**
     * 1 is nickname, 2 is description and 3 is name; it defaults to 2 when the extra is missing.
     */
    private int type;
    /**
     * The trimmed text captured on save; onData copies it into the user object only once the
     * server accepts it.
     */
    private String inputText;
    /**
     * onCreate overwrites this per type with 12, 20 or 10; 100 applies only to a type outside 1 to
     * 3.
     */
    private int maxLength = 100;

    private int remainingCount = 0;


    private UserProfile user;


    @Override
    public final String getPageName() {
        return "EditUserInfoTextActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar = super.titleBar;
        setContentFromLayout(R.layout.edit_text);
        Intent intent = getIntent();
        // The caller must pass a UserProfile, whose fields supply the starting text and receive
        // the saved value.
        user = (UserProfile) intent.getSerializableExtra("user");
        type = intent.getIntExtra("type", 2);
        action = intent.getStringExtra("action");

        switch (type) {
            case 1:
                titleBar.setTitle("编辑昵称");
                break;
            case 2:
                titleBar.setTitle("编辑个人简介");
                break;
            case 3:
                titleBar.setTitle("编辑姓名");
                break;
        }
        titleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                confirmDiscardEdit();
            }
        });
        titleBar.setRightBtnText(R.string.save);
        titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View v) {
                // Because of the trim, leading and trailing spaces are never sent, and an
                // all-space nickname or name counts as empty and is rejected before any request.
                inputText = editText.getText().toString().trim();
                switch (type) {
                    case 1:
                        if (StringUtils.isEmpty(inputText)) {
                            ToastUtils.showShortToast(getString(R.string.empty_nickname));
                            return;
                        }
                        Map<String, String> map1 = new HashMap<>();
                        map1.put("nickName", inputText);
                        // Disabling the button blocks a second submit while the request is in
                        // flight; onData and onNoNetwork turn it back on.
                        titleBar.setRightTextBtnEnabled(false);
                        showLoadingPopup("正在保存", false);
                        // The same path is passed as both request arguments, and onData switches
                        // on it to know which field was saved.
                        sendFallbackRequest("/user/editUserNickName", "/user/editUserNickName", map1, null, false);
                        break;
                    // The description may be saved empty; only nickname and name are checked for
                    // emptiness.
                    case 2:
                        Map<String, String> map2 = new HashMap<>();
                        map2.put("description", inputText);
                        titleBar.setRightTextBtnEnabled(false);
                        showLoadingPopup("正在保存", false);
                        sendFallbackRequest("/user/editUserDescription", "/user/editUserDescription", map2, null, false);
                        break;
                    case 3:
                        if (StringUtils.isEmpty(inputText)) {
                            ToastUtils.showShortToast(getString(R.string.empty_name));
                            return;
                        }
                        Map<String, String> map3 = new HashMap<>();
                        map3.put("userName", inputText);
                        titleBar.setRightTextBtnEnabled(false);
                        showLoadingPopup("正在保存", false);
                        sendFallbackRequest("/user/editUserName", "/user/editUserName", map3, null, false);
                        break;
                }
            }
        });

        // For a type outside 1 to 3 the field stays empty and maxLength keeps its default of 100.
        String content = "";
        switch (type) {
            case 1:
                content = user.nickName;
                maxLength = 12;
                break;
            case 2:
                content = user.description;
                maxLength = 20;
                break;
            case 3:
                content = user.userName;
                maxLength = 10;
                break;

        }

        editText = (EditText) findViewById(R.id.et_edit_text);
        editText.setText(content);
        inputCountView = (TextView) findViewById(R.id.tv_can_input_left);
        // Example: a 5-character nickname with a limit of 12 starts the counter at 7.
        remainingCount = maxLength - content.length();
        inputCountView.setText("" + remainingCount);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter can go negative for a moment when input exceeds the limit, until
                // afterTextChanged deletes the extra text.
                remainingCount = maxLength - s.length();
                inputCountView.setText("" + remainingCount);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the text is over the limit, one character before the selection start
                // through the selection end is deleted. For example, typing a 13th nickname
                // character at the end removes that character. The deletion fires the watcher
                // again, so the counter refreshes and this check repeats until the length fits.
                if (s.length() > maxLength) {
                    s.delete(editText.getSelectionStart() - 1, editText.getSelectionEnd());
                }
            }
        };
        editText.addTextChangedListener(textWatcher);
    }

    @Override
    public final void onData(String action, ApiResult data, JSONArray json, Paging paging) throws JSONException {
        // These run before the action switch, so the button and the popup are reset for every
        // reply, whether it succeeded or not.
        titleBar.setRightTextBtnEnabled(true);
        LoadingHelper.dismiss(loadingPopup);

        switch (action) {
            case "/user/editUserDescription":
                switch (data.code) {
                    // 30001 is handled as success. 20007 shows the server message and opens the
                    // login screen. Any other code only shows the message and leaves the page open
                    // for another try.
                    case 30001:
                        ToastUtils.showShortToast("保存成功");
                        user.description = inputText;
                        notifyUserChangedAndExit();
                        break;
                    case 20007:
                        ToastUtils.showShortToast(data.message);
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        ToastUtils.showShortToast(data.message);
                        break;
                }
                break;
            case "/user/editUserName":
                switch (data.code) {
                    case 30001:
                        SoundToast.makeSoundToast(context,"保存成功").show();
                        user.userName = inputText;
                        notifyUserChangedAndExit();
                        break;
                    case 20007:
                        ToastUtils.showShortToast(data.message);
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        ToastUtils.showShortToast(data.message);
                        break;
                }
                break;
            case "/user/editUserNickName":
                switch (data.code) {
                    case 30001:
                        ToastUtils.showShortToast("保存成功");
                        user.nickName = inputText;
                        // The chat SDK nickname is updated on a background thread so the call
                        // stays off the UI thread; failures are only printed and do not undo the
                        // saved profile.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    EMClient.getInstance().updateCurrentUserNick(user.nickName);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        notifyUserChangedAndExit();
                        break;
                    case 20007:
                        ToastUtils.showShortToast(data.message);
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        ToastUtils.showShortToast(data.message);
                        break;
                }
                break;
        }
    }

    @Override
    public final void onNoNetwork(String action) {
        LoadingHelper.dismiss(loadingPopup);
        titleBar.setRightTextBtnEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, back included, returns false without calling super. The back key only opens
        // the discard dialog, and finishing happens when OK is pressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmDiscardEdit();
        }
        return false;
    }

    /**
     * Listeners receive the same user instance that was edited in place, then the top activity of
     * ActivityStack is finished.
     */
    private void notifyUserChangedAndExit() {
        EventBus.getDefault().post(new UserProfileChangedEvent(user));
        ActivityStack.getInstance();
        ActivityStack.finishActivity(ActivityStack.peek());
    }

    private void confirmDiscardEdit() {
        // Cancel just closes the dialog and keeps the page; OK finishes the top activity without
        // saving.
        NoticeDialog confirm = new NoticeDialog(context);
        confirm.setTitleText("提示");
        confirm.setMessage("确定放弃编辑？");
        confirm.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityStack.getInstance();
                ActivityStack.finishActivity(ActivityStack.peek());
            }
        });
        confirm.setDefaultCancelButton();
        confirm.show();
    }
}
