/*
 * Shows the photos of one match in a two-column staggered grid, loaded page by page from
 * "/match/album/pics" through the base fragment's request helpers, with replies arriving in
 * onCacheLoaded, onData and onNoNetwork. The sort tabs, the search panel and the "only mine"
 * toggle each rebuild the shared params map and reset paging before reloading, while
 * pull-to-refresh and load-more reuse whatever params currently holds. EventBus events from other
 * screens patch the shared photos list in place or trigger a refresh. A share mode lets the user
 * select photos, fetch share content for them and hand it to the share panel; exitShareMode undoes
 * every share-mode change.
 */
package cn.gartezo.app.module.activity_and_match;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseFragmentActivity;
import cn.gartezo.app.BaseShareFragment;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Photo;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.event.ActivityAlbumChangedEvent;
import cn.gartezo.app.model.event.PicDeletedEvent;
import cn.gartezo.app.model.event.PraiseChangedEvent;
import cn.gartezo.app.model.event.PicDescChangedEvent;
import cn.gartezo.app.module.image.AlbumAdapter;
import cn.gartezo.app.module.image.MatchAlbumRankingTabActivity;
import cn.gartezo.app.module.image.NewAlbumImageBrowseActivity;
import cn.gartezo.app.module.image.NewEditMatchAlbumActivity;
import cn.gartezo.app.module.reward.RewardActivity;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import in.srain.cube.views.loadmore_recyclerview.LoadMoreHandler;
import in.srain.cube.views.loadmore_recyclerview.LoadMoreUIHandler;
import in.srain.cube.views.loadmore_recyclerview.RVLoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one list, one paging cursor and one params map for the whole fragment lifetime. Every
 * reload path, whether tab, search, toggle, pull-to-refresh, load-more or retry, reads these three
 * fields, so they must be updated before the request is sent.
 */
public final class AlbumListFragment extends BaseShareFragment {
    /**
     * Sent as the "ownerId" extra when a "/reward" reply opens RewardActivity.
     */
    private String rewardOwnerId;
    private MyApplication app;
    /**
     * Set in onAttach and used wherever a real Activity is needed: the title-bar cast, transition
     * overrides and hosting the load-more footer.
     */
    private Activity attachedActivity;
    private EventBus eventBus;
    /**
     * Read from the "matchId" argument in onCreate and put into every params map, the new-album
     * intent and the ranking intent.
     */
    private String matchId;
    private CustomTitleBar titleBar;
    private View rootView;
    private View contentView;
    private PtrFrameLayout ptrFrame;
    private RVLoadMoreListViewContainer loadMoreContainer;
    private RecyclerView recyclerView;
    private LinearLayout sortMenu;
    private LinearLayout sortByTimeBtn;
    private LinearLayout sortByPraiseBtn;
    private LinearLayout sortByCommentBtn;
    private LinearLayout sortByCreatorBtn;
    private TextView sortByTimeText;
    private TextView sortByPraiseText;
    private TextView sortByCommentText;
    private AlbumAdapter adapter;
    /**
     * Request body for every album page request. Filter changes replace the whole map instead of
     * editing it, so pull-to-refresh, load-more and retries always send the latest filter. The map
     * built in onCreate holds only matchId and sortKey and has no "key" entry.
     */
    private Map<String, String> params;
    /**
     * When true, every rebuilt params map also gets "creator" set to the logged-in user's id.
     */
    private boolean onlyMine = false;
    /**
     * Set to true by onShare and back to false by exitShareMode.
     */
    public boolean inShareMode = false;
    /**
     * The same list instance is passed to AlbumAdapter, so any change here must be followed by an
     * adapter notify call.
     */
    private ArrayList<Photo> photos = new ArrayList<>();
    /**
     * Page size 20. It is reset before each first-page load and left alone for load-more, so the
     * next page continues from the last reply.
     */
    private Paging paging = new Paging(20);
    // whether cached data was already shown for the first page
    private boolean hasCache = false;
    /**
     * "0" sorts by time, "1" by praise count and "2" by comment count, as set by the three sort
     * tabs.
     */
    private String sortKey = "0";
    /**
     * An empty string means no search is active; onSearchClosed reloads only when this is
     * non-empty.
     */
    private String searchKey = "";

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(ActivityAlbumChangedEvent event) {
        // Any ActivityAlbumChangedEvent reloads the list from page one through the pull-to-refresh handler.
        this.ptrFrame.postDelayed(new Runnable() {
            @Override
            public final void run() {
                AlbumListFragment.this.ptrFrame.autoRefresh(true);
            }
        }, 200L);
    }

    /**
     * onPraise sends photo.picName as "ownerId", so the event's ownerId is matched against
     * picName. Only the first match changes, by exactly one; for example praiseCount 5 with
     * praised true becomes 6. If nothing matches, the list is left unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(PraiseChangedEvent event) {
        for (Photo photo : this.photos) {
            if (photo.picName.equals(event.ownerId)) {
                photo.praised = event.praised;
                if (event.praised) {
                    photo.praiseCount++;
                } else {
                    photo.praiseCount--;
                }
                this.adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Removes the first photo with the deleted name, but the adapter is notified at the position
     * carried by the event. The range update rebinds every item after that position; for example,
     * deleting position 3 of 10 leaves 9 items and rebinds positions 3 to 8. No range update is
     * needed when the last item was removed. An emptied list triggers a refresh, so page one is
     * fetched again and its reply can show the empty-list toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(PicDeletedEvent event) {
        String picName = event.picName;
        int position = event.position;
        for (Photo photo : this.photos) {
            if (photo.picName.equals(picName)) {
                this.photos.remove(photo);
                break;
            }
        }
        this.adapter.notifyItemRemoved(position);
        if (position != this.photos.size()) {
            this.adapter.notifyItemRangeChanged(position, this.photos.size() - position);
        }
        this.paging.rewind();
        if (this.photos.size() == 0) {
            this.ptrFrame.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    AlbumListFragment.this.ptrFrame.autoRefresh(true);
                }
            }, 200L);
        }
    }

    /**
     * Updates the description of the first photo with that name and redraws the whole list.
     * Unknown names are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(PicDescChangedEvent event) {
        for (Photo photo : this.photos) {
            if (photo.picName.equals(event.picName)) {
                photo.picDesc = event.picDesc;
                this.adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public final String getPageName() {
        return "NewMatchAlbumListFragment";
    }

    /**
     * Keeps the Activity itself because the title bar, transitions and footer below need it and
     * not just a Context.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.attachedActivity = activity;
    }

    /**
     * Registering here and unregistering in onDestroy, not per view, keeps events updating the
     * photos list while the cached view is detached. getArguments() must be non-null and should
     * carry "matchId".
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.app = MyApplication.getInstance();
        this.eventBus = EventBus.getDefault();
        this.eventBus.register(this);
        this.matchId = getArguments().getString("matchId");
        this.params = new HashMap<>();
        this.params.put("matchId", this.matchId);
        this.params.put("sortKey", this.sortKey);
    }

    /**
     * Paint.setFlags replaces every flag on the paint. Each branch therefore sets all three tabs:
     * the chosen one gets underline plus bold, and the other two drop back to anti-alias only with
     * a normal typeface, which clears any old underline.
     */
    private void highlightSortTab(String key) {
        switch (key) {
            case "0":
                // Keys other than "0", "1" and "2" leave the tabs unchanged.
                this.sortByTimeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                this.sortByTimeText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                this.sortByPraiseText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                this.sortByPraiseText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                this.sortByCommentText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                this.sortByCommentText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                return;
            case "1":
                this.sortByTimeText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                this.sortByTimeText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                this.sortByPraiseText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                this.sortByPraiseText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                this.sortByCommentText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                this.sortByCommentText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                return;
            case "2":
                this.sortByTimeText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                this.sortByTimeText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                this.sortByPraiseText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                this.sortByPraiseText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                this.sortByCommentText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                this.sortByCommentText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                return;
            default:
                return;
        }
    }

    /**
     * Builds the view only on the first call and caches it in rootView. Later calls return the
     * same tree, so the adapter, listeners and loaded photos survive view recreation. The host
     * Activity must be a BaseFragmentActivity because its title bar is cast out of it.
     */
    @Override
    @Nullable
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (this.rootView == null) {
            this.rootView = super.onCreateView(layoutInflater, viewGroup, bundle);
            // The title bar belongs to the host Activity. The listeners set below replace any that
            // were set on it before.
            this.titleBar = ((BaseFragmentActivity) this.attachedActivity).titleBar;
            this.titleBar.setRightImageBtnVisible(true);
            this.titleBar.setSecondLeftImageBtn(R.drawable.ic_search);
            this.titleBar.setSecondLeftImageBtnVisible(true);
            this.titleBar.setSecondRightImageBtn(R.drawable.ic_match_album_mine);
            this.titleBar.setSecondRightImageBtnVisible(true);
            // Opens the new-album editor with an Album that carries only matchId; logged-out users
            // are sent to login instead.
            this.titleBar.setOnRightImageBtnClickedListener(new CustomTitleBar.RightImageBtnClickedListener() {
                @Override
                public final void onRightImageBtnClicked(View view) {
                    if (MyApplication.getInstance().loggedIn) {
                        Intent intent = new Intent(AlbumListFragment.this.activity, NewEditMatchAlbumActivity.class);
                        Album album = new Album();
                        album.matchId = AlbumListFragment.this.matchId;
                        intent.putExtra("album", album);
                        AlbumListFragment.this.startActivity(intent);
                    } else {
                        IntentFactory.openLogin(AlbumListFragment.this.activity);
                    }
                }
            });
            // Flips between the user's own photos and everyone's, then reloads from page one. The
            // current sortKey and searchKey are kept, and "creator" is added only when switching
            // to own photos. Logged-out users get a toast and the login screen, and the filter
            // stays unchanged.
            this.titleBar.setOnRightSecondImageBtnClickedListener(new CustomTitleBar.RightSecondImageBtnClickedListener() {
                @Override
                public final void onRightSecondImageBtnClicked() {
                    if (AlbumListFragment.this.app.loggedIn) {
                        AlbumListFragment.this.onlyMine = !AlbumListFragment.this.onlyMine;
                        if (AlbumListFragment.this.onlyMine) {
                            AlbumListFragment.this.titleBar.setSecondRightImageBtn(R.drawable.ic_match_album_all);
                            ToastUtils.showLongToast("只看自己的");
                            AlbumListFragment.this.paging.reset();
                            AlbumListFragment.this.params = new HashMap<>();
                            AlbumListFragment.this.params.put("matchId", AlbumListFragment.this.matchId);
                            AlbumListFragment.this.params.put("sortKey", AlbumListFragment.this.sortKey);
                            AlbumListFragment.this.params.put("key", AlbumListFragment.this.searchKey);
                            AlbumListFragment.this.params.put("creator", AlbumListFragment.this.app.userId);
                            // showSharePopup serves here as a progress message; onData and
                            // onNoNetwork dismiss it when the reply arrives.
                            AlbumListFragment.this.showSharePopup("查看自己发布的照片", false);
                            // The last argument is true wherever paging was just reset (tabs,
                            // toggle, search, pull-to-refresh, first-page retry) and false for
                            // load-more.
                            AlbumListFragment.this.requestPost("/match/album/pics", "/match/album/pics", AlbumListFragment.this.params, AlbumListFragment.this.paging, true);
                        } else {
                            AlbumListFragment.this.titleBar.setSecondRightImageBtn(R.drawable.ic_match_album_mine);
                            ToastUtils.showLongToast("看所有人的");
                            AlbumListFragment.this.paging.reset();
                            AlbumListFragment.this.params = new HashMap<>();
                            AlbumListFragment.this.params.put("matchId", AlbumListFragment.this.matchId);
                            AlbumListFragment.this.params.put("sortKey", AlbumListFragment.this.sortKey);
                            AlbumListFragment.this.params.put("key", AlbumListFragment.this.searchKey);
                            AlbumListFragment.this.showSharePopup("查看所有人发布的照片", false);
                            AlbumListFragment.this.requestPost("/match/album/pics", "/match/album/pics", AlbumListFragment.this.params, AlbumListFragment.this.paging, true);
                        }
                    } else {
                        ToastUtils.showShortToast("请先登录");
                        IntentFactory.openLogin(AlbumListFragment.this.activity);
                    }
                }
            });
            // The loading view shown here is hidden 500 ms after the first album reply in onData.
            this.contentView = View.inflate(this.activity, R.layout.album_recycler_view_activity, null);
            showContent(this.contentView);
            showLoading();
            this.recyclerView = (RecyclerView) this.contentView.findViewById(R.id.rv_list);
            this.sortMenu = (LinearLayout) this.contentView.findViewById(R.id.ll_sort_menu);
            this.sortByTimeBtn = (LinearLayout) this.contentView.findViewById(R.id.ll_btn_sort_by_time);
            this.sortByPraiseBtn = (LinearLayout) this.contentView.findViewById(R.id.ll_btn_sort_by_praise);
            this.sortByCommentBtn = (LinearLayout) this.contentView.findViewById(R.id.ll_btn_sort_by_comment);
            this.sortByCreatorBtn = (LinearLayout) this.contentView.findViewById(R.id.ll_btn_sort_by_creator);
            this.sortByTimeText = (TextView) this.contentView.findViewById(R.id.tv_sort_by_time);
            this.sortByPraiseText = (TextView) this.contentView.findViewById(R.id.tv_sort_by_praise);
            this.sortByCommentText = (TextView) this.contentView.findViewById(R.id.tv_sort_by_comment);
            // Matches the initial sortKey "0" so the time tab is highlighted before any click.
            highlightSortTab("0");
            // The three sort tabs differ only in key and message. Tapping the tab that is already
            // active still resets paging and reloads.
            this.sortByTimeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AlbumListFragment.this.sortKey = "0";
                    AlbumListFragment.this.highlightSortTab("0");
                    AlbumListFragment.this.paging.reset();
                    AlbumListFragment.this.params = new HashMap<>();
                    AlbumListFragment.this.params.put("matchId", AlbumListFragment.this.matchId);
                    AlbumListFragment.this.params.put("sortKey", AlbumListFragment.this.sortKey);
                    AlbumListFragment.this.params.put("key", AlbumListFragment.this.searchKey);
                    if (AlbumListFragment.this.onlyMine) {
                        AlbumListFragment.this.params.put("creator", AlbumListFragment.this.app.userId);
                    }
                    AlbumListFragment.this.showSharePopup("正在按时间排序", false);
                    AlbumListFragment.this.requestPost("/match/album/pics", "/match/album/pics", AlbumListFragment.this.params, AlbumListFragment.this.paging, true);
                }
            });
            this.sortByPraiseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AlbumListFragment.this.sortKey = "1";
                    AlbumListFragment.this.highlightSortTab("1");
                    AlbumListFragment.this.paging.reset();
                    AlbumListFragment.this.params = new HashMap<>();
                    AlbumListFragment.this.params.put("matchId", AlbumListFragment.this.matchId);
                    AlbumListFragment.this.params.put("sortKey", AlbumListFragment.this.sortKey);
                    AlbumListFragment.this.params.put("key", AlbumListFragment.this.searchKey);
                    if (AlbumListFragment.this.onlyMine) {
                        AlbumListFragment.this.params.put("creator", AlbumListFragment.this.app.userId);
                    }
                    AlbumListFragment.this.showSharePopup("正在按点赞数排序", false);
                    AlbumListFragment.this.requestPost("/match/album/pics", "/match/album/pics", AlbumListFragment.this.params, AlbumListFragment.this.paging, true);
                }
            });
            this.sortByCommentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AlbumListFragment.this.sortKey = "2";
                    AlbumListFragment.this.highlightSortTab("2");
                    AlbumListFragment.this.paging.reset();
                    AlbumListFragment.this.params = new HashMap<>();
                    AlbumListFragment.this.params.put("matchId", AlbumListFragment.this.matchId);
                    AlbumListFragment.this.params.put("sortKey", AlbumListFragment.this.sortKey);
                    AlbumListFragment.this.params.put("key", AlbumListFragment.this.searchKey);
                    if (AlbumListFragment.this.onlyMine) {
                        AlbumListFragment.this.params.put("creator", AlbumListFragment.this.app.userId);
                    }
                    AlbumListFragment.this.showSharePopup("正在按评论数排序", false);
                    AlbumListFragment.this.requestPost("/match/album/pics", "/match/album/pics", AlbumListFragment.this.params, AlbumListFragment.this.paging, true);
                }
            });
            // Opens the ranking screen for this match and leaves the list and filters unchanged.
            this.sortByCreatorBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Intent intent = new Intent(AlbumListFragment.this.activity, MatchAlbumRankingTabActivity.class);
                    intent.putExtra("matchId", AlbumListFragment.this.matchId);
                    AlbumListFragment.this.startActivity(intent);
                }
            });
            this.titleBar.setOnLeftSecondImageBtnClickedListener(new CustomTitleBar.LeftSecondImageBtnClickedListener() {
                @Override
                public final void onLeftSecondImageBtnClicked() {
                    AlbumListFragment.this.titleBar.showSearchPanel();
                }
            });
            // The term is stored so later tab, toggle and refresh reloads keep it. An empty term
            // is sent as is and leaves searchKey empty, so a later close does not reload.
            this.titleBar.setOnSearchBarBtnsClickedListener(new CustomTitleBar.SearchBarBtnsClickedListener() {
                @Override
                public final void onSearch(String searchTerm) {
                    AlbumListFragment.this.searchKey = searchTerm;
                    AlbumListFragment.this.paging.reset();
                    AlbumListFragment.this.params = new HashMap<>();
                    AlbumListFragment.this.params.put("matchId", AlbumListFragment.this.matchId);
                    AlbumListFragment.this.params.put("sortKey", AlbumListFragment.this.sortKey);
                    AlbumListFragment.this.params.put("key", searchTerm);
                    if (AlbumListFragment.this.onlyMine) {
                        AlbumListFragment.this.params.put("creator", AlbumListFragment.this.app.userId);
                    }
                    AlbumListFragment.this.showSharePopup("正在搜索照片", false);
                    AlbumListFragment.this.requestPost("/match/album/pics", "/match/album/pics", AlbumListFragment.this.params, AlbumListFragment.this.paging, true);
                }

                @Override
                public final void onSearchClosed() {
                    // Closing the search reloads only if a search was active. The rebuilt params
                    // keep the current sort and the "only mine" filter.
                    if (StringUtils.isNotEmpty(AlbumListFragment.this.searchKey)) {
                        AlbumListFragment.this.searchKey = "";
                        AlbumListFragment.this.titleBar.clearSearchKeyword();
                        AlbumListFragment.this.params = new HashMap<>();
                        AlbumListFragment.this.params.put("matchId", AlbumListFragment.this.matchId);
                        AlbumListFragment.this.params.put("sortKey", AlbumListFragment.this.sortKey);
                        AlbumListFragment.this.params.put("key", AlbumListFragment.this.searchKey);
                        if (AlbumListFragment.this.onlyMine) {
                            AlbumListFragment.this.params.put("creator", AlbumListFragment.this.app.userId);
                        }
                        // Paging is not reset here because autoRefresh runs onRefreshBegin, which
                        // resets it before requesting.
                        AlbumListFragment.this.ptrFrame.autoRefresh(true);
                    }
                }
            });
            // Collects the names of all selected photos and asks "/sharePic" for share content.
            // Nothing is sent when no photo is selected or the user is logged out.
            this.titleBar.setOnShareBarBtnsClickedListener(new CustomTitleBar.ShareBarBtnsClickedListener() {
                @Override
                public final void onShareConfirmed() {
                    if (MyApplication.getInstance().loggedIn) {
                        Map<String, String> hashMap = new HashMap<>();
                        hashMap.put("matchId", AlbumListFragment.this.matchId);
                        ArrayList arrayList = new ArrayList<>();
                        for (Photo photo : AlbumListFragment.this.photos) {
                            if (photo.selected) {
                                arrayList.add(photo.picName);
                            }
                        }
                        if (arrayList.size() > 0) {
                            // strip the brackets from the list's string form
                            String picNames = arrayList.toString();
                            // For example, a list of "a" and "b" prints as "[a, b]" and is sent as
                            // "a, b", so the names are separated by a comma and a space.
                            hashMap.put("picNames", picNames.substring(0, picNames.length() - 1).substring(1));
                            AlbumListFragment.this.showSharePopup("正在获取分享内容", false);
                            AlbumListFragment.this.requestPost("/sharePic", "/sharePic", hashMap, null, false);
                        } else {
                            ToastUtils.showShortToast("请选择一些照片以分享");
                        }
                    } else {
                        ToastUtils.showShortToast("请先登录");
                        IntentFactory.openLogin(AlbumListFragment.this.activity);
                    }
                }

                @Override
                public final void onShareCancelled() {
                    // Leaves share mode without any request.
                    AlbumListFragment.this.exitShareMode();
                }
            });
            // Two spans laid out in vertical orientation (StaggeredGridLayoutManager.VERTICAL is
            // 1).
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, 1);
            this.recyclerView.setLayoutManager(staggeredGridLayoutManager);
            this.adapter = new AlbumAdapter(this.activity, this.photos);
            this.recyclerView.setAdapter(this.adapter);
            this.adapter.itemClickListener = new AlbumAdapter.PositionClickListener() {
                @Override
                public final void onItemClick(int position) {
                    Intent intent = new Intent(AlbumListFragment.this.activity, NewAlbumImageBrowseActivity.class);
                    // Passes the whole loaded list with the tapped index, so the browser starts at
                    // that photo.
                    intent.putExtra("extra_images", AlbumListFragment.this.photos);
                    intent.putExtra("extra_index", position);
                    AlbumListFragment.this.activity.startActivity(intent);
                }
            };
            this.adapter.actionListener = new AlbumAdapter.ActionListener() {
                @Override
                public final void onPraise(Photo photo) {
                    // praised and praiseCount are not touched here; they change in
                    // onEvent(PraiseChangedEvent).
                    if (AlbumListFragment.this.app.loggedIn) {
                        Map<String, String> hashMap = new HashMap<>();
                        hashMap.put("ownerId", photo.picName);
                        hashMap.put("ownerType", "23");
                        if (!photo.praised) {
                            AlbumListFragment.this.requestPost("/praise", "/praise", hashMap, null, false);
                        } else {
                            AlbumListFragment.this.requestPost("/cancelPraise", "/cancelPraise", hashMap, null, false);
                        }
                    } else {
                        IntentFactory.openLogin(AlbumListFragment.this.activity);
                    }
                }

                @Override
                public final void onComment(Photo photo) {
                    // Opens the comment list for the photo's name and slides it in from the right
                    // over a fade-out.
                    IntentFactory.openCommentList(AlbumListFragment.this.activity, photo.picName, 23);
                    AlbumListFragment.this.attachedActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
                }

                @Override
                public final void onShare(Photo photo) {
                    AlbumListFragment.this.inShareMode = true;
                    // The sort menu stays GONE for the whole of share mode.
                    // exitShareMode sets it back to VISIBLE.
                    AlbumListFragment.this.sortMenu.setVisibility(View.GONE);
                    AlbumListFragment.this.titleBar.showSharePanel();
                    // The title is hard-coded to one because only the tapped photo is marked here.
                    AlbumListFragment.this.titleBar.setShareTitle("已选择 1 张照片");
                    photo.selected = true;
                    AlbumListFragment.this.adapter.selectionMode = true;
                    AlbumListFragment.this.adapter.notifyDataSetChanged();
                }

                // Toggles one photo, then recounts across the whole list instead of keeping a
                // running total. For example, with 2 selected, tapping an unselected photo makes 3
                // and the title shows 3; at 0 the title asks the user to pick photos.
                @Override
                public final void onChoose(Photo photo) {
                    int selectedCount = 0;
                    photo.selected = !photo.selected;
                    AlbumListFragment.this.adapter.notifyDataSetChanged();
                    for (Iterator iterator = AlbumListFragment.this.photos.iterator(); iterator.hasNext();) {
                        Photo item = (Photo) iterator.next();
                        if (item.selected) {
                            selectedCount++;
                        }
                    }
                    if (selectedCount > 0) {
                        AlbumListFragment.this.titleBar.setShareTitle("已选择 " + selectedCount + " 张照片");
                    } else {
                        AlbumListFragment.this.titleBar.setShareTitle("请选择图片以分享");
                    }
                }
            };
            // The header is full width (-1) and wrap-content high (-2) with 15 dp of vertical
            // padding. The content stays pinned while the header pulls down, closing takes 100 ms,
            // and the spinner shows for at least 600 ms.
            this.ptrFrame = (PtrFrameLayout) this.contentView.findViewById(R.id.material_style_ptr_frame);
            MaterialHeader materialHeader = new MaterialHeader(this.activity);
            materialHeader.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
            materialHeader.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0f), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0f));
            materialHeader.setPtrFrameLayout(this.ptrFrame);
            this.ptrFrame.setPinContent(true);
            this.ptrFrame.setDurationToClose(100);
            this.ptrFrame.setDurationToCloseHeader(100);
            this.ptrFrame.setLoadingMinTime(600);
            this.ptrFrame.setHeaderView(materialHeader);
            this.ptrFrame.addPtrUIHandler(materialHeader);
            // A refresh always restarts at page one with the current params. Pulling is allowed
            // only when the RecyclerView is scrolled to its top.
            this.ptrFrame.setPtrHandler(new PtrHandler() {
                @Override
                public final void onRefreshBegin(PtrFrameLayout frame) {
                    AlbumListFragment.this.paging.reset();
                    AlbumListFragment.this.requestPost("/match/album/pics", "/match/album/pics", AlbumListFragment.this.params, AlbumListFragment.this.paging, true);
                }

                @Override
                public final boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, AlbumListFragment.this.recyclerView, header);
                }
            });
            this.loadMoreContainer = (RVLoadMoreListViewContainer) this.contentView.findViewById(R.id.load_more_list_view_container);
            // Load-more does not reset paging, so it continues from where the last reply left the
            // cursor.
            this.loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
                @Override
                public final void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
                    AlbumListFragment.this.requestPost("/match/album/pics", "/match/album/pics", AlbumListFragment.this.params, AlbumListFragment.this.paging, false);
                }
            });
            this.loadMoreContainer.setLoadMoreUIHandler(new LoadMoreFooter(this.activity));
            // Keeps the footer hidden during first-page loads; the pull-to-refresh header and
            // loading view cover those.
            this.loadMoreContainer.setShowLoadingForFirstPage(false);
            // The only album call that does not go through requestPost. onCacheLoaded handles its
            // url by recording the cache flag and starting a pull-to-refresh.
            request("/match/album/pics", this.params, this.paging, 300);
        } else {
            // A View can have only one parent, so the cached root is detached from its old
            // container before being returned. Adding it to a new one otherwise throws
            // IllegalStateException.
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }
        }
        return this.rootView;
    }

    /**
     * Called on share cancel and on share result or cancel from the share panel. It clears every
     * photo's selected flag, so the next share mode starts with nothing selected.
     */
    public final void exitShareMode() {
        this.inShareMode = false;
        this.titleBar.hideSharePanel();
        this.titleBar.setShareTitle("");
        this.sortMenu.setVisibility(View.VISIBLE);
        this.adapter.selectionMode = false;
        Iterator<Photo> iterator = this.photos.iterator();
        while (iterator.hasNext()) {
            iterator.next().selected = false;
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * hasCache records whether the base class reported cached data. onNoNetwork reads it to decide
     * whether a failed first page shows the failure screen. The auto refresh then fetches page one
     * from the network.
     */
    @Override
    public final void onCacheLoaded(String url, boolean cached) {
        switch (url) {
            case "/match/album/pics":
                this.hasCache = cached;
                this.ptrFrame.autoRefresh(true);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onData(String url, ApiResult apiResult, JSONArray dataArray, Paging resultPaging) throws JSONException {
        boolean animateHide = true;
        switch (url) {
            case "/match/album/pics":
                {
                    // Runs on every album reply, whatever the code, so the loading view never
                    // stays up after a response.
                    this.rootView.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            AlbumListFragment.this.hideLoading();
                        }
                    }, 500L);
                    dismissSharePopup();
                    // Only code 30001 changes the list. Any other code leaves the photos as they
                    // are, but the load-more footer and refresh header are still finished below.
                    switch (apiResult.code) {
                        case 30001:
                            try {
                                // A null paging or a refresh reply replaces the list and scrolls
                                // to the top; any other reply appends. The share title is also
                                // reset, because the selected photos are cleared with the list.
                                if (resultPaging == null || resultPaging.isRefresh) {
                                    this.titleBar.setShareTitle("请选择图片以分享");
                                    this.photos.clear();
                                    this.recyclerView.scrollToPosition(0);
                                }
                                // An empty page after a non-empty list changes nothing and shows
                                // no toast; the toasts below appear only when the list ends up
                                // empty.
                                if (dataArray.length() > 0) {
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        this.photos.add(new Photo(dataArray.getJSONObject(i)));
                                    }
                                    this.adapter.notifyDataSetChanged();
                                    break;
                                }
                                if (this.photos.size() == 0) {
                                    this.adapter.notifyDataSetChanged();
                                    if (StringUtils.isNotEmpty(this.searchKey)) {
                                        ToastUtils.showShortToast("没有所搜到相关照片");
                                        break;
                                    }
                                    ToastUtils.showShortToast("还没有上传照片哦");
                                }
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        default:
                            break;
                    }
                    // Arguments are: empty page, more pages available, and animate. Only appended
                    // pages animate the footer away. For example, a refresh returning 20 photos
                    // with isEnd false passes false, true, false, which hides the footer at once.
                    this.loadMoreContainer.loadMoreFinish(dataArray.length() == 0, resultPaging != null && !resultPaging.isEnd, resultPaging == null || resultPaging.isRefresh ? false : animateHide);
                    this.ptrFrame.refreshComplete();
                    return;
                }
            // Success needs no work here because praise state changes arrive through
            // PraiseChangedEvent. 20007 sends the user to login, and any other code shows the
            // server message.
            case "/praise":
                switch (apiResult.code) {
                    case 20007:
                        IntentFactory.openLogin(this.activity);
                        return;
                    case 30001:
                        return;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        return;
                }
            case "/cancelPraise":
                switch (apiResult.code) {
                    case 20007:
                        IntentFactory.openLogin(this.activity);
                        return;
                    case 30001:
                        return;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        return;
                }
            // Opens RewardActivity with the first data element as a JSON string plus
            // rewardOwnerId. FLAG_ACTIVITY_NEW_TASK is added before starting.
            case "/reward":
                dismissSharePopup();
                switch (apiResult.code) {
                    case 30001:
                        JSONObject rewardData = dataArray.getJSONObject(0);
                        Intent intent = new Intent(this.activity, RewardActivity.class);
                        intent.putExtra("data", rewardData.toString());
                        intent.putExtra("ownerId", this.rewardOwnerId);
                        intent.putExtra("targetType", "23");
                        intent.putExtra("recordType", "24");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        this.attachedActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        return;
                    default:
                        ToastUtils.showLongToast(apiResult.message);
                        return;
                }
            // Builds ShareInfo from the first data element and offers four targets. A finished or
            // cancelled share leaves share mode; an error leaves it on with the selection kept.
            case "/sharePic":
                dismissSharePopup();
                switch (apiResult.code) {
                    case 20007:
                        ToastUtils.showShortToast("请先登录");
                        IntentFactory.openLogin(this.activity);
                        return;
                    case 30001:
                        ShareInfo shareInfo = new ShareInfo(dataArray.getJSONObject(0));
                        share(new UMShareListener() {
                            @Override
                            public final void onResult(SHARE_MEDIA share_media) {
                                AlbumListFragment.this.exitShareMode();
                            }

                            @Override
                            public final void onError(SHARE_MEDIA share_media, Throwable throwable) {
                            }

                            @Override
                            public final void onCancel(SHARE_MEDIA share_media) {
                                AlbumListFragment.this.exitShareMode();
                            }
                        }, shareInfo, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
                        return;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Without a network, a first-page load (startIndex 0) shows the failure screen only when no
     * cache was reported, so cached photos stay visible. A failed later page keeps the list and
     * shows a retry message in the footer. The refresh header is finished in every case.
     */
    @Override
    public final void onNoNetwork(String url) {
        switch (url) {
            case "/match/album/pics":
                dismissSharePopup();
                if (this.paging.startIndex == 0) {
                    if (!this.hasCache) {
                        // The retry resends with paging unchanged, which is still at the first
                        // page, and shows the loading view again.
                        showLoadFailed().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                AlbumListFragment.this.hideLoadFailed();
                                AlbumListFragment.this.showLoading();
                                AlbumListFragment.this.requestPost("/match/album/pics", "/match/album/pics", AlbumListFragment.this.params, AlbumListFragment.this.paging, true);
                            }
                        });
                    }
                    // The animate argument false makes LoadMoreFooter.onLoadFinish hide the footer
                    // immediately.
                    this.loadMoreContainer.loadMoreFinish(true, false, false);
                } else {
                    // The footer is first finished with animation, then the retry text is passed
                    // to the container through loadMoreError.
                    this.loadMoreContainer.loadMoreFinish(true, false, true);
                    this.loadMoreContainer.loadMoreError("点击重新加载");
                }
                this.ptrFrame.refreshComplete();
                return;
            case "/reward":
                dismissSharePopup();
                return;
            case "/sharePic":
                dismissSharePopup();
                return;
            default:
                return;
        }
    }

    /**
     * Pairs with the register call in onCreate; leaving it out would keep this fragment subscribed
     * after destruction.
     */
    @Override
    public final void onDestroy() {
        this.eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Drives a footer that floats over the bottom of the Activity. Each state method sets its
     * visibility, text and click action, and animatorSet holds the last started animation. The
     * jumping ellipsis started in onLoading is stopped by each of the other three methods.
     */
    private final class LoadMoreFooter implements LoadMoreUIHandler {
        private AnimatorSet animatorSet;
        private JumpingBeans jumpingBeans;
        private Context context;
        private View footerView;
        private TextView infoText;

        public LoadMoreFooter(Context context) {
            this.context = context;
            this.footerView = View.inflate(this.context, R.layout.recycler_view_footer, null);
            this.infoText = (TextView) this.footerView.findViewById(R.id.tv_info);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM;
            this.footerView.setLayoutParams(layoutParams);
            this.footerView.setVisibility(View.GONE);
            // The footer is added to the activity's content view rather than to the list. Gravity
            // BOTTOM, so it floats over the photos at the bottom edge, full width and
            // wrap-content high. It starts GONE.
            AlbumListFragment.this.attachedActivity.addContentView(this.footerView, this.footerView.getLayoutParams());
        }

        /**
         * Slides the footer up by its own height while fading it in over 100 ms. On the first call
         * the footer was never laid out, so its height is 0 and only the fade is visible.
         */
        @Override
        public final void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            this.footerView.setVisibility(View.VISIBLE);
            this.infoText.setText("正在加载更多照片");
            this.jumpingBeans = JumpingBeans.with(this.infoText).appendEllipsis().build();
            ObjectAnimator translation = ObjectAnimator.ofFloat(this.footerView, "translationY", new float[]{this.footerView.getHeight(), 0.0F});
            ObjectAnimator alpha = ObjectAnimator.ofFloat(this.footerView, "alpha", new float[]{0.0F, 1.0F});
            this.animatorSet = new AnimatorSet();
            this.animatorSet.playTogether(translation, alpha);
            this.animatorSet.setDuration(100L);
            this.animatorSet.setInterpolator(new DecelerateInterpolator());
            this.animatorSet.start();
        }

        /**
         * With animate, the footer slides down and fades out over 300 ms. It stays VISIBLE but
         * ends fully transparent. Without animate, it is hidden at once.
         */
        @Override
        public final void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean empty, boolean hasMore, boolean animate) {
            if (this.jumpingBeans != null) {
                this.jumpingBeans.stop();
            }
            if (animate) {
                this.footerView.setVisibility(View.VISIBLE);
                ObjectAnimator translation = ObjectAnimator.ofFloat(this.footerView, "translationY", new float[]{0.0F, this.footerView.getHeight()});
                ObjectAnimator alpha = ObjectAnimator.ofFloat(this.footerView, "alpha", new float[]{1.0F, 0.0F});
                this.animatorSet = new AnimatorSet();
                this.animatorSet.playTogether(translation, alpha);
                this.animatorSet.setDuration(300L);
                this.animatorSet.setInterpolator(new AccelerateInterpolator());
                this.animatorSet.start();
            } else {
                this.footerView.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the retry text. Tapping requests the next page without resetting paging and,
         * unlike onLoadError, without first showing the loading state.
         */
        @Override
        public final void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            if (this.jumpingBeans != null) {
                this.jumpingBeans.stop();
            }
            this.footerView.setVisibility(View.VISIBLE);
            this.infoText.setText("点击重新加载");
            this.footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AlbumListFragment.this.requestPost("/match/album/pics", "/match/album/pics", AlbumListFragment.this.params, AlbumListFragment.this.paging, false);
                }
            });
        }

        /**
         * Shows the given message and makes a tap first switch to the loading state, then request
         * the next page. Any running animation is cancelled before the slide-in, so a hide
         * animation still in progress does not end up overriding it.
         */
        @Override
        public final void onLoadError(in.srain.cube.views.loadmore_recyclerview.LoadMoreContainer container, String message) {
            if (this.jumpingBeans != null) {
                this.jumpingBeans.stop();
            }
            this.footerView.setVisibility(View.VISIBLE);
            this.infoText.setText(message);
            this.footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    LoadMoreFooter.this.onLoading(container);
                    AlbumListFragment.this.requestPost("/match/album/pics", "/match/album/pics", AlbumListFragment.this.params, AlbumListFragment.this.paging, false);
                }
            });
            ObjectAnimator translation = ObjectAnimator.ofFloat(this.footerView, "translationY", new float[]{this.footerView.getHeight(), 0.0F});
            ObjectAnimator alpha = ObjectAnimator.ofFloat(this.footerView, "alpha", new float[]{0.0F, 1.0F});
            if (this.animatorSet != null) {
                this.animatorSet.cancel();
            }
            this.animatorSet = new AnimatorSet();
            this.animatorSet.playTogether(translation, alpha);
            this.animatorSet.setDuration(100L);
            this.animatorSet.setInterpolator(new DecelerateInterpolator());
            this.animatorSet.start();
        }
    }
}
