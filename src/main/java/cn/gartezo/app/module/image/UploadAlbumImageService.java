package cn.gartezo.app.module.image;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.gartezo.app.MyApplication;
import cn.gartezo.app.common.ImageUtils;
import cn.gartezo.app.common.http.RequestManager;
import cn.gartezo.app.common.http.ResultListener;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import com.cloud.storage.sdk.client.model.UploadOptions;
import com.cloud.storage.sdk.client.model.UploadRequest;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * 管理相册时在后台上传新添加的照片。
 * <p>
 * Extras: "album" (the Album the photos go to) and "imageList" (the picked AlbumPics). Each photo
 * is announced to ManageAlbumActivity with updateStateStartAction ("success", "picName") when its
 * upload starts and with updateStateFinishAction ("success", "image") once it is stored and the
 * answer of /team/album/addPic has added it to the album. A failed photo gets "success" false and
 * stays marked as not uploaded.
 */
public class UploadAlbumImageService extends Service implements ResultListener {

    private ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private RequestManager requestManager;
    private int pendingBatches = 0;
    private Map<String, AlbumPic> pendingPics = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        requestManager = new RequestManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            if (pendingBatches == 0) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        final Album album = (Album) intent.getSerializableExtra("album");
        final List<AlbumPic> imageList = (List<AlbumPic>) intent.getSerializableExtra("imageList");
        pendingBatches++;
        uploadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (imageList != null) {
                    for (AlbumPic pic : imageList) {
                        upload(album, pic);
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (--pendingBatches == 0) {
                            stopSelf();
                        }
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Runs on the upload thread, one photo at a time in list order.
     */
    private void upload(final Album album, final AlbumPic pic) {
        Intent start = new Intent(ManageAlbumActivity.updateStateStartAction);
        start.putExtra("success", true);
        start.putExtra("picName", pic.picName);
        sendBroadcast(start);

        try {
            Bitmap bitmap = ImageUtils.decodeSampledBitmap(pic.filePath);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            UploadOptions options = new UploadOptions();
            options.setContentType("image/jpg");
            UploadRequest request = new UploadRequest("gartezo-image", pic.picName, os.toByteArray());
            request.options = options;
            MyApplication.getInstance().ossClient.upload(request);
            os.close();
            bitmap.recycle();
            pic.albumId = album.id;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<>();
                    params.put("teamId", album.teamId);
                    params.put("matchId", album.matchId);
                    params.put("activityId", album.activityId);
                    params.put("albumId", album.id);
                    params.put("picName", pic.picName);
                    // Tagged with the photo, so that its answer sends the photo's finish broadcast.
                    pendingPics.put(pic.picName, pic);
                    requestManager.doRequest("/team/album/addPic", params, pic.picName, null, RequestManager.RequestMethod.POST, false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            sendFinish(pic, false);
        }
    }

    @Override
    public void onData(String url, ApiResult status, JSONArray data, Paging paging) {
        // The answer of a photo's /team/album/addPic: the photo is in the album only when it is 30001.
        sendFinish(pendingPics.remove(url), status.code == 30001);
    }

    @Override
    public void onNoNetwork(String url) {
        sendFinish(pendingPics.remove(url), false);
    }

    /** The photo's finish broadcast; none for null (an answer that is no photo's). */
    private void sendFinish(AlbumPic pic, boolean success) {
        if (pic != null) {
            Intent finish = new Intent(ManageAlbumActivity.updateStateFinishAction);
            finish.putExtra("success", success);
            finish.putExtra("image", pic);
            finish.putExtra("picName", pic.picName);
            sendBroadcast(finish);
        }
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
