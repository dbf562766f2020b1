/*
 * Lets the user write a comment on some content, optionally as a reply to another comment, and
 * posts it to the server. The title bar's post button disables itself and runs Saripaar
 * validation. ValidationCallback either shows the first error or sends the request with a loading
 * popup, and onData or onNoNetwork then re-enable the button and dismiss the popup. On success the
 * new comment is parsed from the response and posted as CommentChangedEvent and
 * CommentCountChangedEvent on EventBus before the screen closes. Leaving by the back arrow or the
 * back key goes through confirmExit, which asks first only when text was entered.
 */
package cn.gartezo.app.module.comment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Comment;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.CommentChangedEvent;
import cn.gartezo.app.model.event.CommentCountChangedEvent;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Length;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑评论页面
 * <p/>
 * 传入的参数:
 * <p/>
 * 1. ownerId: 被评论的内容Id
 * 2. ownerType: 评论的类型
 * 3. replyTo (可选): 回复了谁的评论, 也就是谁的评论的Id
 * 4, replyToName (可选): 回复了谁的评论, 也就是谁的评论的名称
 * <p/>
 * 传出的消息:
 * <p/>
 * 1. CommentChangedEvent
 * 2. CommentCountChangedEvent
 */
public class CommentEditActivity extends BaseActivity {

    // EventBus的实例
    private EventBus eventBus;

    private String ownerId;  //被评论的内容的Id
    /**
     * Read from the "ownerType" extra, defaulting to -1 when absent, and sent to the server as
     * "messageType".
     */
    private int messageType;  //评论的类型
    private String replyTo; //被回复的评论的Id
    private String replyToName; //被回复的评论的用户名

    private Validator validator;  //表单的验证器

    private CustomTitleBar customTitleBar;
    /**
     * After trimming, the text must be non-empty and at most 200 characters; each failed rule
     * reports its string resource as the message.
     */
    @NotEmpty(messageResId = R.string.empty_comment, trim = true) @Length(max = 200, messageResId = R.string.length_less_than_200, trim = true)
    private EditText contentEdit;


    @Override
    public String getPageName() {
        return "CommentEditActivity";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();

        //<editor-fold desc="定义常用的UI元素">
        customTitleBar = titleBar;
        //</editor-fold>

        setContentFromLayout(R.layout.comment_edit);

        //<editor-fold desc="标题栏设置">
        customTitleBar.setTitle("发表评论");

        //右边文字按钮
        customTitleBar.setRightBtnText(R.string.post);
        customTitleBar.setRightTextBtnPressDelay(false);

        //点击监听器
        customTitleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                confirmExit();
            }
        });

        customTitleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View view) {
                // Disabled before validating so a second tap cannot post twice; it is enabled
                // again on validation failure, on any server reply and when there is no network.
                customTitleBar.setRightTextBtnEnabled(false);
                validator.validate();
            }
        });
        //</editor-fold>

        validator = new Validator(context);
        // Validation results arrive in ValidationCallback, which holds the send step.
        validator.setValidationListener(new ValidationCallback());

        Intent intent = getIntent();

        //<editor-fold desc="获取参数">
        ownerId = intent.getStringExtra("ownerId");
        messageType = intent.getIntExtra("ownerType", -1);
        replyTo = intent.getStringExtra("replyTo");
        replyToName = intent.getStringExtra("replyToName");
        contentEdit = (EditText) findViewById(R.id.et_content);
        //</editor-fold>

        //获取焦点
        Handler mHandler = new Handler();
        // The focus and keyboard request is posted with a 100 ms delay, so it runs after onCreate
        // has returned rather than during it.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                contentEdit.setFocusable(true);
                contentEdit.setFocusableInTouchMode(true);
                contentEdit.requestFocus();

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(contentEdit, 0);
            }
        }, 100);

        //<editor-fold desc="初始化UI">
        if (StringUtils.isNotEmpty(replyTo) && StringUtils.isNotEmpty(replyToName)) {
            // The reply hint needs both the comment id and the name; with either missing the hint
            // is left unchanged.
            contentEdit.setHint("回复给 " + replyToName + "：");
        }
        //</editor-fold>
    }


    @Override
    public void onData(String apiPath, ApiResult result, JSONArray list, Paging paging) throws JSONException {
        // Every reply, successful or not, clears the loading popup and re-enables the post button.
        LoadingHelper.dismiss(loadingPopup);
        customTitleBar.setRightTextBtnEnabled(true);
        switch (result.code) {
            case 30001: //发表成功
                ToastUtils.showShortToast("发表成功");
                //发表评论成功后，发布新评论的事件
                JSONObject data = list.getJSONObject(0);
                eventBus.post(new CommentChangedEvent(new Comment(data)));
                eventBus.post(new CommentCountChangedEvent(ownerId, true));
                ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
                break;
            // 20007 means login is needed: the message is shown and the login page opens while
            // this screen and its text stay open.
            case 20007: //需要登录
                ToastUtils.showShortToast(result.message);
                IntentFactory.openLogin(context);
                break;
            default:
                ToastUtils.showShortToast(result.message);
                break;
        }
    }

    @Override
    public void onNoNetwork(String apiPath) {
        customTitleBar.setRightTextBtnEnabled(true);
        LoadingHelper.dismiss(loadingPopup);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * 退出Activity
     */
    private void confirmExit() {
        // Only text that is non-blank after trimming brings up the confirmation dialog; whitespace
        // alone exits at once.
        if (StringUtils.isNotEmpty(contentEdit.getText().toString().trim())) {
            NoticeDialog noticeDialog = new NoticeDialog(context);
            noticeDialog.setTitleText("提示");
            noticeDialog.setMessage("确定放弃编辑？");
            noticeDialog.setOkButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
                    // The same fade-in and slide-out-bottom transition is applied in both branches
                    // right after finishing.
                    overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
                }
            });
            noticeDialog.setDefaultCancelButton();
            noticeDialog.show();
        } else {
            ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
        }
        // Returning false leaves the back key unconsumed after confirmExit has handled it.
        return false;
    }


    /**
     * 表单验证的回调类
     */
    private final class ValidationCallback implements Validator.ValidationListener {
        @Override
        public void onValidationSucceeded() {
            Map<String, String> params = new HashMap<>();
            params.put("ownerId", ownerId);
            params.put("messageType", "" + messageType);
            // replyTo and replyToName are added as they came from the intent, so they may be null
            // for a top-level comment.
            params.put("replyTo", replyTo);
            params.put("replyToName", replyToName);
            // The content is trimmed the same way the validation rules trim it.
            params.put("content", contentEdit.getText().toString().trim());
            showLoadingPopup("正在发表", false);
            sendFallbackRequest("/comment/edit", "/comment/edit", params, null, false);
        }

        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            customTitleBar.setRightTextBtnEnabled(true);
            // The break after the first error shows one toast and focuses that one field, even
            // when several rules failed.
            for (ValidationError error : errors) {
                View view = error.getView();
                String message = error.getCollatedErrorMessage(context);
                // Display error messages ;)
                view.requestFocus();
                ToastUtils.showShortToast(message);
                break;
            }
        }
    }
}
