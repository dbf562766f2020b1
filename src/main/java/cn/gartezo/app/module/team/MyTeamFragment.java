/*
 * Shows the signed-in user's teams in a pull-to-refresh list, merging created, joined and followed
 * teams into one list tagged by category. onCreateView builds the view once, wires the refresh
 * header and the adapter, and sets dataLoaded. loadData, guarded by dataLoaded and the inherited
 * userVisible flag, then either requests /team/getMyTeams or shows the login tip. Responses for
 * that path reach onData, which rebuilds allTeams, the list the adapter shares. onCacheLoaded and
 * the event handlers do not read data; they start a new pull refresh. The fragment stays
 * registered on the default EventBus from onCreate until onDestroy.
 */
package cn.gartezo.app.module.team;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.gartezo.app.LazyFragment;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Team;
import cn.gartezo.app.model.event.TeamRefreshEvent;
import cn.gartezo.app.model.event.LogoutEvent;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.model.event.TeamCreatedEvent;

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
import org.json.JSONObject;

public final class MyTeamFragment extends LazyFragment {
    /**
     * Kept across onCreateView calls so the list, its header, footer and adapter are built only
     * once.
     */
    private View rootView;
    /**
     * Set in onAttach and cleared in onDetach. The delayed click runnable checks it for null
     * before starting an activity.
     */
    private Activity activity;
    private RelativeLayout loginTipLayout;
    private Button loginButton;
    private PtrFrameLayout refreshLayout;
    private ListView teamListView;

    private MyTeamAdapter teamAdapter;
    /**
     * Created teams. Together with joinedTeams and followedTeams, it only stages the parsed
     * categories inside onData before they are merged into allTeams.
     */
    private List<Team> teams;
    private List<Team> joinedTeams;
    private List<Team> followedTeams;
    /**
     * Initialized at declaration and never reassigned, because the adapter holds this same
     * instance. It is only cleared and refilled in place, followed by notifyDataSetChanged.
     */
    private List<Team> allTeams = new ArrayList<>();

    private EventBus eventBus;
    /**
     * Becomes true once the views exist. Until then loadData does nothing, so it cannot touch
     * views that are not yet built.
     */
    private boolean dataLoaded;

    @Override
    public String getPageName() {
        return "MyTeamFragment";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        // Registered here and unregistered in onDestroy, so events reach this fragment for its
        // whole created lifetime.
        eventBus.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            // The root is inflated only on the first call. Later calls take the else branch and
            // reuse it.
            rootView = activity.getLayoutInflater().inflate(R.layout.my_team, null);

            loginTipLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_tip);
            loginButton = (Button) rootView.findViewById(R.id.btn_login_right_now);
            teamListView = (ListView) rootView.findViewById(R.id.lv_team);

            // 设置 ListView 的 Header、Footer 和 Adapter
            LinearLayout headView = new LinearLayout(activity);
            headView.setBackgroundResource(R.color.light_gray);
            // The header and footer are 5-pixel light gray strips, since AbsListView.LayoutParams
            // takes pixels. The header also matters to setSelectionAfterHeaderView in
            // onCacheLoaded, which scrolls to the first team row below it.
            headView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 5));

            teamListView.addHeaderView(headView);
            LinearLayout footView = new LinearLayout(activity);
            footView.setBackgroundResource(R.color.light_gray);
            footView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 5));
            teamListView.addFooterView(footView);

            // 下拉刷新容器
            refreshLayout = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);

            // MaterialHeader
            final MaterialHeader mMaterialHeader = new MaterialHeader(activity);
            mMaterialHeader.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
            PtrFrameLayout.LayoutParams frameLayoutParams =
                    new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT);
            mMaterialHeader.setLayoutParams(frameLayoutParams);
            // 15 dp of padding is converted to pixels and placed above and below the spinner.
            mMaterialHeader.setPadding(0,
                    in.srain.cube.util.LocalDisplay.dp2px(15.0F),
                    0,
                    in.srain.cube.util.LocalDisplay.dp2px(15.0F));
            mMaterialHeader.setPtrFrameLayout(refreshLayout);

            // 设置刷新容器属性
            refreshLayout.setPinContent(true);
            refreshLayout.setDurationToClose(100);
            refreshLayout.setDurationToCloseHeader(100);
            refreshLayout.setLoadingMinTime(600);
            refreshLayout.setHeaderView(mMaterialHeader);
            // The header is registered both as the header view and as a UI handler, so it receives
            // the pull progress callbacks that animate it.
            refreshLayout.addPtrUIHandler(mMaterialHeader);
            refreshLayout.setPtrHandler(new PtrHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    // A pull refresh requests the team list with the path as both arguments and
                    // true as the last flag. The response is matched in onData by this same path.
                    requestGet("/team/getMyTeams", "/team/getMyTeams", null, true);
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    // Refresh is allowed only when teamListView can be pulled down, meaning it is
                    // scrolled to the top. The list is passed here instead of the content view the
                    // callback receives.
                    return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, teamListView, header);
                }
            });

            // The staging lists are created here, so onData relies on onCreateView having run
            // first.
            teams = new ArrayList<>();
            joinedTeams = new ArrayList<>();
            followedTeams = new ArrayList<>();

            teamAdapter = new MyTeamAdapter(activity, allTeams);
            // Set after construction because MyTeamAdapter exposes its listener as a field, not as
            // a constructor argument.
            teamAdapter.listener = new OpenTeamListener();
            teamListView.setAdapter(teamAdapter);

            // Set before loadData so this first call can go ahead when the page is already
            // visible.
            dataLoaded = true;
            loadData();
        } else {
            // A view can have only one parent, so the cached root is detached from its old
            // container before it is returned for reuse.
            if (rootView.getParent() != null) {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    protected void loadData() {
        if (dataLoaded && userVisible) {
            // 登录后加载我的团队
            if (MyApplication.getInstance().loggedIn) {
                // While logged in, the team list request is issued, and its response arrives in
                // onData.
                request("/team/getMyTeams", null, null, 600);
            } else {
                // When logged out, the tip is shown instead of making a request. A LoginSucceededEvent hides
                // it again.
                loginTipLayout.setVisibility(View.VISIBLE);
            }

            // The login button handler is set on each pass through loadData, whether or not the
            // user is logged in.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 登录
                    IntentFactory.openLogin(activity);
                }
            });
        }
    }

    @Override
    public void onCacheLoaded(String url, boolean hasData) {
        // Only the team list path is acted on, and the hasData argument is ignored.
        switch (url) {
            case "/team/getMyTeams":
                // Also runs from the LoginSucceededEvent and TeamRefreshEvent handlers with hasData false.
                teamListView.setSelectionAfterHeaderView();
                // Any refresh in progress is ended first so that the autoRefresh posted 200 ms
                // later can start. autoRefresh runs the PtrHandler above, which issues the request
                // again.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.refreshComplete();
                }

                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.autoRefresh(false);
                    }
                }, 200);
                break;
            default:
                break;
        }
    }

    @Override
    public void onData(String url, ApiResult result, JSONArray resultData, Paging page)
            throws JSONException {
        switch (url) {
            case "/team/getMyTeams":
                // 30001 rebuilds the list from the response, 20007 opens the login screen, and any
                // other code shows result.message as a toast.
                switch (result.code) {
                    case 30001:
                        // The first element must be an object holding "create", "join" and
                        // "follow" arrays. If that object is absent, optJSONObject yields null and
                        // the next line throws.
                        JSONObject teamData = resultData.optJSONObject(0);
                        JSONArray teamCreate = teamData.optJSONArray("create");
                        JSONArray teamJoin = teamData.optJSONArray("join");
                        JSONArray teamFollow = teamData.optJSONArray("follow");

                        // Cleared before parsing so that a refresh replaces the previous results
                        // instead of appending to them.
                        teams.clear();
                        joinedTeams.clear();
                        followedTeams.clear();

                        // Each category is parsed in its own try block. A missing array, which
                        // optJSONArray returns as null so length() throws, or a failing entry
                        // stops only that category. Teams parsed before the failure are kept.
                        try {
                            if (teamCreate.length() > 0) {
                                for (int i = 0; i < teamCreate.length(); i++) {
                                    Team t = new Team(teamCreate.optJSONObject(i));
                                    // pendingCount carries the category to MyTeamAdapter's tag: 1
                                    // for created, 2 for joined, 3 for followed.
                                    t.pendingCount = 1;
                                    teams.add(t);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            if (teamJoin.length() > 0) {
                                for (int i = 0; i < teamJoin.length(); i++) {
                                    Team t = new Team(teamJoin.optJSONObject(i));
                                    t.pendingCount = 2;
                                    joinedTeams.add(t);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            if (teamFollow.length() > 0) {
                                for (int i = 0; i < teamFollow.length(); i++) {
                                    Team t = new Team(teamFollow.optJSONObject(i));
                                    t.pendingCount = 3;
                                    followedTeams.add(t);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The merge order is created, joined, then followed. For example, 2
                        // created, 1 joined and 0 followed teams give two created tags at rows 0
                        // and 1 and a joined tag at row 2.
                        allTeams.clear();
                        allTeams.addAll(teams);
                        allTeams.addAll(joinedTeams);
                        allTeams.addAll(followedTeams);

                        teamAdapter.notifyDataSetChanged();

                        // The empty placeholder is inflated without a parent and set only when no
                        // team came back.
                        if (allTeams.size() == 0) {
                            teamListView.setEmptyView(activity.getLayoutInflater().inflate(R.layout.empty_content, null));
                        }
                        break;
                    case 20007:
                        IntentFactory.openLogin(activity);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }

                // Runs for every result code, so the pull header also closes after an error
                // message or a login redirect.
                refreshLayout.refreshComplete();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNoNetwork(String url) {
        // Without a connection, the placeholder is shown only if nothing is loaded yet. An
        // existing list stays visible.
        if (allTeams.size() == 0) {
            teamListView.setEmptyView(activity.getLayoutInflater().inflate(R.layout.empty_content, null));
        }
        refreshLayout.refreshComplete();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final LoginSucceededEvent event) {
        // Hides the tip and starts a refresh through the same path that onCacheLoaded uses.
        loginTipLayout.setVisibility(View.GONE);
        onCacheLoaded("/team/getMyTeams", false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final LogoutEvent event) {
        loginTipLayout.setVisibility(View.VISIBLE);
        // The null check covers a logout that arrives before onCreateView has built the adapter.
        // The list is cleared in place so the adapter's shared reference stays valid.
        if (teamAdapter != null) {
            allTeams.clear();
            teamAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final TeamRefreshEvent event) {
        // A TeamRefreshEvent is ignored while logged out.
        if (MyApplication.getInstance().loggedIn) {
            // Scrolls back to the top before the refresh starts. The logged-in check means
            // logged-out users keep seeing the tip without a request.
            teamListView.smoothScrollToPosition(0);
            onCacheLoaded("/team/getMyTeams", false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final TeamCreatedEvent teamCreated) {
        // A team created in CreateTeamActivity reloads the list, as TeamRefreshEvent does.
        onCacheLoaded("/team/getMyTeams", false);
    }

    @Override
    public void onPause() {
        // Ends a running refresh when the fragment pauses, so the header does not stay open in the
        // background.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.refreshComplete();
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a click still delayed in OpenTeamListener finds null and does not start
        // an activity after detach.
        this.activity = null;
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, which balances the register call in onCreate.
        eventBus.unregister(this);
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////
    // 内部类
    ///////////////////////////////////////////////////////////////////////////

    private final class OpenTeamListener implements MyTeamAdapter.TeamClickListener {
        @Override
        public void onTeamClick(final Team team) {
            // 稍后打开球队页面
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 150 ms after the click. The activity is read again here because the
                    // fragment may have been detached during the delay. The team id is passed to
                    // TeamActivity under the "teamId" key.
                    Context context = MyTeamFragment.this.activity;
                    if (context == null) {
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("teamId", team.teamId);
                    Intent intent = new Intent(context, TeamActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }, 150);
        }
    }

}
