/*
 * Shows one team's activities in a pull-to-refresh list that loads more pages as the user scrolls,
 * and lets permitted users post, open, edit and delete activities. onCreate reads the team and
 * permission flags from the launching intent. It then wires the title-bar post action, the
 * optional swipe menu and the refresh and load-more handlers, and sends the first request for
 * activitiesUrl. Replies arrive in onData and onNoNetwork, which replace or extend the shared
 * activities list, notify the adapter, update the footer and end the refresh animation. A
 * saved-activity event and onCacheLoaded both schedule an automatic refresh.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ActivityInfo;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.ActivitySavedEvent;
import cn.gartezo.app.module.activity_and_match.ActivityListAdapter;
import cn.gartezo.app.module.activity_and_match.EditActivityActivity;
import cn.gartezo.app.module.activity_and_match.NewActivityDetailActivity;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;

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
 * Relies on inherited members such as context, titleBar, loadingPopup and the send and loading
 * helpers, none of which are declared here.
 */
public class TeamActivityListActivity extends BaseActivity {

    /**
     * Sent as the teamId query parameter of the list URL and forwarded to the editor when posting.
     */
    String teamId;
    /**
     * Defaults to 1 when the intent has no sportId; it is only forwarded to the editor.
     */
    int sportId;
    // 是否有管理权限
    private boolean hasManagementAuthority = false;
    // 是否能发布活动或预测
    private boolean canPostTeamActivity = false;
    /**
     * Together these pick the right title button: team activity only opens the editor directly,
     * both open a popup menu, and without canPostTeamActivity no button is set.
     */
    private boolean canPostGameForecast = false;
    // 数据源
    private List<ActivityInfo> activities = new ArrayList<ActivityInfo>();
    /**
     * One Paging object is shared by the first load, refresh, load-more and retry requests; only a
     * refresh resets its startIndex to 0.
     */
    private Paging pageParams = new Paging();

    /**
     * Runs on the main thread because it ends up touching ptrFrame; it reuses onCacheLoaded, which
     * ignores its arguments, to start a delayed auto refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActivitySavedEvent event) {
        onCacheLoaded(activitiesUrl, false);
    }

    @Override
    public final String getPageName() {
        return "TeamActivityListActivity";
    }

    private EventBus eventBus;
    private CustomTitleBar customTitleBar;
    /**
     * Serves as both request URL and reply key; onData and onNoNetwork compare incoming URLs
     * against it, so it must be set before any request is sent.
     */
    private String activitiesUrl = "";
    private PtrFrameLayout ptrFrame;
    private SwipeMenuListView listView;
    private ActivityListAdapter adapter;
    private LoadMoreListViewContainer loadMoreContainer;
    /**
     * Kept as a field so onNoNetwork can switch it into its tap-to-retry state.
     */
    private LoadMoreFooterView footerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        // Registration here is paired with unregister in onDestroy; without it ActivitySavedEvent
        // would never reach onEvent.
        eventBus.register(this);

        final Intent intent = getIntent();
        teamId = intent.getStringExtra("teamId");
        sportId = intent.getIntExtra("sportId", 1);
        hasManagementAuthority = intent.getBooleanExtra("hasManagementAuthority", false);

        // 是否能发布活动或预测
        canPostTeamActivity = intent.getBooleanExtra("canPostTeamActivity", false);
        canPostGameForecast = intent.getBooleanExtra("canPostGameForecast", false);
        if (hasManagementAuthority) {
            enableGuideOverlay();
        }

        customTitleBar = this.titleBar;
        // The layout must be set before the findViewById lookups below, which would otherwise
        // return null.
        setContentFromLayout(R.layout.team_activity_list);
        customTitleBar.setTitle(getString(R.string.activity));
        activitiesUrl = ImageUrl.appendQuery("/activities", "teamId", teamId);
        // With canPostTeamActivity false neither branch runs, so no post button appears.
        if (canPostTeamActivity && !canPostGameForecast) {
            customTitleBar.setRightBtnText(R.string.post);
            customTitleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
                @Override
                public void onRightBtnClicked(View v) {
                    Intent intent = new Intent(context, EditActivityActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", "");
                    intent.putExtra("teamId", teamId);
                    intent.putExtra("sportId", sportId);
                    // Type 2 is the team-activity type, as the matching popup option below labels
                    // it.
                    intent.putExtra("type", 2);
                    startActivity(intent);
                }
            });
        } else if (canPostTeamActivity && canPostGameForecast) {
            customTitleBar.setRightBtnText(R.string.post);
            customTitleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
                @Override
                public void onRightBtnClicked(final View v) {
                    final View popView = View.inflate(context, R.layout.create_activity_plus_menu, null);
                    final LinearLayout llCreatePersonalActivity = (LinearLayout) popView.findViewById(R.id.ll_create_personal_activity);
                    final LinearLayout llCreateTeamActivity = (LinearLayout) popView.findViewById(R.id.ll_create_team_activity);
                    final LinearLayout llCreateGameForecast = (LinearLayout) popView.findViewById(R.id.ll_create_game_forecast);
                    final View vDivider = popView.findViewById(R.id.v_divider);

                    // The shared plus menu also holds a personal-activity option; hiding it and
                    // the divider leaves only the team-activity and forecast options.
                    llCreatePersonalActivity.setVisibility(View.GONE);
                    vDivider.setVisibility(View.GONE); // 隐藏分割线

                    final PopupWindow popupWindow = new PopupWindow(popView,
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                    popupWindow.setTouchable(true);
                    // 设置弹框的背景
                    popupWindow.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.bg_pop_menu_1));
                    // 设置好参数之后再show
                    // 显示在按钮正下方
                    popupWindow.showAsDropDown(v);
                    llCreateTeamActivity.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each popup option checks login before opening the editor; the direct
                            // button above does not.
                            if (MyApplication.getInstance().loggedIn) {
                                Intent intent = new Intent(context, EditActivityActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("id", "");
                                intent.putExtra("teamId", teamId);
                                intent.putExtra("sportId", sportId);
                                intent.putExtra("type", 2);// 小组活动
                                startActivity(intent);
                            } else {
                                ToastUtils.showShortToast(getResources().getString(R.string.please_login_first));
                            }
                            // The popup is dismissed whether or not the editor was opened.
                            popupWindow.dismiss();
                        }
                    });
                    llCreateGameForecast.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (MyApplication.getInstance().loggedIn) {
                                Intent intent = new Intent(context, EditActivityActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("id", "");
                                intent.putExtra("teamId", teamId);
                                intent.putExtra("sportId", sportId);
                                intent.putExtra("type", 3);// 比赛预测
                                startActivity(intent);
                            } else {
                                ToastUtils.showShortToast(getResources().getString(R.string.please_login_first));
                            }
                            popupWindow.dismiss();
                        }
                    });
                }
            });
        }

        // The adapter is given the same list that onData and the delete action mutate, so
        // notifyDataSetChanged alone refreshes the rows.
        adapter = new ActivityListAdapter(context, activities);

        listView = (SwipeMenuListView) findViewById(R.id.swlv_activity);
        // Only managers get a creator and listener, so other users see no swipe menu.
        if (hasManagementAuthority) {
            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    // 编辑
                    SwipeMenuItem item = new SwipeMenuItem(context);
                    // The order items are added sets their index: edit is 0 and delete is 1,
                    // matching the cases in ActivityMenuClickListener.
                    item.setBackground(R.color.menu_color_gray);
                    item.setTitle(getString(R.string.edit));
                    item.setTitleSize(18);
                    item.setTitleColor(Color.WHITE);
                    item.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90.0F));
                    menu.addMenuItem(item);
                    // 删除
                    SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                    deleteItem.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90.0F));
                    deleteItem.setTitle("删除");
                    deleteItem.setTitleSize(17);
                    deleteItem.setTitleColor(Color.WHITE);
                    menu.addMenuItem(deleteItem);
                }
            };
            listView.setMenuCreator(creator);
            listView.setOnMenuItemClickListener(new ActivityMenuClickListener());
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row through the list view's adapter at the clicked position instead of
                // indexing activities directly.
                ActivityInfo activity = (ActivityInfo) parent.getItemAtPosition(position);
                Intent intent = new Intent(context, NewActivityDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id", activity.id);
                context.startActivity(intent);
            }
        });

        ptrFrame = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        MaterialHeader mHeader = new MaterialHeader(this);
        mHeader.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        mHeader.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        mHeader.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
        mHeader.setPtrFrameLayout(ptrFrame);
        // The content stays pinned while the header pulls, the header closes within 100 ms, and
        // the loading state lasts at least 600 ms even for fast replies.
        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        ptrFrame.setLoadingMinTime(600);

        ptrFrame.setHeaderView(mHeader);
        ptrFrame.addPtrUIHandler(mHeader);
        // 要实现下拉刷新，要实现一个PtrHandler
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Rewinds paging to the first page; the true flag marks this request as a refresh.
                pageParams.startIndex = 0;
                sendGetRequest(activitiesUrl, activitiesUrl, pageParams, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Checks listView rather than the passed content view, so a pull starts a refresh
                // only when the list is scrolled to the top.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });
        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                // Sends with false and leaves pageParams as the last reply left it, so the request
                // continues from the current paging state instead of the first page.
                sendGetRequest(activitiesUrl, activitiesUrl, pageParams, false);
            }
        });
        footerView = new LoadMoreFooterView(context);
        loadMoreContainer.setLoadMoreView(footerView);
        loadMoreContainer.setLoadMoreUIHandler(footerView);
        listView.setAdapter(adapter);

        sendRequest(activitiesUrl, null, pageParams, 1800);
    }

    @Override
    public final void onCacheLoaded(String url, boolean refreshOnNeeded) {
        // Ignores url and refreshOnNeeded and posts the auto refresh to ptrFrame 200 ms later, so
        // it runs on the UI thread after the current work.
        ptrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrame.autoRefresh(false);
            }
        }, 200);
    }

    @Override
    public final void onData(String url, ApiResult result, JSONArray array, Paging paging) throws JSONException {
        // Replies for the list are handled here and return early; every other URL goes to the
        // switch below.
        if (url.equals(activitiesUrl)) {
            switch (result.code) {
                case 30001:
                    try {
                        // A refresh reply or one without paging replaces the list; any other reply
                        // is appended. For example, 10 rows plus a load-more reply of 5 gives 15,
                        // while a refresh reply of 5 gives 5.
                        if (paging == null || paging.isRefresh) {
                            activities.clear();
                        }
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                activities.add(new ActivityInfo(array.getJSONObject(i)));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    ToastUtils.showShortToast(result.message);
                    break;
            }
            // The empty view is set only when nothing is listed, whether the reply succeeded or
            // not.
            if (activities.size() == 0) {
                listView.setEmptyView(inflateEmptyContent());
            }
            // The first argument is true when this reply had no rows, and more pages are assumed
            // only if paging exists and is not at its end. A refresh with no rows and isEnd true
            // calls loadMoreFinish(true, false), so the footer shows the no-activities text.
            loadMoreContainer.loadMoreFinish(array.length() == 0, paging == null || paging.isEnd ? false : true);
            // Called on every list reply, including errors, so the pull header always closes.
            ptrFrame.refreshComplete();
            return;
        }
        switch (url.hashCode()) {
            case -1936625508:
                // The equals check confirms the URL behind the matching hash; any other URL with
                // the same hash leaves the switch unhandled.
                if (!url.equals("/activity/delete")) {
                    break;
                }
                // Dismisses the popup shown when delete was confirmed, whatever the result code.
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        // On success the passed paging is reset; the row was already removed
                        // locally before sending, so a failure only shows the server message.
                        paging.reset();
                        break;
                    case 20010:
                        ToastUtils.showShortToast(result.message);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
        }
    }

    @Override
    public final void onNoNetwork(String url) {
        // Dismisses any loading popup first, since a delete request may be the one that failed.
        LoadingHelper.dismiss(loadingPopup);
        if (activities.size() == 0) {
            listView.setEmptyView(inflateEmptyContent());
        }
        // Only the activity list gets the retry footer.
        if (url.equals(activitiesUrl)) {
            loadMoreContainer.loadMoreFinish(true, false);
            footerView.onLoadError(loadMoreContainer, "网络不可用，点击重试");
        }
        // Ends the pull animation for any failed URL, not only the list.
        ptrFrame.refreshComplete();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the bus holds no reference to a destroyed activity.
        eventBus.unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Adds nothing to the base behaviour for key presses.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Inner class so it can read activities and pageParams and send requests through the enclosing
     * activity; it is set as both the footer view and its UI handler.
     */
    private final class LoadMoreFooterView extends RelativeLayout implements LoadMoreUIHandler {
        private TextView footerText;

        public LoadMoreFooterView(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // Removes any retry listener so tapping during a load does not send a second request.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载活动");
            // jumping beans
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean empty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // When more pages exist the footer is hidden but keeps its space; otherwise the text
            // depends on whether anything is listed at all.
            if (!hasMore) {
                setVisibility(View.VISIBLE);
                // An empty reply shows the no-activities text only when the whole list is empty;
                // with earlier rows it means the last page was already loaded.
                if (empty) {
                    if (activities.size() == 0) {
                        footerText.setText("还没有活动哦~");
                    } else {
                        footerText.setText("已加载完所有活动");
                    }
                } else {
                    footerText.setText("已加载完所有活动");
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多活动");
        }

        /**
         * Not part of LoadMoreUIHandler; only onNoNetwork calls it to offer a manual retry.
         */
        public void onLoadError(final LoadMoreContainer handler, String text) {
            footerText.setText(text);
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches the footer to its loading state and then sends a load-more request
                    // with the current pageParams, as scrolling to the end would.
                    onLoading(handler);
                    sendGetRequest(activitiesUrl, activitiesUrl, pageParams, false);
                }
            });
        }
    }

    /**
     * Handles taps on the manager swipe menu, with the index following the order items were added
     * in the creator.
     */
    private final class ActivityMenuClickListener implements SwipeMenuListView.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
            // The position indexes activities directly and is captured for the delete dialog's
            // callback.
            final ActivityInfo activity = activities.get(position);
            switch (index) {
                case 0:
                    // 编辑
                    Intent intent = new Intent(context, EditActivityActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", activity.id);
                    context.startActivity(intent);
                    break;
                case 1:
                    // 删除
                    final NoticeDialog dialog = new NoticeDialog(context);
                    dialog.setTitleText("提示");
                    dialog.setMessage("确定删除这个活动？");
                    dialog.setOkButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String activityId = activity.id;
                            // The row is removed and the list redrawn before the request is sent,
                            // so it disappears at once whatever the server returns.
                            activities.remove(position);
                            adapter.notifyDataSetChanged();
                            Map<String, String> params = new HashMap<>();
                            params.put("activityId", activityId);
                            showLoadingPopup("正在删除", false);
                            // The delete URL is used as both request URL and reply key, so the
                            // result reaches the hash branch in onData.
                            sendFallbackRequest("/activity/delete", "/activity/delete", params, null, false);
                        }
                    });
                    dialog.setDefaultCancelButton();
                    dialog.show();
                    break;
            }
            // Returning false lets the swipe list close the open menu after the tap.
            return false;
        }
    }
}
