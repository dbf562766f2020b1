/*
 * Lists the current user's created activities in a swipe-menu list, with pull-to-refresh, paged
 * loading and per-row edit and delete actions. Requests go out through requestPost, and replies
 * come back through onData or onNoNetwork, chosen by the API path "/myActivities" or
 * "/activity/delete". The activities list is shared by the adapter, the load-more footer and the
 * menu listener, and one Paging object is passed to every list request: it is reset before a
 * refresh and passed as-is for load more and retry. The view tree is built once and cached. When
 * the user is logged in, onCacheLoaded starts an automatic refresh; otherwise a login prompt is
 * shown.
 */
package cn.gartezo.app.module.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseContentFragment;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ActivityInfo;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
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

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 用户创建的所有活动列表
 */
public final class MyCreatedActivitiesFragment extends
                BaseContentFragment {

    @Override
    public String getPageName() {
        return "MyCreateActivityFragment";
    }

    /**
     * Backing list of ActivityListAdapter: onData clears or appends to it, and delete removes from
     * it, each followed by notifyDataSetChanged.
     */
    private List<ActivityInfo> activities =
                    new ArrayList<ActivityInfo>();
    /**
     * Kept across onCreateView calls so the list, its adapter and scroll state survive view
     * recreation.
     */
    private View rootView;
    private View contentView;

    /**
     * Set in onAttach and cleared in onDetach; onData and onNoNetwork check it for null before
     * inflating the empty view, so replies that arrive after detach skip that step.
     */
    private Activity attachedActivity = null;
    private SwipeMenuListView listView;
    private ActivityListAdapter adapter;
    private PtrFrameLayout refreshLayout;
    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooterView footerView;
    /**
     * The same object goes to every /myActivities request; the pull-to-refresh handler resets it,
     * while load more and error retry pass it unchanged.
     */
    private Paging pageParams = new Paging();
    private RelativeLayout loginTipLayout;
    private Button loginButton;

    /**
     * Footer shown under the list; it changes text as load-more moves between loading, waiting,
     * finished and error states.
     */
    private class LoadMoreFooterView extends RelativeLayout implements
                    LoadMoreUIHandler {

        private TextView footerText;

        public LoadMoreFooterView(Context context) {
            super(context);
            uiInit(context);
        }

        private void uiInit(Context context) {
            // Inflating with this as root adds the footer layout's views as children of this
            // RelativeLayout.
            LayoutInflater.from(getContext()).inflate(
                            R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // Each state except the error state removes the click listener, so only the error text
            // can be tapped to retry.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载活动");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean emptyResult, boolean hasMore) {
            footerText.setOnClickListener(null);
            // When more pages exist, the footer is hidden. Otherwise, an empty result with an
            // empty list shows the no-activities text, and every other case shows the all-loaded
            // text. For example, a first page of 0 items gives 还没有活动哦~, while a later empty page
            // after 20 items gives 已加载完所有活动.
            if (!hasMore) {
                setVisibility(View.VISIBLE);
                if (emptyResult) {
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
         * Not part of LoadMoreUIHandler; onNoNetwork calls it directly. Tapping the text switches
         * to the loading look and sends the list request again with the current pageParams and the
         * refresh flag false.
         */
        public void onLoadError(final LoadMoreContainer onClickRefreshHandler, String content) {
            footerText.setText(content);
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoading(onClickRefreshHandler);
                    requestPost("/myActivities",
                                    "/myActivities", null, pageParams,
                                    false);
                }
            });
        }
    }

    /**
     * The position indexes activities directly; the number of items in the menu tells the two menu
     * layouts built by the SwipeMenuCreator apart.
     */
    private class ActivityMenuItemClickListener implements
                    SwipeMenuListView.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(final int position, SwipeMenu menu,
                        int index) {
            final ActivityInfo activityInfo =
                            (ActivityInfo) activities
                                            .get(position);

            // A two-item menu maps index 0 to edit and index 1 to delete. A one-item menu holds
            // only delete, so any tap there asks to delete.
            if (menu.getMenuItems().size() > 1) {
                switch (index) {
                    case 0:
                        Intent i =
                                        new Intent(activity,
                                                        EditActivityActivity.class);
                        // The edit screen is given the activity id under the extra key "id".
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("id", activityInfo.id);
                        activity.startActivity(i);
                        break;
                    case 1:
                        NoticeDialog dialog =
                                        new NoticeDialog(activity);
                        dialog.setTitleText("提示");
                        dialog.setMessage("确定删除这个活动？");
                        dialog.setOkButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The id is read before the row is removed, because removal shifts
                                // later items down to this position.
                                final String id = activityInfo.id;
                                // The row is removed from the list and redrawn before the request
                                // is sent; the reply in onData only shows a toast.
                                activities.remove(position);
                                adapter.notifyDataSetChanged();
                                Map<String, String> params =
                                                new HashMap<String, String>();
                                params.put("activityId", id);
                                // The progress popup stays until onData handles the
                                // /activity/delete reply or onNoNetwork runs, since both call
                                // dismissSharePopup.
                                showSharePopup("正在删除", false);
                                requestPost(
                                                "/activity/delete",
                                                "/activity/delete", params,
                                                null, false);
                            }
                        });
                        dialog.setDefaultCancelButton();
                        dialog.show();
                        break;
                }
            } else {
                NoticeDialog dialog =
                                new NoticeDialog(activity);
                dialog.setTitleText("提示");
                dialog.setMessage("确定删除这个活动？");
                dialog.setOkButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String id = activityInfo.id;
                        activities.remove(position);
                        adapter.notifyDataSetChanged();
                        Map<String, String> params =
                                        new HashMap<String, String>();
                        params.put("activityId", id);
                        showSharePopup("正在删除", false);
                        // Same delete flow as the two-item menu: capture the id, remove the row
                        // locally, then post activityId to /activity/delete.
                        requestPost("/activity/delete",
                                        "/activity/delete", params, null,
                                        false);
                    }
                });
                dialog.setDefaultCancelButton();
                dialog.show();
            }
            // With this swipe-menu library, returning false lets the opened menu close after the
            // tap.
            return false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so replies can reach a layout inflater only while the fragment is attached.
        this.attachedActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        // Only the first call builds the views and starts loading; later calls return the cached
        // rootView.
        if (rootView == null) {
            rootView =
                            super.onCreateView(inflater, container,
                                            savedInstanceState);
            contentView =
                            View.inflate(
                                            activity,
                                            R.layout.my_create_activity_list,
                                            null);
            showContent(contentView);

            listView =
                            (SwipeMenuListView) contentView
                                            .findViewById(R.id.lv_list);
            loginTipLayout =
                            (RelativeLayout) contentView
                                            .findViewById(R.id.rl_login_tip);
            loginButton =
                            (Button) contentView
                                            .findViewById(R.id.btn_login_right_now);
            refreshLayout =
                            (PtrFrameLayout) contentView
                                            .findViewById(R.id.material_style_ptr_frame);

            final MaterialHeader header =
                            new MaterialHeader(activity);
            // The refresh header's progress colors come from the google_colors array resource.
            header.setColorSchemeColors(getResources()
                            .getIntArray(
                                            R.array.google_colors));
            // -1 and -2 are the values of MATCH_PARENT and WRAP_CONTENT, so the header spans the
            // width and wraps its height.
            PtrFrameLayout.LayoutParams params =
                            new PtrFrameLayout.LayoutParams(-1, -2);
            header.setLayoutParams(params);
            // 15 dp of top and bottom padding, converted to pixels for the current display.
            header.setPadding(0,
                            in.srain.cube.util.LocalDisplay.dp2px(15f),
                            0,
                            in.srain.cube.util.LocalDisplay.dp2px(15f));

            // The header must know its frame and be added as a UI handler so it can animate as the
            // pull moves.
            header.setPtrFrameLayout(refreshLayout);
            // The content stays in place while the header is pulled; close animations take 100 ms,
            // and the loading state lasts at least 600 ms.
            refreshLayout.setPinContent(true);
            refreshLayout.setDurationToClose(100);
            refreshLayout.setDurationToCloseHeader(100);
            refreshLayout.setLoadingMinTime(600);
            refreshLayout.setHeaderView(header);
            refreshLayout.addPtrUIHandler(header);
            refreshLayout
                            .setPtrHandler(new PtrHandler() {

                                @Override
                                public void onRefreshBegin(PtrFrameLayout frame) {
                                    // Resetting before the request makes a refresh start again
                                    // from the first page.
                                    pageParams.reset();
                                    requestPost(
                                                    "/myActivities",
                                                    "/myActivities",
                                                    null, pageParams,
                                                    true);
                                }

                                @Override
                                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                                    // A pull starts a refresh only when the list itself can no
                                    // longer scroll up, so pulling mid-list scrolls instead.
                                    return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
                                }
                            });

            loadMoreContainer =
                            (LoadMoreListViewContainer) contentView
                                            .findViewById(R.id.load_more_list_view_container);
            loadMoreContainer
                            .setLoadMoreHandler(new LoadMoreHandler() {
                                @Override
                                public void onLoadMore(LoadMoreContainer container) {
                                    // Load more passes the shared pageParams with the refresh flag
                                    // false, so onData appends rather than replaces when the
                                    // returned paging says so.
                                    requestPost("/myActivities",
                                                    "/myActivities", null, pageParams,
                                                    false);
                                }
                            });

            footerView =
                            new LoadMoreFooterView(activity);
            // The same footer is both the view shown under the list and the handler told about
            // load-more state changes.
            loadMoreContainer.setLoadMoreView(footerView);
            loadMoreContainer
                            .setLoadMoreUIHandler(footerView);
            // 初始化列表
            adapter =
                            new ActivityListAdapter(activity, activities);
            listView.setAdapter(adapter);
            // The tapped item comes from the adapter through getItemAtPosition, and its id opens
            // the detail screen under the extra key "id".
            listView
                            .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(
                                                AdapterView<?> parent,
                                                View view, int position, long id) {
                                    ActivityInfo activityInfo =
                                                    (ActivityInfo) parent
                                                                    .getItemAtPosition(position);
                                    Intent intent =
                                                    new Intent(
                                                                    activity,
                                                                    NewActivityDetailActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("id",
                                                    activityInfo.id);
                                    startActivity(intent);
                                }
                            });

            // create a MenuCreator
            SwipeMenuCreator creator =
                            new SwipeMenuCreator() {

                                @Override
                                public void create(SwipeMenu menu) {
                                    // The menu depends on the row's view type from the adapter:
                                    // type 0 gets edit and delete, type 1 only delete.
                                    // ActivityMenuItemClickListener tells them apart by item
                                    // count.
                                    switch (menu.getViewType()) {
                                        case 0:
                                            // create "edit" item
                                            SwipeMenuItem editItem =
                                                            new SwipeMenuItem(
                                                                            activity);
                                            editItem.setBackground(R.color.menu_color_gray);
                                            editItem.setTitle(getString(R.string.edit));
                                            editItem.setTitleSize(18);
                                            editItem.setTitleColor(Color.WHITE);
                                            // Each menu button is 90 dp wide, so a two-button menu
                                            // opens 180 dp.
                                            editItem.setWidth(
                                                            in.srain.cube.util.LocalDisplay.dp2px(90f));
                                            menu.addMenuItem(editItem);

                                            // create "delete" item
                                            SwipeMenuItem deleteItem =
                                                            new SwipeMenuItem(
                                                                            activity);
                                            deleteItem
                                                            .setBackground(
                                                            new ColorDrawable(
                                                                            Color.rgb(
                                                                                            0xF9,
                                                                                            0x3F,
                                                                                            0x25)));
                                            deleteItem.setWidth(
                                                            in.srain.cube.util.LocalDisplay.dp2px(90f));
                                            deleteItem.setTitle("删除");
                                            deleteItem.setTitleSize(17);
                                            deleteItem.setTitleColor(Color.WHITE);
                                            menu.addMenuItem(deleteItem);
                                            break;
                                        case 1:
                                            // create "delete" item
                                            SwipeMenuItem deleteItemActivity =
                                                            new SwipeMenuItem(
                                                                            activity);
                                            deleteItemActivity
                                                            .setBackground(
                                                            new ColorDrawable(
                                                                            Color.rgb(
                                                                                            0xF9,
                                                                                            0x3F,
                                                                                            0x25)));
                                            deleteItemActivity.setWidth(
                                                            in.srain.cube.util.LocalDisplay.dp2px(90f));
                                            deleteItemActivity.setTitle("删除");
                                            deleteItemActivity.setTitleSize(17);
                                            deleteItemActivity.setTitleColor(Color.WHITE);
                                            menu.addMenuItem(deleteItemActivity);
                                            break;
                                    }
                                }
                            };
            // set creator
            listView.setMenuCreator(creator);
            listView.setOnMenuItemClickListener(new ActivityMenuItemClickListener());
            loginButton
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    IntentFactory
                                                    .openLogin(activity);
                                }
                            });

            // 用户没有登陆
            if (!MyApplication.getInstance().loggedIn) {
                // With no login, only the prompt is shown and no request is sent; the button below
                // opens the login screen.
                loginTipLayout.setVisibility(View.VISIBLE);
            } else {
                // Reuses the cache callback to start the first automatic refresh.
                onCacheLoaded("/myActivities", false);
            }
        } else {
            // A reused rootView may still sit in its old container; detaching it first stops
            // adding it to a new one from failing because the view already has a parent.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onCacheLoaded(String api, boolean isFromFileCache) {
        // Scrolls back to the top before a refresh replaces the list.
        listView.setSelectionAfterHeaderView();
        switch (api) {
            case "/myActivities":
                // autoRefresh runs the PtrHandler set above, which resets paging and requests the
                // first page, 200 ms after this call.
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
    public void onData(String api, ApiResult tip, JSONArray result, Paging paging)
                    throws JSONException {
        switch (api) {
            case "/myActivities":
                // Code 30001 counts as success; any other code only shows the server's message.
                switch (tip.code) {
                    case 30001:
                        try {
                            // A refresh, or a reply with no paging, replaces the list; otherwise
                            // items are appended. For example, 10 items already shown plus a next
                            // page of 10 gives 20, while a refresh returning 10 leaves exactly 10.
                            if (paging == null || paging.isRefresh) {
                                activities.clear();
                            }
                            if (result.length() > 0) {
                                for (int i = 0; i < result.length(); i++) {
                                    activities.add(new ActivityInfo(
                                                                    result.getJSONObject(i)));
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // A parse failure is only printed; items added before the failing
                            // entry stay in the list.
                            e.printStackTrace();
                        }
                        break;
                    default:
                        ToastUtils.showShortToast(tip.message);
                        break;
                }
                if (activities.size() == 0 && attachedActivity != null) {
                    listView.setEmptyView(attachedActivity
                                    .getLayoutInflater().inflate(
                                                    R.layout.empty_content,
                                                    null));
                }
                // The empty flag is true when this reply holds no items, and hasMore is true only
                // when paging exists and is not at its end. For example, 0 items with isEnd true
                // gives (true, false), which makes the footer show the no-activities or all-loaded
                // text.
                loadMoreContainer
                                .loadMoreFinish(result.length() == 0,
                                                paging != null && !paging.isEnd);
                // Ends the pull-to-refresh animation for both refresh and load-more replies.
                refreshLayout.refreshComplete();
                break;
            case "/activity/delete":
                // Dismisses the progress popup opened when the delete was confirmed.
                dismissSharePopup();
                switch (tip.code) {
                    case 30001:
                        ToastUtils.showShortToast("已删除");
                        break;
                    default:
                        ToastUtils.showShortToast(tip.message);
                        break;
                }
                break;
        }
    }

    @Override
    public void onNoNetwork(String api) {
        // Runs for any request path, so it also dismisses a delete popup that may be open.
        dismissSharePopup();
        if (activities.size() == 0 && attachedActivity != null) {
            listView.setEmptyView(attachedActivity
                            .getLayoutInflater().inflate(
                                            R.layout.empty_content,
                                            null));
        }
        // Marks loading finished first, so the onLoadError call after it leaves its error text and
        // retry tap as the final footer state.
        loadMoreContainer.loadMoreFinish(true, false);
        footerView.onLoadError(loadMoreContainer, "网络不可用，点击重新加载");
        refreshLayout.refreshComplete();
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshLayout is null until the first onCreateView; otherwise this ends any refresh
        // animation still running on return to the page.
        if (refreshLayout != null) {
            refreshLayout.refreshComplete();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so callbacks arriving after detach skip inflating the empty view.
        this.attachedActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
