/*
 * Shows the users who praised one owner, chosen by the ownerId and ownerType intent extras, with
 * pull-to-refresh, paged load-more and a toggle button for praising. onCreate wires the views and
 * sends a first request. When onCacheLoaded fires for the list URL, it schedules an auto refresh,
 * and that refresh fetches from startIndex 0. All responses come back through onData and are
 * routed by URL. The list, the footer and both request paths share praiseUsers and pagingParams.
 * EventBus registration in onCreate is balanced by unregister in onDestroy, and a login event
 * reloads the praise state.
 */
package cn.gartezo.app.module.dynamic_state;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Praiser;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.model.event.PraiseChangedEvent;

import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PraiseListActivity extends BaseActivity {

    @Override
	public final String getPageName() {
		return "PraiseListActivity";
	}

    /**
     * Alias of the inherited titleBar, assigned before the content layout is set.
     */
    private CustomTitleBar titleBar23;

    /**
     * Shared by the adapter, which renders it, and the footer, which checks its size to pick the
     * end text. It is cleared only when a response is a refresh.
     */
    private List<Praiser> praiseUsers = new ArrayList<>();

    /**
     * One object is reused by refresh, load-more and retry requests. Only onRefreshBegin resets
     * startIndex.
     */
    private Paging pagingParams = new Paging();

    private Animation scaleAnimation;

    private PraiseListAdapter adapter;
    private ListView listView;
    private ImageButton praiseButton;
    private LoadMoreListViewContainer loadMoreContainer;
    private PtrFrameLayout refreshLayout;
    private LoadMoreFooter loadMoreFooter;

    /**
     * Read from the intent and sent as ownerId in every praise request. ownerType falls back to -1
     * when the extra is absent.
     */
    private String ownerId;
    private int ownerType;
    /**
     * Built once. It serves as both request URL and key, and onData, onNoNetwork and onCacheLoaded
     * match on it with equals.
     */
    private String praiseUsersUrl;

    private EventBus eventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();
        eventBus.register(this);

        titleBar23 = titleBar;
        setContentFromLayout(R.layout.praise_list);

        titleBar23.setTitle("赞的人");

        Intent intent = getIntent();

        ownerId = intent.getStringExtra("ownerId");
        ownerType = intent.getIntExtra("ownerType", -1);

        praiseUsersUrl = ImageUrl.appendQuery("/praiseUsers", "ownerId", ownerId);

        adapter = new PraiseListAdapter(context, praiseUsers);

        listView = (ListView) findViewById(R.id.lv_praise);
        praiseButton = (ImageButton) findViewById(R.id.ibtn_praise);

        refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        MaterialHeader header = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));
        header.setPtrFrameLayout(refreshLayout);

        // Keeps the list in place while the header draws over it during a pull.
        refreshLayout.setPinContent(true);

        refreshLayout.setDurationToClose(100);
        refreshLayout.setDurationToCloseHeader(100);
        // Keeps the refresh indicator up for at least 600 ms, even when the response is faster.
        refreshLayout.setLoadingMinTime(600);

        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);

        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Rewinds paging so a refresh reloads the first page. The true flag separates this
                // call from the load-more call below.
                pagingParams.startIndex = 0;
                sendGetRequest(praiseUsersUrl, praiseUsersUrl, pagingParams, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the list is scrolled to its top, so a pull never fights
                // normal list scrolling.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);

        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                // Sends the same pagingParams with no reset, and false where the refresh path
                // passes true.
                sendGetRequest(praiseUsersUrl, praiseUsersUrl, pagingParams, false);
            }
        });

        LoadMoreFooter footer = new LoadMoreFooter(context);
        loadMoreFooter = footer;
        loadMoreContainer.setLoadMoreView(footer);
        loadMoreContainer.setLoadMoreUIHandler(footer);

        listView.setAdapter(adapter);

        sendRequest(praiseUsersUrl, null, pagingParams, 60);

        // Shrinks from twice the size to normal size around the view's centre. It is played only
        // on a praise tap.
        scaleAnimation = new ScaleAnimation(2, 1, 2, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());

        // A logged-in user's praise state is queried, and updatePraiseButton then binds the real
        // handler. Otherwise a tap opens login, and the LoginSucceededEvent handler later loads
        // the state.
        if (MyApplication.getInstance().loggedIn) loadPraiseState();
        else praiseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentFactory.openLogin(context);
            }
        });
    }

    private void loadPraiseState() {
        Map<String, String> params = new HashMap<>();
        params.put("ownerId", ownerId);

        // The reply reaches onData under the "/isPraiseUser" case.
        sendFallbackRequest("/isPraiseUser", "/isPraiseUser", params, null, false);
    }

    @Override
    public final void onCacheLoaded(String url, boolean isEmpty) {
        // The isEmpty flag is ignored. Any match schedules autoRefresh 200 ms later, which leads
        // to onRefreshBegin.
        if (url.equals(praiseUsersUrl)) refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(false);
            }
        }, 200);
    }

    @Override
    public final void onData(String url, ApiResult result, JSONArray list, Paging params) throws JSONException {
        if (url.equals(praiseUsersUrl)) {
            switch (result.code) {
                case 30001:
                    try {
                        // A null params, as well as isRefresh, replaces the rows. Otherwise the
                        // page is appended for load-more.
                        if (params == null || params.isRefresh) praiseUsers.clear();

                        // An empty page skips notifyDataSetChanged.
                        if (list.length() > 0) {
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject myProfile = list.getJSONObject(i);

                                praiseUsers.add(new Praiser(myProfile));
                            }

                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    ToastUtils.showShortToast(result.message);
                    break;
            }

            // The empty view is attached only when no rows exist after this response.
            if (praiseUsers.size() == 0) {
                listView.setEmptyView(inflateEmptyContent());
            }

            // hasMore is true only when params exists and isEnd is false. For example, a page of 5
            // items with isEnd false gives loadMoreFinish(false, true), and the footer hides.
            loadMoreContainer.loadMoreFinish(list.length() == 0, params == null || params.isEnd ? false : true);

            refreshLayout.refreshComplete();
            return;
        }

        switch (url) {
            case "/praise":
                switch (result.code) {
                    case 30001:
                        updatePraiseButton(true);

                        // Reuses the delayed auto refresh so the list shows the new praiser.
                        onCacheLoaded(praiseUsersUrl, false);
                        // Announces the new praised state of this owner to EventBus subscribers.
                        eventBus.post(new PraiseChangedEvent(ownerId, true));
                        break;

                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;

            case "/cancelPraise":
                switch (result.code) {
                    case 30001:
                        updatePraiseButton(false);

                        onCacheLoaded(praiseUsersUrl, false);
                        eventBus.post(new PraiseChangedEvent(ownerId, false));
                        break;

                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;

            case "/isPraiseUser":
                switch (result.code) {
                    case 30001:
                        // Reads the flag from the first array element and falls back to false when
                        // the key is absent.
                        boolean isPraised = list.getJSONObject(0).optBoolean("isPraiseUser", false);

                        updatePraiseButton(isPraised);
                        break;

                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
        }
    }

    /**
     * Each call swaps the icon and replaces the click listener, so the button toggles between
     * sending cancel and praise. The params map is captured by whichever listener is installed.
     */
    private void updatePraiseButton(boolean isPraised) {
        final Map<String, String> params = new HashMap<>();
        params.put("ownerId", ownerId);
        params.put("ownerType", ownerType + "");

        if (isPraised) {
            praiseButton.setImageResource(R.drawable.praise_btn_highlight_selector);
            praiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendFallbackRequest("/cancelPraise", "/cancelPraise", params, null, false);
                }
            });
        } else {
            praiseButton.setImageResource(R.drawable.praise_btn_selector);
            praiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the praise tap animates. Cancel does not.
                    view.startAnimation(scaleAnimation);
                    sendFallbackRequest("/praise", "/praise", params, null, false);
                }
            });
        }
    }

    @Override
    public final void onNoNetwork(String url) {
        // The list request failed without network. Paging is closed and the footer shows a
        // tappable retry message.
        if (url.equals(praiseUsersUrl)) {
            if (praiseUsers.size() == 0) {
                listView.setEmptyView(inflateEmptyContent());
            }

            // The true and false arguments lead the footer to end text, and onLoadError then
            // overwrites that text.
            loadMoreContainer.loadMoreFinish(true, false);
            loadMoreFooter.onLoadError(loadMoreContainer, "网络不可用，点击重新加载");

            refreshLayout.refreshComplete();
            return;
        }

        switch (url) {
            case "/praise":
                // Rebinds the button to the state from before the tap, unpraised for a failed
                // praise and praised for a failed cancel.
                updatePraiseButton(false);
                break;

            case "/cancelPraise":
                updatePraiseButton(true);
                break;
        }
    }

    /**
     * Runs on the main thread because it ends in button updates.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginSucceededEvent event) {
        loadPraiseState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        eventBus.unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An inner class, so it reads praiseUsers and calls the activity's sendGetRequest directly.
     */
    private final class LoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public LoadMoreFooter(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(
                    R.layout.load_more_default_footer, this);

            footerText = ((TextView) findViewById(R.id.load_more_default_footer_text_view));
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(VISIBLE);
            // Drops any retry listener left by onLoadError so a loading footer cannot resend.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载赞的人");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // When no more pages remain, the footer shows the no-praise text only if the last page
            // was empty and the list holds no rows. Every other end case shows the all-loaded
            // text. When more pages remain, the footer hides.
            if (!hasMore) {
                setVisibility(VISIBLE);
                if (isEmpty) {
                    if (praiseUsers.size() == 0)
                        footerText.setText("还没有赞");
                    else
                        footerText.setText("已加载完所有赞的人");
                } else {
                    footerText.setText("已加载完所有赞的人");
                }
            } else {
                setVisibility(INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            // Only the prompt text is set here, with no click handler.
            footerText.setOnClickListener(null);
            setVisibility(VISIBLE);
            footerText.setText("点击加载更多赞的人");
        }

        public void onLoadError(LoadMoreContainer handler, String errorInfo) {
            footerText.setText(errorInfo);
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the loading state first, then resends the load-more request with the
                    // current pagingParams.
                    LoadMoreFooter.this.onLoading(handler);
                    sendGetRequest(praiseUsersUrl, praiseUsersUrl, pagingParams, false);
                }
            });
        }
    }
}
