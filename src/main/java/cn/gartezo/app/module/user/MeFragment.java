package cn.gartezo.app.module.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.gartezo.app.LazyFragment;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.GridViewInScrollView;
import cn.gartezo.app.module.activity_and_match.sign_in.WaveView;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.UserProfile;
import cn.gartezo.app.model.event.UnreadChangedEvent;
import cn.gartezo.app.model.event.LogoutEvent;
import cn.gartezo.app.model.event.UserProfileChangedEvent;
import cn.gartezo.app.model.event.FollowedSportsChangedEvent;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.model.event.ProfileRefreshEvent;
import cn.gartezo.app.module.activity_and_match.sign_in.SignInReceiverActivity;
import cn.gartezo.app.module.easechat.LoginHXService;
import cn.gartezo.app.module.nearby.NearbyUserActivity;
import cn.gartezo.app.module.web_view.SimpleWebViewActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.hyphenate.chat.EMClient;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Profile page with avatar, name, description, a menu grid and four wave views. The root view is
 * built once and reused, and the fragment listens on the default EventBus from onCreate until
 * onDestroy.
 */
public final class MeFragment extends LazyFragment {
    private View baseView;
    private View contentView;

    private EventBus eventBus;
    private MyApplication app;

    /**
     * Never null here. It starts as an empty profile so the edit screens get something before the
     * first load. It is replaced by UserProfileChangedEvents and successful loads, and reset by LogoutEvent.
     */
    private UserProfile user = new UserProfile();

    private SimpleDraweeView avatarView;
    private TextView nicknameView;
    private TextView descriptionView;
    private ScrollView scrollView;
    private GridViewInScrollView menuGrid;
    private WaveView waveView1;
    private WaveView waveView2;
    private WaveView waveView3;
    private WaveView waveView4;
    private PtrFrameLayout refreshLayout;

    private RelativeLayout loginTipLayout;
    private Button loginButton;

    private List<MenuItem> menuItems;
    private MenuAdapter menuAdapter;

    /**
     * Doubles as the request tag: onData, onNoNetwork and onCacheLoaded ignore any url that does
     * not equal it. Set in onCreate when logged in and rebuilt on LoginSucceededEvent.
     */
    private String userInfoUrl = "";

    @Override
    public String getPageName() {
        return "MeFragment";
    }

    /**
     * Set only after onCreateView has looked up every view. loadData does nothing before that,
     * because it touches the login tip and the wave views.
     */
    private boolean viewCreated;

    /**
     * Replaces the whole profile and redraws it. Handlers that touch views run on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(UserProfileChangedEvent holder) {
        user = holder.user;
        showUserInfo(user);
    }

    /**
     * Hides the login tip, rebuilds the url from the current userId, then refetches with the
     * loading view shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(LoginSucceededEvent event) {
        loginTipLayout.setVisibility(View.GONE);
        userInfoUrl = "/user/info/" + app.userId;
        onCacheLoaded(userInfoUrl, false);
    }

    /**
     * Shows the login tip and drops the profile. The avatar and text already on screen are left as
     * they are.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(LogoutEvent event) {
        loginTipLayout.setVisibility(View.VISIBLE);
        user = new UserProfile();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(ProfileRefreshEvent event) {
        // Acts only when logged in.
        if (app.loggedIn) {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.refreshComplete();
            }
            refreshLayout.autoRefresh(true);
        }
    }

    /**
     * Swaps the followed sports inside the current profile object instead of replacing the
     * profile.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(FollowedSportsChangedEvent holder) {
        user.followSports.clear();
        user.followSports.addAll(holder.followedSports);
    }

    // 更新“消息”菜单的未读标记
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(UnreadChangedEvent flag) {
        // Only the first item keyed "message" is updated, and the grid is redrawn after the
        // change.
        for (MenuItem item : menuItems) {
            if ("message".equals(item.key)) {
                item.showBadge = flag.hasUnread;
                menuAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    protected void lazyLoad() {
        super.lazyLoad();
        // Starts the chat login service only when logged in and the chat client is not connected.
        // Otherwise nothing is added to the base behaviour.
        if (app.loggedIn && !EMClient.getInstance().isConnected()) {
            Log.d("demoapp", "显示“我的”页面，用户已登录，环信未登录，去登录环信");
            activity.startService(new Intent(activity, LoginHXService.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        app = MyApplication.getInstance();
        if (app.loggedIn) {
            userInfoUrl = "/user/info/" + app.userId;
        }

        // Grid order follows this list, and the click handler indexes it by position, so
        // reordering moves cells and their actions together. Each key needs a matching case in the
        // click switch or its cell does nothing. "message" is also looked up by the badge code.
        menuItems = new ArrayList<>();
        menuItems.add(new MenuItem("account", "参赛资料", R.drawable.ic_me_match_info));
        menuItems.add(new MenuItem("activity", "报名", R.drawable.ic_me_activity));
        menuItems.add(new MenuItem("order", "订单", R.drawable.ic_me_order));
        menuItems.add(new MenuItem("message", "消息", R.drawable.ic_me_message));
        menuItems.add(new MenuItem("topic", "话题", R.drawable.ic_me_topic));
        menuItems.add(new MenuItem("album", "相册", R.drawable.ic_me_album));
        menuItems.add(new MenuItem("comment", "评论", R.drawable.ic_me_comment));
        menuItems.add(new MenuItem("wallet", "钱包", R.drawable.ic_me_wallet));
        menuItems.add(new MenuItem("praise", "点赞", R.drawable.ic_me_praise));
        menuItems.add(new MenuItem("dynamicState", "动态", R.drawable.ic_me_dynamic_state));
        menuItems.add(new MenuItem("signUp", "签到", R.drawable.ic_me_sign_up));
        menuItems.add(new MenuItem("nearby", "附近", R.drawable.ic_me_location));

        // The adapter shares this list, so badge changes show after notifyDataSetChanged.
        menuAdapter = new MenuAdapter(activity, menuItems);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built once. On later calls the cached root is first detached from its
        // old parent, because Android refuses to add a view that already has one.
        if (baseView == null) {
            baseView = super.onCreateView(inflater, container, savedInstanceState);
            // Inflated without a parent and handed to the base class, which keeps the loading view
            // up until the first response.
            contentView = View.inflate(activity, R.layout.me, null);
            showContent(contentView);
            showLoading();

            avatarView = (SimpleDraweeView) contentView.findViewById(R.id.sdv_avatar);
            nicknameView = (TextView) contentView.findViewById(R.id.tv_nickname);
            descriptionView = (TextView) contentView.findViewById(R.id.tv_description);
            scrollView = (ScrollView) contentView.findViewById(R.id.sv_panel);
            menuGrid = (GridViewInScrollView) contentView.findViewById(R.id.gv_menu);
            waveView1 = (WaveView) contentView.findViewById(R.id.wv_view_1);
            waveView2 = (WaveView) contentView.findViewById(R.id.wv_view_2);
            waveView3 = (WaveView) contentView.findViewById(R.id.wv_view_3);
            waveView4 = (WaveView) contentView.findViewById(R.id.wv_view_4);

            // header
            refreshLayout = (PtrFrameLayout) contentView.findViewById(R.id.material_style_ptr_frame);
            final MaterialHeader header = new MaterialHeader(activity);
            header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
            header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
            header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));
            header.setPtrFrameLayout(refreshLayout);

            // Content stays pinned while the header is pulled, and close animations take 100 ms.
            // The loading state lasts at least 600 ms even when the response is faster.
            refreshLayout.setPinContent(true);
            refreshLayout.setDurationToClose(100);
            refreshLayout.setDurationToCloseHeader(100);
            refreshLayout.setLoadingMinTime(600);
            refreshLayout.setHeaderView(header);
            refreshLayout.addPtrUIHandler(header);
            // Pulling refetches with the same url as tag, so the result arrives in onData.
            refreshLayout.setPtrHandler(new PtrHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    requestGet(userInfoUrl, userInfoUrl, null, true);
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, scrollView, header);
                }
            });


            loginTipLayout = (RelativeLayout) contentView.findViewById(R.id.rl_login_tip);
            loginButton = (Button) contentView.findViewById(R.id.btn_login_right_now);

            // Keeps the grid from taking focus inside the scroll panel.
            menuGrid.setFocusable(false);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentFactory.openLogin(activity);
                }
            });

            // The badge is seeded from the app flag only when the view is first built. Later
            // changes come through UnreadChangedEvent.
            if (app.hasUnread) {
                for (MenuItem item : menuItems) {
                    if ("message".equals(item.key)) {
                        item.showBadge = true;
                        break;
                    }
                }
            }

            // Avatar and nickname both open the list editor with the current profile.
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, EditUserInfoListActivity.class);
                    intent.putExtra("user", user);
                    startActivity(intent);
                }
            });

            nicknameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, EditUserInfoListActivity.class);
                    intent.putExtra("user", user);
                    startActivity(intent);
                }
            });

            // The description opens the text editor with type 2.
            descriptionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, EditUserInfoTextActivity.class);
                    intent.putExtra("user", user);
                    intent.putExtra("type", 2);
                    startActivity(intent);
                }
            });

            menuGrid.setAdapter(menuAdapter);
            menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position maps straight to menuItems because the adapter shows the list in
                    // order. Items keyed "empty" do nothing.
                    final MenuItem menuItem = menuItems.get(position);
                    if ("empty".equals(menuItem.key)) {
                        return;
                    }

                    // Tapping clears that cell's badge. UnreadChangedEvent(false) goes out only once no
                    // cell still has a badge. This fragment receives it too and sets the message
                    // badge to false, which already holds.
                    if (menuItem.showBadge) {
                        menuItem.showBadge = false;
                        menuAdapter.notifyDataSetChanged();

                        boolean empty = true;
                        for (MenuItem item : menuItems) {
                            if (item.showBadge) {
                                empty = false;
                                break;
                            }
                        }
                        if (empty) {
                            // 通知app更新"未读信息"
                            eventBus.post(new UnreadChangedEvent(false));
                        }
                    }

                    // The Handler is made on the main thread, so the screen opens on the main
                    // looper 150 ms after the tap. The badge redraw has already been requested by
                    // then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final Intent intent;
                            switch (menuItem.key) {
                                case "activity":// 报名
                                    intent = new Intent(activity, MyActivityAndMatchTabActivity.class);
                                    break;
                                case "order":// 订单
                                    intent = new Intent(activity, MyPayRecordListActivity.class);
                                    break;
                                case "message":// 消息
                                    // The chat login is started in the background, and the message
                                    // screen opens without waiting for it.
                                    if (!EMClient.getInstance().isConnected()) {
                                        Log.d("demoapp", "进入消息页面，环信未登录，登录环信");
                                        activity.startService(new Intent(activity, LoginHXService.class));
                                    }
                                    intent = new Intent(activity, NewMessageActivity.class);
                                    break;
                                case "topic":// 话题
                                    intent = new Intent(activity, MyTopicListActivity.class);
                                    break;
                                case "album":// 相册
                                    intent = new Intent(activity, MyAlbumListActivity.class);
                                    break;
                                case "comment":// 评论
                                    intent = new Intent(activity, MyCommentListActivity.class);
                                    break;
                                case "wallet":// 钱包
                                    intent = new Intent(activity, MyWalletActivity.class);
                                    break;
                                case "praise":// 赞
                                    intent = new Intent(activity, MyPraiseListActivity.class);
                                    break;
                                case "dynamicState":// 动态
                                    intent = new Intent(activity, MyDynamicStateListActivity.class);
                                    break;
                                case "signUp":// 签到
                                    intent = new Intent(activity, SignInReceiverActivity.class);
                                    break;
                                case "nearby":// 附近
                                    intent = new Intent(activity, NearbyUserActivity.class);
                                    break;
                                case "account":// 参赛信息
                                    intent = new Intent(activity, SimpleWebViewActivity.class);
                                    intent.putExtra("url", "http://www.demoapp.example/app/match/matchData");
                                    break;
                                // Unknown keys open nothing.
                                default:
                                    intent = null;
                                    break;
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                    }, 150);
                }
            });

            // Must be set before loadData, which returns early while it is false.
            viewCreated = true;
            loadData();
        } else {
            if (baseView.getParent() != null) {
                ((ViewGroup) baseView.getParent()).removeView(baseView);
            }
        }
        return baseView;
    }

    /**
     * Only reacts to the profile url. When noCache is false the loading view is shown first;
     * either way the profile is fetched again.
     */
    @Override
    public void onCacheLoaded(String url, boolean noCache) {
        if (url.equals(userInfoUrl)) {
            if (!noCache) {
                showLoading();
            }
            requestGet(userInfoUrl, userInfoUrl, null, true);
        }
    }

    @Override
    protected void loadData() {
        // Needs both a built view and a visible page. When logged out, nothing is requested: the
        // loading view is dropped, the login tip shown and the waves stopped.
        if (viewCreated && userVisible) {
            if (app.loggedIn) {
                request(userInfoUrl, null, null, 300);
            } else {
                hideLoading();
                loginTipLayout.setVisibility(View.VISIBLE);
                stopWaveAnimations();
            }
        }
    }

    private void stopWaveAnimations() {
        waveView1.stopWave();
        waveView2.stopWave();
        waveView3.stopWave();
        waveView4.stopWave();
    }

    @Override
    public void onData(final String url, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        if (url.equals(userInfoUrl)) {
            hideLoading();
            // 20007 opens the login screen. 30001 parses the first array element as the profile.
            // Any other code shows the failure view with a retry and toasts the server message.
            switch (result.code) {
                case 20007:
                    IntentFactory.openLogin(activity);
                    break;
                case 30001:
                    // An empty array or a bad object throws here and falls to the failure view
                    // with a retry.
                    try {
                        user = new UserProfile(data.getJSONObject(0));
                        showUserInfo(user);
                        // 更新app中的单例
                        MyApplication app = MyApplication.getInstance();
                        // Prefers userName when it is non-empty. For example, userName "" with
                        // nickName "abc" gives "abc".
                        app.nickName = StringUtils.isEmpty(user.userName) ? user.nickName : user.userName;
                        app.avatarUrl = user.nickName;
                        app.lastLoginTime = user.telephone;
                    } catch (Exception e) {
                        e.printStackTrace();
                        showLoadFailed().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onCacheLoaded(userInfoUrl, false);
                            }
                        });
                    }
                    break;
                default:
                    showLoadFailed().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideLoadFailed();
                            onCacheLoaded(userInfoUrl, false);
                        }
                    });
                    ToastUtils.showShortToast(result.message);
                    break;
            }
            // Runs after every branch, including the login redirect and failures.
            refreshLayout.refreshComplete();
        }
    }

    /**
     * Same failure view and retry as a failed load, limited to the profile url.
     */
    @Override
    public void onNoNetwork(String url) {
        if (url.equals(userInfoUrl)) {
            refreshLayout.refreshComplete();
            showLoadFailed().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideLoadFailed();
                    onCacheLoaded(userInfoUrl, false);
                }
            });
        }
    }

    /**
     * The avatar is evicted from Fresco's cache before being set, so a new picture at the same url
     * is fetched again instead of served from cache. An eviction error is only logged and the
     * image is still set.
     */
    private void showUserInfo(final UserProfile user) {
        String avatarUrl = ImageUrl.resizeImageQuality(user.avatarUrl, in.srain.cube.util.LocalDisplay.dp2px(70), in.srain.cube.util.LocalDisplay.dp2px(70), 100);
        try {
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            imagePipeline.evictFromCache(Uri.parse(avatarUrl));
        } catch (Exception e) {
            e.printStackTrace();
        }
        avatarView.setImageURI(Uri.parse(avatarUrl));
        nicknameView.setText(user.nickName);
        descriptionView.setText(user.description);
        // Redraws the menu grid as well.
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Waves stop on every pause and restart on resume only when logged in.
     */
    @Override
    public void onPause() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.refreshComplete();
        }
        stopWaveAnimations();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (app.loggedIn) {
            waveView1.startWave();
            waveView2.startWave();
            waveView3.startWave();
            waveView4.startWave();
        } else {
            stopWaveAnimations();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        eventBus.unregister(this);
    }
}
