/*
 * Lists the users who signed in to a match, given by the matchId extra. The list can be filled by
 * pull-to-refresh, by loading more at the bottom, by a keyword search, or by a retry after a
 * network failure. Each of these calls requestWithParams for /match/signedUsers with signedPager,
 * and the answer comes back through onData or onNoNetwork. Those callbacks append to the users
 * list that the adapter shares, set the count text, and report to the load-more container and the
 * refresh header. The first load starts on its own through a delayed autoRefresh, shortly after
 * onCreate.
 */
package cn.gartezo.app.module.activity_and_match.sign_in;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivityNoTitleBar;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.NearbyUser;
import cn.gartezo.app.model.Paging;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInUserListActivity extends BaseActivityNoTitleBar {

    @Override
    public final String getPageName() {
        return "SignInUserListActivity";
    }

    private String matchId;
    private EditText keywordInput;
    /**
     * The last keyword that was searched, not the live text in the box. The footer reads it to
     * choose between search wording and sign-in wording.
     */
    private String keyword = "";
    private ImageButton searchButton;
    private TextView stateText;

    private ListView listView;
    private SignInUserAdapter adapter;
    private List<NearbyUser> users;
    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooterView loadMoreFooterView;
    private PtrFrameLayout pullRefresh;

    private Paging signedPager;
    /**
     * Reset together with signedPager, and advanced once for each non-empty page in onData, where
     * its startIndex is copied into the paging of the reply.
     */
    private Paging unsignedPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 进入页面时隐藏软键盘
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.sign_in_user_list_activity);

        users = new ArrayList<>();

        signedPager = new Paging();
        unsignedPager = new Paging();

        matchId = getIntent().getStringExtra("matchId");

        ImageButton backButton = (ImageButton) findViewById(R.id.ibtn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When ActivityStack reports isLastOtherActivity, MainActivity is started in a new
                // task before the top of the stack is finished.
                if (ActivityStack.getInstance().isLastOtherActivity()) {
                    Intent intent = new Intent(SignInUserListActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                ActivityStack.finishActivity(ActivityStack.getInstance().peek());
            }
        });

        listView = (ListView) findViewById(R.id.lv_list);
        stateText = (TextView) findViewById(R.id.tv_state);
        searchButton = (ImageButton) findViewById(R.id.ibtn_search);
        keywordInput = (EditText) findViewById(R.id.et_keyword);

        pullRefresh = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        MaterialHeader header = new MaterialHeader(context);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the width and is as
        // tall as its content plus 15dp of padding above and below.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
        header.setPtrFrameLayout(pullRefresh);
        // The content stays pinned while the header shows. The header closes in 100 ms, and a
        // refresh stays visible for at least 600 ms even when the reply comes back sooner.
        pullRefresh.setPinContent(true);
        pullRefresh.setDurationToClose(100);
        pullRefresh.setDurationToCloseHeader(100);
        pullRefresh.setLoadingMinTime(600);
        pullRefresh.setHeaderView(header);
        pullRefresh.addPtrUIHandler(header);
        pullRefresh.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh always drops the search: both the box and the stored keyword are
                // cleared, so the reloaded list is unfiltered.
                keywordInput.setText("");
                keyword = "";
                signedPager.reset();
                unsignedPager.reset();
                Map<String, String> params = new HashMap<>();
                params.put("matchId", matchId);
                params.put("params", keyword);
                requestWithParams("/match/signedUsers", "/match/signedUsers", params, signedPager);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling down only starts a refresh when the list is already scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                Map<String, String> params = new HashMap<>();
                params.put("matchId", matchId);
                // Load-more keeps the current keyword and does not reset the pagers, so it asks
                // for the next page of the same query.
                params.put("params", keyword);
                requestWithParams("/match/signedUsers", "/match/signedUsers", params, signedPager);
            }
        });

        loadMoreFooterView = new LoadMoreFooterView(context);
        loadMoreContainer.setLoadMoreView(loadMoreFooterView);
        loadMoreContainer.setLoadMoreUIHandler(loadMoreFooterView);

        adapter = new SignInUserAdapter(context, users);
        listView.setAdapter(adapter);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text becomes the keyword that load-more and the footer later use.
                keyword = keywordInput.getText().toString().trim();

                Map<String, String> params = new HashMap<>();
                params.put("matchId", matchId);
                params.put("params", keyword);
                signedPager.reset();
                unsignedPager.reset();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(keywordInput.getWindowToken(), 0);
                showPopup("正在搜索", true);
                requestWithParams("/match/signedUsers", "/match/signedUsers", params, signedPager);
                // The button stays disabled until onData or onNoNetwork enables it again, so at
                // most one search is in flight from this button.
                searchButton.setEnabled(false);
            }
        });

        // The first load runs 200 ms after creation through autoRefresh, which goes through
        // onRefreshBegin rather than calling the request directly.
        pullRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                pullRefresh.autoRefresh(false);
            }
        }, 200);
    }

    @Override
    public void onData(String url, ApiResult apiResult, JSONArray data, Paging paging) throws JSONException {
        switch (url) {
            case "/match/signedUsers":
                // Any reply for this URL closes the searching popup and re-enables the search
                // button, whatever the result code.
                LoadingHelper.dismiss(dialog);
                searchButton.setEnabled(true);
                switch (apiResult.code) {
                    case 30001:
                        // The list is emptied only for a reply flagged as a refresh. Otherwise the
                        // new users are appended after the ones already shown.
                        if (paging.isRefresh) {
                            users.clear();
                        }
                        // The reply is read from the first element of data, which carries the
                        // description text for the state line and the users array.
                        JSONObject dataJson = data.getJSONObject(0);
                        String count = dataJson.optString("description");
                        stateText.setText(count);
                        JSONArray usersArray = dataJson.getJSONArray("users");
                        // An empty page marks both pagers as ended. A non-empty page advances
                        // unsignedPager and copies its startIndex into the reply's paging,
                        // clearing isRefresh so that the next page appends.
                        if (usersArray == null || usersArray.length() == 0) {
                            unsignedPager.isEnd = true;
                            paging.isEnd = true;
                        } else {
                            unsignedPager.isEnd = false;
                            unsignedPager.advance();

                            paging.isRefresh = false;
                            paging.isEnd = false;
                            paging.startIndex = unsignedPager.startIndex;
                        }
                        if (usersArray != null && usersArray.length() > 0) {
                            for (int i = 0; i < usersArray.length(); i++) {
                                JSONObject userJson = usersArray.getJSONObject(i);
                                users.add(new NearbyUser(userJson));
                            }
                            adapter.notifyDataSetChanged();
                        }
                        break;
                }
                if (users.size() == 0) {
                    // A transparent view is set as the empty view, so an empty list shows nothing
                    // in place of rows and the footer text is what the user reads.
                    listView.setEmptyView(createTransparentView());
                }
                // dataEmpty comes from the outer data array, not from usersArray, so an empty
                // users list inside one data object still counts as not empty. hasMore is the
                // inverse of the paging's isEnd.
                loadMoreContainer.loadMoreFinish(data.length() == 0, paging == null ? false : !paging.isEnd);
                pullRefresh.refreshComplete();
                break;
        }
    }

    @Override
    public void onNoNetwork(String reqUrl) {
        LoadingHelper.dismiss(dialog);
        searchButton.setEnabled(true);
        if (users.size() == 0) {
            listView.setEmptyView(createTransparentView());
        }
        // The load is reported as empty with nothing more to load, and the footer text is then
        // replaced by a tap-to-retry message.
        loadMoreContainer.loadMoreFinish(true, false);
        loadMoreFooterView.onLoadError(loadMoreContainer, "点击重新加载");
        pullRefresh.refreshComplete();
    }

    /**
     * Footer at the bottom of the list, driven by the load-more container through
     * LoadMoreUIHandler. Its text depends on whether a keyword is active and whether any users are
     * loaded.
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
            // The retry listener from onLoadError is removed whenever the footer moves to another
            // state, so only the error state reacts to taps.
            footerText.setOnClickListener(null);
            if (StringUtils.isNotEmpty(keyword)) {
                footerText.setText("正在加载搜索结果");
            } else {
                footerText.setText("正在加载签到的人");
            }
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean dataEmpty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // While more pages remain, the footer is hidden but still takes up its space. Once the
            // end is reached, a search with no users shows a no-results text, a plain list with no
            // users says nobody has signed in yet, and any other case says everything has been
            // loaded.
            if (!hasMore) {
                setVisibility(View.VISIBLE);
                if (dataEmpty) {
                    if (users.size() == 0) {
                        if (StringUtils.isNotEmpty(keyword)) {
                            footerText.setText("没有搜到结果");
                        } else {
                            footerText.setText("还没有人签到哦~");
                        }
                    } else {
                        if (StringUtils.isNotEmpty(keyword)) {
                            footerText.setText("已加载完所有搜索结果");
                        } else {
                            footerText.setText("已加载完所有签到的人");
                        }
                    }
                } else {
                    if (StringUtils.isNotEmpty(keyword)) {
                        footerText.setText("已加载完所有搜索结果");
                    } else {
                        footerText.setText("已加载完所有签到的人");
                    }
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多签到的人");
        }

        /**
         * Shows the message and makes the footer tappable. A tap puts the footer back into its
         * loading state and repeats the request with the current keyword and signedPager.
         */
        public void onLoadError(final LoadMoreContainer container, String message) {
            footerText.setText(message);
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoading(container);
                    Map<String, String> params = new HashMap<>();
                    params.put("matchId", matchId);
                    params.put("params", keyword);
                    requestWithParams("/match/signedUsers", "/match/signedUsers", params, signedPager);
                }
            });
        }
    }
}
