/*
 * Binds a phone number to the logged-in account on a screen shown right after first login. The
 * user types a mainland-style mobile number, a password and a 4-digit code, and can request that
 * code by SMS. Requesting a code starts two timers: one counts down on the button text once per
 * second, the other re-enables the button after 60 seconds. Timer threads only post messages to
 * two Handlers, so all view changes happen on the main thread. Finishing uses Saripaar validation,
 * then a POST, and the replies come back through onData or onNoNetwork keyed by the request path.
 */
package cn.gartezo.app.module.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.UserProfile;
import cn.gartezo.app.model.event.TelephoneBoundEvent;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.Pattern;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class BindTelephoneFirstLoginActivity extends BaseActivity {
    ImageView passwordToggle;
    /**
     * When true, the next tap on the eye icon switches the field to plain text; each tap flips it.
     */
    boolean passwordVisible = true;
    TextView getCodeButton;
    /**
     * The what-codes 0 and 1 go to countdownHandler, and 2 and 3 go to resendHandler.
     */
    private final int stateCountdown = 0;
    private final int stateReset = 1;
    private final int stateTick = 2;
    private final int stateFinished = 3;
    /**
     * Fires once, 60 seconds after a code request, to re-enable the get-code button.
     */
    Timer timeoutTimer = new Timer();
    /**
     * Pre-decremented by each tick, so ticks show 59 down to 1 and the 60th run reaches 0 and
     * finishes; put back to 60 on finish.
     */
    int countdownSeconds = 60;
    Timer countdownTimer = new Timer();
    /**
     * Current tick task; resetCountdown sets it to null under the activity lock so a tick already
     * running on the timer thread stops posting.
     */
    private TimerTask countdownTask;
    Handler countdownHandler;
    Handler resendHandler;

    @NotEmpty(messageResId = R.string.empty_telephone, trim = true)
    @Pattern(regex = "^(13[0-9]|15[0-9]|17[0678]|18[0-9]|14[57])[0-9]{8}$", messageResId = R.string.wrong_regex_telephone)
    @Order(1)
    EditText telephoneInput;

    @Length(min = 6, max = 20, messageResId = R.string.password_length, trim = true)
    @Order(2)
    EditText passwordInput;

    /**
     * Trimmed length must be exactly 4, so "12 34" trimmed stays 5 characters and fails.
     */
    @Length(min = 4, max = 4, messageResId = R.string.identifying_code_length, trim = true)
    @Order(3)
    private EditText validateCodeInput;

    Validator validator;

    @Override
    public  final  String  getPageName() {

        return  "BindTelephoneFirstLoginActivity";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar.setTitle("绑定手机");
        setContentFromLayout(R.layout.bind_telephone_activity);

        validator = new Validator(context);
        validator.setValidationListener(new BindTelephoneValidationListener());
        // Registers Pattern with the validator so the @Pattern rule on the phone field takes part
        // in validate().
        Validator.registerAnnotation(Pattern.class);

        // The back arrow is hidden and onKeyDown swallows Back, so this screen offers no plain way
        // out.
        titleBar.setLeftImageBtnVisible(false);

        titleBar.setRightBtnText(R.string.finish);
        titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View v) {
                // Runs the annotated rules; the result arrives in BindTelephoneValidationListener.
                validator.validate();
            }
        });

        telephoneInput = (EditText) this.findViewById(R.id.et_telephone);
        passwordInput = (EditText) this.findViewById(R.id.et_password);
        passwordToggle = (ImageView) this.findViewById(R.id.iv_btn_toggle_visible);
        validateCodeInput = (EditText) this.findViewById(R.id.et_validate_code);
        getCodeButton = (TextView) this.findViewById(R.id.tv_btn_get_validate_code);
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordVisible) {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.drawable.ic_password_visible);
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.drawable.ic_password_invisible);
                }
                passwordVisible = !passwordVisible;
                // Redraws with the new transformation and then moves the cursor to the end,
                // because swapping the transformation does not move it there.
                passwordInput.postInvalidate();
                //Change cursor to end
                CharSequence text = passwordInput.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
            }
        });


        // init countdownHandler
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the main thread because it was created in onCreate; disables the button
                // while a countdown runs and re-enables it when the 60-second timeout posts
                // stateReset.
                switch (msg.what) {
                    case stateCountdown:
                        getCodeButton.setEnabled(false);
                        getCodeButton.setText(getString(R.string.get_identifying_code_interval));
                        break;
                    case stateReset:
                        getCodeButton.setEnabled(true);
                        getCodeButton.setText(getString(R.string.get_identifying_code));
                        break;

                    default:
                        break;
                }
            }
        };

        // init resendHandler
        resendHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case stateTick:
                        String ticking = msg.arg1 + "秒后再次获取";
                        getCodeButton.setText(ticking);
                        break;
                    case stateFinished:
                        // Resets the counter for the next request and stops the tick timer; the
                        // button stays disabled until stateReset arrives.
                        countdownSeconds = 60;
                        countdownTimer.cancel();
                        getCodeButton.setText(getString(R.string.get_identifying_code));
                    default:
                        break;
                }
            }
        };


        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 验证数据格式是否正确
                String telephone = telephoneInput.getText().toString().trim();
                // Checks the number by hand here because validator.validate() would also check the
                // password and code, which are not needed yet.
                boolean checkPassed = true;
                if (StringUtils.isEmpty(telephone)) {
                    ToastUtils.showShortToast(getString(R.string.empty_telephone));
                    telephoneInput.requestFocus();
                    checkPassed = false;
                } else if (!telephone.matches("^(13[0-9]|15[0-9]|17[0678]|18[0-9]|14[57])[0-9]{8}$")) {
                    ToastUtils.showShortToast(getString(R.string.wrong_regex_telephone));
                    telephoneInput.requestFocus();
                    checkPassed = false;
                }

                if (checkPassed) {
                    //  开始倒计时
                    countdownHandler.sendEmptyMessage(stateCountdown);
                    // New Timer objects are needed because a cancelled Timer cannot schedule
                    // again.
                    timeoutTimer = new Timer();
                    countdownTimer = new Timer();
                    timeoutTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            countdownHandler.sendEmptyMessage(stateReset);
                        }
                    }, 60 * 1000);
                    countdownTask = new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (BindTelephoneFirstLoginActivity.this) {
                                // A task that was replaced or cleared by resetCountdown returns
                                // without posting, so stale ticks do not show.
                                if (countdownTask != this) {
                                    return;
                                }
                                Message msg = new Message();
                                msg.arg1 = --countdownSeconds;
                                if (countdownSeconds > 0) {
                                    msg.what = stateTick;
                                } else {
                                    msg.what = stateFinished;
                                }
                                resendHandler.sendMessage(msg);
                            }
                        }
                    };
                    // Zero delay and a 1000 ms period: the first tick posts 59 right away and the
                    // 60th posts stateFinished about 59 seconds later.
                    countdownTimer.schedule(countdownTask, 0, 1000);

                    // 获取验证码
                    String path = "/user/code/" + telephone;
                    showLoadingPopup("正在获取验证码", false);
                    // The key is the fixed prefix, not the full path, so onData can match it with
                    // a switch whatever the number.
                    sendGetRequest(path, "/user/code/", null, false);
                }
            }
        });
    }

    /**
     * Stops both timers and puts the button back; used when the code request fails or there is no
     * network.
     */
    private void resetCountdown() {
        synchronized (this) {
            countdownTask = null;
            timeoutTimer.cancel();
            countdownTimer.cancel();
        }
        // Queued ticks are removed before stateFinished is posted, so no stale "N 秒后再次获取" text
        // overwrites the reset label.
        resendHandler.removeMessages(stateTick);
        countdownHandler.sendEmptyMessage(stateReset);
        resendHandler.sendEmptyMessage(stateFinished);
    }

    private final class BindTelephoneValidationListener implements Validator.ValidationListener {

        @Override
        public void onValidationSucceeded() {
            // Disabled to block double submits; re-enabled on a failed reply or no network, while
            // success leaves the screen.
            titleBar.setRightTextBtnEnabled(false);
            showLoadingPopup("正在绑定手机", false);

            Map<String, String> requestBody = new HashMap<String, String>();
            requestBody.put("telephone", telephoneInput.getText().toString().trim());
            requestBody.put("password", passwordInput.getText().toString().trim());
            requestBody.put("code", validateCodeInput.getText().toString().trim());
            sendPostRequest("/user/basicInfo/bindTelephone",
                    "/user/basicInfo/bindTelephone",
                    requestBody, null, false);

        }

        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            titleBar.setRightTextBtnEnabled(true);
            // Only the first error is shown and its field focused, one problem at a time.
            View firstView = errors.get(0).getView();
            String message = errors.get(0).getCollatedErrorMessage(context);
            firstView.requestFocus();
            ToastUtils.showShortToast(message);
        }
    }

    @Override
    public final void onNoNetwork(String uniqueKey) {
        switch (uniqueKey) {
            case "/user/code/":
                LoadingHelper.dismiss(loadingPopup);
                // The code was never sent, so the countdown is cut short and the button enabled
                // again.
                resetCountdown();
                break;
            case "/user/basicInfo/bindTelephone":
                LoadingHelper.dismiss(loadingPopup);
                titleBar.setRightTextBtnEnabled(true);
                break;
        }
    }

    @Override
    public final void onData(String uniqueKey, final ApiResult result, JSONArray data, Paging paging)
            throws JSONException {
        switch (uniqueKey) {
            case "/user/code/":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    // 获取验证码成功
                    case 30001:
                        // 30001 is the success code here and in the bind reply; the countdown
                        // keeps running.
                        break;
                    default:
                        String message = result.message;
                        final NoticeDialog dialog = new NoticeDialog(context);
                        dialog.setTitleText("提示");
                        dialog.setMessage(message);
                        dialog.setOkButton("更换手机号", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        // "跳过此步" skips binding: it opens the follow screen and finishes the
                        // activity returned by ActivityStack.peek().
                        dialog.setCancelButton("跳过此步", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openFollowSport();
                                ActivityStack.getInstance();
                                ActivityStack.finishActivity(ActivityStack.peek());
                            }
                        });
                        dialog.show();
                        // Any non-success reply ends the countdown so the user can retry or change
                        // the number at once.
                        resetCountdown();
                        break;
                }
                break;
            case "/user/basicInfo/bindTelephone":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        ToastUtils.showShortToast("手机绑定成功");
                        EventBus eventBus = EventBus.getDefault();
                        // Posts a TelephoneBoundEvent on the default EventBus for any subscribers
                        // before leaving.
                        eventBus.post(new TelephoneBoundEvent());
                        openFollowSport();
                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(ActivityStack.peek());
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        titleBar.setRightTextBtnEnabled(true);
                        break;
                }
                break;
        }
    }

    /**
     * Builds a UserProfile holding only the userId from MyApplication and passes it with
     * usedWhenRegister set to true.
     */
    final void openFollowSport() {
        Intent intent = new Intent(context, FollowSportActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("usedWhenRegister", true);
        UserProfile fakeUser = new UserProfile();
        fakeUser.userId = MyApplication.getInstance().userId;
        intent.putExtra("user", fakeUser);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Stops both timers and drops queued messages so no tick reaches the views after destroy.
        timeoutTimer.cancel();
        countdownTimer.cancel();
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
        if (resendHandler != null) {
            resendHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes Back, so it neither closes this screen nor reaches the
            // superclass.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
