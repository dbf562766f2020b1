/*
 * Shows a team's topics in a pull-to-refresh list with paged loading, using the teamId extra to
 * build one URL that serves as both the request address and the key under which results come back.
 * onCreate wires the list, the refresh header and the load-more footer, then issues the first
 * request; once the base activity reports the cache for that key loaded, onCacheLoaded starts an
 * automatic refresh. Refreshes reset the shared pager while load-more reuses it, and onData
 * replaces or appends topics by the pager's refresh flag before telling both containers the load
 * is done. onNoNetwork ends both loads and turns the footer into a retry button.
 */
package cn.gartezo.app.module.topic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Topic;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TeamTopicListActivity extends BaseActivity {
    @Override
    public final String getActivityName() {
        return "TeamTopicListActivity";
    }

    private CustomTitleBar titleBar58;

    /**
     * Shared with TopicListAdapter, which reads this same list; every change here is followed by
     * notifyDataSetChanged.
     */
    private List<Topic> topics = new ArrayList<>();
    private TopicListAdapter adapter;
    private SwipeMenuListView listView;
    private PtrFrameLayout ptrFrame;
    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooterView footerView;

    /**
     * Single paging state shared by refresh, load-more and retry requests and passed back to
     * onData.
     */
    private Paging pager = new Paging();
    private String requestUrl;
    private String teamId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar58 = titleBar;
        setContentFromLayout(R.layout.team_topic_list);

        titleBar58.setTitle(getString(R.string.topic));

        teamId = getIntent().getStringExtra("teamId");
        // Also the key compared in onCacheLoaded and onData, so responses for other keys are
        // ignored.
        requestUrl = ImageUrl.appendQuery("/team/topics", "teamId", teamId);

        adapter = new TopicListAdapter(context, topics);
        listView = (SwipeMenuListView) findViewById(R.id.swlv_topic);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the end of topics are ignored instead of indexing out of range.
                if (position >= topics.size()) {
                    return;
                }
                Topic topic = topics.get(position);
                Intent intent = new Intent(context, TeamTopicActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("topicId", topic.topicId);
                intent.putExtra("topicTitle", topic.title);
                startActivity(intent);
            }
        });

        ptrFrame = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);

        MaterialHeader header = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        header.setLayoutParams(new in.srain.cube.views.ptr.PtrFrameLayout.LayoutParams(-1, -2));
        int padding = in.srain.cube.util.LocalDisplay.dp2px(15);
        header.setPadding(0, padding, 0, padding);
        header.setPtrFrameLayout(ptrFrame);

        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        // Keeps the refresh header visible at least 600 ms even when the response is faster.
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Resetting first makes the refresh fetch the first page, so onData can clear old
                // rows.
                pager.reset();
                sendGetRequest(requestUrl, requestUrl, pager, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list is scrolled to its top.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                // Not reset, unlike a refresh, so the request uses the pager's current position
                // and appends.
                sendGetRequest(requestUrl, requestUrl, pager, false);
            }
        });
        footerView = new LoadMoreFooterView(context);
        loadMoreContainer.setLoadMoreView(footerView);
        // The footer is both the view and the state handler, so container state changes drive its
        // text and visibility.
        loadMoreContainer.setLoadMoreUIHandler(footerView);

        // 设置Adapter
        listView.setAdapter(adapter);
        sendRequest(requestUrl, null, pager, 300);
    }

    /**
     * Footer row that turns load-more states into text, and on errors into a tap-to-retry button.
     */
    private final class LoadMoreFooterView extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public LoadMoreFooterView(Context context) {
            super(context);
            LayoutInflater li = LayoutInflater.from(getContext());
            li.inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(VISIBLE);
            // Clears any retry handler left by onLoadError so taps during loading do nothing.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载话题");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // With more pages the footer is hidden; otherwise it shows "no topics yet" only when
            // the page was empty and the list has no topics, else "all topics loaded".
            if (!hasMore) {
                setVisibility(VISIBLE);
                if (isEmpty) {
                    if (topics.size() == 0) {
                        footerText.setText("还没有话题哦~");
                    } else {
                        footerText.setText("已加载完所有话题");
                    }
                } else {
                    footerText.setText("已加载完所有话题");
                }
            } else {
                setVisibility(INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(VISIBLE);
            footerText.setText("点击加载更多话题");
        }

        public void onLoadError(LoadMoreContainer loadMoreContainer, String errorMessage) {
            footerText.setText(errorMessage);
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the loading state before resending so the retry text and handler are
                    // replaced at once.
                    LoadMoreFooterView.this.onLoading(loadMoreContainer);
                    sendGetRequest(requestUrl, requestUrl, pager, false);
                }
            });
        }
    }

    @Override
    public void onCacheLoaded(String key, boolean hasData) {
        // Only the topic list's cache triggers the automatic refresh, 200 ms later.
        if (key.equals(requestUrl)) {
            ptrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ptrFrame.autoRefresh(false);
                }
            }, 200);
        }
    }

    @Override
    public void onData(String key, ApiResult result, JSONArray data, Paging inputPager) throws JSONException {

        if (key.equals(requestUrl)) {
            // Only code 30001 changes topics; any other code still falls through to finish both
            // loads below.
            switch (result.code) {
                case 30001:
                    try {
                        // A missing pager or one marked as refresh replaces the list; otherwise
                        // the page is appended.
                        if (inputPager == null || inputPager.isRefresh) {
                            topics.clear();
                            adapter.notifyDataSetChanged();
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
            }
            // The empty view is set only when the list ended up with no topics.
            if (topics.size() == 0) {
                listView.setEmptyView(inflateEmptyContent());
            }
            // For a page of 10 rows with isEnd false this passes (false, true) and the footer
            // hides; an empty last page passes (true, false) and the footer shows its end text.
            loadMoreContainer.loadMoreFinish(0 == data.length(), !(inputPager == null || inputPager.isEnd));
            ptrFrame.refreshComplete();
        }
    }

    @Override
    public void onNoNetwork(String key) {
        if (topics.size() == 0) {
            listView.setEmptyView(inflateEmptyContent());
        }
        // Reports an empty load with no more pages, then the footer's error call overrides the
        // text with a retry prompt.
        loadMoreContainer.loadMoreFinish(true, false);
        ptrFrame.refreshComplete();
        footerView.onLoadError(loadMoreContainer, "网络不可用，点击重试");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }
}
