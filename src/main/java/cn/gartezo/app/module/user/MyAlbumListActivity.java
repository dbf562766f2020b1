/*
 * Shows the signed-in user's albums in a swipe-to-delete list, with pull-to-refresh and load-more
 * paging, and opens the detail screen that matches each album's kind. onCreate wires the views and
 * issues the first "/albums/my" request. onCacheLoaded then schedules a pull-to-refresh, whose
 * handler resets paging and fetches from the start. All server answers come back through onData,
 * keyed by api path; onNoNetwork covers failures. The albums list and the paging object are shared
 * by the adapter, the refresh and load-more handlers, the footer's retry click and the delete
 * listener. Posted AlbumChangedEvents re-run the refresh path through the EventBus registration
 * held between onCreate and onDestroy.
 */
package cn.gartezo.app.module.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Team;
import cn.gartezo.app.model.event.AlbumChangedEvent;
import cn.gartezo.app.module.activity_and_match.ActivityMatchAlbumDetailActivity;
import cn.gartezo.app.module.album.AlbumEditActivity;
import cn.gartezo.app.module.image.AlbumListAdapter;
import cn.gartezo.app.module.image.NewPersonalMatchAlbumActivity;
import cn.gartezo.app.module.topic.NewTopicAlbumRemarkActivity;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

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
 * The base class drives the lifecycle: requests go out through sendRequest, sendGetRequest and
 * sendPostRequest, and results return through the overridden onCacheLoaded, onData and
 * onNoNetwork.
 */
public class MyAlbumListActivity extends BaseActivity {
    /**
     * Runs on the main thread because the handler reaches the pull-to-refresh frame; any posted
     * AlbumChangedEvent repeats the step taken after the "/albums/my" cache load, with isNewData false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final AlbumChangedEvent event) {
        onCacheLoaded("/albums/my", false);
    }

    private SwipeMenuListView listView;

    /**
     * This same list instance is handed to AlbumListAdapter, so every add, clear or remove here,
     * followed by notifyDataSetChanged, is what the screen shows; row positions from clicks and
     * swipes index straight into it.
     */
    private List<Album> albums = new ArrayList<Album>();
    private AlbumListAdapter adapter;
    /**
     * A single Paging object is shared by refresh, load more, the footer retry and delete; refresh
     * resets it, and the other callers pass it on as it stands.
     */
    private Paging paging = new Paging();
    private PtrFrameLayout ptrFrame;
    private LoadMoreListViewContainer loadMoreContainer;
    private AlbumListFooterView footer;
    private EventBus eventBus;

    @Override
    public final String getPageName() {
        return MyAlbumListActivity.class.getSimpleName();
    }

    private CustomTitleBar pageTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableGuideOverlay();
        // Registration here is paired with unregister in onDestroy; onEvent touches ptrFrame, so
        // it must not run after the activity is gone.
        this.eventBus = EventBus.getDefault();
        this.eventBus.register(this);
        this.pageTitleBar = this.titleBar;

        setContentFromLayout(R.layout.album_list);

        this.pageTitleBar.setTitle(R.string.my_album);
        this.pageTitleBar.setRightImageBtn(R.drawable.ic_plus_big);
        this.pageTitleBar.setOnRightImageBtnClickedListener(new CustomTitleBar.RightImageBtnClickedListener() {
            @Override
            public final void onRightImageBtnClicked(View v) {
                // Adding an album requires a login; without one the plus button only opens the
                // login screen.
                if (MyApplication.getInstance().loggedIn) {
                    Intent intent = new Intent(MyAlbumListActivity.this.context, AlbumEditActivity.class);
                    MyAlbumListActivity.this.startActivity(intent);

                } else {
                    IntentFactory.openLogin(MyAlbumListActivity.this.context);
                }
            }
        });

        this.listView = (SwipeMenuListView) findViewById(R.id.swlv_album);

        // The adapter is built before the list gets it at the end of onCreate, after the refresh
        // and load-more containers are set up.
        this.adapter = new AlbumListAdapter(this.context, this.albums);
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public final void create(final SwipeMenu menu) {
                // The menu has exactly one item, which is why AlbumSwipeDeleteListener acts only
                // on index 0.
                SwipeMenuItem item = new SwipeMenuItem(
                        MyAlbumListActivity.this.context);
                item.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                item.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90));
                item.setTitle("删除");
                item.setTitleSize(17);
                item.setTitleColor(Color.WHITE);
                menu.addMenuItem(item);
            }
        };
        this.listView.setMenuCreator(creator);
        this.listView.setOnMenuItemClickListener(new AlbumSwipeDeleteListener());
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // position is used directly as an index into albums, which holds only while the list
                // has no header views, since headers shift row positions.
                Album album = MyAlbumListActivity.this.albums.get(position);
                // matchId is checked first, so an album carrying both a matchId and an activityId
                // opens the personal match album screen, not the activity one.
                if (StringUtils.isNotEmpty(album.matchId)) {
                    Intent intent = new Intent(MyAlbumListActivity.this.context, NewPersonalMatchAlbumActivity.class);
                    intent.putExtra("creator", album.creatorId);
                    intent.putExtra("matchId", album.matchId);
                    intent.putExtra("nickName", album.creatorNickName);
                    MyAlbumListActivity.this.startActivity(intent);
                } else if (StringUtils.isNotEmpty(album.activityId)) {
                    Intent intent = new Intent(MyAlbumListActivity.this.context, ActivityMatchAlbumDetailActivity.class);
                    intent.putExtra("albumId", album.id);
                    intent.putExtra("type", 2);
                    MyAlbumListActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(MyAlbumListActivity.this.context, NewTopicAlbumRemarkActivity.class);
                    intent.putExtra("resourceId", album.id);
                    intent.putExtra("type", 2);
                    MyAlbumListActivity.this.startActivity(intent);
                }
            }
        });

        this.ptrFrame = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        // header
        final MaterialHeader header = new MaterialHeader(this.context);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));
        header.setPtrFrameLayout(this.ptrFrame);
        // header end

        this.ptrFrame.setPinContent(true);
        this.ptrFrame.setDurationToClose(100);
        this.ptrFrame.setDurationToCloseHeader(100);
        // The refresh header stays up at least 600 ms and closes in 100 ms, so a fast reply does
        // not flash the header.
        this.ptrFrame.setLoadingMinTime(600);
        this.ptrFrame.setHeaderView(header);
        this.ptrFrame.addPtrUIHandler(header);
        this.ptrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public final void onRefreshBegin(PtrFrameLayout frame) {
                // Resetting first makes a pull fetch from the start; onData then sees
                // page.isRefresh and clears the old rows instead of appending.
                MyAlbumListActivity.this.paging.reset();
                sendGetRequest("/albums/my", "/albums/my", MyAlbumListActivity.this.paging,
                        true);
            }

            @Override
            public final boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull is allowed only when listView itself can't scroll further up, so a drag
                // mid-list scrolls rather than refreshes.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, MyAlbumListActivity.this.listView, header);
            }
        });

        this.loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        this.loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public final void onLoadMore(LoadMoreContainer container) {
                // Unlike refresh, the paging is not reset here, so the next page is appended to
                // albums.
                sendGetRequest("/albums/my", "/albums/my",
                        MyAlbumListActivity.this.paging, false);
            }
        });

        this.footer = new AlbumListFooterView(this.context);
        // The footer is both the visible load-more view and its state handler, so the container's
        // loading and finished callbacks land on it.
        this.loadMoreContainer.setLoadMoreView(footer);
        this.loadMoreContainer.setLoadMoreUIHandler(footer);

        this.listView.setAdapter(this.adapter);

        // This is the only request made in onCreate; the refresh that replaces its rows comes from
        // onCacheLoaded below.
        this.sendRequest("/albums/my", null,
                this.paging, 3600);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.eventBus.unregister(this);
    }

    @Override
    public final void onCacheLoaded(String api, boolean isNewData) {
        // isNewData is ignored, so every cache load for this api, and every AlbumChangedEvent
        // routed through onEvent, schedules a full refresh.
        if (api.equals("/albums/my")) {
            // autoRefresh puts the frame into its refreshing state, which calls onRefreshBegin
            // above; it is posted on ptrFrame with a 200 ms delay instead of being run inline.
            this.ptrFrame.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MyAlbumListActivity.this.ptrFrame.autoRefresh(false);
                }
            }, 200);
        }
    }

    @Override
    public final void onData(String api, final ApiResult apiResult,
            JSONArray arr, Paging page) throws JSONException {
        switch (api) {
            case "/albums/my":
                switch (apiResult.code) {
                    case 30001:
                        try {
                            // A null page or a refresh replaces the list; for example, 20 rows
                            // shown plus a load-more reply of 10 gives 30, while a refresh reply
                            // of 10 gives 10.
                            if (page == null || page.isRefresh)
                                this.albums.clear();

                            if (arr.length() > 0) {
                                for (int i = 0; i < arr.length(); i++) {
                                    this.albums.add(new Album(arr.getJSONObject(i)));
                                }
                            }
                            this.adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        break;
                }
                // The empty view is set whatever the result code was, whenever no albums remain
                // after the reply.
                if (this.albums.size() == 0) {
                    this.listView.setEmptyView(this.inflateEmptyContent());
                }
                // Runs for every result code: the first flag is whether this reply held no rows,
                // the second whether the page says more remain.
                this.loadMoreContainer.loadMoreFinish(
                        arr.length() == 0,
                        page != null && !page.isEnd);
                // Closes the refresh header for both refresh and load-more replies, since both
                // come through this case.
                this.ptrFrame.refreshComplete();
                break;
            case "/album/user/delete":
                switch (apiResult.code) {
                    case 30001:
                        // The page here is the shared paging that AlbumSwipeDeleteListener passed
                        // with the delete request; it is rewound only when the server answers
                        // 30001.
                        page.rewind();
                        ToastUtils.showShortToast(this.getString(R.string.delete_success));
                        break;
                    case 20007:
                        ToastUtils.showShortToast(apiResult.message);
                        // Code 20007 shows the server's message and then opens the login screen.
                        IntentFactory.openLogin(this.context);
                        break;
                    case 30004:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            case "/team/getMyCreateAndJoinTeams":
                switch (apiResult.code) {
                    case 30001:
                        // The loading popup is dismissed only on code 30001; other codes show the
                        // message and leave it as it is.
                        LoadingHelper.dismiss(this.loadingPopup);
                        List<Team> teams = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            teams.add(new Team(arr.getJSONObject(i)));
                        }
                        // The teams are parsed only to be counted: zero shows a toast, one or more
                        // opens AlbumEditActivity.
                        if (teams.size() == 0) {
                            ToastUtils.showShortToast("您还没有创建/加入一个团队");

                        } else {
                            Intent intent = new Intent(this.context, AlbumEditActivity.class);
                            this.startActivity(intent);

                        }
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
        }

    }

    @Override
    public final void onNoNetwork(String api) {
        // Dismissed for any api, since this method does not check which request failed.
        LoadingHelper.dismiss(this.loadingPopup);
        if (this.albums.size() == 0) {
            this.listView.setEmptyView(this.inflateEmptyContent());
        }
        // The load-more finish is reported before onLoadError, so the retry text and click
        // listener set there are the last state written to the footer.
        this.loadMoreContainer.loadMoreFinish(true, false);
        this.footer.onLoadError(this.loadMoreContainer, "网络不可用，点击重试");
        this.ptrFrame.refreshComplete();
    }

    /**
     * Footer under the list, reflecting load-more state; it reads albums.size() from the activity
     * to tell an empty account from a fully loaded one.
     */
    private final class AlbumListFooterView extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public AlbumListFooterView(Context context) {
            super(context);
            // The layout is inflated into this view itself, so footerText is found among its own
            // children.
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            this.footerText = (TextView) this.findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public final void onLoading(LoadMoreContainer container) {
            this.setVisibility(View.VISIBLE);
            // Each state method clears the click listener, so tapping the footer retries only
            // while the error text from onLoadError is showing.
            this.footerText.setOnClickListener(null);
            this.footerText.setText("正在加载我的相册");
            // JumpingBeans animates a trailing ellipsis on the loading text.
            JumpingBeans.with(this.footerText).appendEllipsis().build();
        }

        @Override
        public final void onLoadFinish(LoadMoreContainer container, boolean hasData, boolean hasError) {
            this.footerText.setOnClickListener(null);
            if (!hasError) {
                this.setVisibility(View.VISIBLE);
                if (hasData) {
                    // With hasData set, an empty albums list shows the no-albums text and a
                    // non-empty one the all-loaded text; with hasData clear, the all-loaded text
                    // is always shown.
                    if (MyAlbumListActivity.this.albums.size() == 0) {
                        this.footerText.setText("还没有相册哦~");
                    } else {
                        this.footerText.setText("已加载完所有相册");
                    }
                } else {
                    this.footerText.setText("已加载完所有相册");
                }
            } else {
                // INVISIBLE hides the text but keeps the footer's space in the layout.
                this.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public final void onWaitToLoadMore(LoadMoreContainer container) {
            this.footerText.setOnClickListener(null);
            this.setVisibility(View.VISIBLE);
            this.footerText.setText("点击加载更多相册");
        }

        /**
         * Not part of LoadMoreUIHandler; only onNoNetwork calls it. A tap switches the footer back
         * to loading and re-requests the next page with the current paging, not from the start.
         */
        public final void onLoadError(LoadMoreContainer frame, String text) {
            this.footerText.setText(text);
            this.footerText.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    onLoading(frame);
                    sendGetRequest("/albums/my", "/albums/my",
                            MyAlbumListActivity.this.paging, false);
                }
            });
        }
    }

    /**
     * Handles the single swipe-menu item: it sends the delete request and drops the row at once,
     * without waiting for the server's answer in onData.
     */
    private final class AlbumSwipeDeleteListener implements
            SwipeMenuListView.OnMenuItemClickListener {
        @Override
        public final boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

            // position indexes albums directly, as in the item click handler.
            Album album = MyAlbumListActivity.this.albums.get(position);
            switch (index) {
                case 0:
                    Map<String, String> params = new HashMap<>();
                    params.put("albumId", album.id);
                    // The shared paging is passed along, and the delete case in onData rewinds it
                    // on success.
                    sendPostRequest("/album/user/delete", "/album/user/delete", params,
                            MyAlbumListActivity.this.paging, false);
                    // Removal is by object rather than by position, so it removes this exact album
                    // from the shared list.
                    MyAlbumListActivity.this.albums.remove(album);
                    MyAlbumListActivity.this.adapter.notifyDataSetChanged();
                    break;
            }

            // Returning false lets SwipeMenuListView close the opened menu after the click.
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }
}
