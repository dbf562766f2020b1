/*
 * Saves the image at the intent's "url" extra into Paths.image, asks the media scanner to index
 * it, and reports the outcome with a toast. The download is a blocking OkHttp call on the
 * IntentService worker thread. Toasts are posted through a Handler on the main looper because they
 * must be shown on the UI thread. Any exception inside the try, including a non-success HTTP
 * status, ends in the single catch, which shows a failure toast naming the URL.
 */
package cn.gartezo.app.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.gartezo.app.MyApplication;
import cn.gartezo.app.common.Paths;
import cn.gartezo.app.common.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadImageService extends IntentService {

    public DownloadImageService(){
        super(DownloadImageService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String url = intent.getStringExtra("url");
        String extension = "";
        // The extension is the first of .jpg, .jpeg, .png or .gif found anywhere in the URL, in
        // that order; with no match the name ends in a bare dot.
        if (url.contains(".jpg")) {
            extension = "jpg";
        } else if (url.contains(".jpeg")) {
            extension = "jpeg";
        } else if (url.contains(".png")) {
            extension = "png";
        } else if (url.contains(".gif")) {
            extension = "gif";
        }

        final Handler handler = new Handler(Looper.getMainLooper());

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        try {
            Response response = client.newCall(request).execute();
            // Closing before throwing releases the connection; the catch below turns the exception
            // into the failure toast.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            byte[] picBytes = response.body().bytes();
            // A random UUID name means repeated saves of the same URL never overwrite each other.
            final File file = new File(Paths.image + UUID.randomUUID() + "." + extension);
            if(!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            OutputStream outputStream = new FileOutputStream(file);
            try {
                outputStream.write(picBytes);
            } finally {
                outputStream.close();
            }
            // The scan broadcast makes the new file visible to gallery apps.
            MyApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" +file.getPath())));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showShortToast("已保存至：" + file.getParentFile().getPath());
                }
            });

        } catch (Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showShortToast(url + "下载失败");
                }
            });
        }
    }
}
