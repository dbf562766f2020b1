/*
 * Screen for creating a match or activity album, or editing an existing one, and queuing picked
 * photos for background upload. Whether album.id from the "album" extra is empty decides the mode:
 * empty opens the photo picker at once and uploads only after the server creates the album,
 * non-empty loads the album's photos and enables renaming. picList backs the grid and holds every
 * shown photo, while uploadPicList holds only photos picked in this session and is what
 * UploadImageService receives. Requests go out through sendRequest and sendFallbackRequest, and
 * replies come back through onData, onCacheLoaded and onNoNetwork, which dispatch on the key
 * passed with each request.
 */
package cn.gartezo.app.module.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.LocalPhoto;
import cn.gartezo.app.model.Paging;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PicDescCallback so the shared DescriptionPopup reports description edits back to this
 * activity.
 */
public class NewEditMatchAlbumActivity extends BaseActivity implements PicDescCallback {

    CustomTitleBar titleBar;
    View contentView;
    private LinearLayout editPanel;
    private RecyclerView picRecycler;
    EditText albumNameInput;
    private LinearLayout addPicsLayout;
    private TextView addPicsTipView;
    Button saveButton;

    /**
     * Required intent extra. An empty id means a new album; id is filled in from the create reply
     * before any upload starts.
     */
    Album album;
    EditAlbumAdapter picAdapter;
    DescriptionPopup editPopup;
    /**
     * Set in onCreate only for an existing album, from whether it has a matchId or an activityId;
     * it is both URL and reply key for the album view.
     */
    private String albumRequestUrl = "";

    /**
     * Every photo shown in the grid, both server photos and newly picked ones; the adapter is
     * built from it and is notified after each change here.
     */
    List<LocalPhoto> picList = new ArrayList<>();
    /**
     * Only photos picked in this session; these go to UploadImageService, and deleting a photo
     * removes it from both lists.
     */
    List<LocalPhoto> uploadPicList = new ArrayList<>();
    /**
     * Name last known to be saved on the server; a rename to the same name is refused, and it is
     * updated after a successful rename.
     */
    String originalAlbumName = "";

    @Override
    public final String getPageName() {
        return "NewEditMatchAlbumActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 相册信息
        album = (Album) getIntent().getSerializableExtra("album");

        titleBar = customTitleBar;
        contentView = View.inflate(context, R.layout.edit_match_album_activity, null);
        setContentLayout(contentView);

        // The title-bar back button and the hardware back key in onKeyDown both ask for
        // confirmation before finishing the top activity on the ActivityStack.
        titleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public final void onLeftImageBtnClicked() {
                // 放弃编辑
                NoticeDialog dialog = new NoticeDialog(context);
                dialog.setTitleText("提示");
                dialog.setMessage("确定放弃编辑照片？");
                dialog.setOkButton(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // 销毁当前活动
                        ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                    }
                });
                dialog.setDefaultCancelButton();
                dialog.show();
            }
        });
        titleBar.setRightBtnText(R.string.upload);
        titleBar.setRightTextBtnPressDelay(false);

        editPanel = (LinearLayout) contentView.findViewById(R.id.ll_edit_panel);
        albumNameInput = (EditText) contentView.findViewById(R.id.et_album_name);
        picRecycler = (RecyclerView) contentView.findViewById(R.id.rv_list);
        addPicsLayout = (LinearLayout) contentView.findViewById(R.id.ll_btn_add_pics);
        addPicsTipView = (TextView) contentView.findViewById(R.id.tv_add_pics_tip);
        saveButton = (Button) contentView.findViewById(R.id.btn_save);

        // 判断之前是否有创建的相册
        if (StringUtils.isEmpty(album.id)) {
            // 没有创建过相册，隐藏相册信息编辑面板
            editPanel.setVisibility(View.GONE);
            // 弹出挑选照片页面
            new me.iwf.photopicker.PhotoPicker.PhotoPickerBuilder()
                    .setPhotoCount(1000)
                    .setShowCamera()
                    .setPreviewEnabled()
                    .start(NewEditMatchAlbumActivity.this, 11);
        } else {
            // 创建过相册，展示相册信息编辑面板
            editPanel.setVisibility(View.VISIBLE);
            // 原来的名字
            originalAlbumName = album.name;
            // Renaming is only wired for an existing album. It posts to the same edit endpoint as
            // creation but with albumId set, under the key SAVE_ALBUM_NAME so onData can tell the
            // two replies apart.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    String newAlbumName = albumNameInput.getText().toString().trim();
                    if (StringUtils.isEmpty(newAlbumName)) {
                        ToastUtils.showShortToast("请输入相册名");
                    } else if (originalAlbumName.equals(newAlbumName)) {
                        ToastUtils.showShortToast("请输入与现在不一样的名字");
                    } else {
                        // Stays disabled until onData or onNoNetwork re-enables it, so another tap
                        // cannot send a second rename meanwhile.
                        saveButton.setEnabled(false);
                        showLoadingPopup("正在保存相册名", false);
                        Map<String, String> params = new HashMap<>();
                        params.put("albumId", album.id);
                        params.put("albumName", newAlbumName);
                        params.put("albumDesc", "");
                        params.put("matchId", album.matchId);
                        params.put("activityId", album.activityId);
                        sendFallbackRequest("/team/album/edit", "SAVE_ALBUM_NAME", params, null, false);
                    }
                }
            });
        }

        // 设置照片列表为瀑布流
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);
        picRecycler.setLayoutManager(layoutManager);
        picAdapter = new EditAlbumAdapter(this, picList);
        picRecycler.setAdapter(picAdapter);
        // One popup is built here and reused for every tapped photo; this activity is passed for
        // both arguments.
        editPopup = new DescriptionPopup(this, this);

        titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public final void onRightBtnClicked(View v) {
                // Upload actions are refused while MyApplication.isServiceRunning reports the
                // upload service as running.
                if (!MyApplication.isServiceRunning(NewEditMatchAlbumActivity.this,
                        ".module.image.UploadImageService")) {
                    // 隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(albumNameInput.getWindowToken(), 0);

                    // Disabled before validation. The validation exits below and the replies that
                    // do not finish the screen re-enable it.
                    titleBar.setRightTextBtnEnabled(false);
                    // 判断相册名是否填写
                    String albumName = albumNameInput.getText().toString().trim();
                    // The name is only checked for an existing album, whose name panel is visible;
                    // e.g. a 16-character name is rejected and a 15-character one passes.
                    if (StringUtils.isNotEmpty(album.id) &&
                            (StringUtils.isEmpty(albumName) || albumName.length() > 15)) {
                        ToastUtils.showShortToast("请输入15个字符以内的相册名");
                        titleBar.setRightTextBtnEnabled(true);
                    } else if (uploadPicList.size() == 0) {
                        ToastUtils.showShortToast("请添加一些照片以上传");
                        titleBar.setRightTextBtnEnabled(true);
                    } else {
                        // A new album must exist on the server first: the create reply in onData
                        // sets album.id and then starts the upload, while an existing album
                        // uploads and closes at once.
                        if (StringUtils.isEmpty(album.id)) {
                            // 创建相册
                            showLoadingPopup("正在提交相册", false);
                            Map<String, String> params = new HashMap<>();
                            params.put("albumName", albumName);
                            params.put("albumDesc", "");
                            params.put("matchId", album.matchId);
                            params.put("activityId", album.activityId);
                            // URL and key are the same, so onData matches this reply under
                            // "/team/album/edit".
                            sendFallbackRequest("/team/album/edit", "/team/album/edit", params, null, false);
                        } else {
                            uploadPicsInBackground();
                            // 退出
                            ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                        }
                    }

                } else {
                    ToastUtils.showLongToast("后台有图片正在被上传，请等待完成后再操作");
                }
            }
        });

        // 添加图片
        addPicsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The picker limit is the room left under 1000; e.g. with 990 photos shown the
                // picker allows 10 more.
                if (1000 - picList.size() > 0) {
                    new me.iwf.photopicker.PhotoPicker.PhotoPickerBuilder()
                            .setPhotoCount(1000 - picList.size())
                            .setShowCamera()
                            .setPreviewEnabled()
                            .start(NewEditMatchAlbumActivity.this, 11);
                } else {
                    ToastUtils.showShortToast("已达照片数量上限");
                }
            }
        });

        // A tapped photo is loaded into the shared popup: mode 2 and a local file request when it
        // has a filePath, otherwise mode 1 and a server URL resized to the popup size at quality
        // 70.
        picAdapter.itemClickListener = new EditAlbumAdapter.PicClickCallback() {
            @Override
            public final void onPicClick(LocalPhoto pic) {
                // 送去展示图片
                DescriptionPopup popup = editPopup;
                popup.pic = pic;
                popup.descInput.setText(pic.picDesc);
                if (StringUtils.isNotEmpty(pic.filePath)) {
                    // 本地图片
                    popup.mode = 2;
                    // Decoded at the popup's square size with orientation auto-rotation, so large
                    // camera files are not decoded at full size.
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + pic.filePath))
                            .setResizeOptions(new ResizeOptions(popup.imageSize, popup.imageSize))
                            .setAutoRotateEnabled(true).build();
                    // Passing the old controller lets Fresco reuse it rather than building a new
                    // one on each tap.
                    PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                            .setOldController(popup.image.getController())
                            .setImageRequest(request).build();
                    popup.image.setController(controller);
                } else {
                    // 网络图片
                    popup.mode = 1;
                    popup.image.setImageURI(Uri.parse(
                            ImageUrl.resizeImageQuality(pic.url, popup.imageSize, popup.imageSize, 70)));
                }
                editPopup.popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
                // These flags are set after showing, so update() is needed for them to take effect
                // on the open popup.
                editPopup.popupWindow.setFocusable(true);
                editPopup.popupWindow.setOutsideTouchable(true);
                editPopup.popupWindow.update();
            }
        };

        picAdapter.actionListener = new EditAlbumAdapter.DeleteCallback() {
            @Override
            public final void onDelete(LocalPhoto pic, int index) {
                // remove(Object) drops the matching photo from each list; a photo loaded from the
                // server is not in uploadPicList, so that removal does nothing.
                picList.remove(pic);
                uploadPicList.remove(pic);
                picAdapter.notifyItemRemoved(index);
                // Rebinds the photos after the removed one so their shown positions move down;
                // e.g. 5 photos, delete index 1, leaves 4 and rebinds positions 1 to 3.
                if (index != picList.size() - 1) {
                    picAdapter.notifyItemRangeChanged(index, picList.size() - index);
                }
                updateAddPicsTip();
                // Photos picked here get retryCount 1 in onActivityResult and are not on the
                // server yet, so only photos with retryCount 0 trigger the server delete.
                if (pic.retryCount == 0) {
                    // 告诉后台删除了一张图片
                    Map<String, String> params = new HashMap<>();
                    params.put("teamId", album.teamId);
                    params.put("matchId", album.matchId);
                    params.put("activityId", album.activityId);
                    params.put("albumId", album.id);
                    params.put("picName", pic.picName);
                    sendFallbackRequest("/team/album/deletePic", "/team/album/deletePic", params, null, false);
                }
            }
        };

        // 获取照片描述默认内容
        Map<String, String> params = new HashMap<>();
        // Asks for the default photo-description text of this match; the reply sets it as the
        // popup input's hint.
        params.put("uid", album.matchId);
        params.put("type", "matchPicDesc");
        sendRequest("/getProperty", params, null, 3600);

        // An existing album is loaded from the match view endpoint if it has a matchId, else from
        // the activity one.
        if (StringUtils.isNotEmpty(album.id)) {
            titleBar.setTitle("编辑相册");
            showLoading();
            // Kept in a field so the retry buttons in onData and onNoNetwork resend the same
            // query.
            queryParams = new HashMap<>();
            queryParams.put("albumId", album.id);
            if (StringUtils.isNotEmpty(album.matchId)) {
                albumRequestUrl = "/match/album/view";
            } else if (StringUtils.isNotEmpty(album.activityId)) {
                albumRequestUrl = "/activity/album/view";
            }
            sendFallbackRequest(albumRequestUrl, albumRequestUrl, queryParams, null, false);
        } else {
            titleBar.setTitle("发照片");
        }
    }

    private Map<String, String> queryParams;

    /**
     * Caption of the add button: 0 photos gives a plain label, 1000 gives the full notice,
     * otherwise the count, e.g. 12 photos gives "(12/1000)".
     */
    final void updateAddPicsTip() {
        if (picList.size() == 0) {
            addPicsTipView.setText("添加照片");
        } else {
            if (picList.size() == 1000) {
                addPicsTipView.setText("照片数已满（" + picList.size() + "/1000）");
            } else {
                addPicsTipView.setText("添加照片（" + picList.size() + "/1000）");
            }
        }
    }

    /**
     * Popup callback that only closes the popup and redraws the grid, with no server call.
     */
    @Override
    public final void onDescriptionSaved() {
        // 修改内容保存
        editPopup.popupWindow.dismiss();
        picAdapter.notifyDataSetChanged();
    }

    /**
     * Popup callback that saves one photo's description on the server; the "/album/editPic" branch
     * of onData closes the popup on success.
     */
    @Override
    public final void onPicSaved(LocalPhoto pic) {
        // 保存好描述信息（将修改内容直接提交到服务器）
        showLoadingPopup("正在保存", false);
        Map<String, String> params = new HashMap<>();
        params.put("picName", pic.picName);
        params.put("picDesc", pic.picDesc);
        sendFallbackRequest("/album/editPic", "/album/editPic", params, null, false);
    }

    @Override
    public final void onCacheLoaded(String apiUrl, boolean modified) {
        // After the cached /getProperty result is delivered, the same property is requested again
        // through sendFallbackRequest, here with true as the last argument.
        switch (apiUrl) {
            case "/getProperty":
                // 获取照片描述默认内容
                Map<String, String> params = new HashMap<>();
                params.put("uid", album.matchId);
                params.put("type", "matchPicDesc");
                sendFallbackRequest("/getProperty", "/getProperty", params, null, true);
                break;
        }
    }

    @Override
    public final void onData(String apiUrl, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        if (apiUrl.equals(albumRequestUrl)) {
            fadeOutLoading();
            // 30001 is treated as success by every reply handled here; for the album view any
            // other code shows the failure view.
            switch (result.code) {
                case 30001:
                    // Cleared first so a reload or retry does not duplicate photos; uploadPicList
                    // is left alone, so server photos are never queued for upload.
                    picList.clear();
                    // The reply's first element holds an "album" object with "albumName" and the
                    // "albumPics" array.
                    JSONObject albumJSON = data.optJSONObject(0).optJSONObject("album");
                    JSONArray picArray = albumJSON.optJSONArray("albumPics");
                    // 设置相册名
                    albumNameInput.setText(albumJSON.optString("albumName"));
                    // 设置照片列表
                    if (picArray != null && picArray.length() > 0) {
                        for (int i = 0; i < picArray.length(); i++) {
                            LocalPhoto pic = new LocalPhoto(picArray.getJSONObject(i));
                            picList.add(pic);
                        }
                    }
                    picAdapter.notifyDataSetChanged();
                    updateAddPicsTip();
                    break;
                default:
                    // The failure view's retry resends the album query with the stored
                    // queryParams.
                    showLoadingFailed().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            showLoading();
                            sendFallbackRequest(albumRequestUrl, albumRequestUrl, queryParams, null, false);
                        }
                    });
                    break;
            }
        } else if (apiUrl.equals("SAVE_ALBUM_NAME")) {
            LoadingHelper.dismiss(loadingPopup);
            switch (result.code) {
                case 30001:
                    saveButton.setEnabled(true);
                    // The saved name becomes the new baseline, so saving it again is refused as
                    // unchanged.
                    originalAlbumName = albumNameInput.getText().toString().trim();
                    ToastUtils.showShortToast("保存成功");
                    break;
                default:
                    saveButton.setEnabled(true);
                    ToastUtils.showShortToast("保存失败，请重试");
                    break;
            }
        } else {
            switch (apiUrl) {
                case "/team/album/edit":
                    LoadingHelper.dismiss(loadingPopup);
                    switch (result.code) {
                        // Only the new id is copied into album; it must be set before
                        // uploadPicsInBackground, which passes album.id to the service.
                        case 30001:
                            // 新建的相册
                            Album newAlbum = new Album(data.getJSONObject(0));
                            album.id = newAlbum.id;
                            // 创建成功
                            uploadPicsInBackground();
                            // 退出
                            ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                            break;
                        // 20007 opens the login screen and 20010 shows the server message and
                        // closes. Any other code dismisses the loading popup and enables the
                        // upload button again.
                        case 20007:
                            titleBar.setRightTextBtnEnabled(true);
                            IntentFactory.openLogin(context);
                            break;
                        case 20010:
                            ToastUtils.showShortToast(result.message);
                            // 退出
                            ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                            break;
                        default:
                            titleBar.setRightTextBtnEnabled(true);
                            break;
                    }
                    break;
                case "/album/editPic":
                    LoadingHelper.dismiss(loadingPopup);
                    switch (result.code) {
                        case 30001:
                            editPopup.popupWindow.dismiss();
                            picAdapter.notifyDataSetChanged();
                            ToastUtils.showShortToast("保存成功");
                            break;
                        default:
                            ToastUtils.showShortToast(result.message);
                            break;
                    }
                    break;
                case "/getProperty":
                    switch (result.code) {
                        case 30001:
                            // An empty result or blank text leaves the popup's current hint in
                            // place.
                            if (data.length() > 0) {
                                String text = data.getJSONObject(0).optString("text");
                                if (StringUtils.isNotEmpty(text)) {
                                    editPopup.descInput.setHint(text);
                                }
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Starts UploadImageService with the album id, match id and uploadPicList; album.id must
     * already be set. An ArrayList can travel as a Serializable extra.
     */
    final void uploadPicsInBackground() {
        ToastUtils.showShortToast("正在后台上传图片");
        Intent uploadIntent = new Intent(context, UploadImageService.class);
        uploadIntent.putExtra("albumId", album.id);
        uploadIntent.putExtra("matchId", album.matchId);
        uploadIntent.putExtra("imageList", (Serializable) uploadPicList);
        startService(uploadIntent);
    }

    /**
     * Dismisses the loading popup and re-enables whichever control the failed request disabled;
     * the album view gets a retry screen instead.
     */
    @Override
    public final void onNoNetwork(String apiUrl) {
        LoadingHelper.dismiss(loadingPopup);
        if (apiUrl.equals(albumRequestUrl)) {
            showLoadingFailed().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    showLoading();
                    sendFallbackRequest(albumRequestUrl, albumRequestUrl, queryParams, null, false);
                }
            });
        } else if (apiUrl.equals("SAVE_ALBUM_NAME")) {
            saveButton.setEnabled(true);
        } else if (apiUrl.equals("/team/album/edit")) {
            titleBar.setRightTextBtnEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode first; other result codes are ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 11:
                        // A RESULT_OK with no data still refreshes the caption.
                        if (data != null) {
                            ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                            if (photos.size() > 0) {
                                for (int i = 0; i < photos.size(); i++) {
                                    LocalPhoto pic = new LocalPhoto();
                                    // Each pick gets a random UUID name, used as picName when its
                                    // description is saved or the photo is deleted.
                                    pic.picName = UUID.randomUUID() + ".jpg";
                                    pic.filePath = photos.get(i);
                                    // Marks the photo as picked locally, so deleting it skips the
                                    // server delete.
                                    pic.retryCount = 1;
                                    // Inserting at i puts the new picks at the top of both lists
                                    // in picker order; e.g. picking A and B with C already shown
                                    // gives A, B, C.
                                    picList.add(i, pic);
                                    uploadPicList.add(i, pic);
                                }
                                picAdapter.notifyDataSetChanged();
                            }
                        }
                        updateAddPicsTip();
                        break;
                }
                break;
            case Activity.RESULT_CANCELED:
                // 新建相册时如果一张照片都没选就返回了，就直接退出此页面
                if (StringUtils.isEmpty(album.id) && uploadPicList.size() == 0) {
                    ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always shows the confirm dialog and returns true so the key is consumed
        // here; other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 放弃编辑
            NoticeDialog dialog = new NoticeDialog(context);
            dialog.setTitleText("提示");
            dialog.setMessage("确定放弃编辑？");
            dialog.setOkButton(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // 销毁当前活动
                    ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                }
            });
            dialog.setDefaultCancelButton();
            dialog.show();
            return true;
        } else {
            return false;
        }
    }
}
