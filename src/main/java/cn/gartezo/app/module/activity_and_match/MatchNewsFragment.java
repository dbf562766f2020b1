/*
 * Shows a match's news in a pull-to-refresh list with a load-more footer, and opens a tapped
 * item's link in a web page screen. Both pull-down refresh and load-more call requestPost for
 * "/newses"; onData then fills newsList, which the adapter reads, and ends the footer and refresh
 * states, while onNoNetwork ends them and turns the footer into a tap-to-retry button.
 * onCreateView builds the views once and caches them in rootView, and loadData starts the first
 * refresh only after the views exist and the page is visible.
 */
package cn.gartezo.app.module.activity_and_match;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.LazyFragment;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.common.view.scrollable_layout.ScrollableHelper.ScrollableChild;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.News;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.module.web_view.SimpleWebViewActivity;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class MatchNewsFragment extends LazyFragment implements ScrollableChild {

    /**
     * Set in onAttach and cleared in onDetach; the empty-list view is inflated through it.
     */
    private Activity attachedActivity;
    /**
     * 赛事id
     */
    private String matchId;

    /**
     * 赛事新闻列表
     */
    private ListView listView;

    /**
     * 赛事新闻列表adapter
     */
    private MatchNewsAdapter newsAdapter;

    /**
     * 下拉刷新框架
     */
    private PtrFrameLayout ptrFrame;

    /**
     * 底部加载更多视图容器
     */
    private LoadMoreListViewContainer loadMoreContainer;
    private NewsLoadMoreFooter footer;

    /**
     * Shared with newsAdapter; onData clears or appends here and then notifies the adapter.
     */
    private List<News> newsList = new ArrayList<>();
    
    private Paging pageInfo = new Paging();

    /**
     * Built once in onCreate and sent with every news request; the match id goes under the key
     * "teamId".
     */
    private Map<String, String> params;

    private View rootView;

    private boolean viewCreated;

    @Override
    public String getPageName() {
        return "MatchNewsFragment";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.attachedActivity = activity;
    }

    @Override
    public View getScrollableView() {
        return listView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // getArguments must hold a "matchId" string; with no arguments set, getArguments returns
        // null and this line throws.
        matchId = arguments.getString("matchId");
        params = new HashMap<>();
        params.put("teamId", matchId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are built only on the first call; later calls return the cached rootView,
        // keeping the list and its data across view recreation.
        if(null == rootView) {
            rootView = inflater.inflate(R.layout.match_news_list_activity, container, false);

            listView = (ListView) rootView.findViewById(R.id.lv_list);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked News comes from the list's own adapter at that position, and its
                    // link opens in SimpleWebViewActivity as the "url" extra.
                    News item = (News) parent.getAdapter().getItem(position);
                    Intent intent = new Intent(activity, SimpleWebViewActivity.class);
                    intent.putExtra("url", item.link);
                    activity.startActivity(intent);
                }
            });

            //实例化列表adapter
            newsAdapter = new MatchNewsAdapter(activity, newsList);
            listView.setAdapter(newsAdapter);
            ptrFrame = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);

            MaterialHeader header = new MaterialHeader(activity);
            int[] colors = getResources().getIntArray(R.array.google_colors);
            header.setColorSchemeColors(colors);
            header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
            header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
            header.setPtrFrameLayout(ptrFrame);

            // Content stays pinned while the header pulls down; closing takes 100 ms and a refresh
            // shows for at least 600 ms.
            ptrFrame.setPinContent(true);
            ptrFrame.setDurationToClose(100);
            ptrFrame.setDurationToCloseHeader(100);
            ptrFrame.setLoadingMinTime(600);
            ptrFrame.setHeaderView(header);
            ptrFrame.addPtrUIHandler(header);
            ptrFrame.setPtrHandler(new PtrHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    pageInfo.reset();
                    requestPost("/newses", "/newses", params, null, false);
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    // A pull is allowed only when listView can no longer scroll up, that is, when
                    // it sits at its top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
                }
            });

            //底部加载更多
            loadMoreContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
            loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
                @Override
                public void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
                    // Load-more repeats the "/newses" request with the same params; the reply is
                    // merged in onData.
                    requestPost("/newses", "/newses", params, null, false);
                }
            });
            footer = new NewsLoadMoreFooter(activity);
            loadMoreContainer.setLoadMoreView(footer);
            loadMoreContainer.setLoadMoreUIHandler(footer);

            viewCreated = true;
            loadData();
        } else {
            // A view can have only one parent, so the cached root is detached from its old
            // container before being returned again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    protected void loadData() {
        // Runs only once the view exists and the page is visible; the refresh is posted 200 ms
        // later, and autoRefresh then runs onRefreshBegin as a pull would.
        if (viewCreated && userVisible) {
            ptrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ptrFrame.autoRefresh(false);
                }
            }, 200);
        }
    }

    @Override
    public void onData(String url, ApiResult response, JSONArray list, Paging page) throws JSONException {
        switch (url) {
            case "/newses":
                switch (response.code) {
                    // Only code 30001 adds rows; any other code shows response.message in a toast
                    // and leaves the list as it was.
                    case 30001:
                        try {
                            // A reply with page null or flagged isRefresh replaces the rows;
                            // otherwise new rows are appended after the old ones.
                            if (page == null || page.isRefresh) newsList.clear();
                            if (list.length() > 0) {
                                for (int i = 0; i < list.length(); i++) {
                                    newsList.add(new News(list.getJSONObject(i)));
                                }
                            }
                            newsAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // Rows added before the failure are already in newsList.
                            newsAdapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        ToastUtils.showShortToast(response.message);
                        break;
                }

                // Runs only when no rows remain after this reply, whether from success, an error
                // code or an empty page.
                if (newsList.size() == 0) {
                    // 有视图就不用设置空界面了
                    listView.setEmptyView(attachedActivity.getLayoutInflater().inflate(R.layout.empty_content, null));
                }

                // The second argument is true only for a non-null page that is not at its end.
                // Example: page null and 0 rows gives (true, false), so the footer stays visible
                // with the no-news text if newsList is empty, else with the all-loaded text.
                loadMoreContainer.loadMoreFinish(list.length() == 0,
                        page == null || page.isEnd ? false : true);

                // Ends the refresh header whether or not rows were added.
                ptrFrame.refreshComplete();
                break;

        }
    }

    @Override
    public void onNoNetwork(String url) {
        switch(url) {
            case "/newses":
                if(newsList.size() == 0) {// 有视图就不用设置空界面了
                    listView.setEmptyView(attachedActivity.getLayoutInflater().inflate(R.layout.empty_content, null));
                }
                // onLoadFinish clears the footer's click listener, so onLoadError comes after
                // loadMoreFinish to leave the retry text and listener in place.
                loadMoreContainer.loadMoreFinish(true, false);
                ptrFrame.refreshComplete();
                footer.onLoadError(loadMoreContainer, "点击重新加载");
                break;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        attachedActivity = null;
    }

    /**
     * As an inner class the footer reads newsList to tell an empty result from an exhausted one,
     * and its retry tap calls requestPost directly.
     */
    private final class NewsLoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public NewsLoadMoreFooter(Context context) {
            super(context);

            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // Drops any retry listener so taps during loading do nothing; JumpingBeans then
            // animates an ellipsis after the text.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载动态");
            JumpingBeans.with(footerText)
                    .appendEllipsis()
                    .build();
        }

        @Override
        public void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean isEmpty, boolean hideFooterWhenLoadEnd) {
            footerText.setOnClickListener(null);
            // With hideFooterWhenLoadEnd false the footer stays with a finished text: only isEmpty
            // with newsList at zero gives the no-news text, and every other case gives the
            // all-loaded text. True hides the footer but keeps its space.
            if(!hideFooterWhenLoadEnd) {
                setVisibility(View.VISIBLE);
                if(isEmpty) {
                    if(newsList.size() == 0) {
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
        public void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多赛事新闻");
        }

        /**
         * Not a LoadMoreUIHandler method; onNoNetwork calls it. A tap switches to the loading look
         * and resends "/newses" with the same params.
         */
        public void onLoadError(in.srain.cube.views.loadmore.LoadMoreContainer handler, String content) {
            footerText.setText(content);
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewsLoadMoreFooter.this.onLoading(handler);
                    requestPost("/newses", "/newses", params, null, false);
                }
            });
        }
    }
}
