/*
 * Shows an album's pictures in a pull-to-refresh grid. Pictures are added through a photo picker
 * and deleted through the adapter's item callback. The album arrives serialized in the Intent, and
 * its id builds albumPicsUrl, which serves as both the request URL and the response tag. onData
 * refills the shared albumPics list that backs ManageAdapter. Picked photos are inserted at the
 * front under generated names and handed to UploadAlbumImageService. Two broadcast receivers,
 * registered in onCreate and unregistered in onDestroy, match pictures by picName to mark them
 * uploading or replace them with the finished record. If anything changed, leaving posts two
 * change events before finishing.
 */
package cn.gartezo.app.module.image;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.FadeAnimator;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.http.RequestManager;
import cn.gartezo.app.common.http.CacheDeleteTask;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.PhotoDetail;
import cn.gartezo.app.model.event.ActivityAlbumChangedEvent;
import cn.gartezo.app.model.event.AlbumChangedEvent;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 管理照片集的Activity
 * <p>
 * 1 无内容显示空布局 <br>
 * 2 可删除照片，接口：/team/album/deletePic<br>
 * 3 添加照片，最多100张 <br>
 * 4 照片列表接口：/albumPics <br>
 */

public class ManageAlbumActivity extends BaseActivity {
    /**
     * Created only on the first successful list response and null until then, which is why
     * onActivityResult checks it before notifying.
     */
    ManageAdapter picAdapter;
    private CustomTitleBar titleBar31;

    private View contentView9;

    private PtrFrameLayout refreshFrame;

    private GridView gridView;

    private EventBus eventBus;

    /**
     * Becomes true on the first successful list load. Before that, failures show the full-screen
     * retry view. After it, failures only end the pull-to-refresh.
     */
    private boolean dataLoaded = false;   //数据是否加载

    /**
     * Replaced wholesale by each picker result. Its paths are copied into new AlbumPic entries.
     */
    private List<String> selectedPaths = new ArrayList<>();

    /**
     * This list is passed to ManageAdapter and mutated in place, always followed by
     * notifyDataSetChanged so the grid redraws. Its retryCount marks each entry: 1 after picking,
     * 2 once upload starts, and 0 when the finished record replaces it.
     */
    List<AlbumPic> albumPics = new ArrayList<>();  //赛事图片
    String albumPicsUrl;
    Album album;
    /**
     * Set after starting an upload or after a server-confirmed delete. When true, leaving goes
     * through exitWithEvents.
     */
    private boolean albumChanged = false;
    /**
     * The add button compares album.picCount against this limit.
     */
    private static int maxPicCount = 100;
    private int defaultMaxPics = 100;
    /**
     * Broadcast action names for the two receivers below. The Intent must carry success=true and
     * either picName or a serialized AlbumPic under "image".
     */
    public static String updateStateStartAction = "cn.gartezo.app.ManageAlbumActivity.updateStateStart";
    public static String updateStateFinishAction = "cn.gartezo.app.ManageAlbumActivity.updateStateFinish";
    /**
     * Finds the entry whose picName matches, sets retryCount to 2, and turns its cell cover green
     * with the "上传中" label. Broadcasts without success=true are ignored.
     */
    private BroadcastReceiver updateStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            if (!success) {
                return;
            }
            String picName = intent.getStringExtra("picName");
            for (int i = 0, size = albumPics.size(); i < size; ++i) {
                final AlbumPic cacher = albumPics.get(i);
                if (picName.equals(cacher.picName)) {
                    cacher.retryCount = 2;
                    try {
                        // The view update is best-effort: if position i has no visible child view the
                        // exception is caught and only the data change remains.
                        RelativeLayout picsRLayout = (RelativeLayout) gridView.getChildAt(
                                i - gridView.getFirstVisiblePosition());
                        picsRLayout.findViewById(R.id.rl_image_cover).setBackgroundResource(
                                R.color.translucent_green);
                        TextView uploadTip = (TextView) picsRLayout
                                .findViewById(R.id.tv_image_upload_tip);
                        uploadTip.setText("上传中");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    };
    /**
     * Swaps the local placeholder with the server's AlbumPic from the "image" extra, matched by
     * picName. It then fades out the cell's cover and fades in its click area over 500 ms.
     */
    private BroadcastReceiver updateFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            if (!success) {
                return;
            }
            AlbumPic albumPic = (AlbumPic) intent.getSerializableExtra("image");
            albumPic.retryCount = 0;
            for (int i = 0, size = albumPics.size(); i < size; ++i) {
                if (albumPics.get(i).picName.equals(albumPic.picName)) {
                    albumPics.set(i, albumPic);
                    // album.picCount grows only when an upload finishes here, and the add button's
                    // limit is measured against this count.
                    ++album.picCount;
                    try {
                        RelativeLayout picsRLayout = (RelativeLayout) gridView.getChildAt(
                                i - gridView.getFirstVisiblePosition());
                        FadeAnimator.getInstance()
                                .fadeOut(picsRLayout.findViewById(R.id.rl_image_cover));
                        FadeAnimator.getInstance().showAnimated(
                                picsRLayout.findViewById(R.id.v_pics_item_click_area),
                                new AlphaAnimation(0.0f, 1.0f), 500L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    };

    @Override
    public final String getPageName() {
        return "ManageAlbumActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        titleBar31 = titleBar;
        titleBar31.setTitle(getString(R.string.manage_album));
        titleBar31.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                if (albumChanged) {
                    exitWithEvents();
                } else {
                    exitActivity();
                }
            }
        });
        titleBar31.setRightBtnText(R.string.add);

        titleBar31.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View view) {
                // The picker may return only the remaining room. For example, with 93 pictures the
                // limit is 7. Request code 11 is the one onActivityResult handles.
                if (album.picCount < maxPicCount) {
                    new me.iwf.photopicker.PhotoPicker.PhotoPickerBuilder().setPhotoCount(maxPicCount - album.picCount)
                            .setShowCamera()
                            .setPreviewEnabled().start(ManageAlbumActivity.this, 11);
                } else {
                    ToastUtils.showShortToast("最多可以添加" + maxPicCount + "张照片");
                }
            }
        });

        // The Intent must carry the album, since its id is read right away to build the list URL.
        album = (Album) getIntent().getSerializableExtra("album");
        albumPicsUrl = ImageUrl.appendQuery("/albumPics", "albumId", album.id);
        contentView9 = View.inflate(context, R.layout.manage_album, null);
        setContentLayout(contentView9);
        showLoading();
        initView();
        // The first load goes through the base request path. Once onCacheLoaded reports this tag,
        // a live refresh follows.
        sendRequest(albumPicsUrl, null, null, 3600);
        // These registrations pair with the unregistrations in onDestroy so the receivers do not
        // outlive the activity.
        registerReceiver(updateStartReceiver, new IntentFilter(updateStateStartAction));
        registerReceiver(updateFinishReceiver, new IntentFilter(updateStateFinishAction));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateStartReceiver);
        unregisterReceiver(updateFinishReceiver);
        super.onDestroy();
    }

    @Override
    public final void onCacheLoaded(String tag, boolean success) {
        // The success flag is ignored. The frame settles any pull state, then auto-refreshes after
        // 200 ms, which calls onRefreshBegin. RetryClickListener also calls this.
        if (tag.equals(albumPicsUrl)) {
            refreshFrame.refreshComplete();
            refreshFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshFrame.autoRefresh(true);
                }
            }, 200L);
        }
    }


    private void initView() {
        gridView = (GridView) contentView9.findViewById(R.id.gv_album_images);
        // 设置下拉刷新
        refreshFrame = (PtrFrameLayout) contentView9.findViewById(R.id.material_style_ptr_frame);

        final MaterialHeader header =
                new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT constants, so the header spans the width
        // and wraps its height.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
        header.setPtrFrameLayout(refreshFrame);

        refreshFrame.setPinContent(true);
        refreshFrame.setDurationToClose(100);
        refreshFrame.setDurationToCloseHeader(100);
        refreshFrame.setLoadingMinTime(600);
        refreshFrame.setHeaderView(header);
        // Registering the header as a UI handler lets it animate with the pull state, beyond
        // simply being shown.
        refreshFrame.addPtrUIHandler(header);
        refreshFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // This request uses albumPicsUrl as its tag, so its reply takes the same onData
                // branch as the first load.
                sendGetRequest(albumPicsUrl, albumPicsUrl, null, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the grid is already scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, gridView, header);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or any other result code changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 11:
                    if (null != data) {
                        ArrayList<String> photos =
                                data.getStringArrayListExtra("SELECTED_PHOTOS");
                        if (photos.size() > 0) {
                            selectedPaths = photos;
                            List<AlbumPic> pictures = new ArrayList<>();
                            // Each path gets a random ".jpg" picName so the receivers can match it
                            // before any server record exists. Inserting at i keeps the picked
                            // order at the front. For example, three picks land at positions 0, 1
                            // and 2, ahead of older pictures.
                            for (int i = 0, size = selectedPaths.size(); i < size; ++i) {
                                AlbumPic albumPic = new AlbumPic();
                                albumPic.picName = UUID.randomUUID() + ".jpg";
                                albumPic.filePath = selectedPaths.get(i);
                                albumPic.retryCount = 1;

                                pictures.add(albumPic);
                                albumPics.add(i, albumPic);
                            }
                            if (picAdapter != null) {
                                picAdapter.notifyDataSetChanged();
                            }
                            albumChanged = true;
                            // Only the newly picked pictures go to the upload service, together
                            // with the album they belong to.
                            Intent intent = new Intent(context, UploadAlbumImageService.class);
                            intent.putExtra("imageList", (Serializable) pictures);
                            intent.putExtra("album", album);
                            startService(intent);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public final void onData(String tag, ApiResult result, JSONArray data, Paging paging)
            throws JSONException {
        if (tag.equals(albumPicsUrl)) {
            fadeOutLoading();
            switch (result.code) {
                case 30001:
                    // Only the first element of data is parsed, and its pics list becomes the page
                    // of pictures.
                    PhotoDetail photoDetail = new PhotoDetail(data.getJSONObject(0));
                    // Adapter and listener setup run once. Later responses for the same tag only
                    // refill albumPics.
                    if (!dataLoaded) {
                        dataLoaded = true;
                        fadeOutLoading();
                        picAdapter = new ManageAdapter(context, albumPics);
                        picAdapter.listener = new ManageAdapter.ItemClickCallback() {
                            @Override
                            public void onItemClick(AlbumPic albumPic) {
                                Map<String, String> params = new HashMap<>();
                                params.put("teamId", album.teamId);
                                params.put("matchId", album.matchId);
                                params.put("activityId", album.activityId);
                                params.put("albumId", album.id);
                                params.put("picName", albumPic.picName);
                                // The picture leaves the grid at once, before the server answers.
                                // album.picCount drops only when the "/team/album/deletePic" reply
                                // has code 30001.
                                sendFallbackRequest("/team/album/deletePic", "/team/album/deletePic",
                                        params, null, false);
                                for (AlbumPic cacher : albumPics) {
                                    if (albumPic.picName.equals(cacher.picName)) {
                                        albumPics.remove(cacher);
                                        break;
                                    }
                                }
                                albumPics.remove(albumPic);
                                picAdapter.notifyDataSetChanged();

                                // 用分页参数重新加载照片列表
                                BaseActivity activity = ManageAlbumActivity.this;
                                String url = albumPicsUrl;
                                Paging refreshPaging = new Paging(21);
                                // requestHelper is created lazily here if the base activity has
                                // not created one yet.
                                if (activity.requestHelper == null) {
                                    activity.requestHelper = new RequestManager(activity);
                                }
                                RequestManager requestManager = activity.requestHelper;
                                Map<String, String> pagingParams = new HashMap<>();
                                pagingParams.put("startIndex", "" + refreshPaging.startIndex);
                                pagingParams.put("pageSize", "" + refreshPaging.pageSize);
                                String pagedUrl = RequestManager.buildCacheKey(url, pagingParams);
                                RequestManager.executor.execute(new CacheDeleteTask(requestManager, pagedUrl));
                            }
                        };
                        gridView.setAdapter(picAdapter);
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                    long id) {
                                // 图片浏览
                                ArrayList<String> images = new ArrayList<>();
                                for (AlbumPic albumPic : albumPics) {
                                    if (StringUtils.isNotEmpty(albumPic.imagesDomain)
                                            && StringUtils.isNotEmpty(albumPic.picName)) {
                                        images.add(albumPic.imagesDomain + albumPic.picName);
                                    } else if (StringUtils.isNotEmpty(albumPic.filePath)) {
                                        images.add("file://" + albumPic.filePath);
                                    }
                                }
                                Intent intent = new Intent(context, AlbumImageBrowseActivity.class);
                                intent.putExtra("extra_images", images);
                                intent.putExtra("extra_index", position);
                                startActivity(intent);
                            }
                        });
                    }
                    try {
                        // A null or refreshing paging replaces the list. Any other page is
                        // appended to it.
                        if (paging == null || paging.isRefresh) {
                            albumPics.clear();
                        }
                        if (photoDetail.pics.size() > 0) {
                            albumPics.addAll(photoDetail.pics);
                        }
                        picAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    if (!dataLoaded) {
                        showLoadingFailed().setOnClickListener(new RetryClickListener());
                    }
                    break;
            }
            // The empty view is attached only when the list ends up empty after the response.
            if (albumPics.size() == 0) {
                gridView.setEmptyView(inflateEmptyContent());
            }
            refreshFrame.refreshComplete();
        } else {
            switch (tag) {
                case "/team/album/deletePic":
                    switch (result.code) {
                        case 30001:
                            // A confirmed delete lowers the count that the add limit uses, and
                            // marks the album as changed for exit.
                            albumChanged = true;
                            --album.picCount;
                            ToastUtils.showShortToast("已删除");
                            break;
                        case 20010:
                            ToastUtils.showShortToast(result.message);
                            ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                            break;
                        // This code opens the login screen and leaves the grid open.
                        case 20007:
                            IntentFactory.openLogin(context);
                            break;
                        default:
                            ToastUtils.showShortToast(result.message);
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public final void onNoNetwork(String tag) {
        // Before the first load, a network failure shows the retry view. After it, the current
        // grid stays and only the refresh header closes.
        if (tag.equals(albumPicsUrl)) {
            if (!dataLoaded) {
                showLoadingFailed().setOnClickListener(new RetryClickListener());
            }
            refreshFrame.refreshComplete();
        }
    }

    private final class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Retrying reuses the onCacheLoaded path, so it triggers the same delayed auto-refresh
            // as the initial load.
            showLoading();
            onCacheLoaded(albumPicsUrl, false);
        }
    }

    private void exitWithEvents() {
        // Both events are posted before finishing, so their subscribers receive them even though
        // this screen is closing.
        eventBus.post(new AlbumChangedEvent());
        eventBus.post(new ActivityAlbumChangedEvent());
        exitActivity();
    }

    /**
     * Static because it finishes the top of ActivityStack and uses no instance state.
     */
    private static void exitActivity() {
        ActivityStack.getInstance().finishActivity(ActivityStack.peek());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen, posting events first if anything changed. The method returns
        // false for every key, back included.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (albumChanged) {
                    exitWithEvents();
                } else {
                    exitActivity();
                }
                break;
        }
        return false;
    }
}
