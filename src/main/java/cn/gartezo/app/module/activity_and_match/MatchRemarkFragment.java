/*
 * Shows a match's remarks as Post rows in a pull-to-refresh list with a load-more footer, above
 * which a header panel lists wonderful remarks parsed once from the arguments. Refresh and
 * load-more call requestPost for "/match/commentscore/list" with pageInfo; onData fills the
 * remarks list that remarkAdapter reads, and it also handles "/shareInfo" replies started from a
 * row's share action. Row actions from both lists go to one RemarkActionListener. The fragment
 * stays on the default EventBus from onCreate to onDestroy and reacts to RemarkPostedEvent.
 */
package cn.gartezo.app.module.activity_and_match;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.LazyShareFragment;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.common.view.scrollable_layout.ScrollableHelper.ScrollableChild;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Post;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.event.RemarkPostedEvent;
import cn.gartezo.app.module.dynamic_state.DynamicStateAdapter;

import com.umeng.socialize.bean.SHARE_MEDIA;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;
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

public final class MatchRemarkFragment extends LazyShareFragment implements ScrollableChild {

    private Activity attachedActivity;
    /**
     * Kept so onDestroy unregisters the same default bus that was registered in onCreate.
     */
    private EventBus eventBus;

    /**
     * 赛事id
     */
    private String matchId;

    /**
     * 赛事点评列表
     */
    private ListView remarkListView;

    /**
     * 精彩点评panel
     */
    private LinearLayout wonderfulPanel;

    /**
     * 精彩点评列表
     */
    private ListView wonderfulList;

    /**
     * 下拉刷新框架
     */
    private PtrFrameLayout ptrFrame;
    /**
     * 底部加载更多视图容器
     */
    private LoadMoreListViewContainer loadMoreContainer;
    private RemarkLoadMoreFooter footer;

    private DynamicStateAdapter remarkAdapter;

    /**
     * Typed as List<Object> and handed to DynamicStateAdapter; this class adds only Post items,
     * and wonderfulRemarks is filled once in onCreate.
     */
    private List<Object> wonderfulRemarks = new ArrayList<>();
    private List<Object> remarks = new ArrayList<>();
    /**
     * Sent with every list request; a pull-down refresh resets it first, while load-more sends it
     * without a reset.
     */
    private Paging pageInfo = new Paging();

    private Map<String, String> params;

    private View rootView;
    private boolean viewCreated;

    @Override
    public String getPageName() {
        return "MatchRemarkFragment";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.attachedActivity = activity;
    }

    @Override
    public View getScrollableView() {
        return remarkListView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();
        // Registered for the fragment's whole life, from here to onDestroy, so events arrive even
        // while its view is detached.
        eventBus.register(this);

        Bundle arguments = getArguments();
        matchId = arguments.getString("matchId");
        String wonderfulRemarkJson = arguments.getString("wonderfulRemarkList");
        // The wonderful remarks arrive as a JSON array string; on a parse error the stack trace is
        // printed and the rows parsed so far stay. Example: in a 3-element array whose second
        // element is not an object, only the first element becomes a Post.
        if (StringUtils.isNotEmpty(wonderfulRemarkJson)) {
            try {
                JSONArray jsonArray = new JSONArray(wonderfulRemarkJson);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        wonderfulRemarks.add(new Post(jsonArray.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        params = new HashMap<>();
        // Every list request sends the match id under "matchId".
        params.put("matchId", matchId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built on the first call only; later calls return the cached tree, which the else branch
        // detaches from its old parent because a view can have only one parent.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.match_remark_list_fragment, container, false);

            // One listener handles row actions from both the wonderful list and the main list.
            RemarkActionListener remarkActionListener = new RemarkActionListener();

            remarkListView = (ListView) rootView.findViewById(R.id.lv_list);

            // The wonderful-remark panel lives in a header row of the main list, so it scrolls
            // with the remarks; it is hidden when the arguments held no wonderful remarks.
            View header = View.inflate(activity, R.layout.match_remark_header_view, null);
            wonderfulPanel = (LinearLayout) header.findViewById(R.id.ll_wonderful_remark_panel);
            wonderfulList = (ListView) header.findViewById(R.id.lv_wonderful_remark_list);
            if (wonderfulRemarks.size() == 0) {
                wonderfulPanel.setVisibility(View.GONE);
            } else {
                wonderfulPanel.setVisibility(View.VISIBLE);
            }
            // The header is added before setAdapter below, which is the order older Android
            // versions require for header views.
            remarkListView.addHeaderView(header);

            // A separate adapter over wonderfulRemarks; that list changes only in onCreate, so
            // this adapter is never notified.
            DynamicStateAdapter wonderfulRemarkAdapter = new DynamicStateAdapter(activity, wonderfulRemarks);
            wonderfulRemarkAdapter.itemListener = remarkActionListener;
            wonderfulList.setAdapter(wonderfulRemarkAdapter);

            ptrFrame = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);

            MaterialHeader header2 = new MaterialHeader(activity);
            int[] colors = getResources().getIntArray(R.array.google_colors);
            header2.setColorSchemeColors(colors);
            header2.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
            header2.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
            header2.setPtrFrameLayout(ptrFrame);

            // Same settings as the news list: pinned content, 100 ms close animations and at least
            // 600 ms of loading.
            ptrFrame.setPinContent(true);
            ptrFrame.setDurationToClose(100);
            ptrFrame.setDurationToCloseHeader(100);
            ptrFrame.setLoadingMinTime(600);
            ptrFrame.setHeaderView(header2);
            ptrFrame.addPtrUIHandler(header2);
            ptrFrame.setPtrHandler(new PtrHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    pageInfo.reset();
                    requestPost("/match/commentscore/list", "/match/commentscore/list", params, pageInfo, false);
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, remarkListView, header);
                }
            });

            //底部加载更多
            loadMoreContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
            loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
                @Override
                public void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
                    // Load-more sends the same params and the current pageInfo; onData appends the
                    // reply unless it is flagged as a refresh.
                    requestPost("/match/commentscore/list", "/match/commentscore/list", params, pageInfo, false);
                }
            });
            footer = new RemarkLoadMoreFooter(activity);
            loadMoreContainer.setLoadMoreView(footer);
            loadMoreContainer.setLoadMoreUIHandler(footer);

            // remarkAdapter reads remarks directly, so onData and onDelete edit that list and then
            // call notifyDataSetChanged.
            remarkAdapter = new DynamicStateAdapter(activity, remarks);
            remarkAdapter.itemListener = remarkActionListener;
            remarkListView.setAdapter(remarkAdapter);

            viewCreated = true;
            // viewCreated is set first because lazyLoad does nothing while it is false.
            lazyLoad();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    protected void lazyLoad() {
        // Only when the view exists and the tab is visible. ptrFrame.autoRefresh(false) is posted 200 ms
        // later on the UI thread.
        if (viewCreated && userVisible) {
            ptrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ptrFrame.autoRefresh(false);
                }
            }, 200);
        }
    }

    @Override
    public void onData(String url, ApiResult response, JSONArray list, Paging page) throws JSONException {
        switch (url) {
            case "/match/commentscore/list":
                switch (response.code) {
                    // Only code 30001 touches the list; other codes get no toast and go straight
                    // to the empty-view and footer steps with the list unchanged.
                    case 30001:
                        // Page null or isRefresh replaces the rows; any other page is appended.
                        if (page == null || page.isRefresh) remarks.clear();
                        if (list.length() > 0) {
                            for (int i = 0; i < list.length(); i++) {
                                remarks.add(new Post(list.getJSONObject(i)));
                            }
                        }
                        remarkAdapter.notifyDataSetChanged();
                        break;
                }
                if(remarks.size() == 0) {
                    remarkListView.setEmptyView(attachedActivity.getLayoutInflater().inflate(R.layout.empty_content, null));
                }

                // The second argument is true only for a non-null page that is not at its end.
                // Example: a last page of 5 rows with isEnd true gives (false, false), so the
                // footer stays visible with the all-loaded text.
                loadMoreContainer.loadMoreFinish(list.length() == 0,
                        page == null || page.isEnd ? false : true);

                ptrFrame.refreshComplete();
                break;

            case "/shareInfo":
                // The progress popup from onShare is closed first, whatever the code; then 30001
                // opens the share panel and anything else shows a retry toast.
                dismissSharePopup();
                switch (response.code) {
                    case 30001:
                        // The first element of list supplies the share data, offered on the four
                        // SHARE_MEDIA targets given.
                        share(null, new ShareInfo(list.getJSONObject(0)), SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
                        break;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }
                break;
        }
    }

    @Override
    public void onNoNetwork(String url) {
        switch (url) {
            case "/match/commentscore/list":
                if(remarks.size() == 0) {// 有视图就不用设置空界面了
                    remarkListView.setEmptyView(attachedActivity.getLayoutInflater().inflate(R.layout.empty_content, null));
                }
                // Ends the load as empty with nothing more to load, then turns the footer into a
                // retry button; onLoadError follows loadMoreFinish so its text and listener are
                // the ones left.
                loadMoreContainer.loadMoreFinish(true, false);
                footer.onLoadError(loadMoreContainer, "点击重新加载");
                ptrFrame.refreshComplete();
                break;
            case "/shareInfo":
                dismissSharePopup();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RemarkPostedEvent event) {
        // Every RemarkPostedEvent calls ptrFrame.autoRefresh(false) 600 ms later on the main thread.
        ptrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrame.autoRefresh(false);
            }
        }, 600);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attachedActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate; a registered subscriber stays referenced by the bus
        // and keeps getting events.
        eventBus.unregister(this);
    }

    /**
     * Shared by both adapters; each callback sends a request, opens another screen or asks for
     * confirmation, and only the delete path changes the local list.
     */
    private final class RemarkActionListener implements DynamicStateAdapter.OnItemActionListener {
        @Override
        public void onPraise(Post post) {
            // Logged-out users go to the login screen, and no request is sent.
            if (MyApplication.getInstance().loggedIn) {
                Map<String, String> params = new HashMap<>();
                params.put("ownerId", post.resourceId);
                params.put("ownerType", post.type + "");
                // The link is added only for type 20.
                if (post.type == 20) {
                    params.put("link", post.link);
                }
                // Picks /praise when post.isPraised is true and /cancelPraise otherwise, reading
                // the flag as it is when this callback runs; onData has no case for either reply.
                if (post.isPraised) {
                    requestPost("/praise", "/praise", params, null, false);
                } else {
                    requestPost("/cancelPraise", "/cancelPraise", params, null, false);
                }
            } else {
                IntentFactory.openLogin(activity);
            }
        }

        @Override
        public void onShare(Post post) {
            Map<String, String> params = new HashMap<>();
            params.put("id", post.resourceId);
            params.put("typeId", post.type + "");
            // The popup stays up until a "/shareInfo" reply or no-network callback arrives, since
            // both dismiss it.
            showSharePopup("正在获取分享内容", false);
            requestPost("/shareInfo", "/shareInfo", params, null, false);
        }

        @Override
        public void onComment(Post post) {
            IntentFactory.openCommentList(activity, post.resourceId, post.type);
            // Called right after opening the comment list, so the slide-in and fade-out apply to
            // that transition.
            attachedActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
        }

        @Override
        public void onDelete(final Post post) {
            NoticeDialog noticeDialog = new NoticeDialog(activity);
            noticeDialog.setTitleText("提示");
            noticeDialog.setMessage("确定删除此点评？");
            noticeDialog.setOkButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On confirm, the delete request goes out and the row leaves remarks at once
                    // without waiting for a reply; List.remove drops the first element equal to
                    // post.
                    Map<String, String> params = new HashMap<>();
                    params.put("dynamicStateId", post.id);
                    requestPost("/match/commentscore/delete", "/match/commentscore/delete", params, null, false);
                    remarks.remove(post);
                    remarkAdapter.notifyDataSetChanged();
                }
            });
            noticeDialog.setDefaultCancelButton();
            noticeDialog.show();
        }
    }

    /**
     * Same states as the news footer, with remark texts; it reads remarks to tell an empty result
     * from an exhausted one.
     */
    private final class RemarkLoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public RemarkLoadMoreFooter(Context context) {
            super(context);

            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // Removes any retry listener so taps during loading do nothing.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载点评");
            JumpingBeans.with(footerText)
                    .appendEllipsis()
                    .build();
        }

        @Override
        public void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean isEmpty, boolean hideFooterWhenLoadEnd) {
            footerText.setOnClickListener(null);
            // Visible only when hideFooterWhenLoadEnd is false: isEmpty with remarks at zero shows
            // the no-remarks text, and every other case shows the all-loaded text. True makes it
            // INVISIBLE, which keeps its space.
            if(!hideFooterWhenLoadEnd) {
                setVisibility(View.VISIBLE);
                if(isEmpty) {
                    if(remarks.size() == 0) {
                        footerText.setText("还没有点评哦~");
                    } else {
                        footerText.setText("已加载完所有点评");
                    }
                } else {
                    footerText.setText("已加载完所有点评");
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多点评");
        }

        /**
         * Called from onNoNetwork; a tap shows loading and resends the list request with pageInfo
         * as it is, without a reset.
         */
        public void onLoadError(in.srain.cube.views.loadmore.LoadMoreContainer handler, String content) {
            footerText.setText(content);
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    RemarkLoadMoreFooter.this.onLoading(handler);
                    requestPost("/match/commentscore/list", "/match/commentscore/list", params, pageInfo, false);
                }
            });
        }
    }
}
