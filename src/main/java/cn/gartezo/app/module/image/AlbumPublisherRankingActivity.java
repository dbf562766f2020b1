/*
 * Shows a paged leaderboard of album publishers for one match, whose id comes from the "matchId"
 * intent extra and is built into rankingUrl. onCreate first asks for a cached copy, and
 * onCacheLoaded then starts a pull-to-refresh. The refresh handler resets pageInfo and fetches
 * page one, while reaching the end of the list fetches further pages through the load-more
 * container. Every response for rankingUrl lands in onData, which rebuilds or extends rankingList
 * and finishes both the refresh header and the LoadMoreFooter. onNoNetwork turns the footer into a
 * tap-to-retry button, and tapping a row opens that publisher's albums for the match.
 */
package cn.gartezo.app.module.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import cn.gartezo.app.model.AlbumPublisher;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AlbumPublisherRankingActivity extends BaseActivity {
    private CustomTitleBar customTitleBar;
    /**
     * Read once from the intent, and forwarded again when a row is opened.
     */
    private String matchId;

    /**
     * Doubles as the request key: onCacheLoaded, onData and onNoNetwork ignore any URL that does
     * not equal it.
     */
    private String rankingUrl = "";
    private List<AlbumPublisher> rankingList = new ArrayList<>();
    private AlbumPublisherRankingAdapter rankingAdapter;
    /**
     * Shared by refresh, load-more and the footer's retry. Refresh resets it to the first page,
     * while the other two send it unchanged, so they continue from where the last page ended.
     */
    private Paging pageInfo = new Paging();

    private SwipeMenuListView rankingListView;
    private PtrFrameLayout refreshLayout;
    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooter footer;

    @Override
    public final String getPageName() {
        return "AlbumPublisherRankingActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.customTitleBar = titleBar;

        setContentFromLayout(R.layout.album_publisher_ranking_activity);

        customTitleBar.setTitle("排行榜");

        Intent intent = getIntent();

        matchId = intent.getStringExtra("matchId");

        rankingUrl = ImageUrl.appendQuery("/match/album/publisherLeaderBoard", "matchId", matchId);

        rankingAdapter = new AlbumPublisherRankingAdapter(context, rankingList);

        rankingListView = (SwipeMenuListView) findViewById(R.id.swlv_ranking);

        rankingListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The row position indexes rankingList, the same list the adapter renders.
                        AlbumPublisher publisher = rankingList.get(position);

                        Intent intent = new Intent(context,
                                NewPersonalMatchAlbumActivity.class);
                        intent.putExtra("creator", publisher.creator);
                        intent.putExtra("matchId", matchId);
                        intent.putExtra("nickName", publisher.nickName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });

        refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);

        // header
        final MaterialHeader header = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(
                PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0,
                in.srain.cube.util.LocalDisplay.dp2px(15.0F));
        header.setPtrFrameLayout(refreshLayout);

        // With content pinned, the list stays in place and the header slides over it instead of
        // pushing it down.
        refreshLayout.setPinContent(true);

        refreshLayout.setDurationToClose(100);
        refreshLayout.setDurationToCloseHeader(100);

        // Keeps the refresh indicator up for at least 600 ms even when the response arrives
        // sooner.
        refreshLayout.setLoadingMinTime(600);

        // The header is both the view shown above the list and a UI handler, so it receives the
        // pull and refresh progress it animates.
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Refresh always restarts from the first page. The true flag marks a refresh-style
                // request, and onData clears existing rows when the returned paging says
                // isRefresh.
                pageInfo.reset();
                sendGetRequest(rankingUrl, rankingUrl, pageInfo, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when the ranking list itself is scrolled to its top, so
                // dragging down in the middle of the list scrolls it instead.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, rankingListView, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
                // Appends the next page with the current pageInfo; with the refresh flag off,
                // onData keeps the rows already loaded.
                sendGetRequest(rankingUrl, rankingUrl, pageInfo, false);
            }
        });

        footer = new LoadMoreFooter(context);
        loadMoreContainer.setLoadMoreView(footer);
        loadMoreContainer.setLoadMoreUIHandler(footer);

        rankingListView.setAdapter(rankingAdapter);

        // cache for one hour
        sendRequest(rankingUrl, null, pageInfo, 3600);
    }

    @Override
    public final void onCacheLoaded(String url, boolean isSameUrl) {
        if (url.equals(rankingUrl)) {
            // After cached rows load, a refresh starts 200 ms later; autoRefresh runs
            // onRefreshBegin, which fetches page one from the network.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.autoRefresh(false);
                }
            }, 200);
        }
    }

    @Override
    public final void onData(String requestUrl, ApiResult result,
                             JSONArray jsonArray, Paging pageInfo) throws JSONException {
        // The pageInfo parameter is the paging returned with this response and hides the field of
        // the same name.
        if (requestUrl.equals(rankingUrl)) {

            switch (result.code) {
                case 30001:
                    try {

                        // A null paging is handled like a refresh, so the list is replaced rather
                        // than extended.
                        if (pageInfo == null || pageInfo.isRefresh) {
                            rankingList.clear();
                            rankingAdapter.notifyDataSetChanged();
                        }

                        // An empty appended page leaves the adapter untouched, so rows from earlier
                        // pages stay visible.
                        if (jsonArray.length() > 0) {
                            // Example: a refresh returning three objects leaves rankingList with
                            // three publishers; a following page of two makes five.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                rankingList.add(new AlbumPublisher(jsonArray
                                        .getJSONObject(i)));
                            }
                            rankingAdapter.notifyDataSetChanged();
                        }

                    } catch (Exception e) {
                        // A parsing failure is only printed. Rows parsed before it stay in
                        // rankingList, and the header and footer are still finished below.
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }

            // Every result code reaches this check, not just 30001, so an empty list gets the
            // placeholder whatever the server answered.
            if (rankingList.size() == 0) {
                rankingListView.setEmptyView(inflateEmptyContent());
            }

            // The first argument is true when this response carried no rows. More data is reported
            // only when paging came back and isEnd is false, so a null paging ends load-more.
            loadMoreContainer.loadMoreFinish(
                    jsonArray.length() == 0,
                    !(pageInfo == null || pageInfo.isEnd));

            refreshLayout.refreshComplete();
        }
    }

    @Override
    public final void onNoNetwork(String requestUrl) {
        if (requestUrl.equals(rankingUrl)) {
            if (rankingList.size() == 0) {
                rankingListView.setEmptyView(inflateEmptyContent());
            }

            // Reports no rows and no more data first; the retry text and click listener are then
            // set on the footer after that update.
            loadMoreContainer.loadMoreFinish(true, false);

            refreshLayout.refreshComplete();

            footer.onLoadError(loadMoreContainer, "点击重新加载");
        }
    }

    /**
     * The footer at the bottom of the list, driven by the load-more callbacks. Its text and click
     * listener change with each state, and only after a network failure does tapping it do
     * anything.
     */
    private final class LoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {
        private TextView footerText;

        public LoadMoreFooter(Context context) {
            super(context);

            LayoutInflater.from(getContext()).inflate(
                    R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // Clearing the listener stops a retry tap from sending a second request while one is
            // in flight.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载排名");

            JumpingBeans.with(footerText).appendEllipsis()
                    .build();
        }

        @Override
        public void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean hasResultData, boolean hasMoreData) {
            footerText.setOnClickListener(null);

            // More pages remain, so nothing is announced; INVISIBLE keeps the footer's height in
            // the list.
            if (hasMoreData) {
                setVisibility(View.INVISIBLE);

                return;
            }

            setVisibility(View.VISIBLE);

            // With no more data, an empty rankingList with hasResultData true gets the no-data
            // text; every other case gets the all-loaded text.
            if (hasResultData) {
                if (rankingList.size() == 0) {
                    footerText.setText("还没有数据哦~");
                } else {
                    footerText.setText("已加载完所有排名");
                }
            } else {
                // no more data
                footerText.setText("已加载完所有排名");
            }
        }

        @Override
        public void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多排名");
        }

        /**
         * Shows the message and turns the text into a retry button. A tap switches the footer to
         * the loading state and re-sends the append request with the current pageInfo, whose
         * response goes through onData as usual.
         */
        public void onLoadError(final in.srain.cube.views.loadmore.LoadMoreContainer onClickRefreshHandler, String message) {
            footerText.setText(message);
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLoading(onClickRefreshHandler);
                    sendGetRequest(rankingUrl, rankingUrl, pageInfo,
                            false);
                }
            });
        }
    }
}
