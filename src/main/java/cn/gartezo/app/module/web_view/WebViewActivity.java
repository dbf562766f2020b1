/*
 * Shows a web page from the "url" intent extra with a title bar, a progress bar and a bottom panel
 * of praise and comment counts for the item named by the "ownerId" extra. The owner type is fixed
 * at 20. onCreate checks and completes the URL, copies the matching "token" cookie into the web
 * cookie store, configures and loads the WebView, and requests the counts. onData handles the
 * answers for counts, praise status, praise, cancel and share info, keyed by API path. Praise
 * toggling updates the count and icon first, then sends the request; updatePraiseState rebinds the
 * button for the next toggle. EventBus events for login, praise and comment changes keep the
 * counts in step, and the activity is registered in onCreate and unregistered in onDestroy.
 */
package cn.gartezo.app.module.web_view;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivityNoTitleBarWithShare;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.FadeAnimator;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.RightMenuListener;
import cn.gartezo.app.common.view.RightMenuPopup;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.CommentDraft;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.model.event.CommentCountChangedEvent;
import cn.gartezo.app.model.event.PraiseChangedEvent;
import cn.gartezo.app.module.dynamic_state.PraiseListActivity;
import cn.gartezo.app.module.image.AlbumImageBrowseActivity;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivityNoTitleBarWithShare implements RightMenuListener {

    ProgressBar progressBar;
    WebView webView;
    TextView titleView;
    MyApplication application;
    String ownerId;
    /**
     * Set to 20 in onCreate and sent with praise, comment and praise-list requests.
     */
    int ownerType;
    private ImageButton backButton;
    private ImageButton menuButton;
    private String url;
    private EventBus eventBus;
    /**
     * Null until the counts response arrives, so each use checks for null first.
     */
    private RightMenuPopup praiseBar;
    private LinearLayout functionPanel;
    private ImageView praiseIcon;
    private TextView praiseCountView;
    private TextView commentCountView;
    private LinearLayout praiseButton;
    private LinearLayout commentButton;
    private TextView contentView;
    /**
     * Local copy of the praise count, set from the server and then changed by one on each click or
     * event.
     */
    private int praiseCount = 0;
    private int commentCount = 0;
    /**
     * Incremented for each link passed to shouldOverrideUrlLoading.
     */
    int overrideUrlCount = 0;
    /**
     * Holds the failing URL from the last error with a negative code.
     */
    String loadErrorMessage = "";

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginSucceededEvent event) {
        // After a login, the praise state is asked for again so the button can leave its
        // logged-out click handler.
        queryPraiseStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PraiseChangedEvent myEvent) {
        boolean isLike = myEvent.praised;
        // Events for other owners are ignored. A matching event moves the count by one and redraws
        // the icon and click handler through updatePraiseState.
        if (myEvent.ownerId.equals(this.ownerId)) {
            if (isLike) {
                ++this.praiseCount;
                this.updatePraiseState(true);
            } else {
                --this.praiseCount;
                this.updatePraiseState(false);
            }
            this.praiseCountView.setText("" + this.praiseCount);
            if (this.praiseBar != null) this.praiseBar.setLikeCount(this.praiseCount);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CommentCountChangedEvent myEvent) {
        boolean isAdd = myEvent.added;
        // Same owner filter as above; the comment count moves by one and is shown in the panel and
        // the popup.
        if (myEvent.ownerId.equals(this.ownerId)) {
            if (isAdd) {
                ++this.commentCount;
            } else {
                --this.commentCount;
            }
            this.commentCountView.setText("" + this.commentCount);
            if (this.praiseBar != null) this.praiseBar.setCommentCount(this.commentCount);
        }
    }

    @Override
    public final String getPageName() {
        return "WebViewActivity";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.application = MyApplication.getInstance();

        this.eventBus = EventBus.getDefault();
        // Registered before the URL check, so the early return below still leaves onDestroy to
        // unregister.
        this.eventBus.register(this);

        this.setContentView(R.layout.web_view);
        final Intent intent = this.getIntent();

        this.backButton = (ImageButton) this.findViewById(R.id.ibtn_back);
        this.menuButton = (ImageButton) this.findViewById(R.id.ibtn_right_menu);
        this.titleView = (TextView) this.findViewById(R.id.tv_title);
        this.progressBar = (ProgressBar) this.findViewById(R.id.pb_progress);
        this.webView = (WebView) this.findViewById(R.id.wv_content);
        this.functionPanel = (LinearLayout) this.findViewById(R.id.ll_function_btn_panel);
        this.praiseIcon = (ImageView) this.findViewById(R.id.iv_praise);
        this.praiseCountView = (TextView) this.findViewById(R.id.tv_praise_num);
        this.commentCountView = (TextView) this.findViewById(R.id.tv_comment_num);
        this.praiseButton = (LinearLayout) this.findViewById(R.id.ll_btn_praise);
        this.commentButton = (LinearLayout) this.findViewById(R.id.ll_btn_comment);
        this.contentView = (TextView) this.findViewById(R.id.tv_content);

        this.url = intent.getStringExtra("url");
        // With no URL, a toast is shown and the activity at the top of ActivityStack is finished.
        // The method returns before any WebView setup, so code after this point can rely on a
        // non-empty URL.
        if (StringUtils.isEmpty(this.url)) {
            ToastUtils.showShortToast("链接有误");
            ActivityStack.getInstance();
            ActivityStack.finishActivity(ActivityStack.peek());
            return;
        }

        if (!(this.url.contains("http://") || this.url.contains("https://"))) {
            this.url = "http://" + this.url;
        }

        this.ownerId = intent.getStringExtra("ownerId");
        this.ownerType = 20;

        // When logged in, the button stays disabled until an /isPraiseUser answer calls
        // updatePraiseState, which enables it. When logged out, a click only opens login.
        if (this.application.loggedIn) {
            this.praiseButton.setEnabled(false);
        } else {
            this.praiseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    IntentFactory.openLogin(WebViewActivity.this.context);
                }
            });
        }

        // Acts as the comment entry box: logged-in users get a new draft for this owner with empty
        // extra fields; others are sent to login.
        this.contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (WebViewActivity.this.application.loggedIn) {
                    final CommentDraft commentDraft =
                            new CommentDraft(WebViewActivity.this.ownerId, WebViewActivity.this.ownerType, "", "");
                    IntentFactory.openCommentEdit(WebViewActivity.this.context, commentDraft);
                    WebViewActivity.this
                            .overridePendingTransition(R.anim.slide_in_bottom, R.anim.abc_fade_out);
                } else {
                    IntentFactory.openLogin(WebViewActivity.this.context);
                }
            }
        });

        this.commentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                IntentFactory.openCommentList(WebViewActivity.this.context, WebViewActivity.this.ownerId,
                        WebViewActivity.this.ownerType);
                WebViewActivity.this
                        .overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
            }
        });

        this.backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                ActivityStack.getInstance();
                // When ActivityStack.isLastOtherActivity() is true, MainActivity is started before
                // this screen closes, so closing it does not leave the task empty.
                if (ActivityStack.isLastOtherActivity()) {
                    final Intent mainIntent = new Intent(WebViewActivity.this, MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    WebViewActivity.this.startActivity(mainIntent);
                }

                ActivityStack.getInstance();
                ActivityStack.finishActivity(ActivityStack.peek());
            }
        });

        // 为js加载cookie (the token goes only to the hosts the cookie was issued for)
        final Cookie cookie = MyApplication.getInstance().cookieStore.getCookie("token");
        final HttpUrl pageUrl = HttpUrl.parse(this.url);
        // Same rule as in SimpleWebViewFragment: the token reaches the web cookie store only when
        // OkHttp's domain, path and secure checks match this URL.
        if (cookie != null && pageUrl != null && cookie.matches(pageUrl)) {
            CookieSyncManager.createInstance(this.context);
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(this.url, cookie.name() + "=" + cookie.value());
            CookieSyncManager.getInstance().sync();
        }

        // The same settings as SimpleWebViewFragment, except that plugin state is not set here.
        final WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setUserAgentString(settings.getUserAgentString());

        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                WebViewActivity.this.overrideUrlCount++;
                // Only counts the link; loading still follows the default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description,
                                        final String failingUrl) {
                // Only negative error codes are handled here; the failing URL is kept and the
                // WebView is asked to load an empty URL before the default handling runs.
                if (errorCode < 0) {
                    WebViewActivity.this.loadErrorMessage = failingUrl;
                    WebViewActivity.this.webView.loadUrl("");
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                // The same image script as in SimpleWebViewFragment, calling
                // ActivityImageJsInterface through the "jsInterface" name.
                view.loadUrl("javascript:(function () {        var allImages = new Array();        $('img').each(function () {            var picName = this.src;            var suffix = picName.substr(picName.lastIndexOf('.') + 1);            if (suffix != 'gif') {                allImages.push(this.src);                this.onclick = function () {                    window.jsInterface.openImage(this.src, allImages.join('|'));                };            }        });    })()");
            }

        });
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(final WebView view, final String title) {
                super.onReceivedTitle(view, title);
                // Empty titles keep whatever title text was shown before.
                if (StringUtils.isNotEmpty(title)) {
                    WebViewActivity.this.titleView.setText(title);
                }
            }

            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                // At 100 the bar fades out. Any lower value makes it visible again, so a later
                // navigation shows progress even after a fade.
                if (newProgress == 100) {
                    FadeAnimator.getInstance().fadeOut(WebViewActivity.this.progressBar);
                } else {
                    WebViewActivity.this.progressBar.setVisibility(View.VISIBLE);
                    WebViewActivity.this.progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        // 添加js调用图片浏览方法
        this.webView.addJavascriptInterface(new ActivityImageJsInterface(), "jsInterface");

        if (StringUtils.isNotEmpty(this.url)) {
            // Always true at this point, because an empty URL returned earlier.
            this.webView.loadUrl(this.url);
        }

        // ownerType is 20 here, so only a missing or empty ownerId hides the panel and skips the
        // count request.
        if (StringUtils.isEmpty(this.ownerId) || this.ownerType < 0) {
            this.functionPanel.setVisibility(View.GONE);
        } else {
            final Map<String, String> params = new HashMap<>();
            params.put("ownerId", this.ownerId);
            // The answer comes back to onData or onNoNetwork under the same path key.
            requestWithParams("/getCommentAndPraiseCount", "/getCommentAndPraiseCount", params, null);
        }
    }

    @Override
    public final void onCacheLoaded(final String apiPath, final boolean paging) {

    }

    @Override
    public final void onData(final String apiPath, final ApiResult apiResult, final JSONArray data, final Paging paging)
            throws JSONException {
        // apiPath is the key given to requestWithParams, so each case matches one request made in
        // this class.
        switch (apiPath) {
            case "/getCommentAndPraiseCount": {
                switch (apiResult.code) {
                    // Only code 30001 is handled as a result with data; any other code shows the
                    // server's message.
                    case 30001:
                        // Reads the first array element; missing fields count as 0.
                        final JSONObject info = data.getJSONObject(0);
                        this.praiseCount = info.optInt("praiseCount", 0);
                        this.commentCount = info.optInt("commentCount", 0);
                        this.praiseCountView.setText(this.praiseCount + "");
                        this.commentCountView.setText(this.commentCount + "");

                        // The praise state is asked for only when logged in; a logged-out user
                        // keeps the login click handler.
                        if (this.application.loggedIn) {
                            // 依据状态修改赞同状态
                            this.queryPraiseStatus();
                        }

                        // The popup and the menu button appear only after the counts arrive; each
                        // later counts response replaces the popup with a new one.
                        this.praiseBar = new RightMenuPopup(this.context, this, this.praiseCount, this.commentCount);
                        this.menuButton.setVisibility(View.VISIBLE);
                        this.menuButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                WebViewActivity.this.praiseBar.show(view);
                            }
                        });
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            }
            case "/isPraiseUser": {
                switch (apiResult.code) {
                    case 30001:
                        // Codes other than 30001 change nothing; the field defaults to false when
                        // absent.
                        this.updatePraiseState(data.getJSONObject(0)
                                .optBoolean("isPraiseUser", false));
                        break;
                }
                break;
            }
            case "/praise": {
                // The count was already changed on click, so this only copies it into the popup;
                // the response content is not read.
                if (this.praiseBar != null) this.praiseBar.setLikeCount(this.praiseCount);
                break;
            }
            case "/cancelPraise": {
                if (this.praiseBar != null) this.praiseBar.setLikeCount(this.praiseCount);
                break;
            }
            case "/shareInfo":
                // Dismisses the dialog opened by onShareClick, whatever the result code.
                LoadingHelper.dismiss(this.dialog);
                switch (apiResult.code) {
                    case 30001:
                        final ShareInfo shareInfo = new ShareInfo(data.getJSONObject(0));

                        final SHARE_MEDIA[] displayList = new SHARE_MEDIA[]{
                                SHARE_MEDIA.WEIXIN,
                                SHARE_MEDIA.WEIXIN_CIRCLE,
                                SHARE_MEDIA.QQ,
                                SHARE_MEDIA.QZONE};

                        // Opens the share panel limited to the four listed targets, using the
                        // title, text, link and image from the server.
                        new ShareAction(this).setCallback(null)
                                .withTitle(shareInfo.title)
                                .withText(shareInfo.content)
                                .withTargetUrl(shareInfo.shareUrl)
                                .withMedia(new UMImage(this, shareInfo.imageUrl))
                                .setDisplayList(displayList).open();
                        break;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }

                break;
        }
    }

    @Override
    public final void onNoNetwork(final String apiPath) {
        // With no network, the praise icon and click handler go back to the state before the
        // click.
        switch (apiPath) {
            case "/praise": {
                this.updatePraiseState(false);
                break;
            }
            case "/cancelPraise": {
                this.updatePraiseState(true);
                break;
            }
            case "/shareInfo":
                // The share dialog is closed here too, because no data will arrive.
                LoadingHelper.dismiss(this.dialog);
                break;
        }
    }

    /**
     * Re-enables the button and binds a handler that does the opposite action. One params map,
     * including the current page URL as "link", is built per call and captured by that handler.
     */
    private void updatePraiseState(final boolean praised) {
        this.praiseButton.setEnabled(true);
        final Map<String, String> params = new HashMap<>();
        params.put("ownerId", this.ownerId);
        params.put("ownerType", this.ownerType + "");
        params.put("link", this.url);
        if (praised) {
            this.praiseIcon
                    .setImageResource(R.drawable.ic_praise_large_highlight);
            this.praiseCountView.setTextColor(this.getResources().getColor(R.color.theme_color));
            this.praiseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Cancel runs in this order: decrement and show the count, send /cancelPraise,
                    // then rebind through updatePraiseState(false).
                    --WebViewActivity.this.praiseCount;
                    WebViewActivity.this.praiseCountView.setText("" + WebViewActivity.this.praiseCount);
                    WebViewActivity.this.requestWithParams("/cancelPraise", "/cancelPraise",
                            params, null);
                    WebViewActivity.this.updatePraiseState(false);
                }
            });
        } else {
            this.praiseIcon
                    .setImageResource(R.drawable.ic_praise_large);
            this.praiseCountView.setTextColor(this.getResources().getColor(R.color.general_text_color_666666));
            this.praiseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The icon grows from 1.5 times its size down to normal around its centre
                    // while fading in from 0.2 alpha, over 500 ms.
                    final Animation alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
                    alphaAnimation.setInterpolator(new AccelerateInterpolator());
                    final ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    final AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(alphaAnimation);
                    animationSet.addAnimation(scaleAnimation);
                    animationSet.setDuration(500);
                    view.startAnimation(animationSet);

                    // Praise mirrors cancel: increment and show, send /praise, then rebind through
                    // updatePraiseState(true).
                    ++WebViewActivity.this.praiseCount;
                    WebViewActivity.this.praiseCountView.setText("" + WebViewActivity.this.praiseCount);
                    WebViewActivity.this.requestWithParams("/praise", "/praise",
                            params, null);
                    WebViewActivity.this.updatePraiseState(true);
                }
            });

        }
    }

    private void queryPraiseStatus() {
        // Disabled until the /isPraiseUser answer reaches updatePraiseState; only that path
        // enables it again.
        this.praiseButton.setEnabled(false);
        final Map<String, String> params = new HashMap<>();
        params.put("ownerId", this.ownerId);
        this.requestWithParams("/isPraiseUser", "/isPraiseUser", params,
                null);
    }

    @Override
    public final void onShareClick() {
        final Map<String, String> params = new HashMap<>();
        params.put("id", this.ownerId);
        // typeId is fixed at 20, the same value as ownerType. The dialog shown next is dismissed
        // in onData or onNoNetwork.
        params.put("typeId", 20 + "");
        this.showPopup("正在获取分享内容", false);
        this.requestWithParams("/shareInfo", "/shareInfo", params, null);
    }

    @Override
    public final void onPraiseClick() {
        final Intent intent = new Intent(this.context, PraiseListActivity.class);
        // Starts the praise list for the same owner and type.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ownerId", this.ownerId);
        intent.putExtra("ownerType", this.ownerType);
        this.startActivity(intent);
    }

    @Override
    public final void onCommentClick() {
        IntentFactory.openCommentList(this.context, this.ownerId, this.ownerType);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onPause() {
        super.onPause();
        // The WebView is paused and resumed together with the activity, only on Honeycomb and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.webView.onPause();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Clients are cleared before stop and destroy so no callback reaches the activity
        // afterwards; setting the field to null makes a repeat call skip this block.
        if (this.webView != null) {
            ((ViewGroup) this.webView.getParent()).removeView(this.webView);
            this.webView.setWebChromeClient(null);
            this.webView.setWebViewClient(null);
            this.webView.stopLoading();
            this.webView.destroy();
            this.webView = null;
        }

        // Paired with the register call in onCreate, which also ran when onCreate returned early.
        this.eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only the back key reaches the superclass; every other key returns false from here
        // without the superclass's handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * The same bridge as FragmentImageJsInterface. It splits the '|' list, finds the last index of
     * the clicked src, or 0 if absent, and opens the image browser there.
     */
    private final class ActivityImageJsInterface {
        @JavascriptInterface
        public void openImage(final String img, final String imgArray) {
            final String[] array = imgArray.split("\\|");
            final ArrayList<String> images = new ArrayList<>();
            int index = 0;
            for (int i = 0; i < array.length; i++) {
                final String url = array[i];
                images.add(url);
                if (img.equals(url)) {
                    index = i;
                }

            }
            final Intent intent = new Intent(WebViewActivity.this.context, AlbumImageBrowseActivity.class);
            intent.putExtra("extra_images", images);
            intent.putExtra("extra_index", index);
            WebViewActivity.this.startActivity(intent);
        }
    }
}
