/*
 * Shows one web page, given by the "url" argument, inside a lazily loaded fragment, and hands its
 * WebView to a ScrollableHelper layout as the scrollable child. onCreate reads the URL.
 * onCreateView builds the view only once: it copies the stored "token" cookie into the web cookie
 * store when that cookie matches the page URL, configures the WebView, then calls loadData.
 * loadData loads the page only after the view exists and the fragment is visible to the user.
 * After each page finishes, injected script makes images clickable; a click calls
 * FragmentImageJsInterface, which opens the image browser at the tapped image.
 */
package cn.gartezo.app.module.web_view;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.content.ActivityNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import cn.gartezo.app.LazyFragment;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.view.scrollable_layout.ScrollableHelper;
import cn.gartezo.app.module.image.AlbumImageBrowseActivity;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public final class SimpleWebViewFragment extends LazyFragment implements ScrollableHelper.ScrollableChild {
    private WebView webView;
    /**
     * Kept across view recreation, so the WebView and its loaded page survive while the fragment
     * lives.
     */
    private View rootView;
    private String url;
    /**
     * Set only after setup is complete, so a loadData call made earlier loads nothing.
     */
    private boolean viewCreated;

    @Override
    public final String getPageName() {
        return "SimpleWebViewFragment";
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments set by the caller; the URL is used for loading, for the cookie match and
        // as the reference host for link handling.
        this.url = this.getArguments().getString("url");
    }

    @Override
    public final View getScrollableView() {
        // Null before onCreateView has run and after onDestroy.
        return this.webView;
    }

    @Nullable
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view is built once and reused afterwards, so the cookie copy, the WebView settings
        // and the first load happen only on first creation.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.simple_web_view_fragment, container, false);

            this.webView = (WebView) this.rootView.findViewById(R.id.wv_content);

            // the token goes only to the hosts the cookie was issued for
            final Cookie cookie = MyApplication.getInstance().cookieStore.getCookie("token");
            // HttpUrl.parse returns null for anything that is not an http or https URL, and such
            // pages get no cookie.
            final HttpUrl pageUrl = HttpUrl.parse(this.url);
            if (cookie != null && pageUrl != null && cookie.matches(pageUrl)) {
                CookieSyncManager.createInstance(this.activity);
                final CookieManager cookieManager = CookieManager.getInstance();
                // Only name=value is copied, so the web cookie is scoped by this.url rather than
                // by the original cookie's domain, path or expiry.
                cookieManager.setCookie(this.url, cookie.name() + "=" + cookie.value());
                // The cookie is synced before loadData below starts the page load.
                CookieSyncManager.getInstance().sync();
            }

            final WebSettings settings = this.webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setAllowFileAccess(true);
            settings.setDatabaseEnabled(true);
            settings.setAppCacheEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setUserAgentString(settings.getUserAgentString());

            this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            this.webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    // Hosts are compared case-insensitively, so a link differing only in host case
                    // stays in the WebView. Links with no host, such as mailto: or tel:, are
                    // treated as another site.
                    final String host = Uri.parse(url).getHost();
                    final String trustedHost = Uri.parse(SimpleWebViewFragment.this.url).getHost();
                    if (host == null || !host.equalsIgnoreCase(trustedHost)) {
                        // 其他站点的链接交给外部应用打开
                        try {
                            // If no app can handle the intent, the exception is ignored and the
                            // link is still consumed, so the tap does nothing.
                            SimpleWebViewFragment.this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (final ActivityNotFoundException ignored) {
                        }
                        return true;
                    }
                    // Same-host links get the default handling and load inside this WebView.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);
                    // The script uses the page's jQuery $ to visit each img. It skips images whose
                    // src ends in "gif" after the last dot and gives the rest an onclick handler.
                    // That handler passes the clicked src and all collected sources joined with
                    // '|'; the list is read at click time, so it holds every image collected.
                    view.loadUrl("javascript:(function () {        var allImages = new Array();        $('img').each(function () {            var picName = this.src;            var suffix = picName.substr(picName.lastIndexOf('.') + 1);            if (suffix != 'gif') {                allImages.push(this.src);                this.onclick = function () {                    window.jsInterface.openImage(this.src, allImages.join('|'));                };            }        });    })()");
                }

            });
            // 添加js调用图片浏览方法
            this.webView.addJavascriptInterface(new FragmentImageJsInterface(), "jsInterface");

            // Set before the call below so loadData can load at once if the fragment is already
            // visible.
            this.viewCreated = true;

            this.loadData();
        } else {
            // A view can have only one parent, so the cached view is detached from its old
            // container before it is returned again.
            if (this.rootView.getParent() != null) {
                ((ViewGroup) this.rootView.getParent()).removeView(this.rootView);
            }
        }

        return this.rootView;
    }

    @Override
    protected final void loadData() {
        // Each call that passes both checks starts a fresh load of the URL.
        if (this.viewCreated && this.userVisible) {
            this.webView.loadUrl(this.url);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void onPause() {
        super.onPause();
        // The WebView is paused and resumed together with the fragment, only on Honeycomb and
        // later, as the @TargetApi annotation states.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.webView.onPause();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.webView.onResume();
        }
    }

    @Override
    public final void onDestroy() {
        // Null if onCreateView never ran. Clearing the clients before stopping and destroying
        // keeps their callbacks from reaching this fragment. Setting the field to null makes a
        // repeat call skip this block.
        if (this.webView != null) {
            ((ViewGroup) this.webView.getParent()).removeView(this.webView);
            this.webView.setWebChromeClient(null);
            this.webView.setWebViewClient(null);
            this.webView.stopLoading();
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    private final class FragmentImageJsInterface {
        @JavascriptInterface
        public void openImage(final String img, final String imgArray) {
            // The '|' is escaped because split takes a regex, and trailing empty entries are
            // dropped. For example, img "b" with imgArray "a|b|c" gives images [a, b, c] and index
            // 1. If img is absent, index stays 0; with duplicates, the last match wins.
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
            final Intent intent = new Intent(SimpleWebViewFragment.this.activity, AlbumImageBrowseActivity.class);
            intent.putExtra("extra_images", images);
            intent.putExtra("extra_index", index);
            SimpleWebViewFragment.this.startActivity(intent);
        }
    }
}
