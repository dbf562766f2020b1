/*
 * Shows a team's topics in a pull-to-refresh, paginated swipe list whose views are all built once
 * in onCreate from the "teamId", "type" and "hasManagementAuthority" arguments. The type argument
 * picks the list endpoint, and the first request is made in onCreate; when onCacheLoaded is called
 * for the list URL, an automatic refresh follows. List responses reach onData, which edits the
 * shared topics list that the adapter renders in place. Pull-to-refresh resets pageInfo, while
 * load-more and the retry footer pass it unchanged. Managers get a swipe delete item that posts a
 * delete request and removes the row at once, and a successful delete posts a
 * TopicListChangedEvent that makes lists of other types refresh.
 */
package cn.gartezo.app.module.topic;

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
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Topic;
import cn.gartezo.app.model.event.TopicListChangedEvent;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import in.srain.cube.util.LocalDisplay;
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

public final class TeamTopicListFragment extends BaseContentFragment {
    private Activity activity;

    /**
     * Sent both as the list query parameter and in the delete POST body.
     */
    private String teamId;

    /**
     * Stays null when type is neither 1 nor 2; onData and onCacheLoaded compare incoming URLs
     * against it to tell list responses apart.
     */
    private String listUrl;

    /**
     * Also compared with TopicListChangedEvent.type, so an event carrying this fragment's own type
     * does not refresh it.
     */
    private int type;

    /**
     * Inflated once in onCreate and handed out again by every onCreateView, so the list keeps its
     * state when the fragment's view is recreated.
     */
    private View rootView;

    private boolean hasManagementAuthority = false;

    private PtrFrameLayout ptrFrame;

    private LoadMoreListViewContainer loadMoreContainer;

    private LoadMoreFooterView loadMoreFooterView;

    private SwipeMenuListView listView;

    private TopicListAdapter adapter;

    /**
     * The one list instance shared by the adapter, the click and delete listeners and the footer;
     * it is only edited in place and never replaced.
     */
    private List<Topic> topics = new ArrayList<>();

    /**
     * The same Paging object goes to every list request; only pull-to-refresh resets it, and
     * load-more and retry pass it as it is.
     */
    private Paging pageInfo = new Paging();

    private EventBus eventBus;

    @Override
    public String getPageName() {
        return "TeamTopicListFragment";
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
        eventBus.register(this);

        Bundle bundle = getArguments();
        // getArguments() must be non-null here, or this line throws NullPointerException.
        teamId = bundle.getString("teamId");
        type = bundle.getInt("type");
        hasManagementAuthority = bundle.getBoolean("hasManagementAuthority", false);

        // Type 1 appends teamId as a query parameter to "/team/topics" and type 2 appends it to
        // "/team/topics/my"; any other value leaves listUrl null.
        switch (type) {
            case 1:
                listUrl = ImageUrl.appendQuery("/team/topics", "teamId", teamId);
                break;
            case 2:
                listUrl = ImageUrl.appendQuery("/team/topics/my", "teamId", teamId);
                break;
            default:
                break;
        }

        // The adapter wraps the topics list itself, so in-place edits show once
        // notifyDataSetChanged is called.
        adapter = new TopicListAdapter(activity, topics);

        // Inflated with no parent because no container exists yet in onCreate; onCreateView
        // detaches it and returns it.
        rootView = activity.getLayoutInflater().inflate(R.layout.team_topic_list, null);

        listView = (SwipeMenuListView) rootView.findViewById(R.id.swlv_topic);
        // Only managers get the swipe menu and delete listener; every user can still tap a row to
        // open the topic.
        if (hasManagementAuthority) {
            SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    // The single item has index 0, which is the index DeleteMenuItemListener
                    // handles as delete.
                    SwipeMenuItem deleteItem = new SwipeMenuItem(activity);
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xf9, 0x3f, 0x25)));
                    deleteItem.setWidth(LocalDisplay.dp2px(90));
                    deleteItem.setTitle("删除");
                    deleteItem.setTitleSize(17);
                    deleteItem.setTitleColor(Color.WHITE);
                    menu.addMenuItem(deleteItem);
                }
            };

            listView.setMenuCreator(swipeMenuCreator);
            listView.setOnMenuItemClickListener(new DeleteMenuItemListener());
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past topics.size() map to no topic (for example a footer row)
                // and are ignored.
                if (position >= topics.size()) {
                    return;
                }
                Topic topic = topics.get(position);

                // Passes the topic id as "resourceId" with a fixed "type" of 1.
                Intent intent = new Intent(activity, NewTopicAlbumRemarkActivity.class);
                intent.putExtra("resourceId", topic.topicId);
                intent.putExtra("type", 1);
                activity.startActivity(intent);
            }
        });

        ptrFrame = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);

        MaterialHeader header = new MaterialHeader(activity);
        header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, LocalDisplay.dp2px(15), 0, LocalDisplay.dp2px(15));
        header.setPtrFrameLayout(ptrFrame);

        // Pinning keeps the list in place while the header slides down. The 600 ms minimum loading
        // time keeps the spinner visible even when the response comes back quickly.
        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Paging is reset before the request, so a refresh starts again from the state
                // reset() gives.
                pageInfo.reset();
                requestGet(listUrl, listUrl, pageInfo, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Checks the list itself rather than the content view passed in, so a pull only
                // starts refreshing when the list is scrolled to its top.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                // Requests the next list page with pageInfo exactly as the previous response left
                // it.
                requestGet(listUrl, listUrl, pageInfo, false);
            }
        });

        loadMoreFooterView = new LoadMoreFooterView(activity);
        loadMoreContainer.setLoadMoreView(loadMoreFooterView);
        loadMoreContainer.setLoadMoreUIHandler(loadMoreFooterView);

        listView.setAdapter(adapter);

        // The result of this call comes back through onCacheLoaded, which schedules the real
        // refresh.
        request(listUrl, null, pageInfo, 3600);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView outlives the fragment's view, so it must leave its old parent first; adding a
        // view that still has a parent throws IllegalStateException.
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onCacheLoaded(String url, boolean isSuccess) {
        // isSuccess is not read, so a refresh follows whether or not the cache load succeeded;
        // onEvent also calls this with false to force a refresh.
        if (url.equals(listUrl)) {
            ptrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ptrFrame.autoRefresh(false);
                }
            }, 200);
        }
    }

    @Override
    public void onData(String url, ApiResult apiResult, JSONArray data, Paging paging) throws JSONException {
        // onData serves both list responses and delete responses and tells them apart by URL.
        if (url.equals(listUrl)) {
            switch (apiResult.code) {
                // Only code 30001 changes the list; any other code skips straight to the
                // empty-view, footer and refresh-completion steps below.
                case 30001:
                    // An exception while parsing stops the loop at that row; rows added before it
                    // stay, the error is logged and the adapter is still notified.
                    try {
                        // A null paging or a refresh page replaces the rows, and anything else
                        // appends. With 20 rows shown, a load-more page of 10 gives 30 rows, while
                        // a refresh page of 10 gives 10.
                        if (paging == null || paging.isRefresh) {
                            topics.clear();
                        }

                        if (data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                topics.add(new Topic(data.getJSONObject(i)));
                            }

                            adapter.notifyDataSetChanged();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }

            // Checked after every list response, whatever its code.
            if (topics.size() == 0) {
                listView.setEmptyView(activity.getLayoutInflater().inflate(R.layout.empty_content, null));
            }

            // The first flag is true when this page had no rows. hasMore is true only when paging
            // is non-null and isEnd is false, so a null paging ends load-more. The line reads
            // data, so data must be non-null for list responses.
            loadMoreContainer.loadMoreFinish(data.length() == 0, paging == null ? false : paging.isEnd ? false : true);

            // Closes the refresh header on every list response, whether the request came from a
            // pull or from load-more.
            ptrFrame.refreshComplete();
        } else {
            switch (url) {
                // The row was already removed locally in DeleteMenuItemListener before this
                // response arrived.
                case "/team/topic/delete":
                    switch (apiResult.code) {
                        case 20007:
                            IntentFactory.openLogin(activity);
                            break;
                        case 20010:
                            ToastUtils.showShortToast(apiResult.message);
                            break;
                        case 30001:
                            // On this code, paging must be non-null.
                            paging.rewind();

                            // The event carries this fragment's type, so onEvent skips this list
                            // and refreshes lists of other types.
                            eventBus.post(new TopicListChangedEvent(type));

                            break;
                    }

                    break;
            }
        }
    }

    @Override
    public void onNoNetwork(String url) {
        // activity is null after onDetach, so a late callback must not inflate through it.
        if (topics.size() == 0 && activity != null) {
            listView.setEmptyView(activity.getLayoutInflater().inflate(R.layout.empty_content, null));
        }

        // loadMoreFinish passes to the footer's onLoadFinish, which clears the click listener, so
        // onLoadError has to run after it for the retry tap to stay set.
        loadMoreContainer.loadMoreFinish(true, false);

        ptrFrame.refreshComplete();

        loadMoreFooterView.onLoadError(loadMoreContainer, "网络不可用，点击重试");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with eventBus.register(this) in onCreate.
        eventBus.unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach can detect it, as onNoNetwork does.
        activity = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TopicListChangedEvent ih) {
        // Refreshes when the event has no type or a different type. The refresh goes through
        // onCacheLoaded to reuse its delayed autoRefresh.
        if (ih.type == null || type != ih.type) {
            onCacheLoaded(listUrl, false);
        }
    }

    /**
     * Footer driven by the load-more container's UI callbacks and by onLoadError from onNoNetwork;
     * it reads the fragment's topics, listUrl and pageInfo directly.
     */
    private final class LoadMoreFooterView extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public LoadMoreFooterView(Context context) {
            super(context);

            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);

            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);

            // Clearing the retry listener while a load runs stops a tap from sending a second
            // request.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载话题");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean noMore, boolean hasError) {
            footerText.setOnClickListener(null);

            // On error the footer is hidden. Otherwise an empty topics list with no more pages
            // gets its own message, and every other case shows the all-loaded text.
            if (!hasError) {
                setVisibility(View.VISIBLE);
                if (noMore) {
                    if (topics.size() == 0) {
                        footerText.setText("还没有话题哦~");
                    } else {
                        footerText.setText("已加载完所有话题");
                    }
                } else {
                    footerText.setText("已加载完所有话题");
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);

            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多话题");
        }

        /**
         * Not one of the LoadMoreUIHandler callbacks; only onNoNetwork calls it. A tap puts the
         * footer back into its loading state and requests the same page again.
         */
        public void onLoadError(LoadMoreContainer handler, String msg) {
            footerText.setText(msg);
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onLoading clears this listener first, so repeated taps send one request
                    // until the next error sets it again.
                    onLoading(handler);
                    requestGet(listUrl, listUrl, pageInfo, false);
                }
            });
        }
    }

    private final class DeleteMenuItemListener implements SwipeMenuListView.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(final int position, final SwipeMenu menu, int index) {
            // position indexes topics directly, and index is the menu item index, where only 0
            // exists.
            final Topic topic = topics.get(position);

            switch (index) {
                case 0:
                    Map<String, String> post = new HashMap<String, String>();
                    post.put("teamId", teamId);
                    post.put("topicId", topic.topicId);
                    // The request is sent and the row is removed right away, before any response;
                    // onData's delete branch handles the result.
                    requestPost("/team/topic/delete", "/team/topic/delete", post, pageInfo, false);

                    // remove(Object) removes the first element that equals the topic.
                    topics.remove(topic);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            return false;
        }
    }
}
