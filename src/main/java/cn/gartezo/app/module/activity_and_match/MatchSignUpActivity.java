/*
 * Shows a match sign-up page. On creation it requests "/match/applypage" for the match id taken
 * from the launching intent, and onData fills the cover image, the title text, an embedded web
 * page and an optional sign-up button from the first element of the response. The share button
 * requests "/shareInfo" and opens a share panel when that succeeds. Responses come back through
 * onData and onNoNetwork keyed by request path, so each case string must match the path passed to
 * sendFallbackRequest. A posted ApplyUserEvent re-requests the page, and onDestroy tears down the
 * web view and unregisters from the event bus.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.event.ApplyUserEvent;
import cn.gartezo.app.common.view.CustomTitleBar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchSignUpActivity extends BaseActivityWithShare {
    /**
     * Read once from the "matchId" intent extra in onCreate. It is sent with every page request
     * and forwarded to the select-type and index screens; if the extra is absent it stays null and
     * is still put into the request params.
     */
    private String matchId;

    private CustomTitleBar titleBar;
    private View contentView;

    private TextView signUpInfo;
    private WebView infoWebView;
    private TextView signUpButton;
    private SimpleDraweeView coverImage;
    private RelativeLayout coverPanel;

    /**
     * Holds the default bus, registered in onCreate and unregistered in onDestroy, so onEvent only
     * receives events between those two calls.
     */
    private EventBus eventBus;

    /**
     * Sends the same request as onCreate, so the following onData pass refreshes the texts and the
     * button state for the current match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ApplyUserEvent event) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("matchId", matchId);
        sendFallbackRequest("/match/applypage", "/match/applypage", params, null, false);
    }

    @Override
    public String getPageName() {
        return "MatchSignUpActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();
        eventBus.register(this);

        //*********************** title *****************************
        titleBar = super.titleBar;
        titleBar.setTitle("赛事报名");

        matchId = getIntent().getStringExtra("matchId");
        // Inflated without a parent; setContentLayout hands the view to the base activity's
        // layout, so the findViewById calls below search this tree.
        contentView = View.inflate(context, R.layout.match_sign_up_activity, null);

        setContentLayout(contentView);

        // The loading state stays until onData succeeds and calls fadeOutLoading, or onNoNetwork
        // replaces it with the failure view.
        showLoading();

        coverPanel = (RelativeLayout) contentView.findViewById(R.id.rl_cover_panel);
        coverImage = (SimpleDraweeView) contentView.findViewById(R.id.sdv_match_cover);
        signUpInfo = (TextView) contentView.findViewById(R.id.tv_match_sign_up_info);
        infoWebView = (WebView) contentView.findViewById(R.id.wv_match_info);

        signUpButton = (TextView) contentView.findViewById(R.id.tv_btn_sign_up);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked at click time, so a user who logs in after this page opened can
                // proceed without reloading it.
                if (MyApplication.getInstance().loggedIn) {
                    Intent intent = new Intent(context, MatchSignUpSelectTypeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("matchId", matchId);
                    startActivity(intent);
                } else {
                    IntentFactory.openLogin(context);
                }
            }
        });

        // Tapping the cover opens the match index screen for the same match id.
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MatchIndexActivity.class);
                intent.putExtra("matchId", matchId);
                context.startActivity(intent);
            }
        });

        // The cover height is half of in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS. The image request below asks for that
        // value as width and half as height, so both keep a 2:1 ratio. For example, 1080 gives a
        // height of 540.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 2);
        coverPanel.setLayoutParams(lp);

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 2);
        coverImage.setLayoutParams(lp1);

        // 设置
        WebSettings settings = infoWebView.getSettings();
        settings.setJavaScriptEnabled(true); // 设置JS可用
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true); // 设置可以访问文件
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setUserAgentString(settings.getUserAgentString());
        infoWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); // webview的滚动条

        // Keeps navigation inside this web view and shows a loading popup from the start of each
        // page load until it finishes or fails.
        infoWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded into this same view, and returning true tells the WebView
                // that the host handled the URL, so no outside browser is opened.
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                showLoadingPopup("正在加载赛事说明", false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LoadingHelper.dismiss(loadingPopup);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Dismissed on error as well, so a failed page does not leave the popup on screen.
                LoadingHelper.dismiss(loadingPopup);
            }
        });

        // ****************** right button *****************************
        titleBar.setRightBtnText(R.string.share);
        titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View v) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", matchId);
                params.put("typeId", "12");
                // This popup is closed by the "/shareInfo" branch of either onData or onNoNetwork.
                showLoadingPopup("正在获取分享内容",
                        false);
                sendFallbackRequest("/shareInfo", "/shareInfo", params, null, false);
            }
        });

        // Initial page request; the retry in onNoNetwork and onEvent build the same params.
        Map<String, String> params = new HashMap<String, String>();
        params.put("matchId", matchId);
        sendFallbackRequest("/match/applypage", "/match/applypage", params, null, false);
    }

    @Override
    public void onData(String url, ApiResult result, JSONArray data, Paging paging)
            throws JSONException {
        // Dispatches on the request path; a path with no case is ignored.
        switch (url) {
            case "/match/applypage":
                switch (result.code) {
                    // 30001 is the only code treated as success here. Any other code shows the
                    // server message and finishes this sign-up page.
                    case 30001:
                        // Only the first element is read; an empty array makes getJSONObject throw
                        // a JSONException, which leaves onData through its throws clause.
                        JSONObject info = data.getJSONObject(0);
                        String matchCoverPic = info.optString("coverPic");
                        // True only when the field equals 1; a missing field defaults to 0 and
                        // hides the button.
                        final boolean allowApply = info.optInt("allowApply", 0) == 1 ? true : false;
                        final String matchSignUpInfo = info.optString("title");
                        // Holds the "matchInfoUrl" field, which is loaded into infoWebView below.
                        final String title = info.optString("matchInfoUrl");
                        String applyButtonText = info.optString("btnText");

                        fadeOutLoading();

                        signUpInfo.setText(matchSignUpInfo);
                        // Requests the cover at screen width by half screen width at quality 100,
                        // matching the 2:1 panel set up in onCreate.
                        coverImage.setImageURI(Uri.parse(
                                ImageUrl.resizeImageQuality(
                                        matchCoverPic,
                                        in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS,
                                        in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 2,
                                        100
                                )
                        ));

                        infoWebView.loadUrl(title);

                        // When the button is shown, its label comes from the server's "btnText".
                        if (allowApply) {
                            signUpButton.setVisibility(View.VISIBLE);
                            signUpButton.setText(applyButtonText);
                        } else {
                            signUpButton.setVisibility(View.GONE);
                        }

                        break;
                    default:
                        ToastUtils.showShortToast(result.message);

                        // Finishes this page through ActivityStack after the toast is shown.
                        ActivityStack.getInstance().finishActivity(MatchSignUpActivity.this);

                        break;
                }
                break;
            case "/shareInfo":
                // Dismissed before the code is checked, so the popup closes on both success and
                // failure.
                LoadingHelper.dismiss(loadingPopup);

                switch (result.code) {
                    case 30001:
                        ShareInfo info = new ShareInfo(data.getJSONObject(0));
                        // Opens the share panel with four targets, using the ShareInfo built from
                        // the first response element.
                        shareContent(null, info, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                                SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
                        break;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }
                break;
        }
    }

    @Override
    public void onNoNetwork(String url) {
        switch (url) {
            case "/match/applypage":
                // The retry listener is attached to the view returned by showLoadingFailed;
                // tapping it shows the loading state again and re-sends the page request.
                showLoadingFailed().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoading();

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("matchId", matchId);
                        sendFallbackRequest("/match/applypage", "/match/applypage", params, null, false);
                    }
                });
                break;
            case "/shareInfo":
                // With no network, the share request only closes its popup, and no toast is shown.
                LoadingHelper.dismiss(loadingPopup);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is cleared and destroyed before the bus is unregistered and the base
        // class's onDestroy runs.
        infoWebView.removeAllViews();
        infoWebView.destroy();

        eventBus.unregister(this);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Delegates unchanged, so key handling, including back, is whatever the base activity
        // does.
        return super.onKeyDown(keyCode, event);
    }
}
