/*
 * Copies a cached image file into the app's picture folder and announces it to the media store; it
 * is meant to run off the main thread. run decodes the source, re-encodes it as a JPEG under a
 * timestamp name in Paths.image, inserts a MediaStore row and sends a media-scan broadcast. It
 * then posts a toast back to the activity's UI thread.
 */
package cn.gartezo.app.module.image;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import cn.gartezo.app.common.Paths;
import cn.gartezo.app.common.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class SaveImageRunnable implements Runnable {
  final Activity activity;
  final File downloadedFile;

  SaveImageRunnable(Activity activity, File downloadedFile) {
    this.activity = activity;
    this.downloadedFile = downloadedFile;
  }

  @Override
  public final void run() {
    // PNG 请使用 Bitmap.CompressFormat.PNG
    // JPEG 请使用 Bitmap.CompressFormat.JPEG
    Bitmap bitmap = BitmapFactory.decodeFile(downloadedFile.getPath());
    // A file that cannot be decoded ends the task silently, with no toast.
    if (bitmap == null) {
      return;
    }

    File appDir = new File(Paths.image);

    if (!appDir.exists()) {
      appDir.mkdirs();
    }

    // Named by the current time in milliseconds, so repeated saves of the same source produce
    // separate files.
    String fileName = System.currentTimeMillis() + ".jpg";
    File file = new File(appDir, fileName);

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(file);
      // Always re-encodes as JPEG at full quality, whatever format the cached file had.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      fos.flush();
      fos.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      // On a write failure the bitmap is freed and the media steps are skipped.
      bitmap.recycle();
      return;
    } catch (IOException e) {
      e.printStackTrace();
      bitmap.recycle();
      return;
    }

    // 保存图片后发送广播通知更新数据库
    try {
      // Adds the file just written to MediaStore under the same display name; the scan below
      // then updates that same entry.
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
      values.put(MediaStore.Images.Media.TITLE, fileName);
      values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
      // A failure in the content provider is only logged, and the scan broadcast below is still
      // sent.
      activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
            Uri.parse("file://" + file.getPath())));

    // The toast is posted to the UI thread because this runs on a background thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ToastUtils.showShortToast("已保存至相册");
      }
    });

    bitmap.recycle();
  }
}
