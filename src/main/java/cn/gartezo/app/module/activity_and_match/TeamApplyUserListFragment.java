/*
 * Shows the paged list of users who applied to a team in a match, with pull-to-refresh and
 * tap-to-load-more, and opens edit or move screens for a chosen user. Views, header, footer and
 * adapter are built once in onCreate, which also reads matchId, teamId and applyType from the
 * arguments and sends the first list request through requestPost. onData parses each response into
 * permission flags and ApplyRecord rows, posts the total count as a TeamApplyCountEvent and tells
 * the load-more container and the refresh header that loading has finished. ApplyUserEvent
 * messages from the event bus either request one user's record again or drop that user's rows
 * locally.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseContentFragment;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.ApplyRecord;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.ApplyUserEvent;
import cn.gartezo.app.model.event.TeamApplyCountEvent;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeamApplyUserListFragment extends BaseContentFragment {

    private View rootView;

    private ListView listView;

    /**
     * Shared with the adapter by reference, so adding, clearing or removing rows here and then
     * calling notifyDataSetChanged updates what the list shows.
     */
    private List<ApplyRecord> appliedUsers = new ArrayList<ApplyRecord>();

    private TeamApplyUserAdapter adapter;

    private EventBus eventBus;

    @Override
    public String getPageName() {
        return "TeamApplyUserListFragment";
    }

    private Activity activity;

    private PtrFrameLayout ptrFrame;

    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooterView footerView;

    /**
     * Holds the page cursor. After each non-empty page it advances, and its startIndex is copied
     * into the paging that travels with the request.
     */
    private Paging refreshPaging = new Paging();

    /**
     * The paging object sent with every list request, from pull-to-refresh, load-more and retry.
     * onRefreshBegin resets it and local removals rewind it.
     */
    private Paging loadMorePaging = new Paging();

    private String matchId;

    private String teamId;

    private int applyType;

    /**
     * Built once in onCreate from the arguments and reused by refresh, load-more and retry; the
     * single-user request in onEvent builds its own map.
     */
    private Map<String, String> requestParams;

    /**
     * These four flags come from the latest list response and drive the adapter's buttons and the
     * read-only rules in onEdit.
     */
    private boolean isTeamCreator;

    private boolean isMatchCreator;

    private boolean isApplyTimeOver;

    private boolean canMoveGroup;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        // The root view is inflated here rather than in onCreateView, so it keeps its loaded rows
        // when the fragment's view is recreated.
        rootView = View.inflate(context, R.layout.activity_applied_user_list, null);
        listView = (ListView) rootView.findViewById(R.id.lv_applied_user);
        ptrFrame = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);
        final MaterialHeader header = new MaterialHeader(context);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));
        header.setPtrFrameLayout(ptrFrame);
        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Both pagings are reset before the request, which then travels with
                // loadMorePaging just as load-more requests do.
                refreshPaging.reset();
                loadMorePaging.reset();
                requestPost("/match/apply/team/getAppliedUserList", "/match/apply/team/getAppliedUserList", requestParams, loadMorePaging, false);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list is at its top and cannot scroll
                // further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });
        loadMoreContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {

            @Override
            public void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
                requestPost("/match/apply/team/getAppliedUserList", "/match/apply/team/getAppliedUserList", requestParams, loadMorePaging, false);
            }
        });
        footerView = new LoadMoreFooterView(context);
        loadMoreContainer.setLoadMoreView(footerView);
        loadMoreContainer.setLoadMoreUIHandler(footerView);
        adapter = new TeamApplyUserAdapter(context, appliedUsers);
        // The listener reads matchId, teamId and the permission flags when a row is tapped, so it
        // sees values assigned after it was created.
        adapter.listener = new TeamApplyUserAdapter.OnUserActionListener() {

            @Override
            public void onEdit(String userId, int applyState) {
                Intent intent = new Intent(context, ShowAndEditApplyActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("matchId", matchId);
                intent.putExtra("teamId", teamId);
                intent.putExtra("userId", userId);
                intent.putExtra("applyType", applyType);
                intent.putExtra("getFormUrl", "/match/apply/personal/appliedUserInfo");
                intent.putExtra("submitFormUrl", "/match/apply/savePersonalInfo");
                intent.putExtra("cancelApplyUrl", "/match/apply/personal/cancelApply");
                // Editing is allowed only for a team creator while applying is still open and the
                // record's state is 0 or 1; every other case opens read-only. For example, a team
                // creator viewing a state-2 record before the deadline gets readOnly true.
                if (isTeamCreator) {// 如果是队长或者管理员
                    if (isApplyTimeOver) {// 如果时间结束了
                        intent.putExtra("readOnly", true);// 只是查看详情
                    } else {
                        switch (applyState) {
                            case 0:
                                intent.putExtra("readOnly", false);
                                break;
                            case 1:
                                intent.putExtra("readOnly", false);
                                break;
                            case 2:
                                intent.putExtra("readOnly", true);
                                break;
                            case 3:
                                intent.putExtra("readOnly", true);
                                break;
                            case 4:
                                intent.putExtra("readOnly", true);
                                break;
                            case 5:
                            default:
                                intent.putExtra("readOnly", true);
                                break;
                        }
                    }
                } else {
                    intent.putExtra("readOnly", true);// 只是查看详情
                }
                // This does not depend on who is viewing: states 2 and 5 cannot be cancelled, and
                // every other state can.
                switch (applyState) {
                    case 2:
                        intent.putExtra("canCancelApply", false);
                        break;
                    case 5:
                        intent.putExtra("canCancelApply", false);
                        break;
                    default:
                        intent.putExtra("canCancelApply", true);
                        break;
                }
                startActivity(intent);
            }

            @Override
            public void onMove(String userId) {
                Intent intent = new Intent(context, MoveGroupActivity.class);
                intent.putExtra("userId", userId);
                intent.putExtra("matchId", matchId);
                intent.putExtra("teamId", teamId);
                startActivity(intent);
            }
        };
        listView.setAdapter(adapter);
        // The fragment must be created with an arguments bundle, or this line throws a
        // NullPointerException. applyType becomes 0 when it is absent.
        Bundle arg = getArguments();
        matchId = arg.getString("matchId");
        teamId = arg.getString("teamId");
        applyType = arg.getInt("applyType");
        requestParams = new HashMap<String, String>();
        requestParams.put("matchId", matchId);
        requestParams.put("teamId", teamId);
        requestParams.put("applyType", applyType + "");
        // First list request, made as soon as the fragment is created.
        requestPost("/match/apply/team/getAppliedUserList", "/match/apply/team/getAppliedUserList", requestParams, loadMorePaging, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so the kept root is removed from its previous container
        // before it is returned for the new one.
        if (rootView != null && rootView.getParent() != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onCacheLoaded(String path, boolean isEnd) {
        switch (path) {
            case "/match/apply/team/getAppliedUserList":
                // Once cached data for the list path has been loaded, a refresh starts 200 ms
                // later; it runs onRefreshBegin and fetches current data.
                ptrFrame.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ptrFrame.autoRefresh(false);
                    }
                }, 200);
                break;
        }
    }

    @Override
    public void onData(String url, ApiResult result, JSONArray data, final Paging paging) throws JSONException {
        switch (url) {
            case "/match/apply/team/getAppliedUserList":
                switch (result.code) {
                    case 30001:// 请求成功
                        JSONObject obj = data.getJSONObject(0);
                        // Missing fields default to not a creator, applying closed and moving
                        // allowed. An incomplete response therefore grants no edit rights and
                        // still shows the move button.
                        isTeamCreator = obj.optInt("isTeamCreator", 0) == 1;
                        isMatchCreator = obj.optInt("isMatchCreator", 0) == 1;
                        isApplyTimeOver = obj.optInt("isApplyTimeOver", 1) == 1;
                        canMoveGroup = obj.optInt("canMoveGroup", 1) == 1;
                        int memberCount = obj.optInt("applyCount");
                        // Posted on every successful response, including the single-user one, so
                        // subscribers see the latest total.
                        eventBus.post(new TeamApplyCountEvent(memberCount));
                        JSONArray jsonArray = obj.getJSONArray("appliedUsers");
                        // In this file, only the single-user request from onEvent sends a null
                        // paging. This branch reads just the first returned user and does not
                        // touch the page cursors.
                        if (paging == null) {
                            JSONObject item = jsonArray.optJSONObject(0);
                            String nickName = item.optString("name");
                            String avatarUrl = item.optString("avatar");
                            String userId = item.optString("userId");
                            Date applyDate = DateUtils.toDate(item.optLong("applyDate", 0));
                            int applyStatus = item.optInt("astatus", 0);
                            ApplyRecord applyRecord = new ApplyRecord();
                            applyRecord.userId = userId;
                            applyRecord.avatarUrl = avatarUrl;
                            applyRecord.nickName = nickName;
                            applyRecord.applyDate = applyDate;
                            applyRecord.applyStatus = applyStatus;
                            for (ApplyRecord temp : appliedUsers) {
                                if (temp.userId.equals(applyRecord.userId)) {
                                    break;
                                }
                            }
                        } else {
                            // A refresh replaces the rows instead of appending to them.
                            if (paging.isRefresh) {
                                appliedUsers.clear();
                            }
                            // A non-empty page advances refreshPaging and copies its startIndex
                            // into the request's paging, so the next load-more continues after
                            // this page. An empty page marks both pagings as ended.
                            if (jsonArray != null && jsonArray.length() != 0) {
                                refreshPaging.isEnd = false;
                                refreshPaging.advance();
                                paging.isRefresh = false;
                                paging.isEnd = false;
                                paging.startIndex = refreshPaging.startIndex;
                            } else {
                                refreshPaging.isEnd = true;
                                paging.isEnd = true;
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.optJSONObject(i);
                                String nickName = item.optString("name");
                                String avatarUrl = item.optString("avatar");
                                String userId = item.optString("userId");
                                Date applyDate = DateUtils.toDate(item.optLong("applyDate", 0));
                                int applyStatus = item.optInt("astatus", 0);
                                String statusDesc = item.optString("statusDesc");
                                ApplyRecord applyRecord = new ApplyRecord();
                                applyRecord.userId = userId;
                                applyRecord.avatarUrl = avatarUrl;
                                applyRecord.nickName = nickName;
                                applyRecord.applyDate = applyDate;
                                applyRecord.applyStatus = applyStatus;
                                applyRecord.statusDesc = statusDesc;
                                appliedUsers.add(applyRecord);
                            }
                            // The adapter's edit, read-only and move settings change only with
                            // paged responses, while showDetailButton below is set on every
                            // success.
                            adapter.canEdit = isTeamCreator;
                            adapter.showDetailOnly = isApplyTimeOver;
                            adapter.showMoveButton = canMoveGroup;
                        }
                        adapter.showDetailButton = isMatchCreator;
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                // Runs for any response code, so a failed first load also shows the empty view.
                if (appliedUsers.size() == 0) {
                    listView.setEmptyView(activity.getLayoutInflater().inflate(R.layout.empty_content, null));
                }
                // isEmpty is true when the outer data array is empty, and hasMore is true only for
                // a paged request whose page was not the last. These calls and refreshComplete run
                // for any result code, so neither indicator stays in its loading state after a
                // failed request.
                loadMoreContainer.loadMoreFinish(data.length() == 0, paging != null && !paging.isEnd);
                ptrFrame.refreshComplete();
                break;
        }
    }

    @Override
    public void onNoNetwork(String url) {
        switch (url) {
            case "/match/apply/team/getAppliedUserList":
                if (appliedUsers.size() == 0) {
                    listView.setEmptyView(activity.getLayoutInflater().inflate(R.layout.empty_content, null));
                }
                // Marks loading as finished with nothing more, then replaces the footer text with
                // a tap-to-retry message.
                loadMoreContainer.loadMoreFinish(true, false);
                footerView.onLoadError(loadMoreContainer, "点击重新加载");
                ptrFrame.refreshComplete();
                break;
        }
    }

    /**
     * Non-static so it can read appliedUsers and call the fragment's request methods with its
     * parameters.
     */
    private final class LoadMoreFooterView extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public LoadMoreFooterView(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // Each state clears or sets the tap handler, so only the error state responds to taps
            // and a retry cannot be started again while loading.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载报名人员");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // With more pages the footer is hidden. Otherwise it shows the nobody-applied message
            // only when the page was empty and no rows exist, and the all-loaded message in every
            // other case.
            if (!hasMore) {
                setVisibility(View.VISIBLE);
                if (isEmpty) {
                    if (appliedUsers.size() == 0) {
                        footerText.setText("还没有人报名");
                    } else {
                        footerText.setText("已加载完所有报名人员");
                    }
                } else {
                    footerText.setText("已加载完所有报名人员");
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多报名人员");
        }

        public void onLoadError(in.srain.cube.views.loadmore.LoadMoreContainer autoLoadMoreContainer, String errorMessage) {
            footerText.setText(errorMessage);
            footerText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Switches the footer back to its loading text, then repeats the list request
                    // through requestGetWithParams with the same parameters and loadMorePaging.
                    LoadMoreFooterView.this.onLoading(autoLoadMoreContainer);
                    requestGetWithParams("/match/apply/team/getAppliedUserList", "/match/apply/team/getAppliedUserList", requestParams, loadMorePaging, false);
                }
            });
        }
    }

    /**
     * Delivered on the main thread, so the list and the adapter can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ApplyUserEvent event) {
        // An event without a user id refers to the current app user.
        event.userId = StringUtils.isEmpty(event.userId) ? MyApplication.getInstance().userId : event.userId;
        // With refresh set, the server is asked for that one user with a null paging, which onData
        // handles in its single-user branch; otherwise the user's rows are removed locally.
        if (event.refresh) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("matchId", matchId);
            params.put("teamId", teamId);
            params.put("userId", StringUtils.isEmpty(event.userId) ? MyApplication.getInstance().userId : event.userId);
            requestPost("/match/apply/team/getAppliedUserList", "/match/apply/team/getAppliedUserList", params, null, false);
        } else {
            // Rows are removed through the iterator so the list can shrink during the loop without
            // a ConcurrentModificationException. Each removed row rewinds loadMorePaging once and
            // refreshes the adapter.
            Iterator<ApplyRecord> iterator = appliedUsers.iterator();
            while (iterator.hasNext()) {
                ApplyRecord item = iterator.next();
                if (event.userId.equals(item.userId)) {
                    iterator.remove();
                    loadMorePaging.rewind();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with eventBus.register(this) in onCreate.
        eventBus.unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference taken in onAttach so the detached fragment does not hold on to its
        // activity.
        activity = null;
    }
}
