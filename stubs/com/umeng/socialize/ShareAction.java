// Stand-in for Umeng share (com.umeng.socialize): there are no share services here, so a share is
// reported as DONE: share() calls the listener's onResult(platform) on the main thread. open() shows
// a simple board (a list dialog of the display list); picking a platform shares to it (onResult),
// closing the board reports onCancel.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {

    /** The share handed on last (there are no share services to look at). */
    public static volatile ShareAction lastShared;

    private final Activity activity;
    private SHARE_MEDIA platform;
    private SHARE_MEDIA[] displayList;
    private UMShareListener callback;
    private String text;
    private String title;
    private String targetUrl;
    private UMImage media;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        this.displayList = list;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.callback = listener;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public UMImage getMedia() {
        return media;
    }

    /**
     * Nothing is sent: the text, title, URL and image are only kept for the getters. Umeng reports
     * a failed share through onError, but here a share ends in onResult whenever a listener is
     * set.
     */
    public void share() {
        lastShared = this;
        final SHARE_MEDIA target = platform;
        final UMShareListener listener = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(target);
                }
            }
        });
    }

    public void open() {
        final SHARE_MEDIA[] list = displayList != null ? displayList : SHARE_MEDIA.values();
        String[] names = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            names[i] = list[i].toSnsPlatformName();
        }
        final boolean[] picked = new boolean[1];
        new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        picked[0] = true;
                        setPlatform(list[which]).share();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!picked[0] && callback != null) {
                            callback.onCancel(platform);
                        }
                    }
                })
                .show();
    }
}
