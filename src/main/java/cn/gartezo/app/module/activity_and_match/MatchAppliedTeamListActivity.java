/*
 * Lists the teams that applied to the match named by the "matchId" extra, pages them from
 * "/match/apply/team/list" with pull-to-refresh, load-more and a keyword search, and starts a
 * personal sign-up form for a chosen team. Every list request shares the teams list, the pager
 * field and keyword. A refresh clears keyword and resets the pager, a search sets keyword and
 * resets it, and load-more or the footer's retry reuse both. onData appends each page to teams,
 * clearing first for a refresh, then finishes the load-more and refresh widgets. A sign-up tap
 * first queries "/match/isUserApplied", and an ApplyUserEvent finishes the top activity.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.TeamBrief;
import cn.gartezo.app.model.event.ApplyUserEvent;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class MatchAppliedTeamListActivity extends BaseActivity {
    private CustomTitleBar titleBar8;

    private PtrFrameLayout refreshLayout;
    private LoadMoreListViewContainer loadMoreContainer;
    /**
     * Serves as the load-more view and its UI handler, and onNoNetwork also uses it to show a
     * retry prompt.
     */
    private FooterView footer;
    private AppliedTeamAdapter teamAdapter;

    private ListView teamListView;

    private EventBus eventBus;

    private ImageButton searchButton;
    private EditText keywordInput;
    /**
     * An empty string means no search; it is sent as "params", and FooterView picks its texts by
     * whether it is empty.
     */
    private String keyword = "";

    private String matchId;
    /**
     * Set on each sign-up tap and read when the isUserApplied response arrives, so only the most
     * recently tapped team is passed on.
     */
    private String teamId;

    /**
     * Handed to AppliedTeamAdapter in onCreate; each change here is followed by
     * notifyDataSetChanged.
     */
    private List<TeamBrief> teams = new ArrayList<>();
    /**
     * Passed with every list request; refresh and search call reset() so the next response starts
     * a new list.
     */
    private Paging pager = new Paging();

    /**
     * Runs on the main thread and finishes the top activity of ActivityStack; registration happens
     * at the start of onCreate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ApplyUserEvent event) {
        ActivityStack.getInstance();
        ActivityStack.finishActivity(ActivityStack.peek());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();
        eventBus.register(this);

        titleBar8 = titleBar;
        titleBar8.setTitle("\u56e2\u961f\u6210\u5458\u62a5\u540d");
        setContentFromLayout(R.layout.match_applied_team_list_activity);
        // Keeps the soft keyboard hidden when the page opens, even though it holds a search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        matchId = getIntent().getStringExtra("matchId");

        keywordInput = (EditText) findViewById(R.id.et_keyword);
        searchButton = (ImageButton) findViewById(R.id.ibtn_search);

        teamListView = (ListView) findViewById(R.id.lv_applied_team);

        teamAdapter = new AppliedTeamAdapter(context, teams);

        refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        MaterialHeader ptrHeader = new MaterialHeader(context);
        ptrHeader.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height of the header's own
        // content.
        ptrHeader.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        ptrHeader.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
        ptrHeader.setPtrFrameLayout(refreshLayout);

        refreshLayout.setPinContent(true);
        refreshLayout.setDurationToClose(100);
        refreshLayout.setDurationToCloseHeader(100);
        // The header stays at least 600 ms even when the response comes back sooner.
        refreshLayout.setLoadingMinTime(600);
        refreshLayout.setHeaderView(ptrHeader);
        refreshLayout.addPtrUIHandler(ptrHeader);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull always returns to the unfiltered list, so the input, keyword and pager
                // are all cleared before the request.
                keywordInput.setText("");

                pager.reset();
                keyword = "";

                String url = "/match/apply/team/list";
                Map<String, String> params = new HashMap<>();
                params.put("matchId", matchId);
                params.put("params", keyword);
                // The last argument is true only on this path; search, load-more, retry and the
                // first load pass false.
                sendFallbackRequest(url, url, params, pager, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, teamListView, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
                String url = "/match/apply/team/list";
                Map<String, String> params = new HashMap<>();
                params.put("matchId", matchId);
                params.put("params", keyword);
                sendFallbackRequest(url, url, params, pager, false);
            }

        });

        // 这里创建了一个默认的footer view
        footer = new FooterView(context);
        loadMoreContainer.setLoadMoreView(footer);
        loadMoreContainer.setLoadMoreUIHandler(footer);

        teamListView.setAdapter(teamAdapter);

        teamAdapter.listener = new AppliedTeamAdapter.OnSignUpClickListener() {
            @Override
            public void onSignUpClick(TeamBrief teamBrief) {
                // Only a logged-in user gets the eligibility query; otherwise a toast is shown and
                // login opens.
                if (MyApplication.getInstance().loggedIn) {
                    teamId = teamBrief.teamId;
                    Map<String, String> params = new HashMap<>();
                    params.put("matchId", matchId);

                    // 检查用户的报名资格
                    showLoadingPopup("\u6b63\u5728\u67e5\u8be2\u60a8\u7684\u62a5\u540d\u8d44\u683c", false);
                    String url = "/match/isUserApplied";
                    sendFallbackRequest(url, url, params, null, false);

                } else {
                    ToastUtils.showShortToast("\u8bf7\u5148\u767b\u5f55");
                    IntentFactory.openLogin(context);
                }
            }
        };

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A trimmed empty input searches with an empty keyword, which lists all teams.
                keyword = keywordInput.getText().toString().trim();
                Map<String, String> params = new HashMap<>();
                params.put("matchId", matchId);
                params.put("params", keyword);
                pager.reset();

                showLoadingPopup("\u6b63\u5728\u641c\u7d22", true);
                String url = "/match/apply/team/list";
                sendFallbackRequest(url, url, params, pager, false);

                // Disabled until a list response or a no-network callback for this tag enables it
                // again.
                searchButton.setEnabled(false);
            }
        });

        // First load, with an empty keyword and the fresh pager.
        Map<String, String> params = new HashMap<>();
        params.put("matchId", matchId);
        params.put("params", "");
        String url = "/match/apply/team/list";
        sendFallbackRequest(url, url, params, pager, false);
    }

    @Override
    public final void onData(String tag, ApiResult result, JSONArray data, Paging pager) throws JSONException {
        switch (tag) {
            case "/match/apply/team/list":
                // The popup is dismissed and search enabled for every response code, not only
                // 30001.
                LoadingHelper.dismiss(loadingPopup);
                searchButton.setEnabled(true);

                switch (result.code) {
                    case 30001:
                        try {
                            // pager here is the callback argument, which hides the field; a null
                            // or refresh pager clears the list before the new rows are added.
                            // Example: 10 rows loaded, then load-more returns 10, giving 20.
                            if (pager == null || pager.isRefresh) {
                                teams.clear();
                                teamAdapter.notifyDataSetChanged();
                            }

                            // An empty page adds no rows.
                            if (data.length() > 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    teams.add(new TeamBrief(data.getJSONObject(i)));
                                }
                                teamAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }

                // The empty view is set only when no teams are held, after any result code.
                if (teams.size() == 0) {
                    teamListView.setEmptyView(inflateEmptyContent());
                }

                // The first argument is whether this page was empty, the second is true only when
                // a pager came back and isEnd is false. Example: 5 rows with isEnd false gives
                // (false, true).
                loadMoreContainer.loadMoreFinish(data.length() == 0, pager == null || pager.isEnd ? false : true);
                refreshLayout.refreshComplete();
                break;

            case "/match/isUserApplied":
                LoadingHelper.dismiss(loadingPopup);

                switch (result.code) {
                    case 30001:
                        // Only code 30001 opens the form, with applyType 1 and the URLs it uses to
                        // load its fields and submit; any other code shows the server's message.
                        Intent intent = new Intent(context, SignUpActivityFormActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.putExtra("applyType", 1);
                        intent.putExtra("matchId", matchId);
                        intent.putExtra("teamId", teamId);
                        intent.putExtra("getUrl", "/match/apply/personalControls");
                        intent.putExtra("submitUrl", "/match/apply/savePersonalInfo");

                        startActivity(intent);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onNoNetwork(String tag) {
        switch (tag) {
            case "/match/apply/team/list":
                LoadingHelper.dismiss(loadingPopup);

                if (teams.size() == 0) {
                    teamListView.setEmptyView(inflateEmptyContent());
                }

                // Reports an empty page with nothing more to load, then onLoadError sets the retry
                // text. onLoadFinish clears the footer's click listener, so the retry listener is
                // set last.
                loadMoreContainer.loadMoreFinish(true, false);
                refreshLayout.refreshComplete();
                footer.onLoadError(loadMoreContainer, "\u70b9\u51fb\u91cd\u65b0\u52a0\u8f7d");
                searchButton.setEnabled(true);
                break;

            case "/match/isUserApplied":
                LoadingHelper.dismiss(loadingPopup);
                // Only the popup and a toast; the user must tap sign up again.
                ToastUtils.showShortToast("\u67e5\u8be2\u62a5\u540d\u6761\u4ef6\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Footer whose text depends on the keyword and on whether teams is empty; it also offers a
     * tap-to-retry after a network failure.
     */
    private final class FooterView extends RelativeLayout implements LoadMoreUIHandler {
        private TextView textView;

        public FooterView(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            textView = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // Removes any retry listener so a tap while loading cannot send a second request.
            textView.setOnClickListener(null);
            if (StringUtils.isNotEmpty(keyword)) {
                textView.setText("\u6b63\u5728\u52a0\u8f7d\u641c\u7d22\u7ed3\u679c");
            } else {
                textView.setText("\u6b63\u5728\u52a0\u8f7d\u62a5\u540d\u56e2\u961f");
            }
            JumpingBeans.with(textView).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean hasResult, boolean isFirst) {
            textView.setOnClickListener(null);
            if (!isFirst) {
                setVisibility(View.VISIBLE);
                if (hasResult) {
                    if (teams.size() == 0) {
                        if (StringUtils.isNotEmpty(keyword)) {
                            textView.setText("\u6ca1\u6709\u641c\u5230\u7ed3\u679c");
                        } else {
                            textView.setText("\u8fd8\u6ca1\u6709\u56e2\u961f\u62a5\u540d\u54e6~");
                        }
                    } else {
                        if (StringUtils.isNotEmpty(keyword)) {
                            textView.setText("\u5df2\u52a0\u8f7d\u5b8c\u6240\u6709\u641c\u7d22\u7ed3\u679c");
                        } else {
                            textView.setText("\u5df2\u52a0\u8f7d\u5b8c\u6240\u6709\u62a5\u540d\u56e2\u961f");
                        }

                    }
                } else {
                    if (StringUtils.isNotEmpty(keyword)) {
                        textView.setText("\u5df2\u52a0\u8f7d\u5b8c\u6240\u6709\u641c\u7d22\u7ed3\u679c");
                    } else {
                        textView.setText("\u5df2\u52a0\u8f7d\u5b8c\u6240\u6709\u62a5\u540d\u56e2\u961f");
                    }
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            textView.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            textView.setText("\u70b9\u51fb\u52a0\u8f7d\u66f4\u591a\u62a5\u540d\u56e2\u961f");
        }

        /**
         * Not part of LoadMoreUIHandler; only onNoNetwork calls it. The tap shows the loading
         * state and resends the last query with the current keyword and pager.
         */
        public void onLoadError(final in.srain.cube.views.loadmore.LoadMoreContainer loadMoreHandler, String content) {
            textView.setText(content);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FooterView.this.onLoading(loadMoreHandler);

                    String url = "/match/apply/team/list";

                    Map<String, String> params = new HashMap<>();
                    params.put("matchId", matchId);
                    params.put("params", keyword);
                    sendFallbackRequest(url, url, params, pager, false);
                }
            });
        }
    }

    @Override
    public final String getPageName() {
        return "MatchAppliedTeamListActivity";
    }

    @Override
    protected void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }
}
