/*
 * Creates an album tied to the activityId and matchId extras and uploads the chosen photos into
 * it. The post button checks the name and the photo list. If no album exists yet, it first sends
 * /team/album/edit, and onData builds the album from the reply and starts uploadPhotos.
 * uploadPhotos queues each pending photo on a one-thread executor, which compresses it, uploads it
 * to cloud storage and then messages uploadHandler on the main thread. The handler registers each
 * finished picture with /team/album/addPic, and once pendingPhotos is empty it posts the
 * album-change events and finishes this page; a failure stops the queue and re-enables posting.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ImageUtils;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.GridViewInScrollView;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.PhotoSlot;
import cn.gartezo.app.model.event.ActivityAlbumChangedEvent;
import cn.gartezo.app.model.event.AlbumChangedEvent;
import cn.gartezo.app.module.album.AlbumPicsAdapter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class NewEditActivityAlbumActivity extends BaseActivity {

    /**
     * Null until the server confirms creation in onData. The post button uses it to decide whether
     * the album must be created first.
     */
    Album album;

    String activityId;
    String matchId;

    EditText titleEdit;
    TextView leftTitleView;

    private GridViewInScrollView imageGrid;

    AlbumPicsAdapter adapter;

    // 后台上传图片相关
    private static final int MAX_UPLOAD_IMAGE_COUNT = 30; // 最多上传的图片数
    private ExecutorService uploadExecutor; // 上传图片的后台线程池
    private Handler uploadHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 已完成一张图片上传
                    PhotoSlot completedPhoto = (PhotoSlot) msg.obj;
                    // Progress is computed before the finished photo leaves pendingPhotos, hence
                    // the +1. With 5 photos and 5 pending, the first completion shows 1/5.
                    setTitleText("正在上传图片，已完成 " + (photos.size() - pendingPhotos.size() + 1) + "/" + photos.size());
                    pendingPhotos.remove(completedPhoto);

                    // 将图片添加到相册
                    Map<String, String> params = new HashMap<>();
                    params.put("matchId", matchId);
                    params.put("activityId", activityId);
                    params.put("albumId", album.id);
                    params.put("picName", completedPhoto.picture.picName);
                    // Each uploaded picture is registered with the album under the same random
                    // picName that was used as its storage key.
                    sendFallbackRequest("/team/album/addPic", "/team/album/addPic", params, null, false);

                    // Messages are handled one at a time on the main thread, so only the last
                    // success empties the list and triggers the events and the finish.
                    if (pendingPhotos.size() == 0) {
                        // 全部上传完成
                        LoadingHelper.dismiss(loadingPopup);

                        // 发送事件通知
                        eventBus.post(new AlbumChangedEvent());
                        eventBus.post(new ActivityAlbumChangedEvent());
                        // This page, not the top one: uploads may end after the user has left it.
                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(NewEditActivityAlbumActivity.this);
                    }
                    break;
                case 2: // 上传失败
                    // A failure leaves the unreported photos in pendingPhotos, and album is
                    // already set, so posting again re-queues only those photos.
                    LoadingHelper.dismiss(loadingPopup);
                    ToastUtils.showLongToast("上传图片失败，请重试");
                    titleBar.setRightTextBtnEnabled(true);
                    break;
            }
        }
    };

    private EventBus eventBus;

    public static final int SELECT_IMAGE = 12;

    /**
     * photos backs the grid adapter, and pendingPhotos holds the slots still to upload. Picks are
     * added to both lists, and a deletion removes from both.
     */
    ArrayList<PhotoSlot> photos = new ArrayList<>();
    ArrayList<PhotoSlot> pendingPhotos = new ArrayList<>();

    @Override
    public String getPageName() {
        return "NewEditActivityAlbumActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();

        Intent intentArguments = getIntent();
        activityId = intentArguments.getStringExtra("activityId");
        matchId = intentArguments.getStringExtra("matchId");

        setContentFromLayout(R.layout.new_edit_activity_album_activity);

        titleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                confirmLeave();
            }
        });
        titleBar.setRightBtnText(R.string.post);
        titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View rightBtn) {
                String albumName = titleEdit.getText().toString().trim();
                // The name is trimmed first. An empty name, or one over 20 characters, is
                // rejected, matching the counter beside the title field.
                if (StringUtils.isEmpty(albumName) || albumName.length() > 20) {
                    ToastUtils.showShortToast("请输入 20 字以内的相册名");
                    return;
                }

                if (pendingPhotos.size() <= 0) {
                    ToastUtils.showShortToast("请选择要上传的图片");
                    return;
                }

                // The button stays disabled while the request runs; onData, onNoNetwork and an
                // upload failure turn it back on.
                titleBar.setRightTextBtnEnabled(false);
                showLoadingPopup("正在发布...", true);

                // Without an album the upload waits for the creation reply, which onData handles.
                if (album == null) {
                    Map<String, String> params = new HashMap<>();
                    params.put("albumName", titleEdit.getText().toString().trim());
                    params.put("albumDesc", "");
                    params.put("matchId", matchId);
                    params.put("activityId", activityId);
                    sendFallbackRequest("/team/album/edit", "/team/album/edit", params, null, false);
                } else {
                    uploadPhotos();
                }
            }
        });

        titleEdit = (EditText) findViewById(R.id.et_topic_title);
        imageGrid = (GridViewInScrollView) findViewById(R.id.gv_images);
        leftTitleView = (TextView) findViewById(R.id.tv_title_left);

        adapter = new AlbumPicsAdapter(context, photos);
        adapter.deleteListener = new AlbumPicsAdapter.OnDeleteListener() {
            @Override
            public void onDelete(PhotoSlot photo) {
                // Removing the photo from both lists keeps a deleted photo from being uploaded
                // later.
                photos.remove(photo);
                pendingPhotos.remove(photo);

                adapter.notifyDataSetChanged();
            }
        };
        adapter.addListener = new AlbumPicsAdapter.OnAddClickListener() {
            @Override
            public void onAddClick() {
                // 列表中还包含一个添加按钮的位置
                if (photos.size() <= MAX_UPLOAD_IMAGE_COUNT) {
                    new me.iwf.photopicker.PhotoPicker.PhotoPickerBuilder()
                            .setPhotoCount(MAX_UPLOAD_IMAGE_COUNT + 1 - photos.size())
                            .setShowCamera()
                            .setPreviewEnabled()
                            .start(NewEditActivityAlbumActivity.this, SELECT_IMAGE);
                } else {
                    ToastUtils.showShortToast("最多可以添加" + MAX_UPLOAD_IMAGE_COUNT + "张照片");
                }
            }
        };
        imageGrid.setAdapter(adapter);

        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows how many of the 20 allowed characters remain and turns red
                // when the number is negative; a 23-character title shows -3.
                int leftCount = 20 - s.toString().trim().length();
                leftTitleView.setText(String.valueOf(leftCount));
                if (leftCount < 0) {
                    leftTitleView.setTextColor(Color.RED);
                } else {
                    leftTitleView.setTextColor(getResources().getColor(R.color.general_text_color_666666));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case SELECT_IMAGE:
                if (data == null) {
                    break;
                }
                ArrayList<String> selectedPaths = data.getStringArrayListExtra("SELECTED_PHOTOS");
                if (selectedPaths.size() > 0) {
                    // New slots are inserted before the last entry of photos, so that entry stays
                    // at the end. The first pick goes to index size - 1, and each later pick
                    // follows it.
                    int firstIndex = photos.size() - 1;

                    for (int i = 0; i < selectedPaths.size(); i++) {
                        PhotoSlot photo = new PhotoSlot();
                        photo.caption = selectedPaths.get(i);
                        photo.count = 1;

                        AlbumPic photoUrl = new AlbumPic();
                        // A random UUID name serves as both the storage object key and the picName
                        // sent to addPic, so two picks of the same file never collide.
                        photoUrl.picName = UUID.randomUUID() + ".jpg";
                        photo.picture = photoUrl;

                        photos.add(firstIndex + i, photo);
                        pendingPhotos.add(photo);
                    }
                }
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onCacheLoaded(String url, boolean isCache) {
        // A cached /sportsFOrder response triggers a fresh POST to the same path.
        switch (url) {
            case "/sportsFOrder":
                sendPostRequest("/sportsFOrder", "/sportsFOrder", null, null, true);
                break;
        }
    }

    /**
     * 上传图片
     */
    final void uploadPhotos() {
        if (pendingPhotos.size() <= 0) {
            return;
        }

        // 上传图片的客户端
        final com.cloud.storage.sdk.client.UploadClient client = MyApplication.getInstance().ossClient;

        // 设定上传参数
        final com.cloud.storage.sdk.client.model.UploadOptions options = new com.cloud.storage.sdk.client.model.UploadOptions();
        options.setContentType("image/jpg"); // 设定上传内容的 ContentType
        // 使用 一个线程 上传图片
        uploadExecutor = Executors.newFixedThreadPool(1);
        // This loop runs on the main thread. Handler messages that remove from pendingPhotos are
        // handled only after it returns, so the list does not change while it is being iterated.
        for (final PhotoSlot photo : pendingPhotos) { // 遍历待上传的图片
            uploadExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // Any exception from decoding, compressing or uploading jumps to the failure
                    // branch below.
                    try {
                        Log.d("gartezo", "..................now upload:" + photo.picture.picName);

                        // 读取图片并转成 JPEG
                        Bitmap bitmap = ImageUtils.decodeSampledBitmap(photo.caption);
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        // The photo is decoded from the local path held in caption and re-encoded
                        // in memory as JPEG at quality 100.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                        byte[] data = output.toByteArray();

                        // 相册图片都传到这个 bucket
                        com.cloud.storage.sdk.client.model.UploadRequest request = new com.cloud.storage.sdk.client.model.UploadRequest("gartezo-image", photo.picture.picName, data);
                        request.options = options;

                        // 执行上传
                        client.upload(request);

                        output.close();
                        bitmap.recycle();

                        // 上传完毕，转回主线程
                        Message message = new Message();
                        message.what = 1; // 上传完成
                        message.obj = photo;
                        uploadHandler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 终止未完成的任务
                        uploadExecutor.shutdownNow();

                        // The failure is reported after shutdownNow, so queued photos still
                        // waiting never run and never report success.
                        Message message = new Message();
                        message.what = 2; // 上传失败
                        uploadHandler.sendMessage(message);
                    }
                }
            });
        }
    }

    @Override
    public void onData(String url, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        switch (url) {
            case "/team/album/edit":
                // The button is re-enabled for every reply. On the success path the loading popup
                // stays up until the handler dismisses it.
                titleBar.setRightTextBtnEnabled(true);
                switch (result.code) {
                    // code = 20010 操作有误
                    case 20010:
                        LoadingHelper.dismiss(loadingPopup);
                        ToastUtils.showShortToast(result.message);
                        break;
                    // code = 20007 未登录或登录已过期
                    case 20007:
                        LoadingHelper.dismiss(loadingPopup);
                        IntentFactory.openLogin(context);
                        break;
                    // code = 30001 操作成功
                    case 30001:
                        // The new album is built from the first object of the data array. The last
                        // entry of photos is dropped before the upload starts.
                        album = new Album(data.getJSONObject(0));
                        photos.remove(photos.size() - 1);
                        uploadPhotos();
                        break;
                }
                break;
        }
    }

    @Override
    public void onNoNetwork(String url) {
        LoadingHelper.dismiss(loadingPopup);
        titleBar.setRightTextBtnEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back routes through confirmLeave, and false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmLeave();
        }
        return false;
    }

    /**
     * 放弃编辑确认
     */
    final void confirmLeave() {
        // Confirmation is asked only when there is a title or an unsent photo; otherwise the top
        // activity is finished at once.
        if (titleEdit.getText().toString().trim().length() > 0 || pendingPhotos.size() > 0) {
            NoticeDialog noticeDialog = new NoticeDialog(context);
            noticeDialog.setTitleText("提示");
            noticeDialog.setMessage("确定放弃编辑？");
            noticeDialog.setOkButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityStack.getInstance();
                    // Tapping OK finishes whichever activity is on top of ActivityStack.
                    ActivityStack.finishActivity(ActivityStack.peek());
                }
            });
            noticeDialog.setDefaultCancelButton();
            noticeDialog.show();
        } else {
            ActivityStack.getInstance();
            ActivityStack.finishActivity(ActivityStack.peek());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // shutdown refuses new tasks but lets uploads already queued keep running. Their
            // messages can still finish this page through uploadHandler.
            if (uploadExecutor != null && !uploadExecutor.isShutdown()) {
                uploadExecutor.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
