/*
 * Shows a searchable, pull-to-refresh, paged list of teams from "/searchTeam". onCreate builds the
 * whole view tree once and wires the request paths: search button, pull-to-refresh, load-more and
 * the footer's retry. Each posts a keyword together with the shared pager. onCreateView hands back
 * that tree and calls loadData, which runs only once the view is ready and the fragment is
 * visible. Responses reach onData, which replaces or extends the teams list the adapter reads
 * directly, then reports to the load-more container and ends the refresh. onCacheLoaded starts an
 * automatic refresh after cached data, and onNoNetwork turns the footer into a retry prompt.
 */
package cn.gartezo.app.module.quick_menu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.LazyFragment;
import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Team;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import in.srain.cube.util.LocalDisplay;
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

import org.json.JSONArray;
import org.json.JSONException;

public final class SearchTeamFragment extends LazyFragment {

    /**
     * Is view ready ?
     */
    private boolean viewReady = false;

    /**
     * Inflated once in onCreate and returned from every onCreateView, so it must be detached from
     * any old parent before it is handed back.
     */
    private View rootView;

    public SwipeMenuListView teamListView;

    /**
     * List data
     */
    private List<Team> teams;

    /**
     * Reads the teams list itself rather than a copy, so every change to teams must be followed by
     * notifyDataSetChanged.
     */
    private TeamListAdapter adapter;

    private ImageButton searchButton;

    private EditText keywordInput;

    /**
     * Load-more container
     */
    private LoadMoreListViewContainer loadMoreContainer;

    // Refresh layout
    private PtrFrameLayout refreshLayout;

    /**
     * Kept as a field so onData and onNoNetwork can switch it into its retry state; it reads teams
     * and keyword to pick its messages.
     */
    private LoadMoreFooterView footerView;

    /**
     * Used to inflate layouts; set in onAttach and cleared in onDetach.
     */
    private Activity attachedActivity;

    // Pager
    private Paging pager = new Paging();

    // Search keyword
    private String keyword = "";

    public SearchTeamFragment() {
        // Created here so the same list instance can be shared with the adapter built in onCreate.
        teams = new ArrayList<>();
    }

    @Override
    public String getPageName() {
        return "SearchTeamFragment";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.attachedActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens, even though the page has a keyword
        // field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        /**
         * Inflate root view
         */
        rootView = attachedActivity.getLayoutInflater().inflate(
                R.layout.search_team_list, null);

        /**
         * init adapter
         */
        adapter = new TeamListAdapter(activity, teams);

        /**
         * Init list view
         */
        teamListView = (SwipeMenuListView) rootView
                .findViewById(R.id.swlv_team);

        /**
         * search button
         */
        searchButton = (ImageButton) rootView.findViewById(R.id.ibtn_search);
        keywordInput = (EditText) rootView.findViewById(R.id.et_keyword);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text becomes the keyword that later load-more and retry requests
                // reuse, so they keep paging through this search even if the input is edited
                // afterwards.
                keyword = keywordInput.getText().toString().trim();
                // Fetch server data
                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("keyword", keyword);
                // A new search starts again from the first page.
                pager.reset();
                showSharePopup("正在搜索", true);
                requestPost("/searchTeam", "/searchTeam", postParams, pager,
                        false);
                // Blocks repeated taps; onData and onNoNetwork enable the button again when a
                // response or a network failure arrives.
                searchButton.setEnabled(false);
            }
        });

        /**
         * Init ptr framelayout
         */
        refreshLayout = (PtrFrameLayout) rootView
                .findViewById(R.id.material_style_ptr_frame);
        // use google material design's style
        MaterialHeader header = new MaterialHeader(activity);
        header.setColorSchemeColors(getResources().getIntArray(
                R.array.google_colors));
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, LocalDisplay.dp2px(15), 0, LocalDisplay.dp2px(15));
        header.setPtrFrameLayout(refreshLayout);

        // Content stays in place while the header is pulled, closing takes 100 ms and the loading
        // indicator shows for at least 600 ms.
        refreshLayout.setPinContent(true);
        refreshLayout.setDurationToClose(100);
        refreshLayout.setDurationToCloseHeader(100);
        refreshLayout.setLoadingMinTime(600);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull always reloads the unfiltered list: the input, the keyword and the pager
                // are all reset before the request.
                keywordInput.setText("");
                pager.reset();
                keyword = "";
                // Fetch server data
                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("keyword", keyword);
                // Passes true as the last argument, where search and load-more pass false.
                requestPost("/searchTeam", "/searchTeam", postParams, pager,
                        true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Tests the list view rather than the passed content, so a pull starts a refresh
                // only when the list is scrolled to its top.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, teamListView, header);
            }
        });

        /**
         * Init loadmore container
         */
        loadMoreContainer = (LoadMoreListViewContainer) rootView
                .findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                // Fetch server data
                Map<String, String> postParams = new HashMap<String, String>();
                // Reuses the pager as earlier requests left it, with the keyword of the last
                // search or refresh, so each call continues the current result set.
                postParams.put("keyword", keyword);
                requestPost("/searchTeam", "/searchTeam", postParams, pager,
                        false);
            }
        });
        // The footer serves both as the view at the list's end and as the handler of load-more
        // state changes.
        LoadMoreFooterView footer = new LoadMoreFooterView(activity);
        footerView = footer;
        loadMoreContainer.setLoadMoreView(footer);
        loadMoreContainer.setLoadMoreUIHandler(footer);

        teamListView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Detaching first avoids the exception Android raises when a view that already has a
        // parent is added to another.
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        // Marks the view ready before loadData, whose check needs both this flag and userVisible.
        viewReady = true;
        loadData();
        return rootView;
    }

    @Override
    public void onCacheLoaded(String api, boolean finished) {
        switch (api) {
            case "/searchTeam":
                // After cached search results are shown, an automatic refresh 200 ms later fetches
                // fresh data; it goes through onRefreshBegin, so input and keyword are cleared as
                // for a manual pull.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.autoRefresh(false);
                    }
                }, 200);
                break;
        }
    }

    @Override
    protected void loadData() {
        // Does nothing until the view exists and the fragment is visible; calling it from
        // onCreateView covers the case where visibility came first.
        if (viewReady && userVisible) {
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("keyword", "");
            // The first load asks for the unfiltered list through request, not requestPost.
            request("/searchTeam", postParams, pager, 300);
        }
    }

    /**
     * Handle team list
     */
    @Override
    public void onData(String api, ApiResult result, JSONArray data,
                       Paging paging) throws JSONException {
        switch (api) {
            case "/searchTeam":
                // Every "/searchTeam" response closes the popup and re-enables search, whatever
                // its result code.
                dismissSharePopup();
                searchButton.setEnabled(true);
                // Only code 30001 is parsed; any other code leaves teams unchanged but still runs
                // the empty-view and load-more steps below.
                switch (result.code) {
                    case 30001:
                        try {
                            // Parsing into a separate list first means a failure part-way leaves
                            // teams untouched.
                            List<Team> page = new ArrayList<>();
                            for (int i = 0; i < data.length(); ++i) {
                                page.add(new Team(data.getJSONObject(i)));
                            }
                            // A null paging or one flagged as a refresh replaces the list,
                            // otherwise the page is appended. Example: teams holds 10, a page of
                            // 10 arrives with isRefresh false, so teams grows to 20.
                            if (paging == null || paging.isRefresh) {
                                teams.clear();
                                adapter.notifyDataSetChanged();
                            }
                            // An empty page adds nothing.
                            if (page.size() > 0) {
                                teams.addAll(page);
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            // The container is told more may exist, which makes onLoadFinish hide
                            // the footer and clear its listener; the footer is then shown again
                            // with retry text and listener, so this order matters. Returning skips
                            // the normal finish below.
                            e.printStackTrace();
                            loadMoreContainer.loadMoreFinish(false, true);
                            footerView.setVisibility(View.VISIBLE);
                            footerView.onLoadError(loadMoreContainer, "加载失败，点击重试");
                            refreshLayout.refreshComplete();
                            return;
                        }

                        break;
                }
                // The list shows the empty view only while the adapter has no rows. Next, a
                // zero-length page with paging.isEnd true gives loadMoreFinish(true, false), which
                // the footer turns into a no-results or all-loaded message.
                if (teams.size() == 0) {
                    teamListView
                            .setEmptyView(attachedActivity.getLayoutInflater().inflate(
                                    R.layout.empty_content, null));
                }
                // More pages only when paging is known and not at its end
                loadMoreContainer.loadMoreFinish(data.length() == 0,
                        paging != null && !paging.isEnd);
                // Ends the pull-to-refresh header whether or not this response came from a
                // refresh.
                refreshLayout.refreshComplete();
                break;
        }
    }

    @Override
    public void onNoNetwork(final String api) {
        dismissSharePopup();
        if (teams.size() == 0) {
            teamListView
                    .setEmptyView(attachedActivity.getLayoutInflater().inflate(
                            R.layout.empty_content, null));
        }
        // Reporting no more pages first lets onLoadFinish make the footer visible; onLoadError
        // then replaces its text with the network message and adds a retry listener.
        loadMoreContainer.loadMoreFinish(true, false);
        footerView.onLoadError(loadMoreContainer, "网络不可用，点击重试");
        refreshLayout.refreshComplete();
        searchButton.setEnabled(true);
    }

    /**
     * Load more container callbacks
     */
    private final class LoadMoreFooterView extends RelativeLayout implements
            LoadMoreUIHandler {
        private TextView label;

        public LoadMoreFooterView(Context context) {
            super(context);
            // Inflates the default footer layout into this view, then looks up its label.
            LayoutInflater.from(getContext()).inflate(
                    R.layout.load_more_default_footer, this);
            label = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean isComplete, boolean hasMore) {
            // Drops any retry listener left by onLoadError, so a finished load never re-requests
            // on tap.
            label.setOnClickListener(null);

            // With more pages the footer is invisible but keeps its space; otherwise a final
            // message is chosen from the first flag, whether teams is empty and whether a keyword
            // is set. Example: a keyword search that finds nothing shows the no-results text, an
            // empty keyword shows no-teams-yet.
            if (!hasMore) {
                setVisibility(View.VISIBLE);
                if (isComplete) {
                    if (teams.size() == 0) {
                        if (StringUtils.isNotEmpty(keyword)) {
                            label.setText("没有搜到结果");
                        } else {
                            label.setText("还没有团队哦~");
                        }
                    } else {
                        if (StringUtils.isNotEmpty(keyword)) {
                            label.setText("已加载完所有搜索结果");
                        } else {
                            label.setText("已加载完所有团队");
                        }
                    }
                } else {
                    if (StringUtils.isNotEmpty(keyword)) {
                        label.setText("已加载完所有搜索结果");
                    } else {
                        label.setText("已加载完所有团队");
                    }
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            label.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            label.setText("点击加载更多团队");
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            label.setOnClickListener(null);
            if (StringUtils.isNotEmpty(keyword)) {
                label.setText("正在加载搜索结果");
            } else {
                label.setText("正在加载团队");
            }
            // Animates an ellipsis after the loading text.
            JumpingBeans.with(label).appendEllipsis().build();
        }

        /**
         * Not part of the handler interface; onData and onNoNetwork call it directly.
         */
        public void onLoadError(LoadMoreContainer container, String title) {
            label.setText(title);
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches to the loading text, which also clears this listener, then posts
                    // again with the current keyword and without resetting the pager.
                    onLoading(container);
                    // Fetch server data
                    Map<String, String> postParams = new HashMap<String, String>();
                    postParams.put("keyword", keyword);
                    requestPost("/searchTeam", "/searchTeam", postParams, pager,
                            false);
                }
            });
        }

    }

    @Override
    public void onPause() {
        // Ends a refresh still running when the fragment pauses.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.refreshComplete();
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference once the fragment is detached.
        attachedActivity = null;
    }
}
