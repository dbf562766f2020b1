/*
 * Shows a pull-to-refresh, load-more list of the albums of one activity, whose id arrives as the
 * "id" intent extra, and lets the user praise, share or open each album. Every network reply comes
 * back through onData or onNoNetwork keyed by request path, and the switch on that path decides
 * whether the list, the praise state or the share popup is updated. The albums list is shared by
 * the adapter, the footer and the reply handlers, while pageParams is reset on each pull and
 * reused as is for load-more. An ActivityAlbumChangedEvent posted on the default EventBus restarts
 * the refresh, which is why the register in onCreate is paired with the unregister in onDestroy.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.MomentDetail;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Praiser;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.event.ActivityAlbumChangedEvent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * titleBar, context, loadingPopup, the request senders, the loading views and shareContent are not
 * declared here, so they come from BaseActivityWithShare; replies from its senders arrive in the
 * overridden callbacks below.
 */
public class ActivityAlbumListActivity extends BaseActivityWithShare {

    @Override
    public final String getPageName() {
        return "ActivityAlbumListActivity";
    }

    private View contentView2;
    private CustomTitleBar titleBar3;

    private String activityId;

    private PtrFrameLayout ptrFrame;
    private LoadMoreListViewContainer loadMoreContainer;

    private ListView listView;
    /**
     * Request body for the list endpoint, holding only activityId; it is built once in onCreate
     * and reused by the first load, every pull, every load-more and every retry.
     */
    private Map<String, String> params;
    /**
     * The adapter is handed this same instance, so the list is only cleared and appended in place
     * and then followed by notifyDataSetChanged; assigning a new list would leave the adapter
     * showing the old one.
     */
    private List<MomentDetail> albums = new ArrayList<>();
    /**
     * Shared by the refresh and load-more paths: a pull resets it, while load-more sends it
     * unchanged so paging continues from wherever it stands.
     */
    private Paging pageParams = new Paging();
    private AlbumFeedAdapter adapter;

    /**
     * Id of the album whose praise request is in flight; replies carry no album id, so onData and
     * revertPraised find the album by matching against this, and a second tap before the first
     * reply replaces it.
     */
    private String selectedOwnerId;

    private EventBus eventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();
        // Registration happens before the views are built, so an event posted at any point
        // afterwards reaches onEvent; onDestroy undoes it.
        eventBus.register(this);

        titleBar3 = titleBar;
        titleBar3.setTitle("活动相册");
        titleBar3.setRightImageBtn(R.drawable.ic_plus_big);
        titleBar3.setOnRightImageBtnClickedListener(new CustomTitleBar.RightImageBtnClickedListener() {
            @Override
            public void onRightImageBtnClicked(View rightImageBtn) {
                // activityId is assigned a few lines below, but this body runs only on a tap after
                // onCreate has returned, so the field is set by then.
                Intent intent = new Intent(context, NewEditActivityAlbumActivity.class);
                intent.putExtra("activityId", activityId);
                startActivity(intent);
            }
        });

        activityId = getIntent().getStringExtra("id");

        params = new HashMap<>();
        params.put("activityId", activityId);

        // The loading view stays until the first list reply calls fadeOutLoading, or is swapped
        // for the failure view by onNoNetwork.
        contentView2 = View.inflate(context, R.layout.activity_album_list_activity, null);
        setContentLayout(contentView2);
        showLoading();

        listView = (ListView) contentView2.findViewById(R.id.lv_albums);
        ptrFrame = (PtrFrameLayout) contentView2.findViewById(R.id.material_style_ptr_frame);
        final MaterialHeader header = new MaterialHeader(context);
        header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        // -1 and -2 are the Android constants MATCH_PARENT and WRAP_CONTENT, so the header spans
        // the full width and is as tall as its content plus the 15dp padding above and below.
        PtrFrameLayout.LayoutParams lp = new PtrFrameLayout.LayoutParams(-1, -2);
        header.setLayoutParams(lp);
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));
        header.setPtrFrameLayout(ptrFrame);
        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        // The refresh indicator stays at least 600 ms even when the reply is faster; both closing
        // animations take 100 ms.
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull starts again from the first page; the trailing true marks it as the
                // refresh call, and onData clears the list when paging.isRefresh is set.
                pageParams.reset();
                sendFallbackRequest("/activity/album/list", "/activity/album/list", params, pageParams, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull is allowed only when the list can no longer scroll up, that is, when it
                // shows its first row at the top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) contentView2.findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
                // Passes false and keeps pageParams as it is, so the reply is appended to the
                // albums already shown.
                sendFallbackRequest("/activity/album/list", "/activity/album/list", params, pageParams, false);
            }
        });
        LoadMoreFooter footer = new LoadMoreFooter(context);
        loadMoreContainer.setLoadMoreView(footer);
        loadMoreContainer.setLoadMoreUIHandler(footer);

        adapter = new AlbumFeedAdapter(context, albums);
        adapter.praiseListener = new AlbumFeedAdapter.OnPraiseClickListener() {
            @Override
            public void onPraiseClick(MomentDetail momentDetail) {
                // Guests are sent to login and no request is made, so their praised flag stays as
                // it was.
                if (MyApplication.getInstance().loggedIn) {
                    // Saved before sending, because the reply handlers locate this album only
                    // through the saved id.
                    selectedOwnerId = momentDetail.album.id;
                    Map<String, String> params = new HashMap<>();
                    params.put("ownerId", momentDetail.album.id);
                    params.put("ownerType", "17");
                    // The flag flips just before the request is sent, before any reply. onData and
                    // onNoNetwork flip it back if the request does not succeed.
                    momentDetail.praised = !momentDetail.praised;
                    // The flag has already been flipped, so false here means the album was praised
                    // before the tap and the praise must be cancelled, and true means it was not.
                    if (!momentDetail.praised) {
                        sendFallbackRequest("/cancelPraise", "/cancelPraise", params, null, false);
                    } else {
                        sendFallbackRequest("/praise", "/praise", params, null, false);
                    }
                } else {
                    IntentFactory.openLogin(context);
                }
            }
        };
        adapter.itemListener = new AlbumFeedAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(MomentDetail momentDetail) {
                Intent intent = new Intent(context, ActivityMatchAlbumDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("albumId", momentDetail.album.id);
                // Opening an item and tapping comment both start the detail page with type 2 and
                // the album id; the comment path only adds the autoFocusOnCommentEditBox flag.
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        };
        adapter.commentListener = new AlbumFeedAdapter.OnCommentClickListener() {
            @Override
            public void onCommentClick(MomentDetail momentDetail) {
                Intent intent = new Intent(context, ActivityMatchAlbumDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("albumId", momentDetail.album.id);
                intent.putExtra("autoFocusOnCommentEditBox", true);
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        };
        adapter.shareListener = new AlbumFeedAdapter.OnShareClickListener() {
            @Override
            public void onShareClick(Album album) {
                Map<String, String> params = new HashMap<>();
                params.put("id", album.id);
                params.put("typeId", "17");
                // The popup stays up until the /shareInfo reply reaches onData or onNoNetwork,
                // both of which dismiss it.
                showLoadingPopup("正在获取分享内容", false);
                sendFallbackRequest("/shareInfo", "/shareInfo", params, null, false);
            }
        };
        listView.setAdapter(adapter);

        // The first load goes through sendRequest; when a cached copy is loaded, onCacheLoaded
        // starts a pull refresh that fetches the list again.
        sendRequest("/activity/album/list", params, pageParams, 180);
    }

    // Reloads the album list after a failed load
    private final class RetryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Swaps the failure view back to the loading view before the reload, and the reset
            // makes the retry start from the first page.
            showLoading();
            pageParams.reset();
            sendFallbackRequest("/activity/album/list", "/activity/album/list", params, pageParams, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCacheLoaded(String requestUrl, boolean isSuccess) {
        switch (requestUrl) {
            case "/activity/album/list": {
                // Any unfinished refresh is closed first, then autoRefresh opens the header, which
                // runs onRefreshBegin and sends the refresh request.
                ptrFrame.refreshComplete();
                ptrFrame.autoRefresh(true);
                break;
            }
        }
    }

    @Override
    public void onNoNetwork(String requestUrl) {
        switch (requestUrl) {
            case "/activity/album/list": {
                // A failed list load replaces the content with the failure view, and a tap on it
                // reloads through RetryClickListener.
                showLoadingFailed().setOnClickListener(new RetryClickListener());
                break;
            }
            case "/shareInfo": {
                // Closes the popup opened by onShareClick so the screen is not left blocked when
                // the share info request cannot be sent.
                LoadingHelper.dismiss(loadingPopup);
                break;
            }
            case "/praise":
            case "/cancelPraise": {
                revertPraised();
                break;
            }
        }
    }

    /**
     * Undoes the optimistic flip made on tap for the album matching selectedOwnerId; for example a
     * failed praise leaves praised true, so this sets it back to false and praiseCount drops by
     * one, say from 5 to 4.
     */
    private void revertPraised() {
        for (MomentDetail momentDetail : albums) {
            // Album ids are compared with equals and only the first match is changed; if no album
            // matches, nothing changes and the adapter is not notified.
            if (momentDetail.album.id.equals(selectedOwnerId)) {
                momentDetail.praised = !momentDetail.praised;
                // The adapter moved praiseCount on the tap; it moves back with the flag.
                momentDetail.praiseCount += momentDetail.praised ? 1 : -1;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onData(String url, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        switch (url) {
            case "/activity/album/list": {
                // Runs before the code is checked, so the loading view goes away on both success
                // and failure replies.
                fadeOutLoading();
                switch (result.code) {
                    case 30001: {
                        try {
                            // A refresh reply, or one with no paging, replaces the list; a
                            // load-more reply appends, so 10 shown plus 10 received gives 20 rows.
                            if (paging == null || paging.isRefresh) {
                                albums.clear();
                            }
                            if (data.length() > 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    albums.add(new MomentDetail(data.getJSONObject(i)));
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    default: {
                        showLoadingFailed().setOnClickListener(new RetryClickListener());
                        ToastUtils.showShortToast(result.message);
                        break;
                    }
                }
                if (albums.size() == 0) {
                    // The empty view is only set here, once the list has no albums after the reply
                    // is applied.
                    listView.setEmptyView(inflateEmptyContent());
                }
                // First argument tells the container the reply was empty, second whether more
                // pages remain; with paging.isEnd false and 10 items this is (false, true), and
                // with no paging it is (data empty, false).
                loadMoreContainer.loadMoreFinish(data.length() == 0, !(paging == null || paging.isEnd));
                ptrFrame.refreshComplete();
                break;
            }
            case "/praise":
            case "/cancelPraise": {
                switch (result.code) {
                    case 20007: {
                        // This code undoes the optimistic flip and sends the user to login.
                        revertPraised();
                        IntentFactory.openLogin(context);
                        break;
                    }
                    case 30001: {
                        // The reply holds the album's full praiser list, so it replaces the old
                        // one; null or empty data leaves that album with no praisers.
                        List<Praiser> praisers = new ArrayList<>();
                        if (data != null && data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                praisers.add(new Praiser(data.getJSONObject(i)));
                            }
                        }
                        for (MomentDetail momentDetail : albums) {
                            if (momentDetail.album.id.equals(selectedOwnerId)) {
                                momentDetail.praises.clear();
                                momentDetail.praises.addAll(praisers);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        revertPraised();
                        ToastUtils.showShortToast(result.message);
                        break;
                    }
                }
                break;
            }
            case "/shareInfo": {
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001: {
                        // Only the first element of data is read; it becomes the content offered
                        // on the four listed share targets.
                        shareContent(null, new ShareInfo(data.getJSONObject(0)), SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
                        break;
                    }
                    default: {
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                    }
                }
            }
        }
    }

    /**
     * Footer view that the load-more container drives through the LoadMoreUIHandler callbacks; it
     * reads the activity's albums field to pick its text.
     */
    private final class LoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public LoadMoreFooter(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            footerText.setOnClickListener(null);
            footerText.setText("正在加载相册");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean hasMore, boolean contentEmpty) {
            footerText.setOnClickListener(null);
            // An empty reply hides the footer with INVISIBLE, so it keeps its space in the layout.
            if (!contentEmpty) {
                setVisibility(View.VISIBLE);
                if (hasMore) {
                    // With more pages reported but no albums at all, the footer shows the
                    // no-albums text; every other finished case shows the all-loaded text.
                    if (albums.size() == 0) {
                        footerText.setText("还没有相册哦~");
                    } else {
                        footerText.setText("已加载完所有相册");
                    }
                } else {
                    footerText.setText("已加载完所有相册");
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多相册");
        }

        /**
         * Shows the given error text and makes it tappable; a tap puts the footer back into its
         * loading state and sends a load-more request from the current pageParams.
         */
        public void onLoadError(final in.srain.cube.views.loadmore.LoadMoreContainer container, String errorText) {
            footerText.setText(errorText);
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoading(container);
                    sendFallbackRequest("/activity/album/list", "/activity/album/list", params, pageParams, false);
                }
            });
        }
    }

    /**
     * Delivered on the main thread; it takes the same path as a loaded cache, so an album change
     * closes any refresh and starts a new pull, and the false passed in is never read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActivityAlbumChangedEvent event) {
        onCacheLoaded("/activity/album/list", false);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops the bus from holding this activity and from
        // delivering events to it after it is gone.
        eventBus.unregister(this);
        super.onDestroy();
    }
}
