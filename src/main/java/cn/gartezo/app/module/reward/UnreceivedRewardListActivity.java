/*
 * Loads unclaimed rewards from "/transactionRecord/unReceive" page by page into the rewards list,
 * through pull-to-refresh and a load-more footer that share one Paging object, requestParams. A
 * refresh calls reset() on it first, and a reply whose paging is null or marked isRefresh clears
 * the list before appending, while other replies only append. onData and onNoNetwork end both the
 * refresh and the load-more states and set the footer. The screen registers on the default
 * EventBus in onCreate and unregisters in onDestroy, receiving RewardTakenEvent from
 * OpenRewardActivity in between.
 */
package cn.gartezo.app.module.reward;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.PointRecord;
import cn.gartezo.app.model.event.RewardTakenEvent;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Paged, pull-to-refresh list of unclaimed rewards. Tapping a row opens OpenRewardActivity. A
 * successful claim there removes the row here through the RewardTakenEvent.
 */
public class UnreceivedRewardListActivity extends BaseActivity {

    @Override
    public final String getPageName() {
        return "UnreceivedRewardListActivity";
    }

    private PtrFrameLayout refreshLayout;
    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooterView footerView;
    ListView listView;
    /**
     * Backing list for RewardListAdapter; onData fills it, onEvent removes from it and item clicks
     * read from it by position, so adapter positions equal list indexes.
     */
    List<PointRecord> rewards = new ArrayList<>();
    private RewardListAdapter adapter;
    private CustomTitleBar titleBar40;

    /**
     * Sent with every request; only a refresh calls reset() on it first, while load-more and the
     * footer's retry send it as it stands.
     */
    Paging requestParams = new Paging();

    private EventBus eventBus;

    /**
     * Delivered on the main thread, which the adapter update needs. It removes only the first row
     * whose uid matches; the break also ends the for-each right after remove, before the loop
     * would step over the changed list and throw ConcurrentModificationException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RewardTakenEvent holder) {
        for (PointRecord userPointRecord : rewards) {
            if (userPointRecord.uid.equals(holder.reward.uid)) {
                rewards.remove(userPointRecord);
                adapter.notifyDataSetChanged();
                requestParams.rewind();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();
        // Paired with unregister in onDestroy; while registered, onEvent receives each
        // RewardTakenEvent posted on the default bus.
        eventBus.register(this);

        setContentFromLayout(R.layout.unreceived_reward_activity);

        titleBar40 = titleBar;
        titleBar40.setTitle("领赏");

        listView = (ListView) findViewById(R.id.lv_list);
        adapter = new RewardListAdapter(context, rewards);

        refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);

        MaterialHeader header = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the width and is as
        // tall as its content plus the 15dp padding above and below.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, LocalDisplay.dp2px(15), 0, LocalDisplay.dp2px(15));
        header.setPtrFrameLayout(refreshLayout);

        refreshLayout.setPinContent(true);
        refreshLayout.setDurationToClose(100);
        refreshLayout.setDurationToCloseHeader(100);
        refreshLayout.setLoadingMinTime(600);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                requestParams.reset();
                sendGetRequest("/transactionRecord/unReceive", "/transactionRecord/unReceive", requestParams, false);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is allowed only when listView is scrolled to its top, so a downward drag
                // mid-list scrolls the list instead of refreshing.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                sendGetRequest("/transactionRecord/unReceive", "/transactionRecord/unReceive", requestParams, false);
            }
        });
        footerView = new LoadMoreFooterView(context);
        loadMoreContainer.setLoadMoreView(footerView);
        loadMoreContainer.setLoadMoreUIHandler(footerView);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PointRecord walletRecord = rewards.get(position);
                Intent intent = new Intent(context, OpenRewardActivity.class);
                // The PointRecord travels as a Serializable extra under "walletRecord", the key
                // OpenRewardActivity reads back; FLAG_ACTIVITY_CLEAR_TOP drops any activities
                // above an existing instance of that screen in the task.
                intent.putExtra("walletRecord", walletRecord);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // The first load is a programmatic refresh 200ms after creation, so it goes through
        // onRefreshBegin and reset() like a manual pull.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(false);
            }
        }, 200);
    }


    @Override
    public final void onData(String method, ApiResult apiResult, JSONArray data, Paging paging) throws JSONException {
        switch (method) {
            case "/transactionRecord/unReceive":
                switch (apiResult.code) {
                    case 30001:
                        try {
                            // A null paging or one marked isRefresh replaces the list; otherwise
                            // the page is appended.
                            if (paging == null || paging.isRefresh) {
                                rewards.clear();
                                adapter.notifyDataSetChanged();
                            }
                            if (data.length() > 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    rewards.add(new PointRecord(data.getJSONObject(i)));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }

                // Runs for every code, not just 30001, so an error reply with no rows still shows
                // the empty view.
                if (rewards.size() == 0) {
                    listView.setEmptyView(inflateEmptyContent());
                }

                // empty is whether this page had no rows; hasMore is false when paging is null or
                // isEnd. A last page of 5 rows gives (false, false) and the all-loaded footer
                // text; a first page with no rows gives (true, false) and, with rewards empty, the
                // no-rewards text; a middle page gives hasMore true and hides the footer.
                loadMoreContainer.loadMoreFinish(data.length() == 0, paging == null || paging.isEnd ? false : true);

                refreshLayout.refreshComplete();
                break;
        }
    }

    @Override
    public final void onNoNetwork(String method) {
        switch (method) {
            case "/transactionRecord/unReceive":
                if (rewards.size() == 0) {
                    listView.setEmptyView(inflateEmptyContent());
                }

                // Reported as empty with no more pages, then onLoadError runs last so its retry
                // text and click listener are what the footer ends up with.
                loadMoreContainer.loadMoreFinish(true, false);

                refreshLayout.refreshComplete();
                footerView.onLoadError(loadMoreContainer, "网络不可用，点击重试");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Registered as both the load-more view and its UI handler; each state callback first removes
     * the text's click listener, so only onLoadError leaves one that can retry.
     */
    private final class LoadMoreFooterView extends RelativeLayout implements LoadMoreUIHandler {

        private TextView messageText;

        public LoadMoreFooterView(Context context) {
            super(context);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            inflater.inflate(R.layout.load_more_default_footer, this);

            messageText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            messageText.setOnClickListener(null);
            messageText.setText("正在加载数据");
            JumpingBeans.with(messageText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean empty, boolean hasMore) {
            messageText.setOnClickListener(null);

            // With no more pages the footer stays visible: the no-rewards text appears only when
            // this page was empty and rewards is still empty, and every other end shows the
            // all-loaded text.
            if (!hasMore) {
                setVisibility(View.VISIBLE);

                if (empty) {
                    if (rewards.size() == 0) {
                        messageText.setText("您还没有待领取的打赏~");
                    } else {
                        messageText.setText("已加载完所有数据");
                    }
                } else {
                    messageText.setText("已加载完所有数据");
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            messageText.setOnClickListener(null);

            setVisibility(View.VISIBLE);
            messageText.setText("点击加载更多数据");
        }

        public void onLoadError(LoadMoreContainer loader, String message) {
            messageText.setText(message);
            messageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onLoading first shows the loading text and removes this listener, so a
                    // second tap cannot send another request while one is pending; requestParams
                    // is resent as it stands.
                    LoadMoreFooterView.this.onLoading(loader);
                    sendGetRequest("/transactionRecord/unReceive", "/transactionRecord/unReceive", requestParams, false);
                }
            });

        }
    }
}
