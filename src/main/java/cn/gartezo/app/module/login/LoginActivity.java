/*
 * Runs the sign-in screen: password login, registration with an SMS code, and QQ or WeChat OAuth
 * login. onClick checks the form, disables the relevant buttons, shows the loading popup and sends
 * a request through the base class, tagged with a fixed path string. The reply comes back to
 * onData, or to onNoNetwork with no network, switched on that same tag. Those handlers either
 * restore the controls or record the login, save the token, post LoginSucceededEvent, start
 * services and finish the top activity. Two Timers post to main-thread Handlers to lock the code
 * button for 60 seconds, and animators cross-fade the login and register panels.
 */
package cn.gartezo.app.module.login;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.db.DatabaseManager;
import cn.gartezo.app.common.service.BindClientIdService;
import cn.gartezo.app.common.view.SoundToast;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.LoginInfo;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.UserProfile;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.module.baidu_lbs.location.AutoUploadCoordinateService;
import cn.gartezo.app.module.easechat.LoginHXService;
import cn.gartezo.app.module.user.BindTelephoneFirstLoginActivity;
import cn.gartezo.app.module.user.FollowSportActivity;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页
 */
public class LoginActivity extends BaseActivityWithShare implements View.OnClickListener {
    /**
     * Application singleton cached in onCreate; the success branches of onData set loggedIn and
     * userId on it before posting LoginSucceededEvent.
     */
    private MyApplication app;

    /**
     * Its background is swapped between two drawables by openEyes and closeEyes, which cast it to
     * AnimationDrawable, so both resources must be animation-list drawables.
     */
    private FrameLayout animationPanel;
    /**
     * Login and register panels overlap; the swap animations make the incoming panel VISIBLE at
     * start and the outgoing one GONE at end, so only one is left taking touches.
     */
    LinearLayout loginPanel;
    LinearLayout registerPanel;
    LinearLayout thirdPartyLoginPanel;

    private EditText loginUsernameInput;
    private EditText loginPasswordInput;

    private TextView forgetPasswordButton;
    private TextView toRegisterButton;
    private TextView loginButton;
    private TextView backToLoginButton;

    private EditText registerUsernameInput;
    private EditText registerPasswordInput;
    private EditText registerPhoneInput;
    private EditText registerIdentifyingCodeInput;
    private TextView getValidateCodeButton;
    private TextView registerButton;

    private LinearLayout qqLoginButton;
    private LinearLayout wxLoginButton;

    /**
     * Message what-codes: the first pair is read by codeStateHandler, the second pair by
     * countdownHandler; each handler ignores codes outside its own pair.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_ENABLED = 1;
    private final int TICK_COUNTDOWN = 2;
    private final int TICK_FINISHED = 3;

    /**
     * Set on entering the register panel and cleared by switchToLoginPanel; onKeyDown reads it to
     * turn Back into a return to the login panel.
     */
    private boolean inRegisterMode = false;

    /**
     * Records which eye animation ran last, so openEyes and closeEyes fire only on a real change
     * and not on every focus event; both password fields share it.
     */
    private boolean eyesClosed = true;

    /**
     * Fetched at the end of onCreate; the QQ and WeChat branches and both auth listeners use it.
     */
    private UMShareAPI shareApi = null;

    /**
     * One-shot timer that re-enables the code button after 60 s. It is replaced with a new Timer
     * on each request because a cancelled java.util.Timer throws IllegalStateException on
     * schedule.
     */
    private Timer codeTimer = new Timer();

    /**
     * Seconds left on the code button; the countdown task pre-decrements it once per tick, and
     * TICK_FINISHED resets it to 60 for the next request.
     */
    int countdownSeconds = 60;

    /**
     * Repeating one-second ticker that drives the countdown text; it is cancelled and replaced the
     * same way as codeTimer.
     */
    private Timer countdownTimer = new Timer();

    /**
     * 验证码状态更新Handler
     */
    Handler codeStateHandler;
    /**
     * 验证码倒计时Handler
     */
    Handler countdownHandler;

    @Override
    public String getPageName() {
        return "LoginActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached before any click or reply can arrive, because onData writes login state through
        // this field.
        app = MyApplication.getInstance();
        setContentFromLayout(R.layout.new_login_activity);

        // 初始化变量
        titleBar.setTitle(R.string.login);

        // Casts must match the view types in new_login_activity, or findViewById's result fails
        // with ClassCastException here.
        animationPanel = (FrameLayout) findViewById(R.id.fl_animation_panel);
        loginPanel = (LinearLayout) findViewById(R.id.ll_login_panel);
        registerPanel = (LinearLayout) findViewById(R.id.ll_register_panel);
        thirdPartyLoginPanel = (LinearLayout) findViewById(R.id.ll_third_party_login_panel);

        loginUsernameInput = (EditText) findViewById(R.id.et_login_username);
        loginPasswordInput = (EditText) findViewById(R.id.et_login_password);

        forgetPasswordButton = (TextView) findViewById(R.id.tv_btn_forget_password);
        toRegisterButton = (TextView) findViewById(R.id.tv_btn_to_register);
        loginButton = (TextView) findViewById(R.id.tv_btn_login);
        backToLoginButton = (TextView) findViewById(R.id.tv_btn_back_to_login);

        registerUsernameInput = (EditText) findViewById(R.id.et_register_username);
        registerPasswordInput = (EditText) findViewById(R.id.et_register_password);
        registerPhoneInput = (EditText) findViewById(R.id.et_register_phone);
        registerIdentifyingCodeInput = (EditText) findViewById(R.id.et_register_identifying_code);

        getValidateCodeButton = (TextView) findViewById(R.id.tv_btn_get_validate_code);
        registerButton = (TextView) findViewById(R.id.tv_btn_register);

        qqLoginButton = (LinearLayout) findViewById(R.id.ll_btn_qq_login);
        wxLoginButton = (LinearLayout) findViewById(R.id.ll_btn_wx_login);

        // 设置点击监听器
        forgetPasswordButton.setOnClickListener(this);
        // All eight clickable views share this activity as listener; onClick dispatches on the
        // view id.
        toRegisterButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        backToLoginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        qqLoginButton.setOnClickListener(this);
        wxLoginButton.setOnClickListener(this);
        getValidateCodeButton.setOnClickListener(this);

        // 设置焦点监听器
        loginPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens the eyes. Losing focus closes them only if the trimmed text
                // is empty, so a typed password keeps them open.
                if (hasFocus) {
                    if (eyesClosed) {
                        eyesClosed = false;
                        openEyes();
                    }
                } else {
                    if (StringUtils.isEmpty(loginPasswordInput.getText().toString().trim())) {
                        if (!eyesClosed) {
                            eyesClosed = true;
                            closeEyes();
                        }
                    }
                }
            }
        });
        // Same rule for the register password; because eyesClosed is shared, moving focus between
        // the two password fields doesn't replay the animation.
        registerPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (eyesClosed) {
                        eyesClosed = false;
                        openEyes();
                    }
                } else {
                    if (StringUtils.isEmpty(registerPasswordInput.getText().toString().trim())) {
                        if (!eyesClosed) {
                            eyesClosed = true;
                            closeEyes();
                        }
                    }
                }
            }
        });

        // 获取验证码状态更新Handler
        codeStateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Handler was built with no Looper argument inside onCreate, so it runs on the
                // main thread; Timer threads post here instead of touching views. STATE_IDLE locks
                // the button and STATE_ENABLED unlocks it.
                switch (msg.what) {
                    case STATE_IDLE:
                        getValidateCodeButton.setEnabled(false);
                        getValidateCodeButton.setText(getString(R.string.get_identifying_code_interval));
                        break;
                    case STATE_ENABLED:
                        getValidateCodeButton.setEnabled(true);
                        getValidateCodeButton.setText(getString(R.string.get_identifying_code));
                        break;
                }
            }
        };
        // 获取验证码倒计时Handler
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // TICK_COUNTDOWN shows arg1 as the seconds left. TICK_FINISHED resets the counter,
                // cancels the ticker and restores the label, but leaves the button disabled;
                // re-enabling is left to STATE_ENABLED from codeTimer or stopCountdown.
                switch (msg.what) {
                    case TICK_COUNTDOWN:
                        String seconds = msg.arg1 + "秒后再次获取";
                        getValidateCodeButton.setText(seconds);
                        break;
                    case TICK_FINISHED:
                        countdownSeconds = 60;
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                        }
                        getValidateCodeButton.setText(getString(R.string.get_identifying_code));
                        break;
                }
            }
        };

        // 初始化分享api
        shareApi = UMShareAPI.get(getApplicationContext());

    }

    /**
     * Each branch checks its inputs, locks its buttons, shows the loading popup and sends a
     * request; the matching reply is handled in onData or onNoNetwork.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_btn_get_validate_code:
                boolean eligible = true;
                // Checked below against a pattern of exactly 11 digits: a three-digit prefix from
                // the listed ranges plus 8 more. For example, prefix 170 passes and 171 fails,
                // since only 170, 176, 177 and 178 are accepted in the 17 range.
                String telephone = registerPhoneInput.getText().toString().trim();
                // 手机号不能为空
                if (StringUtils.isEmpty(telephone)) {
                    ToastUtils.showShortToast(getString(R.string.empty_telephone));
                    registerPhoneInput.requestFocus();
                    eligible = false;
                } else {
                    // 手机号必须合法
                    if (!telephone.matches("^(13[0-9]|15[0-9]|17[0678]|18[0-9]|14[57])[0-9]{8}$")) {
                        ToastUtils.showShortToast(getString(R.string.wrong_regex_telephone));
                        registerPhoneInput.requestFocus();
                        eligible = false;
                    }
                }

                // Locks the button first, then cancels any timers left from an earlier request so
                // old ticks stop, and creates new ones because cancelled Timers cannot schedule
                // again.
                if (eligible) {
                    codeStateHandler.sendEmptyMessage(STATE_IDLE);

                    codeTimer.cancel();
                    countdownTimer.cancel();
                    codeTimer = new Timer();
                    countdownTimer = new Timer();

                    // Posts STATE_ENABLED after 60000 ms. The handler is read into a local and
                    // null-checked because onDestroy sets the field to null.
                    codeTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Handler handler = codeStateHandler;
                            if (handler != null) {
                                handler.sendEmptyMessage(STATE_ENABLED);
                            }
                        }
                    }, 60000L);
                    // Runs at once and then every 1000 ms. Trace: the first tick turns 60 into 59
                    // and shows 59. The tick about 59 s later reaches 0 and sends TICK_FINISHED,
                    // which resets and cancels. So the label is restored about one second before
                    // codeTimer enables the button.
                    countdownTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.arg1 = --countdownSeconds;
                            if (countdownSeconds > 0) {
                                msg.what = TICK_COUNTDOWN;
                            } else {
                                msg.what = TICK_FINISHED;
                            }
                            Handler handler = countdownHandler;
                            if (handler != null) {
                                handler.sendMessage(msg);
                            }
                        }
                    }, 0, 1000);

                    // The first argument carries the phone number in the path; the fixed second
                    // argument is the string that onData and onNoNetwork match on.
                    String relativeUrl = "/user/code/" + telephone;
                    showLoadingPopup("正在获取验证码", false);
                    sendGetRequest(relativeUrl, "/user/code/", null, false);
                }
                break;
            case R.id.tv_btn_forget_password:
                startActivity(new Intent(this, GetPasswordBackActivity.class));
                break;
            case R.id.tv_btn_to_register:
                // Entering register mode sets the eyes from the register password: closed if it is
                // empty, open otherwise, so they match the field that becomes visible.
                titleBar.setTitle(R.string.register);
                inRegisterMode = true;

                String password = registerPasswordInput.getText().toString().trim();
                if (!StringUtils.isNotEmpty(password)) {
                    if (!eyesClosed) {
                        eyesClosed = true;
                        closeEyes();
                    }
                } else {
                    if (eyesClosed) {
                        eyesClosed = false;
                        openEyes();
                    }
                }

                // 500 ms cross-fade. The start listener shows the register panel and hides the
                // third-party row; the end listener removes the login panel.
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(loginPanel, "alpha", 1f, 0f);
                anim1.setDuration(500);
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(registerPanel, "alpha", 0f, 1f);
                anim2.setDuration(500);

                loginPanel.clearAnimation();
                registerPanel.clearAnimation();

                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(anim1, anim2);
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        registerPanel.setVisibility(View.VISIBLE);
                        thirdPartyLoginPanel.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loginPanel.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                animSet.start();
                break;
            case R.id.tv_btn_login:
                // Needs a non-empty account and a trimmed password of at least 6 characters; only
                // the lower bound is checked here.
                eligible = true;

                String uid = loginUsernameInput.getText().toString().trim();
                if (StringUtils.isEmpty(uid)) {// 如果会员名为空
                    eligible = false;
                    loginUsernameInput.requestFocus();
                    ToastUtils.showShortToast("请输入手机号或会员名");
                } else {// 如果密码为空或长度小于6
                    password = loginPasswordInput.getText().toString().trim();
                    if (StringUtils.isEmpty(password) || password.length() < 6) {
                        eligible = false;
                        loginPasswordInput.requestFocus();
                        ToastUtils.showShortToast("请输入6-20位的密码");
                    }
                }

                if (eligible) {
                    // Locks all three login entry points so a second login can't start. They are
                    // re-enabled on a failure code in onData, in onNoNetwork, or on an auth error
                    // or cancel.
                    disableLoginButtons();

                    uid = loginUsernameInput.getText().toString().trim();
                    password = loginPasswordInput.getText().toString().trim();

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uid", uid);
                    params.put("password", password);

                    showLoadingPopup("正在登录", false);
                    sendPostRequest("/user/login", "/user/login", params, null, false);
                }
                break;
            case R.id.tv_btn_register:
                // Fields are checked in order (nickname, password of at least 6, phone present,
                // phone pattern, a code of exactly 4 characters). The first failure focuses that
                // field and shows one toast. The code check counts characters and does not test
                // for digits.
                eligible = true;

                String nickName = registerUsernameInput.getText().toString().trim();
                if (StringUtils.isEmpty(nickName)) {// 如果昵称为空
                    eligible = false;
                    registerUsernameInput.requestFocus();
                    ToastUtils.showShortToast("请输入昵称");
                } else {
                    password = registerPasswordInput.getText().toString().trim();
                    if (StringUtils.isEmpty(password) || password.length() < 6) {// 如果密码为空或长度小于6
                        eligible = false;
                        registerPasswordInput.requestFocus();
                        ToastUtils.showShortToast("请输入6-20位的密码");
                    } else {
                        telephone = registerPhoneInput.getText().toString().trim();
                        if (StringUtils.isEmpty(telephone)) {// 如果手机号为空
                            eligible = false;
                            registerPhoneInput.requestFocus();
                            ToastUtils.showShortToast("请输入手机号");
                        } else {// 如果手机号不合法
                            if (!telephone.matches("^(13[0-9]|15[0-9]|17[0678]|18[0-9]|14[57])[0-9]{8}$")) {
                                eligible = false;
                                registerPhoneInput.requestFocus();
                                ToastUtils.showShortToast("手机号格式不正确");
                            } else {
                                String identifyingCode = registerIdentifyingCodeInput.getText().toString().trim();
                                if (StringUtils.isEmpty(identifyingCode) || identifyingCode.length() != 4) {
                                    eligible = false;
                                    registerIdentifyingCodeInput.requestFocus();
                                    ToastUtils.showShortToast("请输入4位数的短信验证码");
                                }
                            }
                        }
                    }
                }

                if (eligible) {
                    // Stays disabled until a non-success /user/add reply or onNoNetwork re-enables
                    // it; on success the activity is finished instead.
                    registerButton.setEnabled(false);

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("telephone", registerPhoneInput.getText().toString().trim());
                    params.put("code", registerIdentifyingCodeInput.getText().toString().trim());
                    params.put("password", registerPasswordInput.getText().toString().trim());
                    params.put("nickName", registerUsernameInput.getText().toString().trim());

                    showLoadingPopup("正在注册", false);
                    sendPostRequest("/user/add", "/user/add", params, null, false);
                }
                break;
            case R.id.tv_btn_back_to_login:
                switchToLoginPanel();
                break;
            case R.id.ll_btn_qq_login:
                // OAuth starts only if the QQ app is installed. The buttons stay locked and the
                // popup stays up until qqAuthListener or onData handles the result.
                if (shareApi.isInstall(this, SHARE_MEDIA.QQ)) {
                    disableLoginButtons();
                    showLoadingPopup("正在登录", false);
                    shareApi.doOauthVerify(this, SHARE_MEDIA.QQ, qqAuthListener);
                } else {
                    ToastUtils.showShortToast("您还没有安装QQ");
                }
                break;
            case R.id.ll_btn_wx_login:
                // Same flow as QQ, continued in wxAuthListener.
                if (shareApi.isInstall(this, SHARE_MEDIA.WEIXIN)) {
                    disableLoginButtons();
                    showLoadingPopup("正在登录", false);
                    shareApi.doOauthVerify(this, SHARE_MEDIA.WEIXIN, wxAuthListener);
                } else {
                    ToastUtils.showShortToast("您还没有安装微信");
                }
                break;
        }
    }

    /**
     * Re-enables the same three buttons that disableLoginButtons locks; every failure path for
     * password or third-party login calls it.
     */
    private void enableLoginButtons() {
        loginButton.setEnabled(true);
        qqLoginButton.setEnabled(true);
        wxLoginButton.setEnabled(true);
    }

    private void disableLoginButtons() {
        loginButton.setEnabled(false);
        qqLoginButton.setEnabled(false);
        wxLoginButton.setEnabled(false);
    }

    /**
     * 切回登录面板
     */
    private void switchToLoginPanel() {
        titleBar.setTitle(R.string.login);
        inRegisterMode = false;

        // The eyes follow the login password on return, mirroring the register transition.
        String password = loginPasswordInput.getText().toString().trim();
        if (!StringUtils.isNotEmpty(password)) {
            if (!eyesClosed) {
                eyesClosed = true;
                closeEyes();
            }
        } else {
            if (eyesClosed) {
                eyesClosed = false;
                openEyes();
            }
        }

        // 300 ms reverse cross-fade. The login panel and third-party row appear at start, and the
        // register panel is removed at end.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(loginPanel, "alpha", 0f, 1f);
        anim1.setDuration(300);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(registerPanel, "alpha", 1f, 0f);
        anim2.setDuration(300);

        loginPanel.clearAnimation();
        registerPanel.clearAnimation();

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(anim1, anim2);
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                loginPanel.setVisibility(View.VISIBLE);
                thirdPartyLoginPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                registerPanel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        animSet.start();
    }

    /**
     * Sets the open-eyes animation as background and starts it; the cast needs an animation-list
     * resource.
     */
    private void openEyes() {
        animationPanel.setBackgroundResource(R.drawable.login_eyes_open);
        AnimationDrawable anim = (AnimationDrawable) (animationPanel.getBackground());
        anim.start();
    }

    /**
     * Same as openEyes with the closing animation.
     */
    private void closeEyes() {
        animationPanel.setBackgroundResource(R.drawable.login_eyes_close);
        AnimationDrawable anim = (AnimationDrawable) (animationPanel.getBackground());
        anim.start();
    }

    /**
     * Dispatches on the request tag. Every branch dismisses the loading popup before acting on
     * result.code.
     */
    @Override
    public void onData(String relativeUrl, ApiResult result, JSONArray data, Paging paging)
            throws JSONException {
        switch (relativeUrl) {
            case "/user/login":
            case "/user/thirdPartyLogin":
                LoadingHelper.dismiss(loadingPopup);
                // 20003 refocuses the account field and 20006 the password field. Any other code
                // that is not a success just re-enables the buttons and shows the server message.
                switch (result.code) {
                    case 20003:
                        enableLoginButtons();
                        loginUsernameInput.requestFocus();
                        ToastUtils.showShortToast(result.message);
                        break;
                    case 20006:
                        enableLoginButtons();
                        loginPasswordInput.requestFocus();
                        ToastUtils.showShortToast(result.message);
                        break;
                    case 30001:
                        // Success for both password and third-party login. app.userId and the
                        // stored token are set before the LoginSucceededEvent is posted. Login buttons stay
                        // disabled because the activity is finished below.
                        app.loggedIn = true;
                        // The reply's first element must be a JSON object; getJSONObject throws
                        // JSONException otherwise, and onData declares that exception.
                        app.userId = data.getJSONObject(0).optString("userId");
                        saveLoginInfo(data.getJSONObject(0));
                        SoundToast.makeSoundToast(this, getString(R.string.login_success)).show();

                        EventBus.getDefault().post(new LoginSucceededEvent());

                        startBindClientIdService();
                        MyApplication.getInstance().loadContacts();
                        startService(new Intent(context, LoginHXService.class));
                        startLocationService();
                        // Finishes whichever activity is on top of ActivityStack.
                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(ActivityStack.peek());
                        break;
                    // Saves state like 30001, but first opens BindTelephoneFirstLoginActivity. It
                    // plays no sound toast, loads no contacts and does not start LoginHXService.
                    case 30003:
                        app.loggedIn = true;
                        app.userId = data.getJSONObject(0).optString("userId");
                        saveLoginInfo(data.getJSONObject(0));

                        startActivity(new Intent(context, BindTelephoneFirstLoginActivity.class));

                        EventBus.getDefault().post(new LoginSucceededEvent());

                        startBindClientIdService();
                        startLocationService();
                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(ActivityStack.peek());
                        break;
                    default:
                        enableLoginButtons();
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            // On 30001 the countdown keeps running. Any other code shows the message and calls
            // stopCountdown so the button unlocks at once; 20002 also refocuses the phone field.
            case "/user/code/":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 20002:
                        ToastUtils.showShortToast(result.message);
                        registerPhoneInput.requestFocus();
                        stopCountdown();
                        ToastUtils.showShortToast(result.message);
                        stopCountdown();
                        break;
                    case 30001:
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        stopCountdown();
                        break;
                }
                break;
            case "/user/add":
                LoadingHelper.dismiss(loadingPopup);
                // 20002 refocuses the phone field and 20001 the code field. Both, like the
                // default, re-enable the register button so the user can retry.
                switch (result.code) {
                    case 20002:
                        registerButton.setEnabled(true);
                        registerPhoneInput.requestFocus();
                        ToastUtils.showShortToast(result.message);
                        break;
                    case 20001:
                        registerButton.setEnabled(true);
                        registerIdentifyingCodeInput.requestFocus();
                        ToastUtils.showShortToast(result.message);
                        break;
                    // A new account is logged in the same way. The app then opens
                    // FollowSportActivity with usedWhenRegister=true and a UserProfile carrying
                    // only the new userId, after app.userId is set above.
                    case 30001:
                        app.loggedIn = true;
                        app.userId = data.getJSONObject(0).optString("userId");
                        saveLoginInfo(data.getJSONObject(0));
                        EventBus.getDefault().post(new LoginSucceededEvent());

                        Intent intent = new Intent(context, FollowSportActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("usedWhenRegister", true);

                        UserProfile userProfile = new UserProfile();
                        userProfile.userId = MyApplication.getInstance().userId;
                        intent.putExtra("user", userProfile);

                        startActivity(intent);

                        startBindClientIdService();
                        startLocationService();
                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(ActivityStack.peek());
                        break;
                    default:
                        registerButton.setEnabled(true);
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
        }
    }

    @Override
    public void onNoNetwork(String relativeUrl) {
        // Undoes the lock for the tag that failed: login buttons for either login, the code
        // countdown for /user/code/, and the register button for /user/add.
        LoadingHelper.dismiss(loadingPopup);
        switch (relativeUrl) {
            case "/user/login":
            case "/user/thirdPartyLogin":
                enableLoginButtons();
                break;
            case "/user/code/":
                stopCountdown();
                break;
            case "/user/add":
                registerButton.setEnabled(true);
                break;
        }
    }

    /**
     * 保存登录信息至数据库
     */
    private void saveLoginInfo(JSONObject json) {
        // Missing keys give "" from optString and 0 from optLong. The token goes to cookieStore
        // first, so that step runs even if the database part below fails.
        try {
            String token = json.optString("token");
            long publishTime = json.optLong("publishTime");
            long timeout = json.optLong("timeout");
            String userId = json.optString("userId");
            MyApplication.getInstance().cookieStore.saveToken(token);
            LoginInfo info = new LoginInfo(token, timeout, DateUtils.toDate(publishTime), userId);
            DatabaseManager manager = new DatabaseManager(context);
            // Existing login info is cleared before the insert so the new token replaces it.
            manager.clearLoginInfo();
            manager.db.beginTransaction();
            try {
                // VALUES has no column list, so the order token, timeout, publishTime in
                // milliseconds, userId must match the table's column order. publishTime is stored
                // via DateUtils.toDate and then getTime.
                manager.db.execSQL("INSERT INTO t_login_info VALUES (?,?,?,?)", new Object[]{
                        info.token, info.timeout, info.publishTime.getTime(), info.userId});
                manager.db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // endTransaction runs even after a failed insert, rolling back unless
                // setTransactionSuccessful was reached.
                manager.db.endTransaction();
            }
            manager.db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startBindClientIdService() {
        // Called after each successful login or registration.
        startService(new Intent(context, BindClientIdService.class));
    }

    /**
     * 启动定位服务
     */
    private void startLocationService() {
        // Starts the location upload service only if MyApplication.isServiceRunning does not find
        // it by this name, so repeat logins don't start it again.
        if (!MyApplication.isServiceRunning(app, ".module.baidu_lbs.location.AutoUploadCoordinateService")) {
            startService(new Intent(context, AutoUploadCoordinateService.class));
        }
    }

    /**
     * 停止验证码请求倒计时
     */
    private void stopCountdown() {
        // Unlocks the code button and restores its label through the handlers, then cancels both
        // timers. The next request replaces them with new Timers.
        codeStateHandler.sendEmptyMessage(STATE_ENABLED);
        countdownHandler.sendEmptyMessage(TICK_FINISHED);
        codeTimer.cancel();
        countdownTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        // Cancels and nulls the timers and nulls both handlers; any task still running sees a null
        // handler and posts nothing.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (codeTimer != null) {
            codeTimer.cancel();
            codeTimer = null;
        }
        countdownHandler = null;
        codeStateHandler = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In register mode Back returns to the login panel and consumes the event; otherwise
        // default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && inRegisterMode) {
            switchToLoginPanel();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Two steps: OAuth success triggers getPlatformInfo, whose result is sent to
     * /user/thirdPartyLogin. Errors or cancels at either step dismiss the popup and unlock the
     * buttons.
     */
    private UMAuthListener wxAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> datas) {
            if (shareApi != null) {
                shareApi.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                    @Override
                    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                        Map<String, String> params = new HashMap<String, String>();
                        // For WeChat the unionid value is sent as openId.
                        params.put("openId", data.get("unionid"));
                        params.put("nickName", data.get("screen_name"));
                        params.put("avatarUrl", data.get("profile_image_url"));
                        // A missing gender is treated as "1". A value of 1 sends "0" and any other
                        // number sends "1"; for example "2" gives "1". A non-numeric value would
                        // make parseInt throw.
                        params.put("gender", (Integer.parseInt(data.get("gender") == null ? "1" : data.get("gender")) == 1) ? "0" : "1");
                        params.put("loginType", "wx");

                        // No new popup here; the one from onClick stays up until onData or
                        // onNoNetwork dismisses it for this tag.
                        sendPostRequest("/user/thirdPartyLogin", "/user/thirdPartyLogin", params, null, false);
                    }

                    @Override
                    public void onError(SHARE_MEDIA platform, int action, Throwable error) {
                        LoadingHelper.dismiss(loadingPopup);
                        enableLoginButtons();
                        ToastUtils.showShortToast("登录出错");
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform, int action) {
                        LoadingHelper.dismiss(loadingPopup);
                        enableLoginButtons();
                    }
                });
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable error) {
            LoadingHelper.dismiss(loadingPopup);
            enableLoginButtons();
            ToastUtils.showShortToast("登录出错");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            LoadingHelper.dismiss(loadingPopup);
            enableLoginButtons();
        }
    };

    /**
     * Same two-step flow as wxAuthListener, for QQ.
     */
    private UMAuthListener qqAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> datas) {
            if (shareApi != null) {
                shareApi.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.QQ, new UMAuthListener() {
                    @Override
                    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                        Map<String, String> params = new HashMap<String, String>();
                        // For QQ the openid value is sent as openId.
                        params.put("openId", data.get("openid"));
                        params.put("nickName", data.get("screen_name"));
                        params.put("avatarUrl", data.get("profile_image_url"));
                        // "男" maps to "0" and any other value to "1".
                        params.put("gender", data.get("gender").equals("男") ? "0" : "1");
                        params.put("loginType", "qq");

                        sendPostRequest("/user/thirdPartyLogin", "/user/thirdPartyLogin", params, null, false);
                    }

                    @Override
                    public void onError(SHARE_MEDIA platform, int action, Throwable error) {
                        LoadingHelper.dismiss(loadingPopup);
                        enableLoginButtons();
                        ToastUtils.showShortToast("登录出错");
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform, int action) {
                        enableLoginButtons();
                        LoadingHelper.dismiss(loadingPopup);
                    }
                });
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable error) {
            LoadingHelper.dismiss(loadingPopup);
            enableLoginButtons();
            ToastUtils.showShortToast("登录出错");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            LoadingHelper.dismiss(loadingPopup);
            enableLoginButtons();
        }
    };
}
