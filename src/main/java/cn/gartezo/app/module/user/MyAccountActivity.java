/*
 * Runs the account screen that shows whether a phone number, WeChat and QQ are linked to the user,
 * and lets each one be bound or unbound. loadBasicInfo fetches the profile. onData turns its
 * telephone, openId and qqOpenid strings into the three bound flags, and the three set…BindingUi
 * methods redraw each row and swap its click listener to a bind or an unbind action. WeChat and QQ
 * binding runs a UMShareAPI OAuth login first and then posts the returned id. Phone binding
 * happens in BindTelephoneActivity and is reported back through EventBus. Server replies return to
 * onData or onNoNetwork keyed by the request tag, and code 30001 counts as success.
 */
package cn.gartezo.app.module.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.TelephoneBoundEvent;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号
 */
public class MyAccountActivity extends BaseActivityWithShare {

    /**
     * Row containers and their state labels are looked up in onCreate before loadBasicInfo sends
     * its request, so the binding setters that write to them have views to work on when the reply
     * arrives.
     */
    private LinearLayout bindPhoneLayout;
    private TextView bindPhoneState;
    private LinearLayout bindWxLayout;
    private TextView bindWxState;
    /**
     * The panel is visible only while a phone is bound, and its button opens
     * ChangePasswordActivity.
     */
    private LinearLayout changePasswordPanel;
    private LinearLayout changePasswordButton;
    private LinearLayout bindQqLayout;
    private TextView bindQqState;

    /**
     * These hold the last state the server confirmed. They change only on a 30001 reply or a TelephoneBoundEvent
     * event. Every unbind click reads them at click time, not when its listener was attached.
     */
    private boolean phoneBound;
    private boolean wxBound;
    private boolean qqBound;

    /**
     * Obtained in onCreate and used by the bind click listeners to check that the app is installed
     * and to start the OAuth login.
     */
    private UMShareAPI shareApi = null;

    /**
     * Handles the WeChat OAuth result. On success it replaces the login popup with a binding popup
     * and posts the unionid with type wx. The server reply reaches onData under tag bind_wx.
     */
    private UMAuthListener wxAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            LoadingHelper.dismiss(loadingPopup);
            showLoadingPopup("正在绑定微信", false);

            Map<String, String> postData = new HashMap<String, String>();
            postData.put("account", data.get("unionid"));
            postData.put("accountType", "wx");
            sendFallbackRequest("/user/basicInfo/bindAccount", "bind_wx", postData, null, false);

        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            LoadingHelper.dismiss(loadingPopup);
            ToastUtils.showShortToast("登录出错");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            LoadingHelper.dismiss(loadingPopup);
        }
    };
    /**
     * Follows the same flow as wxAuthListener, but posts the QQ openid with type qq under tag
     * bind_qq.
     */
    private UMAuthListener qqAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            LoadingHelper.dismiss(loadingPopup);
            showLoadingPopup("正在绑定QQ", false);

            Map<String, String> postData = new HashMap<String, String>();
            postData.put("account", data.get("openid"));
            postData.put("accountType", "qq");
            sendFallbackRequest("/user/basicInfo/bindAccount", "bind_qq", postData, null, false);

        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            LoadingHelper.dismiss(loadingPopup);
            ToastUtils.showShortToast("登录出错");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            LoadingHelper.dismiss(loadingPopup);
        }
    };

    @Override
    public String getPageName() {
        return "MyAccountActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentFromLayout(R.layout.my_account_activity);
        // The loading view stays up until the basic-info reply arrives. onData fades it out on any
        // /user/basicInfo result, success or not.
        showLoading();

        // Registered here and unregistered in onDestroy, so a TelephoneBoundEvent still reaches
        // this screen while BindTelephoneActivity is on top of it.
        eventBus = EventBus.getDefault();
        eventBus.register(this);

        shareApi = UMShareAPI.get(getApplicationContext());

        // 获取各个视图
        titleBar.setTitle("账号");
        bindPhoneLayout = (LinearLayout) findViewById(R.id.ll_btn_bind_phone);
        bindPhoneState = (TextView) findViewById(R.id.tv_bind_phone_state);
        bindWxLayout = (LinearLayout) findViewById(R.id.ll_btn_bind_wx);
        bindWxState = (TextView) findViewById(R.id.tv_bind_wx_state);
        bindQqLayout = (LinearLayout) findViewById(R.id.ll_btn_bind_qq);
        bindQqState = (TextView) findViewById(R.id.tv_bind_qq_state);
        changePasswordPanel = (LinearLayout) findViewById(R.id.ll_change_password_panel);
        changePasswordButton = (LinearLayout) findViewById(R.id.ll_btn_change_password);

        // 加载基本信息
        loadBasicInfo();
    }

    /**
     * Uses the path itself as the tag, which is the key that onData and onNoNetwork switch on for
     * this request.
     */
    private void loadBasicInfo() {
        sendGetRequest("/user/basicInfo", "/user/basicInfo", null, false);
    }

    @Override
    public void onData(String tag, ApiResult apiResult, JSONArray data, Paging paging) throws JSONException {

        switch (tag) {
            case "/user/basicInfo": {
                fadeOutLoading();
                switch (apiResult.code) {
                    case 30001:
                        // Reads only the first element of the data array. optString gives an empty
                        // string for a missing key, so a missing field counts as unbound. For
                        // example, telephone present with openId and qqOpenid absent yields
                        // phoneBound true and the other two false.
                        final JSONObject dataJsonObj = data.getJSONObject(0);
                        final String tel = dataJsonObj.optString("telephone");
                        final String openId = dataJsonObj.optString("openId");
                        final String qqOpenId = dataJsonObj.optString("qqOpenid");
                        phoneBound = StringUtils.isNotEmpty(tel);
                        wxBound = StringUtils.isNotEmpty(openId);
                        qqBound = StringUtils.isNotEmpty(qqOpenId);
                        final boolean tmpPhoneBound = phoneBound;
                        final boolean tmpWxBound = wxBound;
                        final boolean tmpQqBound = qqBound;

                        setPhoneBindingUi(tmpPhoneBound);
                        setWxBindingUi(tmpWxBound);
                        setQqBindingUi(tmpQqBound);
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        // The failed view gets a RefreshClickListener, so tapping it shows the
                        // loading view and requests basic info again.
                        showLoadingFailed().setOnClickListener(new RefreshClickListener());
                        break;
                }
                break;
            }
            case "bind_wx": {
                LoadingHelper.dismiss(loadingPopup);
                switch (apiResult.code) {
                    case 30001:
                        ToastUtils.showShortToast("微信绑定成功");
                        // The field is updated along with the UI because the unbind guards read
                        // the fields, not the row's label.
                        wxBound = true;
                        setWxBindingUi(true);
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            }
            case "bind_qq": {
                LoadingHelper.dismiss(loadingPopup);
                switch (apiResult.code) {
                    case 30001:
                        ToastUtils.showShortToast("QQ绑定成功");
                        qqBound = true;
                        setQqBindingUi(true);
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            }
            case "unbind_tel": {
                LoadingHelper.dismiss(loadingPopup);
                switch (apiResult.code) {
                    case 30001:
                        ToastUtils.showShortToast("手机解绑成功");
                        // Passing false also hides the change-password panel and removes its
                        // button listener.
                        phoneBound = false;
                        setPhoneBindingUi(false);
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            }
            case "unbind_wx": {
                LoadingHelper.dismiss(loadingPopup);
                switch (apiResult.code) {
                    case 30001:
                        ToastUtils.showShortToast("微信解绑成功");
                        wxBound = false;
                        setWxBindingUi(false);
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            }
            case "unbind_qq": {
                LoadingHelper.dismiss(loadingPopup);
                switch (apiResult.code) {
                    case 30001:
                        ToastUtils.showShortToast("QQ解绑成功");
                        qqBound = false;
                        setQqBindingUi(false);
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onNoNetwork(String tag) {

        switch (tag) {
            case "/user/basicInfo": {
                showLoadingFailed().setOnClickListener(new RefreshClickListener());
                break;
            }
            case "bind_wx":
            case "bind_qq":
            case "unbind_wx":
            case "unbind_qq":
            case "unbind_tel": {
                LoadingHelper.dismiss(loadingPopup);
                break;
            }
        }
    }

    /**
     * Redraws the QQ row and replaces its click listener. The parameter shadows the qqBound field,
     * so the listener names MyAccountActivity.this.qqBound to read the field's value at click
     * time.
     */
    private void setQqBindingUi(final boolean qqBound) {
        if (qqBound) {
            bindQqState.setText("解除绑定");
            bindQqState.setTextColor(Color.parseColor("#a7a6a6"));
            bindQqLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Allows unbinding only when at least two of the three accounts are bound, so
                    // one stays bound afterwards. For example, phone and QQ bound with WeChat
                    // unbound passes via phoneBound && qqBound, while QQ alone fails and shows the
                    // keep-one toast.
                    if ((phoneBound && wxBound) || (phoneBound && MyAccountActivity.this.qqBound) || (wxBound && MyAccountActivity.this.qqBound)) {
                        // 解除QQ绑定
                        final NoticeDialog dialog = new NoticeDialog(context);
                        dialog.setTitleText("提示");
                        dialog.setMessage("确定解除QQ账号绑定吗？");
                        dialog.setOkButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Map<String, String> postData = new HashMap<String, String>();
                                postData.put("accountType", "qq");
                                // The flag and the row change only when onData receives a success
                                // reply under tag unbind_qq.
                                sendFallbackRequest("/user/basicInfo/unbindAccount", "unbind_qq", postData, null, false);
                            }
                        });
                        dialog.setDefaultCancelButton();
                        dialog.show();
                    } else {
                        ToastUtils.showShortToast("至少保留一个绑定项");
                    }
                }
            });
        } else {
            bindQqState.setText("去绑定");
            bindQqState.setTextColor(Color.parseColor("#fc8902"));
            bindQqLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks that the QQ app is installed before opening the login popup and
                    // starting OAuth. qqAuthListener closes that popup on completion, error or
                    // cancel.
                    if (shareApi.isInstall(MyAccountActivity.this, SHARE_MEDIA.QQ)) {
                        showLoadingPopup("正在登录", false);
                        shareApi.doOauthVerify(MyAccountActivity.this, SHARE_MEDIA.QQ, qqAuthListener);
                    } else {
                        ToastUtils.showShortToast("您还没有安装QQ");
                    }
                }
            });
        }
    }

    /**
     * Does the same for the WeChat row, using accountType wx, tags bind_wx and unbind_wx, and the
     * field read as MyAccountActivity.this.wxBound.
     */
    private void setWxBindingUi(final boolean wxBound) {
        if (wxBound) {
            bindWxState.setText("解除绑定");
            bindWxState.setTextColor(Color.parseColor("#a7a6a6"));
            bindWxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((phoneBound && MyAccountActivity.this.wxBound) || (phoneBound && qqBound) || (MyAccountActivity.this.wxBound && qqBound)) {
                        // 解除微信绑定
                        final NoticeDialog dialog = new NoticeDialog(context);
                        dialog.setTitleText("提示");
                        dialog.setMessage("确定解除微信账号绑定吗？");
                        dialog.setOkButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Map<String, String> postData = new HashMap<String, String>();
                                postData.put("accountType", "wx");
                                sendFallbackRequest("/user/basicInfo/unbindAccount", "unbind_wx", postData, null, false);
                            }
                        });
                        dialog.setDefaultCancelButton();
                        dialog.show();
                    } else {
                        ToastUtils.showShortToast("至少保留一个绑定项");
                    }
                }
            });
        } else {
            bindWxState.setText("去绑定");
            bindWxState.setTextColor(Color.parseColor("#fc8902"));
            bindWxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shareApi.isInstall(MyAccountActivity.this, SHARE_MEDIA.WEIXIN)) {
                        showLoadingPopup("正在登录", false);
                        shareApi.doOauthVerify(MyAccountActivity.this, SHARE_MEDIA.WEIXIN, wxAuthListener);
                    } else {
                        ToastUtils.showShortToast("您还没有安装微信");
                    }
                }
            });
        }
    }

    /**
     * Besides the phone row, this method controls the change-password panel, which is visible with
     * a working button only while a phone is bound. The listener reads
     * MyAccountActivity.this.phoneBound because the parameter shares the field's name.
     */
    private void setPhoneBindingUi(boolean phoneBound) {
        if (phoneBound) {
            bindPhoneState.setText("解除绑定");
            bindPhoneState.setTextColor(Color.parseColor("#a7a6a6"));
            bindPhoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Applies the same two-of-three rule as the QQ and WeChat rows, checked
                    // against the fields at click time.
                    if ((MyAccountActivity.this.phoneBound && wxBound) || (MyAccountActivity.this.phoneBound && qqBound) || (wxBound && qqBound)) {
                        // 解除手机号绑定
                        final NoticeDialog dialog = new NoticeDialog(context);
                        dialog.setTitleText("提示");
                        dialog.setMessage("确定解除手机号绑定吗？");
                        dialog.setOkButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Map<String, String> postData = new HashMap<String, String>();
                                postData.put("accountType", "tel");
                                sendFallbackRequest("/user/basicInfo/unbindAccount", "unbind_tel", postData, null, false);
                            }
                        });
                        dialog.setDefaultCancelButton();
                        dialog.show();
                    } else {
                        ToastUtils.showShortToast("至少保留一个绑定项");
                    }
                }
            });
            // 显示修改密码视图
            changePasswordPanel.setVisibility(View.VISIBLE);
            changePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ChangePasswordActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            bindPhoneState.setText("去绑定");
            bindPhoneState.setTextColor(Color.parseColor("#fc8902"));
            bindPhoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Binding a phone is done in BindTelephoneActivity. This screen learns about
                    // it only through the TelephoneBoundEvent handled in onEvent, not through a reload.
                    Intent intent = new Intent(context, BindTelephoneActivity.class);
                    startActivity(intent);
                }
            });
            // 隐藏修改密码视图
            changePasswordPanel.setVisibility(View.GONE);
            // The listener is removed as well as the panel hidden, so no earlier listener stays on
            // the button.
            changePasswordButton.setOnClickListener(null);
        }
    }

    /**
     * Set to the default bus in onCreate. onDestroy unregisters this activity so the bus no longer
     * holds a reference to it.
     */
    private EventBus eventBus;

    /**
     * Runs on the main thread because it updates views. Any TelephoneBoundEvent posted on the default bus marks
     * the phone as bound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TelephoneBoundEvent event) {
        // 重新设置手机绑定UI
        phoneBound = true;
        setPhoneBindingUi(true);
    }

    @Override
    protected void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Retry action for the failed-load view: it restores the loading view and resends the
     * basic-info request, whose reply goes through the /user/basicInfo branch of onData.
     */
    private final class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showLoading();
            loadBasicInfo();
        }
    }
}
