// Stand-in for Tencent X5 WebView (com.tencent.smtt.sdk): progress and title callbacks, called by
// the stand-in WebView from its android.webkit.WebChromeClient.
package com.tencent.smtt.sdk;

public class WebChromeClient {

    public void onProgressChanged(WebView view, int newProgress) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }
}
