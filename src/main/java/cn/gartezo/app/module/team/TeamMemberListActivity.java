/*
 * Shows a team's member list with pull-to-refresh, paged load-more and keyword search, and lets
 * users with the right intent flags invite people or act on members through swipe menus. onCreate
 * reads teamId and two authority flags from the intent, then wires the title bar, swipe menus,
 * refresh header, load-more footer and search button, and sends the first member request. Each
 * request is named by a path string, and those same strings are the cases that onData and
 * onCacheLoaded switch on to update members, the adapter, the footer and the refresh state. The
 * shared fields keyword, pager and selectedMember carry state from a request to its reply.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.ListDialog;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.TeamLink;
import cn.gartezo.app.model.TeamMember;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamMemberListActivity extends BaseActivityWithShare {
    private PtrFrameLayout ptrFrame;
    /**
     * Active search term. Load-more, the footer's retry click and the footer texts all read it, so
     * it must be set before those run and be empty for the full list.
     */
    private String keyword = "";
    private SwipeMenuListView listView;
    private TeamMemberAdapter adapter;
    private EditText keywordInput;
    /**
     * Backing list handed to the adapter in onCreate. Every change here is followed by
     * notifyDataSetChanged so the list view stays in step with it.
     */
    private List<TeamMember> members = new ArrayList<TeamMember>();
    /**
     * Paging state sent with every member-list and delete request. It is reset before a pull-down
     * refresh or a new search so both start from the first page.
     */
    private Paging pager = new Paging();
    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooterView loadMoreView;
    private ImageButton searchButton;
    private CustomTitleBar titleBar55;
    private String teamId;
    private boolean hasManageAuthority;
    /**
     * Member last acted on through a swipe menu. onData updates or removes this object when the
     * matching reply arrives, so if two actions overlap, only the most recent one is tracked.
     */
    private TeamMember selectedMember = new TeamMember();
    private boolean hasInviteAuthority;

    @Override
    public final String getPageName() { return "TeamMemberListActivity"; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, even though the layout contains
        // the keyword field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        titleBar55 = titleBar;
        setContentFromLayout(R.layout.team_member_list);
        titleBar.setTitle(getString(R.string.member));
        Intent i = getIntent();
        this.teamId = i.getStringExtra("teamId");
        // Both authority extras default to false when absent, which hides the invite button and
        // leaves rows without swipe menus.
        this.hasManageAuthority = i.getBooleanExtra("hasManageAuthority",
                false);
        this.hasInviteAuthority = i.getBooleanExtra("hasInviteAuthority",
                false);

        // The invite button appears only with invite authority. Its click requests invitation
        // data, and the reply is handled in the /getInvitation case of onData.
        if (hasInviteAuthority) {
            titleBar.setRightBtnText(R.string.invite_user);
            titleBar
                    .setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
                        @Override
                        public void onRightBtnClicked(View btnRight) {
                            showLoadingPopup("正在生成邀请信息", false);
                            Map<String, String> hashMap = new HashMap<>();
                            hashMap.put("teamId", teamId);

                            sendFallbackRequest("/getInvitation",
                                    "/getInvitation", hashMap, null,
                                    false);
                        }
                    });

        }

        // 设置侧滑菜单

        adapter = new TeamMemberAdapter(context, members);
        listView = (SwipeMenuListView) findViewById(R.id.swlv_team_member);
        searchButton = (ImageButton) findViewById(R.id.ibtn_search);
        keywordInput = (EditText) findViewById(R.id.et_keyword);
        // Swipe menus and the guide overlay exist only with manage authority. Without it, rows
        // have no menu and SwipeMenuItemClickListener is never attached.
        if (hasManageAuthority) {
            enableGuideOverlay();
            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    // Menu content depends on the row's view type. Type 2 gets an upgrade item
                    // then a remove item, type 1 gets a downgrade item then a remove item, and any
                    // other type gets no menu. SwipeMenuItemClickListener relies on this order, so
                    // index 0 and index 1 must keep meaning the same actions.
                    switch (menu.getViewType()) {
                    case 2: {
                        SwipeMenuItem upgradeManager = new SwipeMenuItem(
                                context);
                        upgradeManager.setBackground(R.color.upgrade_member);
                        upgradeManager.setTitle("提升管理员");
                        upgradeManager.setTitleSize(17);
                        upgradeManager.setTitleColor(Color.WHITE);
                        // The width is converted from 90 dp to pixels so the buttons keep the same
                        // physical size across screen densities.
                        upgradeManager.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90.0F));
                        menu.addMenuItem(upgradeManager);

                        SwipeMenuItem removeMember = new SwipeMenuItem(context);
                        removeMember.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90.0F));
                        removeMember.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                                0x25)));
                        removeMember.setTitle("请出团队");
                        removeMember.setTitleSize(17);
                        removeMember.setTitleColor(Color.WHITE);
                        menu.addMenuItem(removeMember);
                        break;
                    }
                    case 1: {
                        SwipeMenuItem deleteManager = new SwipeMenuItem(
                                context);
                        deleteManager.setTitle("降级为成员");
                        deleteManager.setTitleSize(17);
                        deleteManager.setTitleColor(Color.WHITE);
                        deleteManager.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90.0F));
                        deleteManager.setBackground(R.color.menu_color_gray);
                        menu.addMenuItem(deleteManager);

                        SwipeMenuItem removeMember = new SwipeMenuItem(context);
                        removeMember.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90.0F));
                        removeMember.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                                0x25)));
                        removeMember.setTitle("请出团队");
                        removeMember.setTitleSize(17);
                        removeMember.setTitleColor(Color.WHITE);
                        menu.addMenuItem(removeMember);
                        break;
                    }
                    default:
                        break;
                    }

                }
            };
            listView.setMenuCreator(creator);
            listView.setOnMenuItemClickListener(new SwipeMenuItemClickListener());
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

            }
        });

        /************* 下拉刷新 ***************/
        ptrFrame = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);

        final MaterialHeader header = new MaterialHeader(context);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT constants, so the header spans the full
        // width and sizes its height to its content, plus 15 dp of padding above and below.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
        header.setPtrFrameLayout(ptrFrame);
        // Pinning the content keeps the list in place while the header is pulled down over it.
        ptrFrame.setPinContent(true);

        // Both closing animations last 100 ms, so the header snaps away quickly once
        // refreshComplete is called.
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        // 最小显示时间
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull-down always returns to the unfiltered list. The search field and keyword
                // are cleared and paging restarts before the request is sent with true as its last
                // argument, unlike load-more and search, which pass false.
                keywordInput.setText("");
                pager.reset();
                keyword = "";

                Map<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("teamId", teamId);
                hashMap.put("keyword", keyword);

                sendFallbackRequest("/team/teamUsers",
                        "/team/teamUsers", hashMap, pager, true);

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh may start only when the list itself can still be pulled down. This is
                // checked against listView rather than against the content view passed in.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        /****************** 加载更多 **********************************/
        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("teamId", teamId);
                hashMap.put("keyword", keyword);
                sendFallbackRequest("/team/teamUsers",
                        "/team/teamUsers", hashMap, pager, false);

            }
        });
        // One footer instance serves as both the visible view and the UI handler. Container
        // callbacks therefore update the same text view that onLoadError later changes.
        loadMoreView = new LoadMoreFooterView(context);
        loadMoreContainer.setLoadMoreView(loadMoreView);
        loadMoreContainer.setLoadMoreUIHandler(loadMoreView);

        listView.setAdapter(adapter);

        // The first load uses sendRequest rather than sendFallbackRequest. onCacheLoaded reacts to
        // this tag by starting an automatic refresh.
        Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("teamId", teamId);
        hashMap.put("keyword", "");
        sendRequest("/team/teamUsers", hashMap, pager, 300);

        //
        // 搜索
        //
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search trims the input, restarts paging and disables the button until a
                // member-list reply or onNoNetwork re-enables it, so repeated taps cannot send
                // overlapping searches. A blank input searches with an empty keyword.
                keyword = keywordInput.getText().toString().trim();
                Map<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("teamId", teamId);
                hashMap.put("keyword", keyword);

                pager.reset();
                showLoadingPopup("正在搜索", true);
                sendFallbackRequest("/team/teamUsers",
                        "/team/teamUsers", hashMap, pager, false);
                searchButton.setEnabled(false);
            }
        });

    }

    /**
     * Maps a tapped swipe-menu item to a request using the same view-type and index layout that
     * the menu creator built. For example, view type 1 with index 0 sends degradeManager for that
     * row's member, and index 1 on either type opens the removal dialog.
     */
    private final class SwipeMenuItemClickListener implements
            SwipeMenuListView.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu,
                                       int index) {
            // The row's member is stored in selectedMember before any request is sent, so the
            // reply handler knows which object to change.
            final TeamMember member = members.get(position);
            selectedMember = member;
            switch (menu.getViewType()) {
            case 2:
                switch (index) {
                case 0:
                    Map<String, String> hashMap = new HashMap<>();
                    hashMap.put("teamId", member.teamId);
                    hashMap.put("userId", member.userId);
                    showLoadingPopup("正在处理", false);
                    sendFallbackRequest("/team/manager/upgradeManager",
                            "/team/manager/upgradeManager", hashMap, null, false);
                    break;
                case 1:
                    // Removal is confirmed in a dialog first. The delete request, which sends the
                    // member's relation as a string, goes out only when OK is tapped.
                    final NoticeDialog dialog = new NoticeDialog(context);
                    dialog.setTitleText("提示");
                    dialog.setMessage("确定将 " + member.nickName + " 请出团队？");
                    dialog.setOkButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, String> hashMap = new HashMap<>();
                            hashMap.put("teamId", member.teamId);
                            hashMap.put("userId", member.userId);
                            hashMap.put("relation", "" + member.relation);

                            showLoadingPopup("正在处理", false);
                            sendFallbackRequest("/team/manager/deleteTeamUser",
                                    "/team/manager/deleteTeamUser", hashMap, pager,
                                    false);
                        }
                    });
                    dialog.setDefaultCancelButton();
                    dialog.show();
                    break;
                }
                break;
            case 1:
                switch (index) {
                case 0:
                    Map<String, String> hashMap = new HashMap<>();
                    hashMap.put("teamId", member.teamId);
                    hashMap.put("userId", member.userId);
                    showLoadingPopup("正在处理", false);
                    sendFallbackRequest("/team/manager/degradeManager",
                            "/team/manager/degradeManager", hashMap, null, false);

                    break;
                case 1:
                    final NoticeDialog dialog = new NoticeDialog(context);
                    dialog.setTitleText("提示");
                    dialog.setMessage("确定将 " + member.nickName + " 请出团队？");
                    dialog.setOkButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, String> hashMap = new HashMap<>();
                            hashMap.put("teamId", member.teamId);
                            hashMap.put("userId", member.userId);
                            hashMap.put("relation", "" + member.relation);

                            showLoadingPopup("正在处理", false);
                            sendFallbackRequest("/team/manager/deleteTeamUser",
                                    "/team/manager/deleteTeamUser", hashMap, pager,
                                    false);
                        }
                    });
                    dialog.setDefaultCancelButton();
                    dialog.show();
                    break;
                }
                break;
            }
            return false;
        }
    }

    /**
     * Clears every in-progress indicator whatever the request tag: the popup is dismissed, the
     * refresh ends, the search button is re-enabled, and the empty view is shown if nothing has
     * loaded yet.
     */
    @Override
    public void onNoNetwork(String requestTag) {
        LoadingHelper.dismiss(loadingPopup);
        if (members.size() == 0) {
            listView.setEmptyView(inflateEmptyContent());
        }
        loadMoreContainer.loadMoreFinish(true, false);
        ptrFrame.refreshComplete();
        // Called after loadMoreFinish so that the retry text and click handler are the last things
        // set on the footer.
        loadMoreView.onLoadError(loadMoreContainer, "网络不可用，点击重试");
        searchButton.setEnabled(true);
    }

    /**
     * When cached member data arrives, an automatic refresh is scheduled 200 ms later. That
     * refresh runs onRefreshBegin, which clears the search and fetches the first page again.
     */
    @Override
    public void onCacheLoaded(String requestTag, boolean isEmpty) {
        switch (requestTag) {
        case "/team/teamUsers":
            ptrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ptrFrame.autoRefresh(false);
                }
            }, 200);
            break;
        }
    }

    /**
     * Dispatches each reply by its request tag. In the member-action branches, a code that is not
     * listed only dismisses the loading popup and leaves the list unchanged.
     */
    @Override
    public void onData(String requestTag, ApiResult apiResult, JSONArray data,
                       Paging paging) throws JSONException {
        switch (requestTag) {

        case "/team/manager/deleteTeamUser":
            LoadingHelper.dismiss(loadingPopup);
            switch (apiResult.code) {
            case 30004:
            case 30207:
                ToastUtils.showShortToast(apiResult.message);
                break;
            // On 30001, rewind is called on the returned paging, the delete-success text is shown,
            // and the object held in selectedMember is removed from members before the adapter
            // redraws.
            case 30001:
                paging.rewind();
                ToastUtils
                        .showShortToast(getString(R.string.delete_member_success));
                members.remove(selectedMember);
                adapter.notifyDataSetChanged();
                break;
            }

            break;

        case "/team/teamUsers":
            LoadingHelper.dismiss(loadingPopup);
            searchButton.setEnabled(true);
            switch (apiResult.code) {
            case 30001:
                try {
                    // A null paging, or one marked isRefresh, replaces the list; otherwise the
                    // page's members are appended. Each element of data becomes one TeamMember,
                    // and if parsing fails the error is printed and the members added so far are
                    // kept.
                    if (paging == null || paging.isRefresh) {
                        members.clear();
                        adapter.notifyDataSetChanged();
                    }
                    if (data.length() > 0) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject json = data.getJSONObject(i);
                            TeamMember member = new TeamMember(json);
                            members.add(member);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            // Runs for every reply code, not only 30001, so an empty result also gets the empty
            // view.
            if (members.size() == 0) {
                listView.setEmptyView(inflateEmptyContent());
            }

            // The first argument says whether this page was empty and the second whether more
            // pages remain. For example, a last page of 3 rows with isEnd true gives (false,
            // false), so the footer shows the all-loaded text. An empty first page gives (true,
            // false), and with no members the footer shows the no-results or no-members text.
            loadMoreContainer.loadMoreFinish(data.length() == 0,
                    (paging == null) || paging.isEnd ? false : true);
            ptrFrame.refreshComplete();
            break;

        case "/team/manager/degradeManager":
            LoadingHelper.dismiss(loadingPopup);
            switch (apiResult.code) {
            case 30005:
                ToastUtils.showShortToast(apiResult.message);
                break;
            case 30001:
                ToastUtils.showShortToast(getString(R.string.set_success));
                // The local relation is set to 2 without reloading the list, and
                // notifyDataSetChanged redraws the row so its menu follows the new state.
                selectedMember.relation = 2;
                adapter.notifyDataSetChanged();
                break;
            case 30004:
                ToastUtils.showShortToast(apiResult.message);
                break;
            }
            break;

        case "/team/manager/upgradeManager":
            LoadingHelper.dismiss(loadingPopup);
            switch (apiResult.code) {
            case 30005:
                ToastUtils.showShortToast(apiResult.message);
                break;
            case 30001:
                ToastUtils.showShortToast(getString(R.string.set_success));
                // As with downgrade, relation is changed in place, here to 4, and only the adapter
                // is refreshed.
                selectedMember.relation = 4;
                adapter.notifyDataSetChanged();
                break;
            case 30004:
                ToastUtils.showShortToast(apiResult.message);
                break;
            }
            break;

        case "/getInvitation":
            LoadingHelper.dismiss(loadingPopup);
            switch (apiResult.code) {
            case 30001:
                // Only the first element of data is read. Its title, description, link and logo
                // fill the share info that every channel below uses.
                TeamLink tl = new TeamLink(data.getJSONObject(0));
                final ShareInfo s = new ShareInfo();
                s.title = tl.title;
                s.content = tl.desc;
                s.shareUrl = tl.link;
                s.imageUrl = tl.logo;
                String[] items = {"微信好友", "QQ好友", "短信"};
                final ListDialog exitLogDialog = new ListDialog(context);
                exitLogDialog.setItems(items, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Positions 0, 1 and 2 share to WeChat, QQ and SMS, matching the order of
                        // items. The dialog is cancelled after any tap, even one that matches no
                        // position.
                        switch (position) {
                        case 0:
                            shareContent(null, s,
                                    new SHARE_MEDIA[]{SHARE_MEDIA.WEIXIN});
                            break;

                        case 1:
                            shareContent(null, s,
                                    new SHARE_MEDIA[]{SHARE_MEDIA.QQ});
                            break;

                        case 2:
                            shareContent(null, s,
                                    new SHARE_MEDIA[]{SHARE_MEDIA.SMS});
                            break;

                        default:
                            break;
                        }
                        exitLogDialog.cancel();
                    }
                });

                exitLogDialog.show();
                break;
            }

            break;
        }
    }

    // 事件处理
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Footer for the load-more container. Its texts depend on keyword and on the size of members.
     * onLoadError adds a tap-to-retry handler, and each of the other callbacks removes it by
     * clearing the listener first.
     */
    private final class LoadMoreFooterView extends RelativeLayout implements
            LoadMoreUIHandler {

        private TextView tipView;

        public LoadMoreFooterView(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(
                    R.layout.load_more_default_footer, this);
            tipView = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            tipView.setOnClickListener(null);
            // The loading text differs between a search and the full list, and an animated
            // ellipsis is appended after it.
            if (StringUtils.isNotEmpty(keyword)) {
                tipView.setText("正在加载搜索结果");
            } else {
                tipView.setText("正在加载成员");
            }
            JumpingBeans.with(tipView).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
            tipView.setOnClickListener(null);
            // With more pages to come, the footer is hidden but keeps its space; otherwise it
            // shows one of three messages. Only an empty page with no members at all gives the
            // no-results or no-members text. An empty page after earlier pages, or a non-empty
            // last page, gives the all-loaded text.
            if (!hasMore) {
                setVisibility(View.VISIBLE);
                if (isEmpty) {
                    if (members.size() == 0) {
                        if (StringUtils.isNotEmpty(keyword)) {
                            tipView.setText("没有搜到结果");
                        } else {
                            tipView.setText("还没有成员哦~");
                        }
                    } else {
                        if (StringUtils.isNotEmpty(keyword)) {
                            tipView.setText("已加载完所有搜索结果");
                        } else {
                            tipView.setText("已加载完所有成员");
                        }
                    }
                } else {
                    if (StringUtils.isNotEmpty(keyword)) {
                        tipView.setText("已加载完所有搜索结果");
                    } else {
                        tipView.setText("已加载完所有成员");
                    }
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            tipView.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            // Sets a prompt to tap for more. Unlike onLoadError, it attaches no click handler of
            // its own.
            tipView.setText("点击加载更多成员");
        }

        /**
         * Not one of the overridden container callbacks; onNoNetwork calls it directly. The retry
         * click puts the footer back into its loading text and resends the member-list request
         * with the current keyword and pager.
         */
        public void onLoadError(LoadMoreContainer container, String error) {
            tipView.setText(error);
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadMoreFooterView.this.onLoading(container);
                    Map<String, String> hashMap = new HashMap<>();
                    hashMap.put("teamId", teamId);
                    hashMap.put("keyword", keyword);
                    sendFallbackRequest("/team/teamUsers",
                            "/team/teamUsers", hashMap, pager, false);
                }
            });
        }
    }
}
