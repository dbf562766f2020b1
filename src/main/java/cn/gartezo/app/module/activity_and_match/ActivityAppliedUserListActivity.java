/*
 * Lists the users who applied to one activity, whose id comes from the "id" intent extra, with
 * pull-to-refresh and load-more over the /activity/appliedUsers endpoint. The first request goes
 * out without paging; once its cached copy is loaded, an automatic pull refresh is scheduled 200
 * ms later, and every reply comes back through onData or onNoNetwork keyed by path. appliedUsers
 * is shared by the adapter, the footer and both callbacks: refresh replies replace it and
 * load-more replies append to it.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.ApplyRecord;
import cn.gartezo.app.model.Paging;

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

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Built on BaseActivity, which supplies titleBar, context, the request senders,
 * inflateEmptyContent and the reply callbacks overridden below.
 */
public class ActivityAppliedUserListActivity extends BaseActivity {

    @Override
    public final String getPageName() {
        return "ActivityAppliedUserListActivity";
    }

    private String activityId;

    private PtrFrameLayout ptrFrame;
    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooter footer;

    private ListView listView;
    /**
     * Request body holding only activityId, reused unchanged by the first load, pulls, load-more
     * and the footer retry.
     */
    private Map<String, String> params;
    /**
     * The adapter keeps this same instance, so the list is changed only in place and then the
     * adapter is notified.
     */
    private List<ApplyRecord> appliedUsers = new ArrayList<>();
    private Paging pageParams = new Paging();
    private AppliedUserAdapter adapter;

    private CustomTitleBar titleBar4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityId = getIntent().getStringExtra("id");

        titleBar4 = titleBar;
        titleBar4.setTitle("报名人员");

        // The layout is set before any findViewById call below, which would otherwise find no
        // views.
        setContentFromLayout(R.layout.activity_applied_user_list);

        params = new HashMap<>();
        params.put("activityId", activityId);

        adapter = new AppliedUserAdapter(context, appliedUsers);
        listView = (ListView) findViewById(R.id.lv_applied_user);
        ptrFrame = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        final MaterialHeader header = new MaterialHeader(this);
        header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        PtrFrameLayout.LayoutParams lp = new PtrFrameLayout.LayoutParams(-1, -2);
        header.setLayoutParams(lp);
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
                // Only startIndex is set back to 0 here, unlike the album list which calls reset
                // on its Paging.
                pageParams.startIndex = 0;
                sendFallbackRequest("/activity/appliedUsers", "/activity/appliedUsers", params, pageParams, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull starts only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
                // Sends pageParams as it stands with false, so onData appends the reply rather
                // than replacing the list.
                sendFallbackRequest("/activity/appliedUsers", "/activity/appliedUsers", params, pageParams, false);
            }
        });
        footer = new LoadMoreFooter(context);
        loadMoreContainer.setLoadMoreView(footer);
        loadMoreContainer.setLoadMoreUIHandler(footer);


        listView.setAdapter(adapter);
        // No paging is sent, so onData treats the reply as a refresh: paging is null, the list is
        // cleared, and hasMore is !(true), which is false.
        sendRequest("/activity/appliedUsers", params, null, 60);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCacheLoaded(String requestUrl, boolean isSuccess) {
        switch (requestUrl) {
            case "/activity/appliedUsers": {
                // The refresh starts 200 ms after the cached copy is loaded instead of at once.
                ptrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrFrame.autoRefresh(false);
                    }
                }, 200);
                break;
            }
        }
    }

    @Override
    public void onNoNetwork(String requestUrl) {
        switch (requestUrl) {
            case "/activity/appliedUsers": {
                // The empty view is only set when nothing has been loaded yet, so rows already
                // shown stay visible.
                if (appliedUsers.size() == 0) {
                    listView.setEmptyView(inflateEmptyContent());
                }
                // Finishes as empty with no more pages, then sets the error state; onLoadFinish
                // clears the footer's click listener, so the error call must come after it to keep
                // its retry listener.
                loadMoreContainer.loadMoreFinish(true, false);
                footer.onLoadError(loadMoreContainer, "点击重新加载");
                ptrFrame.refreshComplete();
                break;
            }
        }
    }

    @Override
    public void onData(String url, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        switch (url) {
            case "/activity/appliedUsers": {
                switch (result.code) {
                    case 30001: {
                        try {
                            // A null paging or a refresh reply clears the list first; otherwise
                            // rows are appended, so 20 shown plus 20 received gives 40.
                            if (paging == null || paging.isRefresh) {
                                appliedUsers.clear();
                            }
                            if (data.length() > 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    appliedUsers.add(new ApplyRecord(data.getJSONObject(i)));
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    default: {
                        ToastUtils.showShortToast(result.message);
                        break;
                    }
                }
                if (appliedUsers.size() == 0) {
                    listView.setEmptyView(inflateEmptyContent());
                }
                // With paging.isEnd false and records returned this is (false, true); with null
                // paging it is (data empty, false), so the footer offers no further pages.
                loadMoreContainer.loadMoreFinish(data.length() == 0, !(paging == null || paging.isEnd));
                ptrFrame.refreshComplete();
                break;
            }
        }
    }

    private final class LoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public LoadMoreFooter(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            footerText.setOnClickListener(null);
            footerText.setText("正在加载报名人员");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean hasMore, boolean contentEmpty) {
            footerText.setOnClickListener(null);
            if (!contentEmpty) {
                setVisibility(View.VISIBLE);
                if (hasMore) {
                    // With more pages reported but no applicants at all, the footer shows the
                    // nobody-has-applied text; every other finished case shows the all-loaded
                    // text.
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

        /**
         * Called from onNoNetwork; it shows the given text, and a tap on it puts the footer back
         * into its loading state and sends the list request again.
         */
        public void onLoadError(final in.srain.cube.views.loadmore.LoadMoreContainer container, String errorText) {
            footerText.setText(errorText);
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoading(container);
                    // The retry goes through sendPostRequest rather than sendFallbackRequest, with
                    // false so the reply is appended.
                    sendPostRequest("/activity/appliedUsers", "/activity/appliedUsers", params, pageParams, false);
                }
            });
        }
    }

}
