/*
 * Shows one user's match photo album as a two-column staggered grid, with pull-to-refresh, paged
 * load-more, sorting, keyword search, praise, comments and sharing of several photos at once.
 * Every list request goes to "/match/album/pics" with the shared queryParams map and pager. Sort,
 * search and refresh reset the pager and rebuild or reuse that map, and the replies come back
 * through onCacheLoaded, onData and onNoNetwork, which refill albumItems and drive the refresh
 * header and the footer. EventBus events keep the praise state, descriptions and deletions in
 * albumItems in step with events posted by other screens. A selection mode is entered from an
 * item's share action and left by cancel, back or a finished share; while it is open the user
 * ticks photos whose names are sent to "/sharePic".
 */
package cn.gartezo.app.module.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Photo;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.event.PicDeletedEvent;
import cn.gartezo.app.model.event.PraiseChangedEvent;
import cn.gartezo.app.model.event.PicDescChangedEvent;
import cn.gartezo.app.module.reward.RewardActivity;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import in.srain.cube.views.loadmore_recyclerview.RVLoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPersonalMatchAlbumActivity extends BaseActivityWithShare {

    PtrFrameLayout ptrFrame;
    RecyclerView recyclerView;

    /**
     * Passed as the ownerId extra to RewardActivity in the "/reward" branch of onData.
     */
    private String ownerId;
    LinearLayout sortMenu;
    private LinearLayout sortByTimeButton;
    private LinearLayout sortByPraiseButton;
    private LinearLayout sortByCommentButton;
    private LinearLayout sortByCreatorButton;
    private TextView sortByTimeText;
    private TextView sortByPraiseText;
    private TextView sortByCommentText;
    /**
     * Passed to AlbumAdapter at creation and changed in place afterwards by the event handlers,
     * onData and the selection code, each followed by a notify call on adapter.
     */
    ArrayList<Photo> albumItems = new ArrayList<>();
    AlbumAdapter adapter;
    String matchId; // 传入 赛事id
    String creator; // 传入 是谁的赛事相册
    private String nickName; // 传入 创建者昵称
    /**
     * True while the share panel is open. onKeyDown reads it to turn the back key into
     * exitSelectionMode, and onShare and exitSelectionMode set adapter.selectionMode to the same
     * value.
     */
    public boolean selectionMode = false;
    /**
     * One Paging object is reused by every album request. Sort, search and pull-to-refresh call
     * reset() on it first, load-more sends it unchanged, and onNoNetwork reads its startIndex to
     * tell a first-page failure from a later one.
     */
    Paging pager = new Paging(20);
    /**
     * Set only in onCacheLoaded from isCacheInvalid and read only in onNoNetwork, where true
     * suppresses the full-page retry view for a first-page failure.
     */
    private boolean isLoadingMore = false;
    private RVLoadMoreListViewContainer loadMoreContainer;
    /**
     * Holds "", "1" or "2", as set by the time, praise and comment sort buttons; applySortStyle
     * maps the same values to the underlined label.
     */
    String sortKey = ""; // 当前排序方式，默认为按时间排序
    String searchKey = ""; // 当前搜索关键字，默认为空
    /**
     * Replaced with a fresh map by the sort buttons, search and search close rather than edited,
     * so the map assigned last is what pull-to-refresh, load-more and the retry handlers send.
     */
    Map<String, String> queryParams;

    private EventBus eventBus;
    /**
     * Matches event.ownerId against each photo's picName and updates only the first match: praised
     * takes the event's value and praiseCount moves by one, e.g. 7 becomes 8 on praise or 6 on
     * unpraise. No match leaves the list and adapter untouched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PraiseChangedEvent event) {
        for (Photo photo : albumItems) {
            if (photo.picName.equals(event.ownerId)) {
                photo.praised = event.praised;
                if (event.praised) {
                    photo.praiseCount++;
                } else {
                    photo.praiseCount--;
                }
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PicDeletedEvent event) {
        String picName = event.picName;
        // The item is found by picName but the adapter is told by event.position, so the sender must
        // pass the adapter position of that same photo.
        int position = event.position;
        // Removing inside the for-each works only because the break leaves the loop before the
        // iterator's next call, which would otherwise throw ConcurrentModificationException.
        for (Photo photo : albumItems) {
            if (photo.picName.equals(picName)) {
                albumItems.remove(photo);
                break;
            }
        }
        adapter.notifyItemRemoved(position);
        // Every position after the removed one shifts down, so those items are rebound too. For
        // example, with 5 photos and position 1 deleted, the size becomes 4 and the range changed
        // is (1, 3). Deleting the last item skips this because the range would be empty.
        if (position < albumItems.size()) {
            adapter.notifyItemRangeChanged(position, albumItems.size() - position);
        }
        // The pager is rewound after the removal. When the list becomes empty, a refresh starts
        // 200 ms later and reloads through onRefreshBegin.
        pager.rewind();
        if (albumItems.size() == 0) {
            ptrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ptrFrame.autoRefresh(true);
                }
            }, 200);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PicDescChangedEvent event) {
        for (Photo photo : albumItems) {
            if (photo.picName.equals(event.picName)) {
                photo.picDesc = event.picDesc;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
    @Override
    public String getPageName() {
        return "NewPersonalMatchAlbumActivity";
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view exists. onDestroy unregisters it, and the two calls must stay
        // paired, or the bus keeps a reference to this activity and delivers events after it is
        // destroyed.
        eventBus = EventBus.getDefault();
        eventBus.register(this);

        Intent intent = getIntent();
        matchId = intent.getStringExtra("matchId");
        creator = intent.getStringExtra("creator");
        nickName = intent.getStringExtra("nickName");
        // Initial query: time order (empty sortKey) and no search keyword.
        queryParams = new HashMap<>();
        queryParams.put("matchId", matchId);
        queryParams.put("creator", creator);
        queryParams.put("sortKey", sortKey);

        titleBar.setTitle(nickName + "的赛事相册");
        titleBar.setTitleTextSize(17);
        titleBar.setTitleEnabled(true);

        titleBar.setRightImageBtn(R.drawable.ic_search);
        titleBar.setOnRightImageBtnClickedListener(new CustomTitleBar.RightImageBtnClickedListener() {
            @Override
            public void onRightImageBtnClicked(View v) {
                titleBar.showSearchPanel();
            }
        });

        // 初始化列表
        View contentView = View.inflate(context, R.layout.album_recycler_view_activity, null);
        setContentLayout(contentView);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_list);
        sortMenu = (LinearLayout) contentView.findViewById(R.id.ll_sort_menu);
        sortByTimeButton = (LinearLayout) contentView.findViewById(R.id.ll_btn_sort_by_time);
        sortByPraiseButton = (LinearLayout) contentView.findViewById(R.id.ll_btn_sort_by_praise);
        sortByCommentButton = (LinearLayout) contentView.findViewById(R.id.ll_btn_sort_by_comment);
        sortByCreatorButton = (LinearLayout) contentView.findViewById(R.id.ll_btn_sort_by_creator);
        sortByTimeText = (TextView) contentView.findViewById(R.id.tv_sort_by_time);
        sortByPraiseText = (TextView) contentView.findViewById(R.id.tv_sort_by_praise);
        sortByCommentText = (TextView) contentView.findViewById(R.id.tv_sort_by_comment);

        // The creator sort button is hidden, so only the three keys handled by applySortStyle can
        // be chosen here.
        sortByCreatorButton.setVisibility(View.GONE);
        // Underlines the time label to match the initial empty sortKey.
        applySortStyle("");
        sortByTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each sort button repeats the same steps: set sortKey, restyle the labels, reset
                // the pager, rebuild queryParams from matchId, creator and sortKey, show a popup,
                // then request with true as the last argument. The rebuilt map has no key entry,
                // so a sort request carries no search keyword.
                sortKey = "";
                applySortStyle(sortKey);
                pager.reset();
                queryParams = new HashMap<>();
                queryParams.put("matchId", matchId);
                queryParams.put("creator", creator);
                queryParams.put("sortKey", sortKey);
                showLoadingPopup("正在按时间排序", false);
                sendFallbackRequest("/match/album/pics", "/match/album/pics", queryParams, pager, true);
            }
        });
        sortByPraiseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortKey = "1";
                applySortStyle(sortKey);
                pager.reset();
                queryParams = new HashMap<>();
                queryParams.put("matchId", matchId);
                queryParams.put("creator", creator);
                queryParams.put("sortKey", sortKey);
                showLoadingPopup("正在按点赞数排序", false);
                sendFallbackRequest("/match/album/pics", "/match/album/pics", queryParams, pager, true);
            }
        });
        sortByCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortKey = "2";
                applySortStyle(sortKey);
                pager.reset();
                queryParams = new HashMap<>();
                queryParams.put("matchId", matchId);
                queryParams.put("creator", creator);
                queryParams.put("sortKey", sortKey);
                showLoadingPopup("正在按评论数排序", false);
                sendFallbackRequest("/match/album/pics", "/match/album/pics", queryParams, pager, true);
            }
        });

        titleBar.setOnRightSecondImageBtnClickedListener(new CustomTitleBar.RightSecondImageBtnClickedListener() {
            @Override
            public void onRightSecondImageBtnClicked() {
                titleBar.showSearchPanel();
            }
        });
        titleBar.setOnSearchBarBtnsClickedListener(new CustomTitleBar.SearchBarBtnsClickedListener() {
            @Override
            public void onSearch(String key) {
                // searchKey is stored so that onData can choose its empty-result toast and
                // onSearchClosed knows a search was run. The new map carries the current sortKey
                // plus the keyword.
                searchKey = key;
                pager.reset();
                queryParams = new HashMap<>();
                queryParams.put("matchId", matchId);
                queryParams.put("sortKey", sortKey);
                queryParams.put("creator", creator);
                queryParams.put("key", key);
                showLoadingPopup("正在搜索照片", false);
                sendFallbackRequest("/match/album/pics", "/match/album/pics", queryParams, pager, true);
            }

            @Override
            public void onSearchClosed() {
                // Closing reloads only when a search had been run. The new map holds just matchId
                // and creator, and autoRefresh goes through onRefreshBegin, which resets the pager
                // and sends that map.
                if (StringUtils.isNotEmpty(searchKey)) {
                    searchKey = "";
                    titleBar.setSearchPanelVisible(false);
                    queryParams = new HashMap<>();
                    queryParams.put("matchId", matchId);
                    queryParams.put("creator", creator);
                    ptrFrame.autoRefresh(true);
                }
            }
        });

        titleBar.setOnShareBarBtnsClickedListener(new CustomTitleBar.ShareBarBtnsClickedListener() {
            @Override
            public void onShareConfirmed() {
                // 登录后才能分享
                if (MyApplication.getInstance().loggedIn) {
                    // A local map shadows the queryParams field, so sharing leaves the album query
                    // unchanged.
                    Map<String, String> queryParams = new HashMap<>();
                    queryParams.put("matchId", matchId);
                    ArrayList<String> picNames = new ArrayList<>();
                    for (Photo photo : albumItems) {
                        if (photo.selected) {
                            picNames.add(photo.picName);
                        }
                    }
                    if (picNames.size() > 0) {
                        // The names are joined by ArrayList.toString. For example, [p1, p2] prints
                        // as "[p1, p2]", and the two substring calls strip the trailing and then
                        // the leading bracket, so "p1, p2" is sent.
                        String picNamesInArray = picNames.toString();
                        picNamesInArray = picNamesInArray.substring(0, picNamesInArray.length() - 1);
                        picNamesInArray = picNamesInArray.substring(1);
                        queryParams.put("picNames", picNamesInArray);
                        showLoadingPopup("正在获取分享内容", false);
                        // The reply arrives in the "/sharePic" branch of onData, which opens the
                        // share sheet.
                        sendFallbackRequest("/sharePic", "/sharePic", queryParams, null, false);
                    } else {
                        ToastUtils.showShortToast("请选择一些照片以分享");
                    }
                } else {
                    ToastUtils.showShortToast("请先登录");
                    IntentFactory.openLogin(context);
                }
            }

            @Override
            public void onShareCancelled() {
                exitSelectionMode();
            }
        });

        // Two columns of varying height; the positions in the adapter are the indexes into
        // albumItems that onItemClick passes on.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AlbumAdapter(context, albumItems);
        recyclerView.setAdapter(adapter);
        adapter.itemClickListener = new AlbumAdapter.PositionClickListener() {
            @Override
            public void onItemClick(int position) {
                // The browser receives the whole current list plus the tapped position as
                // extra_index, so it can page through every loaded photo.
                Intent intent = new Intent(context, NewAlbumImageBrowseActivity.class);
                intent.putExtra("extra_images", albumItems);
                intent.putExtra("extra_index", position);
                context.startActivity(intent);
            }
        };
        adapter.actionListener = new AlbumAdapter.ActionListener() {
            @Override
            public void onPraise(Photo photo) {
                // Logged-out users go straight to login and no request is sent. The endpoint
                // depends on the current praised flag. In onData, both the praise and cancel
                // branches ignore 30001, open login on 20007 and toast any other message.
                if (MyApplication.getInstance().loggedIn) {
                    Map<String, String> queryParams = new HashMap<>();
                    queryParams.put("ownerId", photo.picName);
                    queryParams.put("ownerType", "23");
                    // photo.praised is not changed here; in this class it changes only in the
                    // PraiseChangedEvent handler, which also adjusts praiseCount.
                    if (!photo.praised) {
                        sendFallbackRequest("/praise", "/praise", queryParams, null, false);
                    } else {
                        sendFallbackRequest("/cancelPraise", "/cancelPraise", queryParams, null, false);
                    }
                } else {
                    IntentFactory.openLogin(context);
                }
            }
            @Override
            public void onComment(Photo photo) {
                // 23 is the same owner type number that praise requests send.
                IntentFactory.openCommentList(context, photo.picName, 23);
                overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
            }
            @Override
            public void onShare(Photo photo) {
                // Enters selection mode with the tapped photo already ticked and hides the sort
                // menu until exitSelectionMode shows it again.
                selectionMode = true;
                sortMenu.setVisibility(View.GONE);
                titleBar.showSharePanel();
                titleBar.setShareTitle("已选择 1 张照片");
                photo.selected = true;
                adapter.selectionMode = true;
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onChoose(Photo photo) {
                // Toggles one photo, then counts the selected items across the whole list instead
                // of keeping a running counter. With zero selected, the title shows the prompt
                // text instead of a count.
                photo.selected = !photo.selected;
                adapter.notifyDataSetChanged();
                int selectedCount = 0;
                for (Photo tmp : albumItems) {
                    if (tmp.selected) selectedCount++;
                }
                if (selectedCount > 0) {
                    titleBar.setShareTitle("已选择 " + selectedCount + " 张照片");
                } else {
                    titleBar.setShareTitle("请选择图片以分享");
                }
            }
        };

        // Assigned only here, after the listeners above that use it were created. Those listeners
        // run later, and onCacheLoaded and onData also need it assigned before the first request
        // at the end of onCreate.
        ptrFrame = (PtrFrameLayout) contentView.findViewById(R.id.material_style_ptr_frame);

        // The list stays in place while the header is pulled. Closing takes 100 ms, and a refresh
        // stays visible for at least 600 ms even when the reply arrives sooner.
        ptrFrame.setPinContent(true);

        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);

        MaterialHeader header = new MaterialHeader(context);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the header gets 15 dp of padding above and
        // below.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
        header.setPtrFrameLayout(ptrFrame);

        ptrFrame.setLoadingMinTime(600);

        ptrFrame.setHeaderView(header);
        // The header is both the header view and a UI handler, so it follows the pull progress.
        ptrFrame.addPtrUIHandler(header);

        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Every pull-to-refresh, including those started by autoRefresh, resets the pager
                // and sends the current queryParams with true as the last argument.
                pager.reset();
                sendFallbackRequest("/match/album/pics", "/match/album/pics", queryParams, pager, true);
            }
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Checks the RecyclerView itself rather than the passed content view, so a pull
                // starts a refresh only when the list cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
            }
        });

        loadMoreContainer = (RVLoadMoreListViewContainer) contentView.findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new in.srain.cube.views.loadmore_recyclerview.LoadMoreHandler() {
            @Override
            public void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
                // Load-more sends the pager unchanged with false as the last argument; onData
                // appends rather than clears when the returned paging is not a refresh.
                sendFallbackRequest("/match/album/pics", "/match/album/pics", queryParams, pager, false);
            }
        });
        loadMoreContainer.setLoadMoreUIHandler(new LoadMoreFooter(context));
        // The footer class below handles the load-more states, and no loading footer is shown for
        // the first page.
        loadMoreContainer.setShowLoadingForFirstPage(false);

        showLoading();
        // The first request is sent last so that ptrFrame, loadMoreContainer and adapter exist
        // when onCacheLoaded, onData or onNoNetwork run; onCacheLoaded then starts a refresh that
        // requests the album again.
        sendRequest("/match/album/pics", queryParams, pager, 300);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes selection mode and consumes the key; otherwise the normal back handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && selectionMode) {
            exitSelectionMode();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Undoes onShare and clears every selected flag, so the next share starts with nothing ticked.
     * It is called from share cancel, the back key, and the share sheet's result and cancel
     * callbacks.
     */
    public void exitSelectionMode() {
        selectionMode = false;
        titleBar.hideSharePanel();
        titleBar.setShareTitle("");
        sortMenu.setVisibility(View.VISIBLE);
        adapter.selectionMode = false;
        for (Photo photo : albumItems) {
            photo.selected = false;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCacheLoaded(String api, boolean isCacheInvalid) {
        switch (api) {
            case "/match/album/pics":
                // For the album api, stores whether the cache was invalid in isLoadingMore and
                // forces a refresh, so a network load follows through onRefreshBegin.
                isLoadingMore = isCacheInvalid;
                ptrFrame.autoRefresh(true);
                break;
        }
    }

    @Override
    public void onData(String api, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        switch (api) {
            case "/match/album/pics":
                // Both the full-page loading view and any popup from sort or search are dismissed
                // before the result code is checked.
                fadeOutLoading();
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        try {
                            // A null paging or a refresh reply replaces the list: items are
                            // cleared and the grid scrolls to the top. A load-more reply is
                            // appended after what is already shown. The share title is reset here
                            // too.
                            if (paging == null || paging.isRefresh) {
                                titleBar.setShareTitle("请选择图片以分享");
                                albumItems.clear();
                                adapter.notifyDataSetChanged();
                                recyclerView.scrollToPosition(0);
                            }
                            // Each row becomes a Photo. An empty reply on an empty list shows a
                            // toast whose text depends on whether searchKey is set. Any exception
                            // during parsing is printed and stops the loop, and rows added before
                            // it stay in the list.
                            if (data.length() > 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject obj = data.getJSONObject(i);
                                    albumItems.add(new Photo(obj));
                                }
                                adapter.notifyDataSetChanged();
                            } else if (albumItems.size() == 0) { // 返回的数据为空表示没有搜索到图片
                                if (StringUtils.isNotEmpty(searchKey)) { // 有搜索关键字
                                    ToastUtils.showShortToast("没有所搜到相关照片");
                                } else {
                                    ToastUtils.showShortToast("还没有上传照片哦");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // The footer gets a finish call whatever the result code. The first flag is
                // whether this page was empty, the second whether more pages remain, and the third
                // whether this was a load-more page. For example, a refresh reply with rows and
                // paging.isEnd false gives (false, true, false).
                if (data.length() == 0) {
                    loadMoreContainer.loadMoreFinish(true, (paging != null && !paging.isEnd), (paging != null && !paging.isRefresh));
                } else {
                    loadMoreContainer.loadMoreFinish(false, (paging != null && !paging.isEnd), (paging != null && !paging.isRefresh));
                }
                // Closes the refresh header after both first-page and load-more replies.
                ptrFrame.refreshComplete();
                break;
            case "/praise":
                switch (result.code) {
                    case 30001:
                        break;
                    case 20007:
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            case "/cancelPraise":
                // Handled the same way as the "/praise" branch.
                switch (result.code) {
                    case 30001:
                        break;
                    case 20007:
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            case "/reward":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        // The first data object goes to RewardActivity as a JSON string, together
                        // with ownerId and the fixed target and record type extras.
                        JSONObject doc = data.getJSONObject(0);
                        Intent intent = new Intent(context, RewardActivity.class);
                        intent.putExtra("data", doc.toString());
                        intent.putExtra("ownerId", ownerId);
                        intent.putExtra("targetType", "23");
                        intent.putExtra("recordType", "24");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        break;
                    default:
                        ToastUtils.showLongToast(result.message);
                        break;
                }
                break;
            case "/sharePic":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        // Builds the share content from the first data object and opens the share
                        // sheet with four targets. A completed or cancelled share leaves selection
                        // mode, while an error leaves it open.
                        JSONObject doc = data.getJSONObject(0);
                        ShareInfo shareInfo = new ShareInfo(doc);
                        shareContent(new UMShareListener() {
                            @Override
                            public void onResult(SHARE_MEDIA share_media) {
                                exitSelectionMode();
                            }
                            @Override
                            public void onError(SHARE_MEDIA share_media, Throwable throwable) {

                            }
                            @Override
                            public void onCancel(SHARE_MEDIA share_media) {
                                exitSelectionMode();
                            }
                        }, shareInfo, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
                        break;
                    case 20007:
                        ToastUtils.showShortToast("请先登录");
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }
                break;
        }
    }

    @Override
    public void onNoNetwork(String api) {
        switch (api) {
            case "/match/album/pics":
                LoadingHelper.dismiss(loadingPopup);
                // A startIndex of 0 counts as a first-page failure. Unless isLoadingMore is set,
                // the content area is replaced by a retry view whose click reloads with true as
                // the last argument. A failure on a later page instead unlocks the footer and
                // shows the reload message through loadMoreError.
                if (pager.startIndex == 0) {
                    if (!isLoadingMore) {
                        // 需要显示重试的按钮
                        showLoadingFailed().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showLoading();
                                sendFallbackRequest("/match/album/pics", "/match/album/pics", queryParams, pager, true);
                            }
                        });
                    }
                    loadMoreContainer.loadMoreFinish(true, false, false);
                } else {
                    loadMoreContainer.loadMoreFinish(true, false, true);
                    loadMoreContainer.loadMoreError("点击重新加载");
                }
                ptrFrame.refreshComplete();
                break;
            case "/reward":
                // For reward and share failures only the popup is dismissed, and selection mode
                // stays as it was.
                LoadingHelper.dismiss(loadingPopup);
                break;
            case "/sharePic":
                LoadingHelper.dismiss(loadingPopup);
                break;
        }
    }

    /**
     * setFlags replaces all paint flags, so ANTI_ALIAS_FLAG is passed every time and
     * UNDERLINE_TEXT_FLAG only for the active label, which is also made bold. An unknown key
     * leaves all three labels unchanged.
     */
    void applySortStyle(String sortKey) {
        switch (sortKey) {
            case "":
                sortByTimeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                sortByTimeText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                sortByPraiseText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                sortByPraiseText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                sortByCommentText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                sortByCommentText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                break;
            case "1":
                sortByTimeText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                sortByTimeText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                sortByPraiseText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                sortByPraiseText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                sortByCommentText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                sortByCommentText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                break;
            case "2":
                sortByTimeText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                sortByTimeText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                sortByPraiseText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                sortByPraiseText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                sortByCommentText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                sortByCommentText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                break;
        }
    }

    /**
     * Draws the footer over the activity content rather than inside the list: it is inflated once,
     * pinned to the bottom with FrameLayout params, added by addContentView, and starts hidden.
     * The container calls its methods as load-more moves between loading, finished, waiting and
     * error.
     */
    private final class LoadMoreFooter implements in.srain.cube.views.loadmore_recyclerview.LoadMoreUIHandler {
        private Context context;
        private View footerView;
        private AnimatorSet footerAnimator;
        private TextView tipText;
        private JumpingBeans loadingAnimator;
        public LoadMoreFooter(Context context) {
            this.context = context;
            footerView = View.inflate(this.context, R.layout.recycler_view_footer, null);
            tipText = (TextView) footerView.findViewById(R.id.tv_info);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM;
            footerView.setLayoutParams(layoutParams);
            footerView.setVisibility(View.GONE);
            NewPersonalMatchAlbumActivity.this.addContentView(footerView, footerView.getLayoutParams());
        }

        @Override
        public void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            // Shows the footer with animated trailing dots, sliding it up by its own height while
            // fading it in over 100 ms. The animator is kept so onLoadError can cancel it.
            footerView.setVisibility(View.VISIBLE);
            tipText.setText("正在加载更多照片");
            loadingAnimator = JumpingBeans.with(tipText).appendEllipsis().build();
            // 滑入
            ObjectAnimator footerTranslateY = ObjectAnimator.ofFloat(footerView, "translationY", footerView.getHeight(), 0);
            ObjectAnimator footerAlpha = ObjectAnimator.ofFloat(footerView, "alpha", 0, 1);
            footerAnimator = new AnimatorSet();
            footerAnimator.playTogether(footerTranslateY, footerAlpha);
            footerAnimator.setDuration(100);
            footerAnimator.setInterpolator(new DecelerateInterpolator());
            footerAnimator.start();
        }

        @Override
        public void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean empty, boolean hasMore, boolean needUnlock) {
            // Guarded because a finish or error can arrive before onLoading has ever run, while
            // loadingAnimator is still null.
            if (loadingAnimator != null) {
                loadingAnimator.stop();
            }
            // needUnlock is true for load-more pages in onData and for later-page failures in
            // onNoNetwork. In that case the footer slides down and fades out over 300 ms;
            // otherwise it is hidden at once.
            if (needUnlock) {
                footerView.setVisibility(View.VISIBLE);
                // 滑出
                ObjectAnimator footerTranslateY = ObjectAnimator.ofFloat(footerView, "translationY", 0, footerView.getHeight());
                ObjectAnimator footerAlpha = ObjectAnimator.ofFloat(footerView, "alpha", 1, 0);
                footerAnimator = new AnimatorSet();
                footerAnimator.playTogether(footerTranslateY, footerAlpha);
                footerAnimator.setDuration(300);
                footerAnimator.setInterpolator(new AccelerateInterpolator());
                footerAnimator.start();
            } else {
                footerView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            if (loadingAnimator != null) {
                loadingAnimator.stop();
            }
            // Shows a static retry prompt. A tap sends the next page directly without calling
            // onLoading, so no slide-in or dots play.
            footerView.setVisibility(View.VISIBLE);
            tipText.setText("点击重新加载");
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFallbackRequest("/match/album/pics", "/match/album/pics", queryParams, pager, false);
                }
            });
        }

        @Override
        public void onLoadError(in.srain.cube.views.loadmore_recyclerview.LoadMoreContainer container, String errorMessage) {
            if (loadingAnimator != null) {
                loadingAnimator.stop();
            }
            footerView.setVisibility(View.VISIBLE);
            tipText.setText(errorMessage);
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike onWaitToLoadMore, this retry replays onLoading first, so the dots and
                    // slide-in show while the request runs.
                    LoadMoreFooter.this.onLoading(container);
                    sendFallbackRequest("/match/album/pics", "/match/album/pics", queryParams, pager, false);
                }
            });
            // 滑入
            ObjectAnimator footerTranslateY = ObjectAnimator.ofFloat(footerView, "translationY", footerView.getHeight(), 0);
            ObjectAnimator footerAlpha = ObjectAnimator.ofFloat(footerView, "alpha", 0, 1);
            // Any running slide animation is cancelled first so the two animators do not both
            // drive translationY and alpha.
            if (footerAnimator != null) footerAnimator.cancel();
            footerAnimator = new AnimatorSet();
            footerAnimator.playTogether(footerTranslateY, footerAlpha);
            footerAnimator.setDuration(100);
            footerAnimator.setInterpolator(new DecelerateInterpolator());
            footerAnimator.start();
        }
    }
    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy pairs with the register call in onCreate.
        eventBus.unregister(this);
        super.onDestroy();
    }
}
