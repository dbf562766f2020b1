/*
 * Resets a forgotten password with an SMS code in two requests. Tapping the code text checks the
 * phone number, disables the text, starts a 60-second timeout timer and a one-second countdown
 * timer, and requests a code; submitting runs the annotation validator and, on success, posts
 * phone, code and new password. Timer tasks run off the main thread and only touch the views by
 * posting messages to the two Handlers. onData matches replies by the key passed with each
 * request; a failed code request restores the text and stops both timers, and onDestroy cancels
 * the timers and drops the handlers.
 */
package cn.gartezo.app.module.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Length;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 短信验证码 找回密码
 */
public class GetPasswordBackActivity extends BaseActivity implements View.OnClickListener {
    /**
     * UI
     */
    private CustomTitleBar titleBar35;
    private TextView getCodeText;
    private Button submitButton;
    private Validator validator;
    /**
     * Only emptiness is checked here; the number's format is checked when a code is requested.
     */
    @NotEmpty(messageResId = R.string.telephone_regex)
    @Order(1)
    private EditText telephoneInput;
    /**
     * Exactly 4 characters after trimming.
     */
    @Length(min = 4, max = 4, trim = true, messageResId = R.string.identifying_code_length)
    @Order(2)
    private EditText codeInput;
    /**
     * The password must be 6 to 16 characters, and both limits show the same message.
     */
    @Password(min = 6, messageResId = R.string.password_length) @Length(max = 16, messageResId = R.string.password_length)
    @Order(3)
    private EditText passwordInput;
    @ConfirmPassword(messageResId = R.string.unmatch_password)
    @Order(4)
    private EditText passwordConfirmInput;

    /**
     * 临时变量
     */
    private String telephone;
    private String code;
    Handler buttonHandler;
    Handler countdownHandler;
    /**
     * Codes 0 and 1 are handled by buttonHandler; codes 2 and 3 are handled by countdownHandler.
     */
    private final int statusZero = 0;
    private final int statusOne = 1;
    private final int statusTwo = 2;
    private final int statusThree = 3;
    private Timer timeoutTimer = new Timer();
    // 倒计时计数
    int countdownSeconds = 60;
    // 倒计时定时器
    private Timer countdownTimer = new Timer();

    @Override
    public String getPageName() {
        return "GetPasswordBackActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar35 = titleBar;
        setContentFromLayout(R.layout.get_password_back_step_one_activity);
        // 设置标题
        titleBar35.setTitle(getString(R.string.get_back_password));
        getCodeText = (TextView) findViewById(R.id.tv_get_identifying_code);
        submitButton = (Button) findViewById(R.id.btn_submit);
        telephoneInput = (EditText) findViewById(R.id.et_telephone);
        codeInput = (EditText) findViewById(R.id.et_identifying_code);
        passwordInput = (EditText) findViewById(R.id.et_password);
        passwordConfirmInput = (EditText) findViewById(R.id.et_password_again);

        getCodeText.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // Created after the views are found, because validation reads the annotated EditText
        // fields.
        validator = new Validator(context);
        validator.setValidationListener(new Validator.ValidationListener() {
            @Override
            public void onValidationSucceeded() {
                // 密码重置参数
                code = codeInput.getText().toString().trim();
                // The phone number sent here is the one captured when a code was last requested,
                // not a fresh read of the input.
                String password = passwordInput.getText().toString().trim();
                Map<String, String> params = new HashMap<String, String>();
                params.put("telephone", telephone);
                params.put("code", code);
                params.put("password", password);
                // The first argument is the path and the second is the key that onData switches
                // on. No paging is sent.
                sendFallbackRequest("/user/updatePassword", "/user/updatePassword", params, null, false);
            }

            @Override
            public void onValidationFailed(List<ValidationError> errors) {
                // The loop breaks after the first error, so only one field gets focus and one
                // toast is shown.
                for (ValidationError error : errors) {
                    String message = error.getCollatedErrorMessage(context);
                    View view = error.getView();
                    view.requestFocus();
                    ToastUtils.showShortToast(message);
                    break;
                }
            }
        });

        // 用来控制获取验证码按钮状态的Handler
        buttonHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Code 0 disables the text while a code is pending; code 1 re-enables it with the
                // normal label.
                switch (msg.what) {
                    case 0:// 正在获取验证码
                        getCodeText.setEnabled(false);
                        getCodeText.setText(getString(R.string.get_identifying_code_interval));
                        break;
                    case 1:// 正常状态
                        getCodeText.setEnabled(true);
                        getCodeText.setText(getString(R.string.get_identifying_code));
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * 用于控制倒计时的handler
         */
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        // arg1 holds the seconds left, e.g. 59 produces "59秒后再次获取".
                        String second = msg.arg1 + "秒后再次获取";
                        getCodeText.setText(second);
                        break;
                    case 3:
                        // 时间到
                        countdownSeconds = 60;
                        // Stops the ticking at zero; the text is re-enabled separately, by the
                        // timeout timer's code 1.
                        countdownTimer.cancel();
                        getCodeText.setText(getString(R.string.get_identifying_code));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == getCodeText.getId()) {
            telephone = telephoneInput.getText().toString().trim();
            // The number must be 11 digits starting with one of the listed prefixes (13x, 15x,
            // 17[0678], 18x, 14[57]); e.g. 13812345678 passes and 12812345678 fails.
            boolean correctTelephone = true;
            // 校验手机号码
            if (!telephone.matches("^(13[0-9]|15[0-9]|17[0678]|18[0-9]|14[57])[0-9]{8}$")) {
                correctTelephone = false;
                telephoneInput.requestFocus();
                ToastUtils.showShortToast(getString(R.string.wrong_regex_telephone));
            }
            if (correctTelephone) {
                // 获取短信验证码
                buttonHandler.sendEmptyMessage(statusZero);
                // 重置定时器
                timeoutTimer = new Timer();
                // Both timers are created again on each request because a cancelled
                // java.util.Timer throws IllegalStateException when scheduled, and both get
                // cancelled at zero, on failure or on destroy.
                countdownTimer = new Timer();
                // After 60000 ms, code 1 restores the clickable label.
                timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        buttonHandler.sendEmptyMessage(statusOne);
                    }
                }, 60000);
                // 启动计时器，控制倒计时
                countdownTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        // Decrement first, then send: the first tick at delay 0 sends 59, and the
                        // 60th tick reaches 0 and sends code 3.
                        message.arg1 = --countdownSeconds;
                        if (countdownSeconds > 0) {
                            message.what = statusTwo;
                        } else {
                            message.what = statusThree;
                        }
                        countdownHandler.sendMessage(message);
                    }
                }, 0, 1000);
                // The full path carries the number, but the reply is matched under the key
                // "/code/".
                sendGetRequest("/code/" + telephone, "/code/", null, false);
            }
        } else if (v.getId() == submitButton.getId()) {
            validator.validate();
        }
    }

    @Override
    public void onData(String url, ApiResult apiResult, JSONArray data, Paging paging) throws JSONException {
        switch (url) {
            // 获取短信验证码的返回
            case "/code/":
                switch (apiResult.code) {
                    // 发送验证码成功
                    case 30001:
                        // On success the countdown keeps running until the timers finish.
                        break;
                    default:
                        // Any other code shows the server message, re-enables the text, resets the
                        // counter to 60 through code 3, and stops both timers.
                        ToastUtils.showShortToast(apiResult.message);
                        buttonHandler.sendEmptyMessage(statusOne);
                        countdownHandler.sendEmptyMessage(statusThree);
                        timeoutTimer.cancel();
                        countdownTimer.cancel();
                        break;
                }
                break;
            // 密码重置的返回
            case "/user/updatePassword":
                switch (apiResult.code) {
                    // On success the activity on top of ActivityStack is finished, closing this
                    // page when it is on top.
                    case 30001:
                        ToastUtils.showShortToast("密码重置成功");
                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(ActivityStack.peek());
                        break;
                    // Code 20003 also shows the server message and closes the page.
                    case 20003:
                        ToastUtils.showShortToast(apiResult.message);
                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(ActivityStack.peek());
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清空定时器
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        countdownHandler = null;
        buttonHandler = null;
    }
}
