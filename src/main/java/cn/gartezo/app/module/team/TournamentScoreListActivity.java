/*
 * Shows a team's tournaments with scores as a pull-to-refresh, load-more list with a keyword
 * search. Managers also get swipe actions to edit or delete a score and a title-bar button to add
 * one. Pull refresh, search, load-more and the footer retry all send the same list request with
 * teamId, keyWord and the shared pageInfo, and onData merges each reply into the tournaments list
 * the adapter reads. Manager rights come either from the intent or from a /team/isTeamManager
 * reply, and both routes end in setupSwipeMenu. A cache-loaded callback, a retry tap on the
 * failure view and a TournamentScoreSavedEvent all reload the list by scheduling an automatic pull
 * refresh.
 */
package cn.gartezo.app.module.team;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Match;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.TournamentScoreSavedEvent;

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

public class TournamentScoreListActivity extends BaseActivity {
    private CustomTitleBar customTitleBar;
    /**
     * This is the same list instance handed to the adapter, so changing it here and then calling
     * notifyDataSetChanged is what updates the screen.
     */
    private List<Match> tournaments = new ArrayList<Match>();
    private TournamentScoreAdapter adapter;
    private SwipeMenuListView listView;
    private EditText keywordEdit;
    private String teamId;
    /**
     * Holds the keyword of the current search. Load-more and the footer retry resend it, the
     * footer wording depends on whether it is empty, and pull refresh clears it.
     */
    private String keyword = "";
    /**
     * A paging cursor shared by every list request. Pull refresh and search reset it before
     * sending, while load-more sends it as it is.
     */
    private Paging pageInfo = new Paging();
    private PtrFrameLayout refreshLayout;
    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooter loadMoreFooter;
    private ImageButton searchButton;
    private EventBus eventBus;
    private boolean needCheckAuthority;
    private boolean hasManagementAuthority;
    /**
     * Set when the delete action is picked, and read by the delete reply in onData to remove that
     * Match from tournaments.
     */
    private Match selectedTournament;

    /**
     * Goes through the same delayed step as a finished cache load, so a TournamentScoreSavedEvent is handled
     * like the first load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TournamentScoreSavedEvent event) {
        onCacheLoaded("/team/tournament/tournamentsWithScore", false);
    }

    @Override
    public final String getPageName() {
        return "TournamentScoreListActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        // Registered here and unregistered in onDestroy. onEvent is delivered on the main thread,
        // so it may touch views directly.
        eventBus.register(this);
        // Keeps the keyboard hidden when the screen opens, even though the keyword box is on
        // screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        customTitleBar = titleBar;
        setContentFromLayout(R.layout.tournament_score_list);

        customTitleBar.setTitle("战绩");
        Intent intent = getIntent();
        teamId = intent.getStringExtra("teamId");
        // Missing extras default to needing the check and having no authority, so unless the
        // caller passes both extras the screen asks the server.
        needCheckAuthority = intent.getBooleanExtra("needCheckAuthority", true);
        hasManagementAuthority = intent.getBooleanExtra("hasManagementAuthority", false);
        adapter = new TournamentScoreAdapter(context, tournaments);
        listView = (SwipeMenuListView) findViewById(R.id.swlv_tournament_score);
        searchButton = (ImageButton) findViewById(R.id.ibtn_search);
        keywordEdit = (EditText) findViewById(R.id.et_keyword);
        refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        MaterialHeader header = new MaterialHeader(context);
        header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
        header.setPtrFrameLayout(refreshLayout);
        // The header is pinned over the content, closes in 100 ms and shows its loading state for
        // at least 600 ms even when the reply comes back sooner.
        refreshLayout.setPinContent(true);
        refreshLayout.setDurationToClose(100);
        refreshLayout.setDurationToCloseHeader(100);
        refreshLayout.setLoadingMinTime(600);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull refresh drops any search: the box and the keyword are cleared and paging
                // is reset. It is the only list request sent with true as the last argument.
                keywordEdit.setText("");
                pageInfo.reset();
                keyword = "";
                Map<String, String> params = new HashMap<String, String>();
                params.put("teamId", teamId);
                params.put("keyWord", keyword);
                sendFallbackRequest("/team/tournament/tournamentsWithScore", "/team/tournament/tournamentsWithScore",
                        params, pageInfo, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull refresh is allowed only when the list is scrolled to its top, checked on
                // listView rather than on the content view passed in.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });
        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("teamId", teamId);
                // Load-more keeps the current keyword and does not reset pageInfo, so it carries
                // on from wherever the last reply left the cursor.
                params.put("keyWord", keyword);
                sendFallbackRequest("/team/tournament/tournamentsWithScore", "/team/tournament/tournamentsWithScore",
                        params, pageInfo, false);
            }
        });
        loadMoreFooter = new LoadMoreFooter(context);
        loadMoreContainer.setLoadMoreView(loadMoreFooter);
        loadMoreContainer.setLoadMoreUIHandler(loadMoreFooter);
        listView.setAdapter(adapter);
        // The server check is skipped only when the caller says no check is needed and grants
        // authority; any other combination asks the server.
        if (!needCheckAuthority && hasManagementAuthority) {
            setupSwipeMenu();
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("teamId", teamId);
            sendRequest("/team/isTeamManager", params, null, 300);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("teamId", teamId);
        params.put("keyWord", "");
        sendRequest("/team/tournament/tournamentsWithScore", params, pageInfo, 300);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed box text becomes the keyword for this search and for later load-more
                // pages, and paging is reset before the request goes out.
                keyword = keywordEdit.getText().toString().trim();
                Map<String, String> params = new HashMap<String, String>();
                params.put("teamId", teamId);
                params.put("keyWord", keyword);
                pageInfo.reset();
                showLoadingPopup("正在搜索", true);
                sendFallbackRequest("/team/tournament/tournamentsWithScore", "/team/tournament/tournamentsWithScore",
                        params, pageInfo, false);
                // The button stays disabled until a list reply arrives or onNoNetwork runs. Both of
                // those re-enable it.
                searchButton.setEnabled(false);
            }
        });
    }

    private void setupSwipeMenu() {
        enableGuideOverlay();
        customTitleBar.setRightImageBtn(R.drawable.ic_plus_big);
        customTitleBar.setOnRightImageBtnClickedListener(new CustomTitleBar.RightImageBtnClickedListener() {
            @Override
            public void onRightImageBtnClicked(View v) {
                // The plus button opens the list of this team's tournaments that have no score
                // yet.
                Intent intent =
                        new Intent(TournamentScoreListActivity.this.context, TournamentWithoutScoreListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("teamId", TournamentScoreListActivity.this.teamId);
                TournamentScoreListActivity.this.startActivity(intent);
            }
        });
        // Items are added edit first, then delete, which fixes the indexes 0 and 1 that
        // MenuItemClickListener switches on.
        SwipeMenuCreator menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "edit" item
                SwipeMenuItem editItem = new SwipeMenuItem(context);
                editItem.setBackground(R.color.upgrade_member);
                editItem.setTitle("修改比分");
                editItem.setTitleSize(17);
                editItem.setTitleColor(Color.WHITE);
                editItem.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90.0F));
                menu.addMenuItem(editItem);
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90.0F));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(17);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(menuCreator);
        listView.setOnMenuItemClickListener(new MenuItemClickListener());
    }

    private final class MenuItemClickListener implements SwipeMenuListView.OnMenuItemClickListener {
        /**
         * Index 0 opens the score editor with the row's Match. Index 1 asks for confirmation
         * before sending a delete for that Match's id. Returning false lets the swipe menu close
         * after the tap.
         */
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            final Match match = tournaments.get(position);
            switch (index) {
            case 0:
                Intent intent = new Intent(TournamentScoreListActivity.this.context, EditTournamentScoreActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("tournament", match);
                startActivity(intent);
                break;
            case 1:
                // Remembered so the delete reply knows which row to drop. The dialog captures
                // match itself, so its request uses this row's id even if another delete is
                // started later.
                selectedTournament = match;
                NoticeDialog dialog = new NoticeDialog(TournamentScoreListActivity.this.context);
                dialog.setTitleText("提示");
                dialog.setMessage("确定删除？");
                dialog.setOkButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("teamId", teamId);
                        params.put("tournamentId", match.id);
                        showLoadingPopup("正在删除", false);
                        sendFallbackRequest("/team/tournament/tournamentsWithScore/delete",
                                "/team/tournament/tournamentsWithScore/delete", params, pageInfo, false);
                    }
                });
                dialog.setDefaultCancelButton();
                dialog.show();
                break;
            }
            return false;
        }
    }

    /**
     * A cached manager answer triggers a fresh /team/isTeamManager request. A cached list answer
     * schedules an automatic pull refresh 200 ms later, which runs onRefreshBegin and reloads the
     * list with the search cleared.
     */
    @Override
    public final void onCacheLoaded(String requestUrl, boolean unUsed) {
        switch (requestUrl) {
        case "/team/isTeamManager":
            Map<String, String> params = new HashMap<String, String>();
            params.put("teamId", teamId);
            sendFallbackRequest("/team/isTeamManager", "/team/isTeamManager", params, null, true);
            break;
        case "/team/tournament/tournamentsWithScore":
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
    public final void onData(String requestUrl, ApiResult apiResult, JSONArray dataArray, Paging returnedPageInfo)
            throws JSONException {
        switch (requestUrl) {
        case "/team/isTeamManager":
            switch (apiResult.code) {
            case 30001:
                // Rights are granted only when isManager in the first data object equals 1. A
                // missing field reads as 0 and leaves the swipe menu off.
                boolean isManager = (dataArray.getJSONObject(0).optInt("isManager", 0) == 1);
                if (isManager) {
                    hasManagementAuthority = true;
                    setupSwipeMenu();
                }
                break;
            default:
                break;
            }
            break;
        case "/team/tournament/tournamentsWithScore":
            switch (apiResult.code) {
            case 30001:
                // Both branches for a list reply close the search popup and re-enable the search
                // button.
                LoadingHelper.dismiss(loadingPopup);
                searchButton.setEnabled(true);
                try {
                    // A reply with no paging info, or one flagged as a refresh, replaces the list;
                    // otherwise its rows are appended as the next page.
                    if (returnedPageInfo == null || returnedPageInfo.isRefresh) {
                        tournaments.clear();
                        adapter.notifyDataSetChanged();
                    }
                    if (dataArray.length() > 0) {
                        for (int i = 0; i < dataArray.length(); ++i) {
                            Match tournament = new Match(dataArray.getJSONObject(i));
                            tournaments.add(tournament);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                LoadingHelper.dismiss(loadingPopup);
                searchButton.setEnabled(true);
                // The failure view's retry goes through onCacheLoaded, so it reloads like a pull
                // refresh, with the search cleared.
                showLoadingFailed().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCacheLoaded("/team/tournament/tournamentsWithScore", false);
                    }
                });
                ToastUtils.showShortToast(apiResult.message);
                break;
            }
            if (tournaments.size() == 0) {
                listView.setEmptyView(inflateEmptyContent());
            }
            // isEmpty is whether this reply had no rows, and hasMore is false unless paging says
            // more remain. For example, 10 rows with isEnd false gives (false, true) and hides the
            // footer. 0 rows at the end gives (true, false), and the footer shows the no-records
            // or all-loaded text depending on the list size.
            loadMoreContainer.loadMoreFinish(
                    dataArray.length() == 0,
                    !(returnedPageInfo == null || returnedPageInfo.isEnd));
            // Ends the refresh animation started by autoRefresh or by a pull, whichever branch
            // ran.
            refreshLayout.refreshComplete();
            break;
        case "/team/tournament/tournamentsWithScore/delete":
            LoadingHelper.dismiss(loadingPopup);
            // Only a 30001 reply removes the row locally. A 20010 code or any other code just
            // shows the server message and keeps the list as it is.
            switch (apiResult.code) {
            case 30001:
                tournaments.remove(selectedTournament);
                returnedPageInfo.rewind();
                adapter.notifyDataSetChanged();
                break;
            case 20010:
                ToastUtils.showShortToast(apiResult.message);
                break;
            default:
                ToastUtils.showShortToast(apiResult.message);
                break;
            }
            break;
        }
    }

    @Override
    public final void onNoNetwork(String requestUrl) {
        // Network loss resets all the loading UI at once, whichever request failed: the popup, the
        // empty view, the footer, the refresh header and the search button.
        LoadingHelper.dismiss(loadingPopup);
        if (tournaments.size() == 0) {
            listView.setEmptyView(inflateEmptyContent());
        }
        // loadMoreFinish(true, false) shows the end text, so onLoadError runs after it to replace
        // that text with the retry hint and attach the retry tap.
        loadMoreContainer.loadMoreFinish(true, false);
        loadMoreFooter.onLoadError(loadMoreContainer, "网络不可用，点击重试");
        refreshLayout.refreshComplete();
        searchButton.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with register in onCreate, so the bus stops delivering save events to a destroyed
        // screen.
        eventBus.unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A footer view that serves as both the load-more view and its UI handler. It picks its
     * wording from keyword and from the size of tournaments.
     */
    private final class LoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {
        private TextView hintView;

        public LoadMoreFooter(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            hintView = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // Clears any retry tap left by onLoadError, so a load already in progress cannot be
            // restarted from the footer.
            hintView.setOnClickListener(null);
            if (StringUtils.isNotEmpty(keyword)) {
                hintView.setText("正在加载搜索结果");
            } else {
                hintView.setText("正在加载战绩");
            }
            JumpingBeans.with(hintView).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
            hintView.setOnClickListener(null);
            // With more to load, the footer is hidden. Otherwise it shows the no-results or
            // no-records text only when this reply was empty and the list is empty too, and the
            // all-loaded text in every other case.
            if (!hasMore) {
                setVisibility(View.VISIBLE);
                if (isEmpty) {
                    if (tournaments.size() == 0) {
                        if (StringUtils.isNotEmpty(keyword)) {
                            hintView.setText("没有搜到结果");
                        } else {
                            hintView.setText("还没有战绩哦~");
                        }
                    } else {
                        if (StringUtils.isNotEmpty(keyword)) {
                            hintView.setText("已加载完所有搜索结果");
                        } else {
                            hintView.setText("已加载完所有战绩");
                        }
                    }
                } else {
                    if (StringUtils.isNotEmpty(keyword)) {
                        hintView.setText("已加载完所有搜索结果");
                    } else {
                        hintView.setText("已加载完所有战绩");
                    }
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            hintView.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            hintView.setText("点击加载更多战绩");
        }

        /**
         * This is not part of LoadMoreUIHandler and is called from onNoNetwork. The retry tap
         * switches the footer to its loading text and resends the current keyword with pageInfo
         * unchanged.
         */
        public void onLoadError(LoadMoreContainer container, String retryHintText) {
            hintView.setText(retryHintText);
            hintView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadMoreFooter.this.onLoading(container);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("teamId", teamId);
                    params.put("keyWord", keyword);
                    sendFallbackRequest("/team/tournament/tournamentsWithScore",
                            "/team/tournament/tournamentsWithScore", params, pageInfo, false);
                }
            });
        }
    }
}
