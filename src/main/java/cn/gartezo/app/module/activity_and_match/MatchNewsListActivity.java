/*
 * Shows a pull-to-refresh, load-more list of news for the match whose id arrives in the "matchId"
 * intent extra, and opens a tapped item's link in a web view. Pulling down, the delayed first
 * auto-refresh, the footer's load-more trigger and the footer's retry click all send the same
 * "/newses" request with requestParams. Replies arrive in onData or onNoNetwork, which update the
 * shared newsList, notify the adapter and close both the refresh header and the load-more footer.
 * The footer reads newsList to choose between its "nothing yet" and "all loaded" texts.
 */
package cn.gartezo.app.module.activity_and_match;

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
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.News;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.module.web_view.SimpleWebViewActivity;

import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MatchNewsListActivity extends BaseActivity {

    private String matchId;
    @Override
    public final String getPageName() {
        return "MatchNewsListActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The match id is sent under the "teamId" key, and requestParams must exist before any
        // listener below can fire, since every request reuses this one map.
        matchId = getIntent().getStringExtra("matchId");
        requestParams = new HashMap<String, String>();
        requestParams.put("teamId",matchId);
        titleBar.setTitle("赛事新闻");
        setContentFromLayout(R.layout.match_news_list_activity);

        listView = (ListView) findViewById(R.id.lv_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The News is taken from the adapter at the tapped position, and its link goes to
                // the web view as the "url" extra.
                News n = (News) parent.getAdapter().getItem(position);
                Intent intent = new Intent(context,SimpleWebViewActivity.class);
                intent.putExtra("url",n.link);
                context.startActivity(intent);
            }
        });

        // The adapter wraps the same newsList instance that onData clears and appends to, so the
        // list must be changed in place and followed by notifyDataSetChanged, not reassigned.
        adapter = new MatchNewsAdapter(context,newsList);
        listView.setAdapter(adapter);

        refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        // header
        final MaterialHeader header = new MaterialHeader(context);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; the 15dp top and bottom
        // padding gives the spinner room inside the header.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));


        header.setPtrFrameLayout(refreshLayout);

        // Pinning keeps the list still while only the header moves; the header closes in 100 ms,
        // and a refresh stays visible at least 600 ms even when the reply is faster.
        refreshLayout.setPinContent(true);

        refreshLayout.setDurationToClose(100);

        refreshLayout.setDurationToCloseHeader(100);

        refreshLayout.setLoadingMinTime(600);

        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);


        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public final void onRefreshBegin(PtrFrameLayout frame) {
                // A pull-down restarts paging before the request is sent.
                pageState.reset();
                sendFallbackRequest("/newses", "/newses", requestParams, null,false);
            }

            @Override
            public final boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh is allowed only when the list itself can be pulled down, that is, when
                // it is scrolled to its top; a pull in mid-list scrolls instead.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public final void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
                sendFallbackRequest("/newses", "/newses", requestParams, null,false);
            }
        });
        footer = new LoadMoreFooter(context);
        loadMoreContainer.setLoadMoreView(footer);
        loadMoreContainer.setLoadMoreUIHandler(footer);

        // The first load starts 200 ms after setup by triggering the refresh from code, which runs
        // onRefreshBegin just as a manual pull would.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public final void run() {
                refreshLayout.autoRefresh(false);

            }
        }, 200);
    }

    /**
     * Footer view that is also the load-more UI handler, so the container drives its text and
     * visibility through these callbacks.
     */
    private final class LoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public LoadMoreFooter(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public final void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // Each state clears any retry listener left by onLoadError, so only the error state
            // reacts to taps.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载动态");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public final void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean once, boolean more) {
            footerText.setOnClickListener(null);
            // With no more pages the footer stays visible with a final message: "once" together
            // with an empty newsList gives the "no news yet" text, and every other no-more case
            // gives "all loaded". With more pages the footer is hidden with INVISIBLE, which keeps
            // its space.
            if (!more) {
                setVisibility(View.VISIBLE);
                if (once) {
                    if (newsList.size() == 0) {
                        footerText.setText("还没有赛事新闻哦~");
                    } else {
                        footerText.setText("已加载完所有赛事新闻");
                    }
                } else {
                    footerText.setText("已加载完所有赛事新闻");
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public final void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多赛事新闻");
        }

        /**
         * Not one of the container's callbacks; onNoNetwork calls it directly. A click returns the
         * footer to its loading look and resends the news request.
         */
        public final void onLoadError(in.srain.cube.views.loadmore.LoadMoreContainer loadMoreHandler, String clickContent) {
            footerText.setText(clickContent);
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    onLoading(loadMoreHandler);
                    sendFallbackRequest("/newses", "/newses", requestParams, null,false);
                }
            });
        }
    }

    private PtrFrameLayout refreshLayout;
    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooter footer;
    private List<News> newsList = new ArrayList<News>();
    private MatchNewsAdapter adapter;
    ListView listView;

    Map<String,String> requestParams;

    @Override
    public final void onData(String url, ApiResult result, JSONArray arr, Paging page) throws JSONException {
        switch (url){
            case "/newses":
                switch (result.code){
                    case 30001:
                        try{
                        // A missing page or a refresh page replaces the list, and any other page
                        // appends to it. If building a News throws, items added before the failure
                        // stay in the list and the adapter is still notified.
                        if (page == null || page.isRefresh){
                            newsList.clear();
                        }
                        if (arr.length() > 0){
                            for (int i=0;i<arr.length();i++){
                                News news = new News(arr.getJSONObject(i));
                                newsList.add(news);
                            }
                         }
                            adapter.notifyDataSetChanged();
                        }catch (Exception e){
                            adapter.notifyDataSetChanged();
                        }

                        break;
                    default:
                        // Any code other than 30001 only shows the server message; the list and
                        // footer are still finished below.
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                // The empty view is attached only when nothing is loaded.
                if (newsList.size() == 0) {
                    listView.setEmptyView(inflateEmptyContent());
                }
                // The first argument says this reply carried no items, and the second says more
                // pages exist, which is false when no Paging came back. For example, 10 items with
                // page.isEnd false give (false, true), which hides the footer.
                loadMoreContainer.loadMoreFinish(arr.length() == 0,page == null ? false: !page.isEnd);
                refreshLayout.refreshComplete();
                break;
        }
    }

    Paging pageState = new Paging();

    @Override
    public final void onNoNetwork(String url) {
        switch (url){
            case "/newses":
                if (newsList.size() == 0) {
                    listView.setEmptyView(inflateEmptyContent());
                }
                // The list is finished as empty with no more pages before onLoadError runs, so the
                // retry text and click listener are applied after the finish state.
                loadMoreContainer.loadMoreFinish(true,false);
                refreshLayout.refreshComplete();
                footer.onLoadError(loadMoreContainer, "点击重新加载");
                break;
        }
    }
}
