/*
 * Edits one text value of a team, either its name (edit_type 1) or its description (edit_type 2),
 * starting from the extras id, edit_type and content. A TextWatcher keeps a remaining-character
 * counter and trims typed or pasted text that goes past the limit. Save validates the trimmed
 * text, posts it to a fixed path and disables the save button until a response or a network
 * failure. On success code 30001 the text goes back to the caller through setResult before
 * finishing; back or the left button asks for confirmation first.
 */
package cn.gartezo.app.module.team;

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
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 修改俱乐部名称、描述的页面
 * 
 */

public class EditTextActivity extends BaseActivity {

    private CustomTitleBar titleBar;
    private TextView remainingCountView;
    private EditText inputField;

    /**
     * Stays 0 for any edit type other than 1 or 2, so the watcher then deletes every insertion.
     */
    private int maxLength = 0;
    private int remainingCount = 0;
    private String content;
    private int editType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = this.getIntent().getExtras();
        final String teamId = bundle.getString("id");
        editType = bundle.getInt("edit_type");
        // Must be non-null for types 1 and 2, because its length feeds the initial counter.
        String contentTemp = bundle.getString("content");

        titleBar = super.titleBar;
        setContentFromLayout(R.layout.edit_text);
        remainingCountView = (TextView) findViewById(R.id.tv_can_input_left);

        switch (editType) {
        case 1:
            titleBar.setTitle(getString(R.string.edit_team_name));
            maxLength = 30;
            // For example, a 5-character name gives 30 - 5 = 25 remaining.
            remainingCount = maxLength - contentTemp.length();
            remainingCountView.setText("" + remainingCount);
            break;
        case 2:
            titleBar.setTitle(getString(R.string.edit_team_description));
            maxLength = 200;
            remainingCount = maxLength - contentTemp.length();
            remainingCountView.setText("" + remainingCount);
            break;
        default:
            titleBar.setTitle(getString(R.string.edit));
            break;
        }

        titleBar.setRightBtnText(R.string.save);
        titleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                confirmDiscard();
            }
        });

        titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View rightBtn) {
                // Kept in a field because saveResult reads it only after the server replies.
                content = inputField.getText().toString().trim();

                switch (editType) {
                case 1:
                    if (StringUtils.isEmpty(content)) {
                        ToastUtils.showShortToast(getString(R.string.empty_team_name));
                        inputField.requestFocus();
                    } else if (content.length() < 4) {
                        ToastUtils.showShortToast(getString(R.string.team_name_size));
                        inputField.requestFocus();
                    } else {
                        Map<String, String> param = new HashMap<String, String>();
                        param.put("teamId", teamId);
                        param.put("teamZHName", content);
                        // Blocks repeated saves until onData or onNoNetwork re-enables the button.
                        titleBar.setRightTextBtnEnabled(false);
                        showLoadingPopup("正在保存", false);
                        // The path doubles as the tag that onData switches on.
                        sendFallbackRequest("/team/info/teamZHName/edit",
                                "/team/info/teamZHName/edit", param, null, false);
                    }
                    break;
                case 2:
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("teamId", teamId);
                    param.put("description", content);
                    titleBar.setRightTextBtnEnabled(false);
                    showLoadingPopup("正在保存", false);
                    sendFallbackRequest("/team/info/description/edit", "/team/info/description/edit", param,
                            null, false);
                    break;
                default:
                    break;
                }
            }
        });

        inputField = (EditText) findViewById(R.id.et_edit_text);
        // Set before the watcher is attached, so the initial text is never trimmed and the counter
        // comes from the switch above.
        inputField.setText(contentTemp);

        TextWatcher mtextWatcher = new TextWatcher() {

            // Carries the span of the last change from onTextChanged into afterTextChanged.
            private int changeStart;
            private int changeCount;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeStart = start;
                changeCount = count;
                // May go negative for a moment; the deletion in afterTextChanged fires this again
                // and corrects the count.
                remainingCount = maxLength - s.length();
                remainingCountView.setText("" + remainingCount);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 当名称在编辑状态大于最大的时候限制输入字符长度。
                if (s.length() > maxLength && changeCount > 0) {
                    // Removes only the newly entered characters that go past maxLength; text that
                    // was already there is kept.
                    int end = changeStart + changeCount;
                    // For example, with a limit of 30, 28 existing characters and 5 pasted at 10:
                    // end=15, overflow 3, and characters 12 to 15 are deleted, leaving 30. The
                    // deletion re-enters with a count of 0, so it does not loop.
                    s.delete(Math.max(changeStart, end - (s.length() - maxLength)), end);
                }
            }
        };

        inputField.addTextChangedListener(mtextWatcher);
    }

    @Override
    public String getPageName() {
        return EditTextActivity.class.getSimpleName();
    }

    @Override
    public void onData(String url, ApiResult ar, JSONArray totalList, Paging paging) throws JSONException {
        // Re-enabled for every response, whatever its code.
        titleBar.setRightTextBtnEnabled(true);
        switch (url) {
        case "/team/info/teamZHName/edit": // 编辑球队名称
            LoadingHelper.dismiss(loadingPopup);
            switch (ar.code) {
            case 30001:
                saveResult();
                break;
            // 20010 shows the message and closes without setting a result.
            case 20010:
                ToastUtils.showShortToast(ar.message);
                ActivityStack.getInstance();
                ActivityStack.finishActivity(ActivityStack.peek());
                break;
            // Other codes keep the screen open so the user can retry.
            default:
                ToastUtils.showShortToast(ar.message);
                break;
            }
            break;
        case "/team/info/description/edit": // 编辑球队描述
            LoadingHelper.dismiss(loadingPopup);
            switch (ar.code) {
            case 30001:
                saveResult();
                break;
            case 20010:
                ToastUtils.showShortToast(ar.message);
                ActivityStack.getInstance();
                ActivityStack.finishActivity(ActivityStack.peek());
                break;
            default:
                ToastUtils.showShortToast(ar.message);
                break;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onNoNetwork(String url) {
        LoadingHelper.dismiss(loadingPopup);
        titleBar.setRightTextBtnEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmDiscard();
        }
        return false;
    }

    /**
     * The trimmed text goes back under "content" with RESULT_OK; a caller sees it only if it
     * started this screen for a result.
     */
    private void saveResult() {
        // 返回时将编辑结果返回
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        ActivityStack.getInstance();
        ActivityStack.finishActivity(ActivityStack.peek());
    }

    /**
     * Confirming finishes without setResult, so the caller receives RESULT_CANCELED.
     */
    private void confirmDiscard() {
        NoticeDialog dialog = new NoticeDialog(context);
        dialog.setTitleText("提示");
        dialog.setMessage("确定放弃编辑？");

        dialog.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityStack.getInstance();
                ActivityStack.finishActivity(ActivityStack.peek());
            }
        });

        dialog.setDefaultCancelButton();
        dialog.show();
    }
}
