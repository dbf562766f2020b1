/*
 * Shows one web page whose address arrives in the launching Intent's "url" extra, inside the
 * shared title bar. When okhttp's cookie store holds a "token" cookie that matches the address,
 * onCreate copies that cookie into the web view's cookie manager before loading. After each page
 * finishes, a script attaches tap handlers to its images, and taps come back through
 * ImageJsInterface to open the image browser. The back key and the title bar's back button share
 * one rule built on navCount. Either they step back in the page history, or they close the
 * activity through ActivityStack and relaunch MainActivity first when isLastOtherActivity holds.
 */
package cn.gartezo.app.module.web_view;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.FadeAnimator;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.module.image.AlbumImageBrowseActivity;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SimpleWebViewActivity extends BaseActivity
{
    @Override
    public final String getActivityName()
    {
        return "SimpleWebViewActivity";
    }

    private String url;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Counts intercepted link navigations minus back steps taken, and gates whether a back press
     * steps back in history or closes the activity.
     */
    private int navCount = 0;
    /**
     * 定制titleBar，便于返回监听
     */
    private CustomTitleBar customTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // Keeps its own reference to the base class's titleBar so the listeners below can swap its
        // buttons and title.
        customTitleBar = titleBar;
        setContentFromLayout(R.layout.simple_web_view_activity);
        // The second left button always closes the whole activity, no matter how far into the page
        // history the user has gone.
        customTitleBar.setSecondLeftImageBtn(R.drawable.btn_close);
        customTitleBar.setOnLeftSecondImageBtnClickedListener(new CustomTitleBar.LeftSecondImageBtnClickedListener()
        {

            @Override
            public final void onLeftSecondImageBtnClicked()
            {
                ActivityStack.getInstance();
                if (ActivityStack.isLastOtherActivity())
                {
                    Intent intent = new Intent(SimpleWebViewActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                ActivityStack.getInstance();
                ActivityStack.finishActivity(ActivityStack.peek());
            }
        });

        // 获取要打开的链接
        webView = (WebView) findViewById(R.id.wv_content);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        // An empty or missing address shows an error toast and finishes the top activity,
        // returning before any web view setup is done.
        if (StringUtils.isEmpty(url))
        {
            ToastUtils.showShortToast("链接有误");
            ActivityStack.getInstance();
            ActivityStack.finishActivity(ActivityStack.peek());
            return;
        }
        // okhttp's Cookie.matches checks domain, path and the secure flag against the parsed page
        // address, and HttpUrl.parse gives null for addresses that are not http or https.
        Cookie cookie = MyApplication.getInstance().cookieStore.getCookie("token");
        // the token goes only to the hosts the cookie was issued for
        HttpUrl pageUrl = HttpUrl.parse(url);
        if (cookie != null && pageUrl != null && cookie.matches(pageUrl))
        {
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            // Only name=value is handed over, so the cookie's own domain, path and expiry
            // attributes are not carried into the web view's store.
            cookieManager.setCookie(url, cookie.name() + "=" + cookie.value());
            CookieSyncManager.getInstance().sync();
        }
        // 设置Web视图
        WebSettings settings = webView.getSettings();
        // 支持javascript
        settings.setJavaScriptEnabled(true); // 是否允许执行js
        settings.setJavaScriptCanOpenWindowsAutomatically(true); // 设置是否允许通过js打开新窗口
        settings.setAllowFileAccess(true); // 设置允许访问文件数据
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true); // 启用应用缓存
        // 启动localStorage
        settings.setDomStorageEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON); // 支持插件
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH); // 提高渲染的优先级
        // User-Agent报文
        settings.setUserAgentString(settings.getUserAgentString());
        // 滚动条不占用空间，覆盖在页面上面
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Fires only for navigations the web view reports here, not for the first loadUrl.
                // After two link clicks navCount is 2 and the back image appears, so it first
                // shows on the second intercepted link.
                navCount++;
                if (navCount > 1)
                {
                    customTitleBar.setLeftImageBtn(R.drawable.btn_go_back);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public final void onPageFinished(WebView view, String url)
            {
                // The injected script relies on the page defining $ for selecting img elements. It
                // skips sources whose text after the last dot is gif, joins the rest with '|', and
                // passes each tapped image plus that list to jsInterface.openImage.
                super.onPageFinished(view, url);
                // 为非gif图片添加点击事件，点击后交给jsInterface打开图片浏览
                view.loadUrl("javascript:(function () {        var allImages = new Array();        $('img').each(function () {            var picName = this.src;            var suffix = picName.substr(picName.lastIndexOf('.') + 1);            if (suffix != 'gif') {                allImages.push(this.src);                this.onclick = function () {                    window.jsInterface.openImage(this.src, allImages.join('|'));                };            }        });    })()");
            }

        });
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public final void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);
                // Empty titles are ignored, so the bar keeps the last non-empty title it was
                // given.
                if (StringUtils.isNotEmpty(title))
                {
                    customTitleBar.setTitle(title);
                }
            }

            @Override
            public final void onProgressChanged(WebView view, int newProgress)
            {
                // At 100 the bar fades out. Any lower value makes it visible again, so a new page
                // load brings the bar back.
                if (newProgress == 100)
                {
                    FadeAnimator.getInstance().fadeOut(progressBar);
                }
                else
                {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

        });
        // The name "jsInterface" must match window.jsInterface in the script injected from
        // onPageFinished.
        webView.addJavascriptInterface(new ImageJsInterface(), "jsInterface");
        if (StringUtils.isNotEmpty(url))
        {
            webView.loadUrl(url);
        }
        customTitleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener()
        {
            @Override
            public final void onLeftImageBtnClicked()
            {
                // Steps back only when both the web view has history and navCount is above zero.
                // For example, with navCount 1 a press goes back and sets it to 0, and the next
                // press closes the activity even if the web view could still go back.
                if (webView.canGoBack() && navCount > 0)
                {
                    navCount--;
                    webView.goBack();
                    customTitleBar.setSecondLeftImageBtnVisible(true);
                }
                else
                {
                    ActivityStack.getInstance();
                    if (ActivityStack.isLastOtherActivity())
                    {
                        Intent intent = new Intent(SimpleWebViewActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    ActivityStack.getInstance();
                    ActivityStack.finishActivity(ActivityStack.peek());
                }
            }
        });
    }

    /**
     * Mirrors the title bar back button: the back key uses the same navCount and canGoBack test,
     * decrementing navCount and showing the close button when it steps back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (navCount > 0 && webView.canGoBack())
            {
                navCount--;
                webView.goBack();
                customTitleBar.setSecondLeftImageBtnVisible(true);
            }
            else
            {
                ActivityStack.getInstance();
                if (ActivityStack.isLastOtherActivity())
                {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                ActivityStack.getInstance();
                ActivityStack.finishActivity(ActivityStack.peek());
            }
            // The back key is always consumed here, while every other key returns false.
            return true;
        }
        return false;
    }

    @Override
    @TargetApi(11)
    protected void onPause()
    {
        super.onPause();
        // The web view's onPause and onResume are called only on API level 11 and above, matching
        // the @TargetApi(11) annotation.
        if (Build.VERSION.SDK_INT >= 11)
        {
            webView.onPause();
        }
    }

    @Override
    @TargetApi(11)
    protected void onResume()
    {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 11)
        {
            webView.onResume();
        }
    }

    @Override
    protected void onDestroy()
    {
        // The view is detached from its parent before destroy, and its clients are cleared first
        // so no page or progress callback reaches the listeners while it is torn down.
        if (webView != null)
        {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Its methods are called from page script on the web view's script thread, not the UI thread;
     * its only method builds the list and index for AlbumImageBrowseActivity.
     */
    private final class ImageJsInterface
    {
        @JavascriptInterface
        public final void openImage(String imageSource, String allImagesStr)
        {
            // The split pattern escapes '|' because String.split takes a regular expression, and
            // an unescaped pipe would split between every character.
            String[] allImages = allImagesStr.split("\\|");
            ArrayList<String> allImageList = new ArrayList<String>();
            // Stays 0 when the tapped source is not in the list. Since the loop does not stop at a
            // match, the last equal entry wins: for "a.jpg|b.png|a.jpg" with source a.jpg the
            // index is 2.
            int currentIndex = 0;
            for (int i = 0; i < allImages.length; i++)
            {
                String image = allImages[i];
                allImageList.add(image);
                if (imageSource.equals(image))
                {
                    currentIndex = i;
                }
            }
            Intent intent = new Intent(context, AlbumImageBrowseActivity.class);
            // The browser receives the full list under "extra_images" and the starting position
            // under "extra_index".
            intent.putExtra("extra_images", allImageList);
            intent.putExtra("extra_index", currentIndex);
            startActivity(intent);
        }
    }

}
