/*
 * Shows the user's own topics in a swipe-to-delete list with pull-to-refresh and paged loading,
 * using the request helpers and callbacks inherited from BaseActivity. onCreate wires the views
 * and makes the first "/topics/my" request; onCacheLoaded for that URI schedules an automatic
 * pull-to-refresh, whose handler resets the shared Paging and fetches the list again. Responses
 * land in onData, which clears or appends to the topics list behind the adapter and then reports
 * to the load-more container, whose footer view turns that report into status text. A swipe delete
 * removes the row at once and posts "/topic/user/delete", and a TopicListChangedEvent reruns the
 * refresh.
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
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.SoundToast;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Topic;
import cn.gartezo.app.model.event.TopicListChangedEvent;
import cn.gartezo.app.module.topic.NewTopicAlbumRemarkActivity;
import cn.gartezo.app.module.topic.TeamTopicEditActivity;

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

public class MyTopicListActivity extends BaseActivity {
    private CustomTitleBar customTitleBar;
    private SwipeMenuListView listView;
    private MyTopicAdapter adapter;
    private PtrFrameLayout ptrFrame;
    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooterView footerView;
    private EventBus eventBus;
    /**
     * Backing list shared with the adapter; each change here must be followed by
     * adapter.notifyDataSetChanged(), and the footer reads its size to choose between the
     * empty-list and all-loaded messages.
     */
    private List<Topic> topics = new ArrayList<>();
    /**
     * One Paging shared by the refresh, load-more, footer-retry and delete requests; only the
     * refresh handler resets it before sending.
     */
    private Paging pagination = new Paging();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so TopicListChangedEvents reach only a live
        // screen.
        eventBus = EventBus.getDefault();
        eventBus.register(this);

        this.customTitleBar = titleBar;
        setContentFromLayout(R.layout.team_topic_list);

        customTitleBar.setTitle(getString(R.string.my_topic));
        customTitleBar.setRightImageBtn(R.drawable.ic_plus_big);
        customTitleBar.setOnRightImageBtnClickedListener(new CustomTitleBar.RightImageBtnClickedListener() {
            @Override
            public void onRightImageBtnClicked(View view) {
                // Creating a topic needs a session: a logged-in user gets the editor with a new
                // empty Topic, and anyone else is sent to the login screen instead.
                boolean logged_in = MyApplication.getInstance().loggedIn;
                if (logged_in) {
                    Intent intent = new Intent(context, TeamTopicEditActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("topic", new Topic());
                    startActivity(intent);
                } else {
                    IntentFactory.openLogin(MyTopicListActivity.this.context);
                }
            }
        });

        listView = (SwipeMenuListView) findViewById(R.id.swlv_topic);
        // Every row gets the same menu with exactly one item, so the only index the menu click
        // listener receives is 0, the delete action.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(final SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(17);
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        adapter = new MyTopicAdapter(context, topics);
        // set creator
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new MenuItemClickListener());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions with no topic behind them, such as an extra row after the data, are
                // ignored so topics.get cannot run past the end of the list.
                if (position >= topics.size()) {
                    return;
                }
                Topic topic = topics.get(position);
                Intent intent = new Intent(context, NewTopicAlbumRemarkActivity.class);
                intent.putExtra("resourceId", topic.topicId);
                intent.putExtra("type", 1);
                MyTopicListActivity.this.startActivity(intent);
            }
        });

        ptrFrame = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        final MaterialHeader header = new MaterialHeader(context);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));
        header.setPtrFrameLayout(ptrFrame);
        // Content stays pinned while the header is pulled, the header closes in 100 ms, and the
        // refresh spinner stays for at least 600 ms even when the response comes back sooner.
        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull always starts again from a reset Paging, and it passes true as the last
                // argument where load-more and retry pass false.
                pagination.reset();
                sendGetRequest("/topics/my", "/topics/my", pagination, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is only accepted when the list is already scrolled to its top, so
                // dragging down mid-list scrolls the list instead of refreshing.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                // Load-more sends the shared Paging exactly as the earlier requests left it, with
                // no reset.
                sendGetRequest("/topics/my", "/topics/my", pagination, false);
            }
        });

        footerView = new LoadMoreFooterView(context);
        // The same footer object is both the visible load-more row and the UI handler, so the
        // container's state callbacks update its own text.
        loadMoreContainer.setLoadMoreView(footerView);
        loadMoreContainer.setLoadMoreUIHandler(footerView);

        listView.setAdapter(adapter);

        // The first load goes through sendRequest with an extra 3600 argument rather than
        // sendGetRequest; onCacheLoaded then handles this URI by starting the pull-to-refresh.
        sendRequest("/topics/my", null, pagination, 3600);
    }

    @Override
    public final void onCacheLoaded(String requestUri, boolean found) {
        // Whatever the cache lookup found, "/topics/my" schedules an automatic refresh 200 ms
        // later, which runs onRefreshBegin and so resets the Paging and refetches; other URIs are
        // ignored.
        switch (requestUri) {
            case "/topics/my":
                ptrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrFrame.autoRefresh(false);
                    }
                }, 200);
                break;
        }
    }

    @Override
    public final void onData(String requestUri,
                          ApiResult apiResult,
                          JSONArray dataArray,
                          Paging pagination) throws JSONException {
        // The pagination parameter is the Paging handed back with this response and hides the
        // field of the same name inside this method.
        switch (requestUri) {
            case "/topics/my":
                switch (apiResult.code) {
                    case 30001:
                        try {
                            // Rows are replaced only when there is no Paging or it is flagged
                            // isRefresh, and appended otherwise. Example: a refresh returning 10
                            // topics leaves 10, and a following load-more page of 10 leaves 20.
                            if (pagination == null || pagination.isRefresh)
                                topics.clear();

                            if (dataArray.length() > 0) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    Topic topic = new Topic(dataArray.getJSONObject(i));
                                    topics.add(topic);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }

                // From here on the code runs for every result code, not only 30001: the empty view
                // is set when no topic is left, and the load-more and pull states are always
                // closed.
                if (topics.size() == 0)
                    listView.setEmptyView(inflateEmptyContent());

                // empty is true when this page returned no rows; hasMore is true only with a
                // Paging not yet at its end. Example: a last page of 0 rows with isEnd set gives
                // (true, false), so the footer shows the no-topics text if the list is empty and
                // the all-loaded text otherwise.
                loadMoreContainer.loadMoreFinish(
                        dataArray.length() == 0,
                        pagination == null || pagination.isEnd ? false : true);
                ptrFrame.refreshComplete();

                break;

            case "/topic/user/delete":
                switch (apiResult.code) {
                    case 30001:
                        // The row was already removed locally when the swipe item was tapped, so
                        // success only rewinds the Paging passed to this callback and confirms
                        // with a sound toast.
                        pagination.rewind();
                        SoundToast.makeSoundToast(this.context,
                                getString(R.string.delete_success)).show();
                        break;
                    // Code 20007 also opens the login screen after showing the message; 30004 and
                    // every other code only show the server message.
                    case 20007:
                        ToastUtils.showShortToast(apiResult.message);
                        IntentFactory.openLogin(context);
                        break;
                    case 30004:
                        ToastUtils.showShortToast(apiResult.message);
                        break;

                    default:
                        ToastUtils.showShortToast(apiResult.message);
                }
                break;
        }
    }

    @Override
    public final void onNoNetwork(String requestUri) {
        // A failure for any URI, a delete included, ends both loading states and turns the footer
        // into a tap-to-retry row.
        if (topics.size() == 0)
            listView.setEmptyView(inflateEmptyContent());

        loadMoreContainer.loadMoreFinish(true, false);
        // This has to follow loadMoreFinish, because that call reaches onLoadFinish, which clears
        // the footer's click listener; in the other order the retry listener installed here would
        // be dropped.
        footerView.onLoadError(loadMoreContainer, "网络不可用，点击重试");
        ptrFrame.refreshComplete();
    }

    @Override
    public final String getPageName() {
        return "MyTopicListActivity";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TopicListChangedEvent event) {
        // Any TopicListChangedEvent reruns the post-cache step, whatever its value.
        onCacheLoaded("/topics/my", false);
    }

    /**
     * Handles taps on swipe-menu items; position indexes topics directly and index 0 is the single
     * delete item.
     */
    private final class MenuItemClickListener implements SwipeMenuListView.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            Topic topic = topics.get(position);
            switch (index) {
                case 0:
                    // delete
                    Map<String, String> params = new HashMap<>();
                    params.put("topicId", topic.topicId);
                    // The delete is posted and the row removed at once, before the server answers;
                    // the outcome only appears later as a toast from onData.
                    sendPostRequest("/topic/user/delete", "/topic/user/delete", params, pagination, false);

                    // Removal is by object, so List.remove drops the first Topic equal to this one
                    // rather than the entry at position.
                    topics.remove(topic);
                    adapter.notifyDataSetChanged();
                    break;
            }

            // Returning false lets SwipeMenuListView close the opened menu after the tap.
            return false;
        }
    }

    /**
     * Footer row that doubles as the container's LoadMoreUIHandler and reads the outer topics list
     * to pick its messages.
     */
    private final class LoadMoreFooterView extends RelativeLayout implements LoadMoreUIHandler {
        private TextView footerText;

        public LoadMoreFooterView(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            inflater.inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // Clearing the listener keeps a leftover retry tap from sending a second request while
            // one is already loading.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载我的话题");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean empty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // hasMore true hides the row; otherwise it stays visible, and it shows the no-topics
            // text only when the last page was empty and the list still has no rows.
            if (!hasMore) {
                setVisibility(View.VISIBLE);
                if (empty) {
                    if (topics.size() == 0)
                        footerText.setText("还没有话题哦~");
                    else
                        footerText.setText("已加载完所有话题");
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
            setVisibility(VISIBLE);
            footerText.setText("点击加载更多话题");
        }

        /**
         * Not a LoadMoreUIHandler callback; onNoNetwork calls it directly. The tap puts the footer
         * into its loading state before sending the load-more request again with the shared
         * Paging.
         */
        public void onLoadError(LoadMoreContainer container, String text) {
            footerText.setText(text);
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadMoreFooterView.this.onLoading(container);
                    sendGetRequest("/topics/my", "/topics/my", pagination, false);
                }
            });
        }
    }
}
