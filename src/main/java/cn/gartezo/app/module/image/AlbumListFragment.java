/*
 * Shows a team's album list with pull-to-refresh, paged loading and, for managers, a
 * swipe-to-delete action. All setup happens once in onCreate: the request URL is picked from the
 * "type" argument, the views are inflated into rootView, and a first request is sent. onCreateView
 * only hands that same root back. Responses arrive through onData, onCacheLoaded and onNoNetwork.
 * List responses fill albums and settle the refresh header and the footer, while a delete response
 * posts an AlbumChangedEvent that this fragment receives, since it is registered on the default
 * EventBus from onCreate to onDestroy, and turns into a new pull-to-refresh.
 */
package cn.gartezo.app.module.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseContentFragment;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.AlbumChangedEvent;
import cn.gartezo.app.module.topic.NewTopicAlbumRemarkActivity;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;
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

public final class AlbumListFragment extends BaseContentFragment {


    /**
     * Set in onAttach and cleared in onDetach; its layout inflater builds rootView and every empty
     * view.
     */
    private Activity activity;

    /**
     * Backing list shared by the adapter, the item click, the swipe menu and the footer; no header
     * view is added to this list, so a list position indexes it directly.
     */
    private List<Album> albums = new ArrayList<Album>();
    private AlbumListAdapter adapter;
    private PtrFrameLayout refreshLayout;
    private LoadMoreListViewContainer loadMoreContainer;
    private AlbumLoadMoreFooter loadMoreFooter;
    /**
     * One paging cursor for all list requests: refresh resets it, while load-more and the footer
     * retry pass it on unchanged.
     */
    private Paging paging = new Paging();
    /**
     * Stays null unless the type argument is 1 or 2; every list request uses it and every list
     * response is matched against it.
     */
    private String albumUrl;
    private EventBus eventBus;
    /**
     * Read from the "hasManagementAuthority" argument, defaulting to false; the swipe delete menu
     * is attached only when it is true.
     */
    private boolean canManage = false;
    private String teamId;
    private View rootView;
    private int albumType;
    private SwipeMenuListView listView;

    /**
     * Receives AlbumChangedEvents; the delete branch of onData creates one. It reuses onCacheLoaded with
     * albumUrl, so the same delayed refreshLayout.autoRefresh(false) runs, and isEnd is ignored there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AlbumChangedEvent event) {
        onCacheLoaded(albumUrl, false);
    }

    @Override
    public String getPageName() {
        return "AlbumListFragment";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        // Unregistered in onDestroy, so delete results keep reaching onEvent for the whole life of
        // the fragment, including while it has no view.
        eventBus.register(this);
        Bundle bundle = this.getArguments();
        teamId = bundle.getString("teamId");
        albumType = bundle.getInt("type");
        canManage = bundle.getBoolean("hasManagementAuthority", false);
        // Type 1 requests "/team/albums" and type 2 "/team/albums/my", both with teamId appended
        // as a query parameter.
        switch (albumType) {
            case 1:
                albumUrl = ImageUrl.appendQuery("/team/albums", "teamId", teamId);
                break;
            case 2:
                albumUrl = ImageUrl.appendQuery("/team/albums/my", "teamId", teamId);
                break;
        }
        // The adapter, rootView and list are built here rather than in onCreateView, so they
        // outlive view recreation and keep their rows.
        adapter = new AlbumListAdapter(context, albums);
        rootView = activity.getLayoutInflater().inflate(R.layout.album_list, null);
        listView = (SwipeMenuListView) rootView.findViewById(R.id.swlv_album);
        // The menu gets exactly one item, a red delete button 90 dp wide, so AlbumMenuClickHandler
        // only has to handle index 0.
        if (canManage) {
            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                    deleteItem.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90.0F));
                    deleteItem.setTitle("删除");
                    deleteItem.setTitleSize(17);
                    deleteItem.setTitleColor(Color.WHITE);
                    menu.addMenuItem(deleteItem);
                }
            };
            listView.setMenuCreator(creator);
            listView.setOnMenuItemClickListener(new AlbumMenuClickHandler());
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Album album = albums.get(position);
                // Opens the remark screen for the tapped album, passing its id as resourceId
                // together with type 2.
                Intent intent = new Intent(context, NewTopicAlbumRemarkActivity.class);
                intent.putExtra("resourceId", album.id);
                intent.putExtra("type", 2);
                context.startActivity(intent);
            }
        });
        refreshLayout = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);

        // header
        final MaterialHeader header = new MaterialHeader(context);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, and only as tall as the header
        // itself.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));
        header.setPtrFrameLayout(refreshLayout);

        // Content stays pinned while the header is pulled, closing takes 100 ms, and the loading
        // state lasts at least 600 ms even when the response comes back sooner.
        refreshLayout.setPinContent(true);
        refreshLayout.setDurationToClose(100);
        refreshLayout.setDurationToCloseHeader(100);
        refreshLayout.setLoadingMinTime(600);
        refreshLayout.setHeaderView(header);
        // Also registered as a UI handler, so the header follows the pull and refresh states.
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull is tested against listView rather than the content view passed in, so a
                // refresh starts only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Resetting paging restarts from the first page; this call passes true where
                // load-more passes false.
                paging.reset();
                requestGet(albumUrl, albumUrl, paging, true);
            }
        });

        // load more container
        loadMoreContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                // Load-more hands over the same paging object that refresh resets, without
                // resetting it.
                requestGet(albumUrl, albumUrl, paging, false);
            }
        });
        // The footer is both the visible load-more view and the handler that switches its text
        // between the loading, finished, waiting and error states.
        loadMoreFooter = new AlbumLoadMoreFooter(context);
        loadMoreContainer.setLoadMoreView(loadMoreFooter);
        loadMoreContainer.setLoadMoreUIHandler(loadMoreFooter);
        listView.setAdapter(adapter);
        // The first load goes through request with a null tag and 3600 as the fourth argument;
        // when onCacheLoaded later reports albumUrl, an automatic refresh follows.
        request(albumUrl, null, paging, 1 * 60 * 60);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A view can have only one parent, so the cached rootView is detached from its previous
        // container before it is returned again; adding it while it is still attached would throw.
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onCacheLoaded(String url, boolean isEnd) {
        // Only albumUrl triggers this; after 200 ms, autoRefresh(false) drives the header as a
        // pull would, which leads to onRefreshBegin and a first-page request.
        if (url.equals(albumUrl)) {
            refreshLayout.postDelayed(new Runnable() {

                @Override
                public void run() {
                    refreshLayout.autoRefresh(false);
                }
            }, 200L);
        }
    }

    @Override
    public void onNoNetwork(String url) {
        // The url is not checked, so a delete sent without network also ends here.
        if (albums.size() == 0) {
            listView.setEmptyView(activity.getLayoutInflater().inflate(R.layout.empty_content, null));
        }
        // Reports an empty result with no more pages first; onLoadError then replaces the footer
        // text with the "点击重新加载" (tap to reload) notice and makes it tappable.
        loadMoreContainer.loadMoreFinish(true, false);
        loadMoreFooter.onLoadError(loadMoreContainer, "点击重新加载");
        refreshLayout.refreshComplete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onData(String url, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        // 30001 is the only code that changes the list; any other code still runs the empty-view,
        // footer and header-closing steps below.
        if (url.equals(albumUrl)) {
            switch (result.code) {
                case 30001:
                    // A parse error ends the loop. Rows added before it stay in the list, and the
                    // adapter is still notified of them.
                    try {
                        // The paging parameter hides the field here; a null Paging or one flagged
                        // isRefresh means the first page, so the old rows are dropped first.
                        if (paging == null || paging.isRefresh) {
                            albums.clear();
                            adapter.notifyDataSetChanged();
                        }
                        if (data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                Album album = new Album(data.getJSONObject(i));
                                albums.add(album);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
            if (albums.size() == 0) {
                listView.setEmptyView(activity.getLayoutInflater().inflate(R.layout.empty_content, null));
            }
            // Example: a page of 20 rows whose Paging is not at its end gives
            // loadMoreFinish(false, true); an empty page with a null Paging gives (true, false).
            loadMoreContainer.loadMoreFinish(data.length() == 0, paging == null || paging.isEnd ? false : true);
            refreshLayout.refreshComplete();
        } else {
            switch (url) {
                case "/team/album/delete":
                    switch (result.code) {
                        case 30001:
                            // Rewinds the Paging handed back with the delete response; the event
                            // then goes through onEvent and a delayed autoRefresh to a full reload
                            // from the first page.
                            paging.rewind();
                            eventBus.post(new AlbumChangedEvent());
                            break;
                        default:
                            // The album was already removed locally when the request was sent, so
                            // a failed delete reloads the list to put it back.
                            ToastUtils.showShortToast(result.message);
                            eventBus.post(new AlbumChangedEvent());
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * In onLoadFinish, a true second flag hides the footer. When that flag is false and the first
     * is true with albums empty, it shows "还没有相册哦~" (no albums yet); in every other visible case
     * it shows "已加载完所有相册" (all albums loaded).
     */
    private final class AlbumLoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public AlbumLoadMoreFooter(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // Clearing the listener stops a second tap on a retry notice from sending a duplicate
            // request while loading is under way.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载相册");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean hasMore, boolean isEnd) {
            footerText.setOnClickListener(null);
            if (!isEnd) {
                setVisibility(View.VISIBLE);
                if (hasMore) {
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
        public void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多相册");
        }

        /**
         * Not part of the handler interface; onNoNetwork calls it after loadMoreFinish. A tap
         * first switches to the loading state, which removes this listener, and then asks for the
         * next page with the shared paging.
         */
        public void onLoadError(LoadMoreContainer handler, String noticeText) {
            footerText.setText(noticeText);
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlbumLoadMoreFooter.this.onLoading(handler);
                    requestGet(albumUrl, albumUrl, paging, false);
                }
            });
        }
    }

    private final class AlbumMenuClickHandler implements SwipeMenuListView.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            // The row is removed from albums as soon as the request is sent, without waiting for
            // the server; onData's delete branch handles the reply.
            Album album = albums.get(position);
            switch (index) {
                case 0:
                    Map<String, String> params = new HashMap<>();
                    params.put("teamId", teamId);
                    params.put("albumId", album.id);
                    // The path doubles as the tag that onData switches on to recognise the delete
                    // reply.
                    requestPost("/team/album/delete", "/team/album/delete", params, paging, false);
                    albums.remove(album);
                    adapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    }
}
