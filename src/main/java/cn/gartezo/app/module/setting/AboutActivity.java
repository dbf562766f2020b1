/*
 * Shows a fixed about page in a WebView with JavaScript, DOM storage, database and app cache on
 * and file access off. Links clicked inside the page are loaded back into the same WebView.
 * onDestroy tears the WebView down so it does not outlive the activity.
 */
package cn.gartezo.app.module.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.view.CustomTitleBar;

public class AboutActivity extends BaseActivity {
    @Override
    public final String getPageName() {
        return "AboutActivity";
    }

    private WebView webView;
    private CustomTitleBar titleBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBarView = titleBar;
        titleBarView.setTitle(R.string.about_us);
        setContentFromLayout(R.layout.about_us);
        webView = (WebView) findViewById(R.id.wv_content);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(false); 
        settings.setDatabaseEnabled(true);                 
        settings.setAppCacheEnabled(true); // enable the cache 
        settings.setDomStorageEnabled(true);        
        settings.setPluginState(WebSettings.PluginState.ON); 
        settings.setUserAgentString(settings.getUserAgentString());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading here and returning true keeps navigation inside this WebView instead of
				// handing the URL to another app.
				webView.loadUrl(url);
				return true;
			}
		});
        webView.loadUrl("https://www.app.example/aboutUs.jsp");
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.stopLoading();
            webView.destroy();
            // Clearing the field lets the null check above skip a second teardown.
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Passes every key straight to the base class.
        return super.onKeyDown(keyCode, event);
    }
}
