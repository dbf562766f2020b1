/*
 * Shows a match's signed-in users in a pull-to-refresh list with a load-more footer, fetched page
 * by page from /match/signedUsers. Pull refresh, the delayed first auto-refresh, keyword search
 * through loadRootData, the load-more handler and the footer's retry tap all post the same request
 * with matchId and the current keyword as params. onData and onNoNetwork consume the replies. The
 * users list is shared with SignInUserAdapter, and after each non-empty page a local paging
 * counter advances and its start index is copied into the reply's paging object. The fragment must
 * be attached to a SignInUserTabActivity, whose keyword fields, search control and state text it
 * updates.
 */
package cn.gartezo.app.module.activity_and_match.sign_in;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseContentFragment;
import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.NearbyUser;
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
import org.json.JSONObject;

public final class HasSignInUserListFragment extends BaseContentFragment {
    /**
     * Match whose users are listed; read from the fragment arguments in onCreate and sent with
     * every request.
     */
    String matchId;
    /**
     * Current search keyword, sent as the params field; empty means the whole list. Pull refresh
     * clears it, loadRootData sets it, and the footer picks its wording by whether it is empty.
     */
    String params = "";
    private View rootView;
    private ListView listView;
    private TextView stateView;
    private PtrFrameLayout ptrFrame;
    /**
     * Backing list shared by reference with the adapter; cleared when a refresh-flagged reply
     * arrives and appended to for each page.
     */
    private List<NearbyUser> users = new ArrayList<NearbyUser>();
    /**
     * Paging object given to every requestPost call here; refresh and search reset it, while
     * load-more and retry leave it as is, so they continue from its current position.
     */
    Paging signedPaging = new Paging();
    private SignInUserAdapter adapter;
    private LoadMoreListViewContainer loadMoreContainer;
    private SignInFooterView footerView;
    private SignInUserTabActivity activity;
    /**
     * Local page counter: advanced after each non-empty page, and its startIndex is then copied
     * into the reply's paging object.
     */
    Paging paging = new Paging();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a SignInUserTabActivity; any other host throws
        // ClassCastException here.
        this.activity = (SignInUserTabActivity) activity;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Arguments must be set; without a matchId key, matchId stays null and is sent as such.
        matchId = getArguments().getString("matchId");
        // The whole view tree is built once here rather than in onCreateView, so recreating the
        // view reuses it together with the rows already loaded.
        rootView = View.inflate(context, R.layout.sign_in_user_list_fragment, null);
        listView = (ListView) rootView.findViewById(R.id.lv_list);
        stateView = (TextView) rootView.findViewById(R.id.tv_state);
        ptrFrame = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);
        final MaterialHeader header = new MaterialHeader(context);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(
                PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        // 15dp of padding above and below the refresh spinner.
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));
        header.setPtrFrameLayout(ptrFrame);
        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        // The refresh header stays at least 600 ms even when the reply is faster; the closing
        // animations take 100 ms.
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull refresh drops any search: the host's signed keyword is cleared, and the
                // shared input box only when currentTab is 0, so text typed for the other tab is
                // kept.
                activity.signedKeyword = "";
                if (activity.currentTab == 0) {
                    activity.keywordInput.setText("");
                }
                params = "";
                // Both paging objects are reset before the request, as in loadRootData; load-more
                // skips this step.
                signedPaging.reset();
                paging.reset();
                Map<String, String> params1 = new HashMap<String, String>();
                params1.put("matchId", matchId);
                params1.put("params", params);
                requestPost("/match/signedUsers", "/match/signedUsers", params1, signedPaging, false);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh may start only when the list cannot scroll further up, so a downward
                // drag inside a scrolled list just scrolls it.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        // load more container
        loadMoreContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {

            @Override
            public void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
                // Requests the next page with the same keyword and the unreset signedPaging; this
                // local map shadows the params field, hence the qualified
                // HasSignInUserListFragment.this.params below.
                Map<String, String> params = new HashMap<String, String>();
                params.put("matchId", matchId);
                params.put("params", HasSignInUserListFragment.this.params);
                requestPost("/match/signedUsers", "/match/signedUsers", params, signedPaging, false);
            }
        });

        // 设置 loadMore 显示 ui
        footerView = new SignInFooterView(context);
        // The footer is both the view shown under the list and the handler that receives the
        // loading, finished and waiting states.
        loadMoreContainer.setLoadMoreView(footerView);
        loadMoreContainer.setLoadMoreUIHandler(footerView);


        // 设置列表项
        adapter = new SignInUserAdapter(context, users);
        // The adapter reads the same users list, so every change to it is followed by
        // notifyDataSetChanged.
        listView.setAdapter(adapter);

        // 延迟触发首次刷新
        ptrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                // autoRefresh goes through onRefreshBegin like a user pull, so the first load also
                // clears any keyword and resets paging.
                ptrFrame.autoRefresh(false);
            }
        }, 200);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is reused across view recreations, so it is detached from its old parent first;
        // Android throws IllegalStateException when adding a view that already has a parent.
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public String getPageName() {
        return "HasSignInUserListFragment";
    }

    /**
     * Searches from the first page for keyword (an empty keyword lists everyone). The host's
     * search button stays disabled until the answer arrives.
     */
    public void loadRootData(String keyword) {
        // Unlike pull refresh, the keyword is kept in params, so later load-more and retry
        // requests and the footer wording follow the search. Old rows stay visible until a
        // refresh-flagged reply clears them.
        params = keyword;
        signedPaging.reset();
        paging.reset();
        // Shows a searching popup; onData and onNoNetwork both dismiss it.
        showSharePopup("正在搜索", false);
        Map<String, String> params1 = new HashMap<String, String>();
        params1.put("matchId", matchId);
        params1.put("params", params);
        requestPost("/match/signedUsers", "/match/signedUsers", params1, signedPaging, false);
    }

    @Override
    public void onData(String url, ApiResult result, JSONArray data, Paging paging1) throws JSONException {
        boolean hasMore = true;
        switch (url) {
            case "/match/signedUsers":
                // Every reply for this URL, whatever its code, dismisses the popup and re-enables
                // the host's signed-list search.
                dismissSharePopup();
                activity.enableSignedSearch();
                switch (result.code) {
                    // Only code 30001 touches the list; any other code goes straight to the
                    // empty-view and footer updates with the list unchanged.
                    case 30001: {
                        // A refresh-flagged reply replaces the list, so the old rows are cleared
                        // before the new page is added.
                        if (paging1.isRefresh) {
                            users.clear();
                            adapter.notifyDataSetChanged();
                        }

                        // The payload is the first element of data: an object with a description
                        // for the host's state text and a users array. An empty data array or a
                        // missing users key throws JSONException out of onData.
                        JSONObject jsonObject = data.getJSONObject(0);
                        activity.setStateText(jsonObject.optString("description"));
                        JSONArray plusArray = jsonObject.getJSONArray("users");
                        // An empty page marks both paging objects ended, which makes the second
                        // loadMoreFinish argument false. A non-empty page advances the local
                        // counter, copies its startIndex into paging1 and clears isRefresh, so the
                        // next reply appends instead of replacing.
                        if (plusArray == null || plusArray.length() == 0) {
                            paging.isEnd = true;
                            paging1.isEnd = true;
                        } else {
                            paging.isEnd = false;
                            paging.advance();
                            paging1.isRefresh = false;
                            paging1.isEnd = false;
                            paging1.startIndex = paging.startIndex;
                        }

                        // Example: a first search returns 10 users, so the list is cleared and
                        // refilled with 10 rows and loadMoreFinish(false, true) hides the footer;
                        // the next page is empty, so isEnd is set and loadMoreFinish(false, false)
                        // shows the all-loaded text. An empty first page gives
                        // loadMoreFinish(true, false) and the no-result text.
                        if (plusArray != null && plusArray.length() > 0) {
                            for (int i = 0; i < plusArray.length(); i++) {
                                NearbyUser user = new NearbyUser(plusArray.getJSONObject(i));
                                users.add(user);
                            }
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }

                // With no rows at all, the list is given an empty-content view to show in their
                // place.
                if (users.size() == 0) {
                    View view = getActivity().getLayoutInflater().inflate(R.layout.empty_content_transparent, null);
                    listView.setEmptyView(view);
                }
                // hasMore is always true here, so the second argument is false exactly when
                // paging1 is null or ended. The first argument tests the loaded users count.
                loadMoreContainer.loadMoreFinish(users.size() == 0, paging1 == null || paging1.isEnd ? false : hasMore);
                // Closes the pull header whether the reply answered a refresh, a search or a
                // load-more.
                ptrFrame.refreshComplete();
                break;
        }
    }

    @Override
    public void onNoNetwork(String url) {
        // A failed request of any kind releases the popup and the host's search control, as onData
        // does.
        dismissSharePopup();
        activity.enableSignedSearch();
        if (users.size() == 0) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.empty_content_transparent, null);
            listView.setEmptyView(view);
        }

        // loadMoreFinish passes its state to the footer's onLoadFinish, which clears the text's
        // click listener; onLoadError must come after it so that its retry text and listener are
        // what remain.
        loadMoreContainer.loadMoreFinish(true, false);
        footerView.onLoadError(loadMoreContainer, "点击重新加载");
        ptrFrame.refreshComplete();
    }

    /**
     * Footer under the list; its text depends on whether a keyword search is active (params
     * non-empty) and, once finished, on whether any users are loaded.
     */
    private final class SignInFooterView extends RelativeLayout implements LoadMoreUIHandler {
        private TextView footerText;

        public SignInFooterView(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            setVisibility(VISIBLE);
            // Any retry listener left by a failed load is removed, so tapping during a load does
            // not send a second request.
            footerText.setOnClickListener(null);
            if (StringUtils.isNotEmpty(params)) {
                footerText.setText("正在加载搜索结果");
            } else {
                footerText.setText("正在加载已签到的人");
            }
            // JumpingBeans appends an animated ellipsis to the loading text.
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean empty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // While more pages remain the footer is INVISIBLE, keeping its space with no text
            // shown; once the end is reached it shows a final message.
            if (!hasMore) {
                setVisibility(VISIBLE);
                // The no-result or nobody-yet text appears only when the container reports empty
                // and the list really has no rows; every other ended case shows the all-loaded
                // text.
                if (empty) {
                    if (users.size() == 0) {
                        if (StringUtils.isNotEmpty(params)) {
                            footerText.setText("没有搜到结果");
                        } else {
                            footerText.setText("还没有人签到哦~");
                        }
                    } else {
                        if (StringUtils.isNotEmpty(params)) {
                            footerText.setText("已加载完所有搜索结果");
                        } else {
                            footerText.setText("已加载完所有已签到的人");
                        }
                    }
                } else {
                    if (StringUtils.isNotEmpty(params)) {
                        footerText.setText("已加载完所有搜索结果");
                    } else {
                        footerText.setText("已加载完所有已签到的人");
                    }
                }
            } else {
                setVisibility(INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            // Tap-to-load prompt; no listener is attached to the text itself here.
            footerText.setOnClickListener(null);
            setVisibility(VISIBLE);
            footerText.setText("点击加载更多已签到的人");
        }

        /**
         * Called from onNoNetwork, not by the container. A tap switches the footer to its loading
         * look and resends the request with the current keyword and signedPaging, which
         * onNoNetwork leaves unchanged, so the same page is asked for again.
         */
        public void onLoadError(in.srain.cube.views.loadmore.LoadMoreContainer handler, String content) {
            footerText.setText(content);
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignInFooterView.this.onLoading(handler);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("matchId", matchId);
                    params.put("params", HasSignInUserListFragment.this.params);
                    requestPost("/match/signedUsers", "/match/signedUsers", params, signedPaging, false);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the host reference taken in onAttach.
        activity = null;
    }

}
