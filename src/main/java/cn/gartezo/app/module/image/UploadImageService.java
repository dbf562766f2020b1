package cn.gartezo.app.module.image;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ImageUtils;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.db.DatabaseManager;
import cn.gartezo.app.common.http.RequestManager;
import cn.gartezo.app.common.http.ResultListener;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.LocalPhoto;
import cn.gartezo.app.model.Paging;

import com.cloud.storage.sdk.client.model.UploadOptions;
import com.cloud.storage.sdk.client.model.UploadRequest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * 后台上传相册照片的服务。
 * <p>
 * Extras: "albumId", "matchId" (absent on a retry), "imageList" (the LocalPhotos to upload) and
 * "needGenerateDynamicState" (false on a retry, so the album's feed item is made only once). Each
 * photo goes to the storage client under its picName and is then added to the album with
 * /team/album/addPic; its description follows with /album/editPic once that answer is in. Photos
 * that fail are kept in t_album_pic_upload_failed_info and announced
 * with notification 888, whose tap retries them through StartUploadImageServiceService and whose
 * dismissal drops them through CancelUploadFailedImageService. Uploads to a match album end with
 * notification 999, which offers to share the new photos (MatchPicShareService). The service runs
 * until its last batch is done; NewEditMatchAlbumActivity refuses new uploads meanwhile.
 */
public class UploadImageService extends Service implements ResultListener {

    private ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    private RequestManager requestManager;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private int pendingBatches = 0;
    /** Descriptions waiting for their photo's /team/album/addPic answer, by picName. */
    private Map<String, String> pendingDescs = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Built on the main thread, so the responses are delivered there.
        requestManager = new RequestManager(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null) {
            stopSelfIfIdle();
            return START_NOT_STICKY;
        }
        final String albumId = intent.getStringExtra("albumId");
        final String matchId = intent.getStringExtra("matchId");
        final boolean needGenerateDynamicState = intent.getBooleanExtra("needGenerateDynamicState", true);
        final List<LocalPhoto> imageList = (List<LocalPhoto>) intent.getSerializableExtra("imageList");
        pendingBatches++;
        uploadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                uploadBatch(albumId, matchId, needGenerateDynamicState, imageList);
                // Registration requests and the end of the batch are handled on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pendingBatches--;
                        stopSelfIfIdle();
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    private void stopSelfIfIdle() {
        if (pendingBatches == 0) {
            stopSelf();
        }
    }

    /**
     * Runs on the upload thread; the photos are sent one at a time in list order.
     */
    private void uploadBatch(final String albumId, final String matchId, final boolean needGenerateDynamicState,
                             List<LocalPhoto> imageList) {
        final List<String> uploadedNames = new ArrayList<>();
        final List<LocalPhoto> failedPhotos = new ArrayList<>();
        UploadOptions options = new UploadOptions();
        options.setContentType("image/jpg");
        if (imageList != null) {
            for (LocalPhoto photo : imageList) {
                String picName = photo.picName;
                try {
                    Bitmap bitmap = ImageUtils.decodeSampledBitmap(photo.filePath);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    UploadRequest request = new UploadRequest("gartezo-image", picName, os.toByteArray());
                    request.options = options;
                    MyApplication.getInstance().ossClient.upload(request);
                    os.close();
                    bitmap.recycle();
                    uploadedNames.add(picName);
                    final String desc = photo.picDesc;
                    final String name = picName;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            addPic(albumId, matchId, name, desc);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    failedPhotos.add(photo);
                }
            }
        }

        DatabaseManager databaseManager = new DatabaseManager(this);
        for (String picName : uploadedNames) {
            databaseManager.db.execSQL("DELETE FROM t_album_pic_upload_failed_info WHERE albumId = ? AND imageName = ?",
                    new Object[]{albumId, picName});
        }
        for (LocalPhoto photo : failedPhotos) {
            databaseManager.db.execSQL("INSERT OR REPLACE INTO t_album_pic_upload_failed_info VALUES(?,?,?,?)",
                    new Object[]{albumId, photo.picName, photo.filePath, photo.picDesc});
        }
        if (StringUtils.isNotEmpty(matchId) && uploadedNames.size() > 0) {
            databaseManager.saveSharePics(albumId, uploadedNames);
        }
        databaseManager.db.close();

        if (uploadedNames.size() > 0 && needGenerateDynamicState) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    afterAddAlbumPic(albumId, matchId, uploadedNames);
                }
            });
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (failedPhotos.size() > 0) {
            Intent retry = new Intent(this, StartUploadImageServiceService.class);
            retry.putExtra("albumId", albumId);
            Intent cancel = new Intent(this, CancelUploadFailedImageService.class);
            cancel.putExtra("albumId", albumId);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle("有" + failedPhotos.size() + "张照片上传失败");
            builder.setContentText("点击重新上传");
            builder.setAutoCancel(true);
            builder.setContentIntent(PendingIntent.getService(this, 888, retry, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setDeleteIntent(PendingIntent.getService(this, 889, cancel, PendingIntent.FLAG_UPDATE_CURRENT));
            notificationManager.notify(888, builder.build());
        } else if (StringUtils.isNotEmpty(matchId) && uploadedNames.size() > 0) {
            // ShareMatchPicActivity strips the first and last character: "[a,b]"
            StringBuilder picNames = new StringBuilder("[");
            for (String picName : uploadedNames) {
                if (picNames.length() > 1) {
                    picNames.append(",");
                }
                picNames.append(picName);
            }
            picNames.append("]");
            Intent share = new Intent(this, MatchPicShareService.class);
            share.putExtra("matchId", matchId);
            share.putExtra("picNames", picNames.toString());
            Intent cancel = new Intent(this, MatchPicCancelShareService.class);
            cancel.putExtra("albumId", albumId);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle("照片上传完成");
            builder.setContentText("点击分享给好友");
            builder.setAutoCancel(true);
            builder.setContentIntent(PendingIntent.getService(this, 999, share, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setDeleteIntent(PendingIntent.getService(this, 998, cancel, PendingIntent.FLAG_UPDATE_CURRENT));
            notificationManager.notify(999, builder.build());
        }
    }

    private void addPic(String albumId, String matchId, String picName, String picDesc) {
        Map<String, String> params = new HashMap<>();
        params.put("albumId", albumId);
        params.put("matchId", matchId);
        params.put("picName", picName);
        if (StringUtils.isNotEmpty(picDesc)) {
            pendingDescs.put(picName, picDesc);
        }
        // Tagged with the photo, so that its answer sends the photo's description.
        requestManager.doRequest("/team/album/addPic", params, picName, null, RequestManager.RequestMethod.POST, false);
    }

    /**
     * Tells the server the batch is complete, as AlbumEditActivity does: the count and at most 9
     * of the names, comma separated.
     */
    private void afterAddAlbumPic(String albumId, String matchId, List<String> uploadedNames) {
        Map<String, String> params = new HashMap<>();
        params.put("albumId", albumId);
        params.put("matchId", matchId);
        params.put("picCount", String.valueOf(uploadedNames.size()));
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < (uploadedNames.size() > 9 ? 9 : uploadedNames.size()); i++) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append(uploadedNames.get(i));
        }
        params.put("picNames", builder.toString());
        requestManager.doRequest("/team/album/afterAddAlbumPic", params, "/team/album/afterAddAlbumPic", null, RequestManager.RequestMethod.POST, false);
    }

    @Override
    public void onData(String url, ApiResult status, JSONArray data, Paging paging) {
        // An addPic answer, tagged with its photo, sends that photo's description: the photo is in
        // the album by then, so the edit finds it. The other answers are not read.
        String picDesc = pendingDescs.remove(url);
        if (picDesc != null) {
            Map<String, String> descParams = new HashMap<>();
            descParams.put("picName", url);
            descParams.put("picDesc", picDesc);
            requestManager.doRequest("/album/editPic", descParams, "/album/editPic", null, RequestManager.RequestMethod.POST, false);
        }
    }

    @Override
    public void onNoNetwork(String url) {
    }

    @Override
    public void onCacheLoaded(String url, boolean hasData) {
    }

    @Override
    public void onDestroy() {
        uploadExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
