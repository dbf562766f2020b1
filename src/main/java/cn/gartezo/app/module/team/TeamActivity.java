/*
 * Team home page. onCreate takes the team id and a starting role from the intent and requests
 * "/team/<id>". The parsed Team is drawn by renderTeam, which also works out the viewer's role:
 * owner or manager locally, otherwise by chained server checks for membership and then following.
 * The resulting userRole decides which list pages, and which permission extras, the buttons open.
 * Follow, unfollow, quit and edit results update the page in place and post a TeamRefreshEvent so
 * subscribed pages reload.
 */
package cn.gartezo.app.module.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Team;
import cn.gartezo.app.model.event.TeamRefreshEvent;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.module.image.AlbumImageBrowseActivity;
import cn.gartezo.app.module.image.AlbumListActivity;
import cn.gartezo.app.module.image.AlbumListTabActivity;
import cn.gartezo.app.module.topic.TeamTopicListActivity;
import cn.gartezo.app.module.topic.TeamTopicListTabActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 团队主页
 */
public class TeamActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Other pages subscribe to the TeamRefreshEvent this page posts; onEvent(LoginSucceededEvent) re-renders this page.
     * Unregistered in onDestroy.
     */
    private EventBus eventBus;// 通知页面刷新
    // 控件
    CustomTitleBar teamTitleBar;// 标题栏
    private MyApplication app;
    private String teamId;// 团队id
    /**
     * Null until the detail response parses. Several click branches return early while it is null.
     * It is package-private, like teamTitleBar, so ConfirmQuitListener can read team.teamId and
     * reach the title bar through the activity.
     */
    Team team;// 当前团队实体
    private TextView teamNameText;// 团队名字
    private SimpleDraweeView avatarView;// 团队头像
    private TextView sportTypeText;// 运动类型
    private TextView activityTimesText;// 活动时间
    private LinearLayout descriptionPanel;// 团队描述面板
    private TextView descriptionText;// 团队描述
    private LinearLayout buttonPanel;// 按钮面板
    private TextView joinButton;// 申请加入按钮
    private TextView followButton;// 关注和取消关注按钮
    private LinearLayout activityButton;// 活动按钮
    private LinearLayout albumButton;// 照片按钮
    private LinearLayout memberButton;// 成员按钮
    private LinearLayout topicButton;// 话题按钮
    private LinearLayout gameResultButton;// 比赛成绩按钮
    private LinearLayout gameResultPanel;// 比赛成绩面板
    private TextView activityCountText;// 活动数
    private TextView topicCountText;// 话题数
    private TextView memberCountText;// 成员数
    private TextView albumCountText;// 照片数
    private TextView scoreCountText;// 比赛成绩数

    /**
     * Set to "/team/<teamId>" in onCreate, for example "/team/42". onData, onCacheLoaded and
     * onNoNetwork compare incoming paths with it to pick out the team-detail response from the
     * other requests.
     */
    private String requestPath = "";
    /**
     * Starts from the launching intent's extra and is overwritten as checks return. renderTeam
     * sets 2, isCurrentUserInList sets 5, the isTeamUser reply sets 1 or 3, and the isTeamFollower
     * reply sets 4. onClick reads it when building intents.
     */
    private int userRole = 1;// 1,非成员;2,团长;3,成员;4,关注者;5,管理员
    /**
     * The team id is appended in onCreate, so each team page listens on its own action. For
     * example, team "42" gives "cn.gartezo.app.TeamActivity.editTeamInfo42".
     */
    private String editAction = "cn.gartezo.app.TeamActivity.editTeamInfo";// 编辑动作标记
    @Override
    public final String getPageName() {
        return "TeamActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = MyApplication.getInstance();

        eventBus = EventBus.getDefault();
        eventBus.register(this);

        // Package-visible alias of the base title bar, so the quit listeners can disable it and
        // onData can re-enable its right button.
        teamTitleBar = titleBar;
        teamTitleBar.setTitle("团队主页");
        Bundle bundle = getIntent().getExtras();
        // The extras must carry "teamId". A missing role extra falls back to 1, so the page starts
        // out treating the viewer as a non-member.
        teamId = bundle.getString("teamId");
        userRole = bundle.getInt("current_user_role_type", 1);
        editAction += teamId; // 标记

        View totalView = View.inflate(context, R.layout.team, null);
        setContentLayout(totalView);

        teamNameText = (TextView) totalView.findViewById(R.id.tv_team_name);
        avatarView = (SimpleDraweeView) totalView
                .findViewById(R.id.iv_team_avatar);
        sportTypeText = (TextView) totalView
                .findViewById(R.id.tv_team_sport_type);
        activityTimesText = (TextView) totalView
                .findViewById(R.id.tv_activity_times);
        descriptionPanel = (LinearLayout) totalView
                .findViewById(R.id.ll_description_panel);
        descriptionText = (TextView) totalView.findViewById(R.id.tv_description);
        buttonPanel = (LinearLayout) totalView.findViewById(R.id.ll_btn_panel);
        joinButton = (TextView) totalView.findViewById(R.id.tv_btn_join);
        followButton = (TextView) totalView
                .findViewById(R.id.tv_btn_follow_unfollow);
        activityButton = (LinearLayout) totalView
                .findViewById(R.id.ll_btn_team_activity);
        albumButton = (LinearLayout) totalView
                .findViewById(R.id.ll_btn_team_album);
        memberButton = (LinearLayout) totalView
                .findViewById(R.id.ll_btn_team_member);
        topicButton = (LinearLayout) totalView
                .findViewById(R.id.ll_btn_team_topic);
        gameResultButton = (LinearLayout) totalView
                .findViewById(R.id.ll_btn_team_game_result);
        gameResultPanel = (LinearLayout) totalView
                .findViewById(R.id.ll_game_result_panel);
        activityCountText = (TextView) totalView
                .findViewById(R.id.tv_activity_count);
        topicCountText = (TextView) totalView.findViewById(R.id.tv_topic_count);
        memberCountText = (TextView) totalView
                .findViewById(R.id.tv_member_count);
        albumCountText = (TextView) totalView.findViewById(R.id.tv_album_count);
        scoreCountText = (TextView) totalView.findViewById(R.id.tv_score_count);

        // A single onClick serves all of these views. followButton is left out because
        // setFollowButton gives it its own listener for each state.
        avatarView.setOnClickListener(this);
        joinButton.setOnClickListener(this);
        activityButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        memberButton.setOnClickListener(this);
        topicButton.setOnClickListener(this);
        gameResultButton.setOnClickListener(this);

        // The loading view stays up until onData or onNoNetwork answers for requestPath, and both
        // of those replace it.
        showLoading();
        requestPath = "/team/" + teamId;
        // The request is keyed by requestPath. onCacheLoaded reacts to that key by sending a GET
        // under the same key, and onData handles its reply.
        sendRequest(requestPath, null, null, 300);
    }

    /**
     * After a login, the page re-renders the cached team so that the role checks in renderTeam run
     * again for the new user. Before the first detail response team is null and nothing happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginSucceededEvent event) {
        if (team != null) {
            renderTeam(team);
        }
    }

    /**
     * Dispatches by view id. The activity, album and topic branches need team.sportId, so they do
     * nothing until the team has loaded. The member, game-result and join branches need only
     * teamId and work at once.
     */
    @Override
    public void onClick(View v) {
        int clickedId = v.getId();
        Intent intent;
        if (clickedId == avatarView.getId()) {
            if (team != null) {
                // 查看图片
                ArrayList<String> imageUrls = new ArrayList<String>();
                // The full picture URL is the domain followed by the picture name, whereas
                // renderTeam shows an 80dp cropped version as the thumbnail.
                imageUrls.add(team.avatar.imagesDomain + team.avatar.picName);
                intent = new Intent(context, AlbumImageBrowseActivity.class);
                intent.putExtra("extra_images", imageUrls);
                intent.putExtra("extra_index", 0);
                context.startActivity(intent);
            }
        } else if (clickedId == joinButton.getId()) {
            // Joining needs a session, so a logged-out user is sent to login and never reaches the
            // join page.
            if (app.loggedIn) { // 已登录则跳到申请加入界面
                intent = new Intent(context, JoinTeamActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("teamId", teamId);
                startActivity(intent);
            } else {
                // 打开登录页面
                IntentFactory.openLogin(context);
            }
        } else if (clickedId == activityButton.getId()) {
            if (team == null) {
                return;
            }
            intent = new Intent(context, TeamActivityListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("teamId", teamId);
            intent.putExtra("sportId", team.sportId);
            // Owner (2) and manager (5) get all three permissions. A member (3) may post
            // activities but not forecasts or manage. A follower (4), a non-member (1) or any
            // other value gets none.
            switch (userRole) {
                case 2: // 团长
                    intent.putExtra("hasManagementAuthority", true);
                    intent.putExtra("canPostTeamActivity", true);
                    intent.putExtra("canPostGameForecast", true);
                    break;
                case 3: // 普通成员
                    intent.putExtra("hasManagementAuthority", false);
                    intent.putExtra("canPostTeamActivity", true);
                    intent.putExtra("canPostGameForecast", false);
                    break;
                case 5: // 管理员
                    intent.putExtra("hasManagementAuthority", true);
                    intent.putExtra("canPostTeamActivity", true);
                    intent.putExtra("canPostGameForecast", true);
                    break;
                default:
                    intent.putExtra("hasManagementAuthority", false);
                    intent.putExtra("canPostTeamActivity", false);
                    intent.putExtra("canPostGameForecast", false);
                    break;
            }
            context.startActivity(intent);
        } else if (clickedId == albumButton.getId()) {
            if (team == null) {
                return;
            }
            // Members and above get the tabbed album page with a management flag; only 2 and 5 may
            // manage. Everyone else gets the plain album list, which receives no authority extra.
            switch (userRole) {
                case 2: // 团长
                    intent = new Intent(context, AlbumListTabActivity.class);
                    intent.putExtra("hasManagementAuthority", true);
                    break;
                case 3: // 普通成员
                    intent = new Intent(context, AlbumListTabActivity.class);
                    intent.putExtra("hasManagementAuthority", false);
                    break;
                case 5: // 管理员
                    intent = new Intent(context, AlbumListTabActivity.class);
                    intent.putExtra("hasManagementAuthority", true);
                    break;
                default:
                    intent = new Intent(context, AlbumListActivity.class);
                    break;
            }
            intent.putExtra("teamId", teamId);
            intent.putExtra("sportId", team.sportId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (clickedId == memberButton.getId()) {
            intent = new Intent(context, TeamMemberListActivity.class);
            intent.putExtra("teamId", teamId);
            // Only the owner and managers may manage or invite. An ordinary member (3) gets the
            // same false flags as a non-member.
            switch (userRole) {
                case 2: // 团长
                    intent.putExtra("hasManageAuthority", true);
                    intent.putExtra("hasInviteAuthority", true);
                    break;
                case 5: // 管理员
                    intent.putExtra("hasManageAuthority", true);
                    intent.putExtra("hasInviteAuthority", true);
                    break;
                default:
                    intent.putExtra("hasManageAuthority", false);
                    intent.putExtra("hasInviteAuthority", false);
                    break;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (clickedId == topicButton.getId()) {
            if (team == null) {
                return;
            }
            // Same split as the album branch: roles 2, 3 and 5 get the tabbed topic page, and only
            // 2 and 5 get management authority. Other roles get the plain list.
            switch (userRole) {
                case 2:
                    intent = new Intent(context, TeamTopicListTabActivity.class);
                    intent.putExtra("hasManagementAuthority", true);
                    break;
                case 3:
                    intent = new Intent(context, TeamTopicListTabActivity.class);
                    intent.putExtra("hasManagementAuthority", false);
                    break;
                case 5:
                    intent = new Intent(context, TeamTopicListTabActivity.class);
                    intent.putExtra("hasManagementAuthority", true);
                    break;
                default:
                    intent = new Intent(context, TeamTopicListActivity.class);
                    break;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("teamId", teamId);
            intent.putExtra("sportId", team.sportId);
            context.startActivity(intent);
        } else if (clickedId == gameResultButton.getId()) {
            // Only roles 2 and 5 get management authority here. The "needCheckAuthority" flag is
            // always false from this page.
            intent = new Intent(context, TournamentScoreListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("teamId", teamId);
            intent.putExtra("needCheckAuthority", false);
            switch (userRole) {
                case 2: // 团长
                    intent.putExtra("hasManagementAuthority", true);
                    break;
                case 5: // 管理员
                    intent.putExtra("hasManagementAuthority", true);
                    break;
                default:
                    intent.putExtra("hasManagementAuthority", false);
                    break;
            }
            context.startActivity(intent);
        }
    }

    /**
     * Follows up only the team-detail key, by issuing a GET under requestPath.
     * RefreshClickListener also calls this directly to retry a failed load.
     */
    @Override
    public final void onCacheLoaded(String path, boolean isLoadingMore) {
        if (path.equals(requestPath)) {
            sendGetRequest(requestPath, requestPath, null, true);
        }
    }

    /**
     * 设置关注按钮状态
     */
    private void setFollowButton(boolean isFollowed) {
        // The 18dp value is converted to pixels and set after each background change, so the
        // vertical padding stays the same whichever selector is applied.
        int padding = in.srain.cube.util.LocalDisplay.dp2px(18.0F); // 上下 padding
        // The listener changes with the state. A followed button sends "/team/unFollow" and an
        // unfollowed one sends "/team/follow". onData answers each by calling back here with the
        // new state. Logged-out users go to login instead.
        if (isFollowed) {
            followButton.setText(getString(R.string.has_followed));
            followButton
                    .setBackgroundResource(R.drawable.general_theme_btn_shadow_selector);
            followButton.setPadding(0, padding, 0, padding);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MyApplication.getInstance().loggedIn) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("teamId", teamId);
                        sendFallbackRequest("/team/unFollow", "/team/unFollow",
                                params, null, false);
                    } else {
                        IntentFactory.openLogin(context);
                    }
                }
            });
        } else {
            followButton.setText(getString(R.string.follow));
            followButton
                    .setBackgroundResource(R.drawable.general_gray_btn_shadow_selector);
            followButton.setPadding(0, padding, 0, padding);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MyApplication.getInstance().loggedIn) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("teamId", teamId);
                        sendFallbackRequest("/team/follow", "/team/follow",
                                params, null, false);
                    } else {
                        IntentFactory.openLogin(context);
                    }
                }
            });
        }
    }

    /**
     * Routes each server response by its path key. The team-detail reply fills the page; the
     * follow, unFollow and quit replies update buttons; the two permission replies continue the
     * role check that renderTeam started.
     */
    @Override
    public final void onData(String path, ApiResult result, JSONArray data,
                             Paging paging) throws JSONException {
        if (path.equals(requestPath)) {
            fadeOutLoading();
            switch (result.code) {
                case 30001: // 成功
                    // A parse failure is only printed, and team keeps its previous value. On a
                    // first load it stays null and the retry view appears; on a later reload the
                    // old team is rendered again.
                    try {
                        team = new Team(data.getJSONObject(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (team != null) {
                        renderTeam(team);
                    } else {
                        // The failed view's click handler retries through RefreshClickListener,
                        // which restarts the GET for requestPath.
                        showLoadingFailed().setOnClickListener(new RefreshClickListener());
                    }
                    break;

                case 20015: // 团队已被删除
                    addLayoutOverlay(R.layout.content_deleted_view);
                    break;

                default:
                    showLoadingFailed().setOnClickListener(new RefreshClickListener());
                    break;
            }
        } else if (path.equals("/team/follow")) {// 关注团队回调
            switch (result.code) {
                case 20007: // token 错误
                    IntentFactory.openLogin(context);
                    break;
                case 30001: // 关注成功
                    setFollowButton(true);
                    postRefreshEvent();
                    break;
                case 30201: // 已经是团队成员
                    // The server reports that the user is already a member. If the user also
                    // appears in team.managers, that call sets userRole to 5 and the title bar
                    // switches to the edit button.
                    if (isCurrentUserInList(team.managers)) {
                        showEditButton();
                    }
                    break;
                case 30202: // 已关注该团队
                    ToastUtils.showShortToast(result.message);
                    // An "already followed" reply still brings the button into the followed state,
                    // so the page stays in line with the server.
                    setFollowButton(true);
                    break;
                default:
                    ToastUtils.showShortToast(result.message);
                    break;
            }
        } else if (path.equals("/team/unFollow")) {// 取消关注团队
            switch (result.code) {
                case 20007: // token 错误
                    ToastUtils.showShortToast(result.message);
                    IntentFactory.openLogin(context);
                    break;
                case 30001: // 取消关注成功
                    setFollowButton(false);
                    postRefreshEvent();
                    break;
                case 30203: // 没有关注该团队
                    ToastUtils.showShortToast(result.message);
                    setFollowButton(false);
                    break;
                default:
                    ToastUtils.showShortToast(result.message);
                    break;
            }
        } else if (path.equals("/permission/isTeamUser")) {// 判断是否是团队成员
            // Second step of the role check, reached only from renderTeam for a logged-in user who
            // is neither owner nor manager. A non-member goes on to the follower check. A member
            // has the join and follow panel hidden and gets a quit button in the title bar.
            switch (result.code) {
                case 30205: // 不是团队成员
                    userRole = 1;
                    // The URL carries teamId as a query parameter. onData matches on the fixed key
                    // "/permission/isTeamFollower" passed beside it, not on this URL.
                    String url = ImageUrl.appendQuery("/permission/isTeamFollower", "teamId", teamId);
                    // 是否关注
                    sendGetRequest(url, "/permission/isTeamFollower", null, false);
                    break;
                case 30206: // 是团队成员
                    buttonPanel.setVisibility(View.GONE);
                    teamTitleBar.setRightBtnText("退出");
                    teamTitleBar.setOnRightBtnClickedListener(new QuitTeamTitleListener(this));
                    userRole = 3;
                    break;
                default:
                    break;
            }
        } else if (path.equals("/permission/isTeamFollower")) {// 判断用户是否是团队关注者，用于刷新关注按钮
            // The panel is shown whatever code comes back, but only 30202 and 30204 change the
            // follow button.
            buttonPanel.setVisibility(View.VISIBLE);
            switch (result.code) {
                case 30202: // 是，显示取消关注按钮
                    // Only a follower sets a new role. A non-follower keeps the 1 set by the
                    // isTeamUser reply.
                    userRole = 4;
                    setFollowButton(true);
                    break;
                case 30204: // 不是，显示关注按钮
                    setFollowButton(false);
                    break;
                default:
                    break;
            }
        } else if (path.equals("/team/quitTeam")) {// 退出团队
            switch (result.code) {
                // On success the page tells subscribers to refresh and then finishes the activity
                // at the top of ActivityStack.
                case 30001:
                    ToastUtils.showShortToast("已退出");
                    postRefreshEvent();
                    ActivityStack.getInstance();
                    ActivityStack.finishActivity(ActivityStack.peek());
                    break;
                default:
                    // On failure the quit button is enabled again so the user can retry. The
                    // server's message explains why.
                    teamTitleBar.setRightTextBtnEnabled(true);
                    ToastUtils.showShortToast(result.message);
                    break;
            }
        }
    }

    /**
     * Reacts only to the detail and quit requests; other paths are ignored here.
     */
    @Override
    public final void onNoNetwork(String path) {
        if (path.equals(requestPath)) {
            showLoadingFailed().setOnClickListener(new RefreshClickListener());
        } else if (path.equals("/team/quitTeam")) {// 退出团队
            // Undoes what ConfirmQuitListener set up, the loading popup and the disabled right
            // button, so the quit can be tried again.
            LoadingHelper.dismiss(loadingPopup);
            teamTitleBar.setRightTextBtnEnabled(true);
        }
    }

    /**
     * 判断当前用户是否在列表中
     */
    private boolean isCurrentUserInList(List<String> list) {
        // This also records the result: a match sets userRole to 5, so callers use it both to test
        // and to store manager status. An empty list returns false and leaves the role unchanged.
        for (String userId : list) {
            if (userId.equals(app.userId)) { // 是列表中的用户
                userRole = 5;
                return true;
            }
        }
        return false;
    }

    /**
     * 显示编辑按钮
     */
    private void showEditButton() {
        // Replaces any earlier right-button listener, including the quit one. Each press opens
        // EditTeamInfoActivity with the current team and this page's action. It then registers
        // teamEditReceiver for that action so the edited team comes back here.
        teamTitleBar.setRightBtnText(R.string.edit);
        teamTitleBar
                .setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
                    @Override
                    public void onRightBtnClicked(View v) {
                        Intent intent = new Intent(context, EditTeamInfoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("team", team);
                        intent.putExtras(bundle);
                        intent.putExtra("action", editAction); // 标记，用于处理数据
                        startActivity(intent);

                        // Registration happens at the moment of editing rather than in onCreate,
                        // and the receiver unregisters itself after handling one broadcast.
                        registerReceiver(teamEditReceiver, new IntentFilter(
                                editAction));
                    }
                });
    }

    /**
     * 编辑团队结果广播接收器
     */
    private BroadcastReceiver teamEditReceiver = new BroadcastReceiver() {
        // Reads the edited Team from the "team" extra. Only when it differs from the current team
        // by equals does the page re-render and post a refresh. In both cases it then unregisters,
        // pairing with the single registration made by the edit press.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Team newTeam = (Team) bundle.getSerializable("team");
            if (!newTeam.equals(team)) {
                team = newTeam;
                renderTeam(team);
                postRefreshEvent();
            }
            unregisterReceiver(this);
        }
    };

    /**
     * Fills the views from a Team and works out the viewer's role. A logged-in owner becomes 2 and
     * a manager becomes 5, and for both the join and follow panel is hidden. Any other logged-in
     * user triggers the server check "/permission/isTeamUser", whose reply decides the panel. A
     * logged-out user sees the panel with an unfollowed button.
     */
    private void renderTeam(Team team) {
        // 显示数据
        teamNameText.setText(team.nameZh);
        // Only sportId 1 keeps the game-result panel. This method only ever hides it, never shows
        // it again.
        if (team.sportId != 1){
            gameResultPanel.setVisibility(View.GONE);
        }
        if (app.loggedIn) {
            if (app.userId.equals(team.ownerId)) { // 是团长返回
                userRole = 2;// 角色改为团长
                buttonPanel.setVisibility(View.GONE);
            } else if (!isCurrentUserInList(team.managers)) {// 是否是管理员
                // 判断是否是团员
                String url = ImageUrl.appendQuery("/permission/isTeamUser", "teamId", team.teamId);
                sendGetRequest(url, "/permission/isTeamUser", null, false);
            } else {
                buttonPanel.setVisibility(View.GONE);
            }
        } else {
            // 未登录
            setFollowButton(false);// 设置关注按钮状态
            buttonPanel.setVisibility(View.VISIBLE);
        }

        // This runs after the role branch above, so an owner or manager found there gets the edit
        // button straight away. A role of 2 or 5 passed in the intent extras also qualifies.
        if (userRole == 2 || userRole == 5) {
            showEditButton();
        }

        teamNameText.setText(team.nameZh);
        sportTypeText.setText(team.sportName);
        // 拼接活动时间
        StringBuilder activityTimeBuilder = new StringBuilder("");
        // Each code appends a label followed by a space: 0 gives 周日, 1 gives 周六, 2 gives 周中, and
        // other codes add nothing. For [1, 0] the text is "周六 周日 ". An empty list shows "无", while
        // a list of only unknown codes leaves the text empty.
        if (team.activityTimes.size() > 0) {
            for (int i = 0; i < team.activityTimes.size(); i++) {
                switch (team.activityTimes.get(i)) {
                    case 0:
                        activityTimeBuilder.append("周日 ");
                        break;
                    case 1:
                        activityTimeBuilder.append("周六 ");
                        break;
                    case 2:
                        activityTimeBuilder.append("周中 ");
                        break;
                    default:
                        break;
                }
            }
        } else {
            activityTimeBuilder.append("无");
        }

        activityTimesText.setText(activityTimeBuilder.toString());
        if (StringUtils.isNotEmpty(team.description)) {
            descriptionPanel.setVisibility(View.VISIBLE);
            descriptionText.setText(team.description);
        } else {
            descriptionPanel.setVisibility(View.GONE);
        }

        // The thumbnail is requested cropped to 80dp by 80dp, converted to pixels. Tapping the
        // avatar opens the uncropped image instead.
        avatarView.setImageURI(
                Uri.parse(ImageUrl.cropImage(team.avatar.imagesDomain, team.avatar.picName,
                        in.srain.cube.util.LocalDisplay.dp2px(80.0F), in.srain.cube.util.LocalDisplay.dp2px(80.0F))));

        // Appending "" passes a String to setText, so the count is shown as text. An int argument
        // would pick the overload that treats it as a string resource id.
        activityCountText.setText(team.activityCount + "");
        topicCountText.setText(team.topicCount + "");
        memberCountText.setText(team.memberCount + "");
        albumCountText.setText(team.albumCount + "");
        scoreCountText.setText(team.scoreCount + "");// 比赛成绩
    }

    /**
     * 发出一个刷新事件
     */
    private void postRefreshEvent() {
        eventBus.post(new TeamRefreshEvent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so the bus stops delivering
        // LoginSucceededEvent to a destroyed page.
        eventBus.unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 重新加载点击监听器
     */
    private final class RefreshClickListener implements View.OnClickListener {
        /**
         * Retries the detail load by showing the loading state and calling onCacheLoaded directly.
         * That sends the GET for requestPath again without going through sendRequest.
         */
        @Override
        public void onClick(View v) {
            showLoading();
            onCacheLoaded(requestPath, false);
        }
    }
}
