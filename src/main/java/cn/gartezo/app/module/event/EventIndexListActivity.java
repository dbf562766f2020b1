/*
 * Shows a match home page made of a title bar, a row of function buttons built from the team's
 * page tree, and a list of news groups whose load-more container fetches further pages. onCreate
 * sends three requests (team pages, the first news-group page, and whether sign-up is open), and
 * replies come back through onCacheLoaded and onData, which tell them apart by request URL. Two
 * flags hold the loading popup open until both the news and the team-pages replies have arrived.
 * Paged news groups are reversed and inserted at the top of the list, while a group opened from a
 * function button is appended at the bottom. One Paging instance is shared by the first request,
 * load-more, the footer's retry and the reset in onCacheLoaded.
 */
package cn.gartezo.app.module.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.NewsList;
import cn.gartezo.app.model.PageNode;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.module.activity_and_match.MatchSignUpActivity;
import cn.gartezo.app.module.web_view.WebViewActivity;

import in.srain.cube.views.loadmore.LoadMoreListViewReverseContainer;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 赛事主页详细内容页
 */
public class EventIndexListActivity extends BaseActivity {
    /**
     * 标题栏
     */
    private CustomTitleBar titleBar;
    /**
     * 列表视图
     */
    private ListView listView;
    /**
     * 列表适配器
     */
    private EventIndexAdapter adapter;
    /**
     * 加载更多容器
     */
    private LoadMoreListViewReverseContainer loadMoreContainer;
    /**
     * 赛事内容分组信息
     */
    private List<NewsList> newsGroups = new ArrayList<>();
    /**
     * Passed to every news-group request and reset in onCacheLoaded, so all paging for the list
     * goes through this one object.
     */
    private Paging paging = new Paging(5);
    /**
     * Filled with one button per page node by showTeamPages, or hidden when the server returns no
     * pages.
     */
    private LinearLayout functionPanel;
    /**
     * 赛事ID
     */
    private String teamId;
    /**
     * Built once in onCreate and used both as the request path and as the key compared in
     * onCacheLoaded and onData, so those callbacks recognise news-group replies by equality with
     * this string.
     */
    private String newsGroupsUrl;
    /**
     * Set true by any news-group reply, whatever its code; together with teamPagesLoaded it
     * decides when the loading popup may close.
     */
    private boolean newsLoaded = false;
    /**
     * Set true by any team-pages reply and cleared again in onCacheLoaded before that request is
     * resent.
     */
    private boolean teamPagesLoaded = false;

    @Override
    public final String getPageName() {
        return "EventIndexListActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar instance comes from BaseActivity; the sign-up button is added to it later
        // by the canApply reply.
        titleBar = customTitleBar;
        setContentFromLayout(R.layout.match_index);
        titleBar.setTitle("赛事主页");
        teamId = getIntent().getStringExtra("teamId");
        // The team id becomes a query parameter of the news-group URL, so the same activity class
        // serves any team passed in the intent extra.
        newsGroupsUrl = ImageUrl.appendQuery("/newsGroups", "teamId", teamId);
        listView = (ListView) findViewById(R.id.lv_news_group);
        functionPanel = (LinearLayout) findViewById(R.id.ll_function_btn_panel);
        // The adapter shares newsGroups, so onData changes that list and then calls
        // notifyDataSetChanged.
        adapter = new EventIndexAdapter(context, newsGroups);
        // 找到加载更多的容器
        loadMoreContainer = (LoadMoreListViewReverseContainer) findViewById(R.id.load_more_list_view_container);
        // 设置加载更多的处理接口
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {

            @Override
            public void onLoadMore(LoadMoreContainer container) {
                // Passes false as the last argument; onData then only clears newsGroups when the
                // returned paging says it is a refresh, so each further page is inserted above the
                // rows already shown.
                sendGetRequest(newsGroupsUrl, newsGroupsUrl, paging, false);
            }
        });

        // The footer is both the view shown by the container and its UI callback, so it can switch
        // its own text between loading, idle, finished and error states.
        LoadMoreFooterView footerView = new LoadMoreFooterView(context);
        loadMoreContainer.setLoadMoreView(footerView);
        loadMoreContainer.setLoadMoreUIHandler(footerView);
        listView.setAdapter(adapter);
        // 获取赛事功能键
        Map<String, String> params = new HashMap<String, String>();
        params.put("teamId", teamId);
        sendRequest("/getTeamPages", params, null, 300);
        // 获取赛事新闻组列表
        sendRequest(newsGroupsUrl, null, paging, 300);
        // 获取是否可报名
        Map<String, String> params2 = new HashMap<String, String>();
        params2.put("matchId", teamId);
        // The team id is sent as matchId; the reply is handled in onData under
        // "/match/apply/canApply".
        sendFallbackRequest("/match/apply/canApply", "/match/apply/canApply", params2, null, false);
    }

    /**
     * Closes the loading popup only after both primary replies have arrived, whichever comes
     * first.
     */
    private void dismissLoadingIfReady() {
        if (newsLoaded && teamPagesLoaded) {
            LoadingHelper.dismiss(loadingPopup);
        }
    }

    /**
     * 显示团队页面功能键
     */
    private void showTeamPages(List<PageNode> pageList) {
        // 动态增加功能按钮
        if (pageList.size() > 0) {
            // 按顺序从左往右加入功能按钮
            for (final PageNode page : pageList) {
                // Each page gets a panel of width 0 and weight 1, so N buttons split the bar width
                // evenly; a 1px divider is added after every button, including the last.
                RelativeLayout btnPanel = new RelativeLayout(context);
                btnPanel.setLayoutParams(new LinearLayout.LayoutParams(0,
                                                LayoutParams.WRAP_CONTENT, 1));
                Button btn = new Button(context);
                btn.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                            LayoutParams.WRAP_CONTENT));
                btn.setBackgroundResource(R.drawable.general_transparent_gray_btn_selector);
                btn.setTextSize(17);
                btn.setText(page.pageName);
                btnPanel.addView(btn);
                // 如果有子页面，则在右下角标注
                if (page.subPages.size() > 0) {
                    // Corner marker drawn at the bottom-right of the button panel, shown only for
                    // pages that have children.
                    ImageView cornerSign = new ImageView(context);
                    cornerSign.setPadding(5, 5, 5, 5);
                    cornerSign.setImageResource(R.drawable.corner_tag_gray);
                    LayoutParams params = new LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    btnPanel.addView(cornerSign, params);
                }
                functionPanel.addView(btnPanel);
                View splitLine = new View(context);
                splitLine.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));
                splitLine.setBackgroundColor(Color.parseColor("#c1c1c1"));
                functionPanel.addView(splitLine);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Checked in order: a link opens the web view; otherwise a news-group id
                        // fetches that group into the list; otherwise child pages open a popup
                        // menu. A page with none of the three does nothing on click.
                        if (StringUtils.isNotEmpty(page.link)) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("url", page.link);
                            intent.putExtra("ownerId", page.resourceId);
                            startActivity(intent);
                        } else if (StringUtils.isNotEmpty(page.newsGroupId)) {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("newsGroupId", page.newsGroupId);
                            // 显示加载动画
                            showLoadingPopup("正在获取内容", false);
                            // The reply arrives in onData under "/newsGroup", which closes the
                            // loading popup and appends the group.
                            sendFallbackRequest("/newsGroup", "/newsGroup", params, null, false);
                        } else if (page.subPages.size() > 0) {
                            LinearLayout ll_popup = new LinearLayout(context);
                            ll_popup.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                    LayoutParams.WRAP_CONTENT));
                            ll_popup.setOrientation(LinearLayout.VERTICAL);
                            // The popup is created focusable and given a background drawable so
                            // that it takes touch input while open.
                            final PopupWindow ppw = new PopupWindow(ll_popup, LayoutParams.WRAP_CONTENT,
                                    LayoutParams.WRAP_CONTENT, true);
                            ppw.setTouchable(true);
                            ppw.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_mune));
                            for (int i = 0; i < page.subPages.size(); i++) {
                                final PageNode subPage = page.subPages.get(i);
                                LinearLayout btnContainer = new LinearLayout(context);
                                btnContainer.setLayoutParams(new LinearLayout.LayoutParams(
                                                                 LayoutParams.MATCH_PARENT,
                                                                 LayoutParams.WRAP_CONTENT));
                                btnContainer.setBackgroundResource(R.drawable.general_transparent_gray_btn_selector);
                                btnContainer.setClickable(true);
                                btnContainer.setOrientation(LinearLayout.HORIZONTAL);
                                btnContainer.setPadding(10, 10, 10, 10);
                                TextView mune_Btn = new TextView(context);
                                mune_Btn.setLayoutParams(new ViewGroup.LayoutParams(
                                                             LayoutParams.MATCH_PARENT,
                                                             LayoutParams.WRAP_CONTENT));
                                mune_Btn.setText(subPage.pageName);
                                mune_Btn.setPadding(15, 10, 15, 10);
                                mune_Btn.setTextSize(17);
                                mune_Btn.setTextColor(Color.parseColor("#333333"));
                                btnContainer.addView(mune_Btn, new ViewGroup.LayoutParams(
                                                             LayoutParams.MATCH_PARENT,
                                                             LayoutParams.WRAP_CONTENT));
                                ll_popup.addView(btnContainer, new ViewGroup.LayoutParams(
                                                                LayoutParams.MATCH_PARENT,
                                                                LayoutParams.WRAP_CONTENT));

                                // 不是最后一个按钮时增加分割线
                                if ((i + 1) % page.subPages.size() != 0) {
                                    // (i + 1) % size is zero only for the last child, so every
                                    // entry except the last is followed by a divider: with 3 child
                                    // pages, indices 0 and 1 get one and index 2 does not.
                                    LinearLayout ll = new LinearLayout(context);
                                    LinearLayout temp = new LinearLayout(context);
                                    temp.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                                    temp.setOrientation(LinearLayout.VERTICAL);
                                    TextView tx = new TextView(context);
                                    // This text view has zero height, so inside the divider block
                                    // only the 1px line below it is drawn.
                                    tx.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0, 0));
                                    tx.setPadding(15, 0, 15, 0);
                                    tx.setText("    ");
                                    temp.addView(tx);
                                    View view = new View(context);
                                    view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
                                    view.setBackgroundColor(Color.parseColor("#c1c1c1"));
                                    temp.addView(view);
                                    ll.addView(temp);
                                    ll_popup.addView(ll);
                                }
                                btnContainer.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Same order as the top-level buttons, but a child page
                                        // with neither a link nor a group id only closes the
                                        // popup.
                                        if (StringUtils.isNotEmpty(subPage.link)) {
                                            Intent intent = new Intent(context, WebViewActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra("url", subPage.link);
                                            intent.putExtra("ownerId", subPage.resourceId);
                                            startActivity(intent);
                                        } else if (StringUtils.isNotEmpty(subPage.newsGroupId)) {
                                            Map<String, String> params = new HashMap<String, String>();
                                            params.put("newsGroupId", subPage.newsGroupId);
                                            // 显示加载动画
                                            showLoadingPopup("正在获取内容", false);
                                            sendFallbackRequest("/newsGroup", "/newsGroup", params, null, false);
                                        }
                                        // The popup closes after any child is tapped, whichever
                                        // branch ran.
                                        ppw.dismiss();
                                    }

                                });
                            }
                            // The x position is taken from the button in the window; with BOTTOM |
                            // LEFT gravity the y offset counts up from the window bottom, so a
                            // button at x 360 puts the popup's left edge at 360 with its bottom
                            // one button-height above the window bottom.
                            int[] location = new int[2];
                            btn.getLocationInWindow(location);
                            ppw.showAtLocation(v, Gravity.BOTTOM | Gravity.LEFT,
                                    location[0], v.getMeasuredHeight());
                        }
                    }
                });
            }
        } else {
            // 隐藏功能键栏
            functionPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCacheLoaded(String requestUrl, boolean isCache) {
        // After cached news groups are reported, the list is reloaded from the first page with a
        // refresh request, and the popup stays open until both flags are set again.
        if (requestUrl.equals(newsGroupsUrl)) {
            newsLoaded = false;
            showLoadingPopup("正在加载赛事", false);
            paging.reset();
            sendGetRequest(newsGroupsUrl, newsGroupsUrl, paging, true);
        } else if (requestUrl.equals("/getTeamPages")) {
            // Team pages are re-requested the same way, clearing the flag so the popup waits for
            // the fresh reply.
            teamPagesLoaded = false;
            Map<String, String> params = new HashMap<String, String>();
            params.put("teamId", teamId);
            sendFallbackRequest("/getTeamPages", "/getTeamPages", params, null, false);
        }
    }

    @Override
    public void onData(String requestUrl, ApiResult apiResult, JSONArray data, Paging paging) throws JSONException {
        // The flag is set and the popup check runs before the code is examined, so an error reply
        // also counts as loaded.
        if (requestUrl.equals(newsGroupsUrl)) {
            // 赛事新闻组及新闻列表
            newsLoaded = true;
            dismissLoadingIfReady();
            switch (apiResult.code) {
                case 30001:
                    try {
                        // The paging parameter here is the one returned with the reply, not the
                        // field; the list is cleared only for a refresh or when no paging came
                        // back.
                        if (paging == null || paging.isRefresh) {
                            newsGroups.clear();
                        }
                        if (data.length() > 0) {
                            List<NewsList> newsLists = new ArrayList<NewsList>();
                            for (int i = 0; i < data.length(); i++) {
                                newsLists.add(new NewsList(data.getJSONObject(i)));
                            }
                            // 反转列表顺序
                            Collections.reverse(newsLists);
                            newsGroups.addAll(0, newsLists);
                            adapter.notifyDataSetChanged();
                            // 自动滚动至最后一条数据的下方
                            listView.setSelection(data.length());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even if parsing fails, so the empty view and the load-more state
                        // are always updated.
                        if (newsGroups.size() == 0) {
                            listView.setEmptyView(inflateEmptyContent());
                        }
                        // The first argument is true when the reply had no rows; the second is
                        // true only when paging exists and is not at its end, which keeps
                        // load-more available.
                        loadMoreContainer.loadMoreFinish(data.length() == 0,
                                                paging == null || paging.isEnd ? false : true);
                    }
                    break;
                default:
                    ToastUtils.showShortToast(apiResult.message);
                    break;
            }
        } else {
            switch (requestUrl) {
                case "/getTeamPages":
                    teamPagesLoaded = true;
                    dismissLoadingIfReady();
                    switch (apiResult.code) {
                        case 30001:
                            List<PageNode> pageList = new ArrayList<PageNode>();
                            for (int i = 0; i < data.length(); i++) {
                                pageList.add(new PageNode(data.getJSONObject(i)));
                            }
                            // Builds buttons from the top-level page nodes; child pages stay
                            // inside each node and are shown through the popup.
                            showTeamPages(pageList);
                            break;
                        default:
                            ToastUtils.showShortToast(apiResult.message);
                            break;
                    }
                    break;
                case "/newsGroup":
                    // 关闭加载动画
                    LoadingHelper.dismiss(loadingPopup);
                    switch (apiResult.code) {
                        case 30001:
                            List<NewsList> newsLists = new ArrayList<NewsList>();
                            for (int i = 0; i < data.length(); i++) {
                                newsLists.add(new NewsList(data.getJSONObject(i)));
                            }
                            // 反转列表顺序
                            Collections.reverse(newsLists);
                            // A group opened from a function button is appended at the bottom,
                            // also reversed. With 10 rows and 3 new ones, size is 13 and the
                            // selection is 13 - 3 + 1 = 11, the second of the new rows.
                            newsGroups.addAll(newsLists);
                            adapter.notifyDataSetChanged();
                            listView.setSelection(newsGroups.size() - data.length() + 1);
                            // The pattern starts with a 100ms pause and then alternates 250ms of
                            // vibration with a 200ms pause, ending after the second vibration.
                            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            // 震动：数组中静止与震动的时长交替排列，-1 表示不重复
                            vibrator.vibrate(new long[]{100, 250, 200, 250}, -1);
                            break;
                        default:
                            ToastUtils.showShortToast(apiResult.message);
                            break;
                    }
                    break;
                case "/match/apply/canApply":
                    switch (apiResult.code) {
                        case 30001:
                            // 获得是否可以进行报名
                            JSONObject jsonObject = data.getJSONObject(0);
                            // Sign-up is open only when canApply is exactly 1; a missing field
                            // counts as 0.
                            boolean canApply = jsonObject.optInt("canApply", 0) == 1;
                            jsonObject.optString("sportsId"); // 此字段暂未使用
                            // When sign-up is closed the title bar is left as it was, with no
                            // right button set here.
                            if (canApply) {
                                titleBar.setRightBtnText(R.string.sign_up);
                                titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
                                    @Override
                                    public void onRightBtnClicked(View btn) {
                                        Intent intent = new Intent(context, MatchSignUpActivity.class);
                                        // CLEAR_TOP reuses an existing MatchSignUpActivity in the
                                        // task instead of stacking a second one.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("matchId", teamId);
                                        startActivity(intent);
                                    }
                                });
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }


    @Override
    public void onNoNetwork(String requestUrl) {
        // Handles any request that fails for lack of network, not only news groups, and always
        // leaves the footer in its error state.
        LoadingHelper.dismiss(loadingPopup);
        if (newsGroups.size() == 0) {
            listView.setEmptyView(inflateEmptyContent());
        }
        // Marks the list as empty with no more pages, then replaces the footer text with a
        // tap-to-retry message.
        loadMoreContainer.loadMoreFinish(true, false);
        loadMoreContainer.loadMoreError(0, "点击重新加载");
    }

    /**
     * Inner class, so it can read newsGroups, paging and newsGroupsUrl of the activity.
     */
    private final class LoadMoreFooterView extends RelativeLayout implements LoadMoreUIHandler {
        private TextView footerText;

        public LoadMoreFooterView(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            inflater.inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            footerText.setOnClickListener(null);
            footerText.setText("正在加载赛事内容");
            // Appends an animated ellipsis to the loading text.
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean isEmpty, boolean showLoadMoreIconToo) {
            footerText.setOnClickListener(null);
            // When more pages remain the footer is hidden but keeps its space; otherwise it shows
            // either the "no content" text, when nothing has loaded at all, or the "all loaded"
            // text.
            if (!showLoadMoreIconToo) {
                setVisibility(View.VISIBLE);
                if (isEmpty) {
                    if (newsGroups.size() == 0) {
                        footerText.setText("还没有赛事内容哦~");
                    } else {
                        footerText.setText("已加载完所有赛事内容");
                    }
                } else {
                    footerText.setText("已加载完所有赛事内容");
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            // Clears any retry listener left from an earlier error, so tapping the text does
            // nothing in this state.
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多赛事内容");
        }

        /**
         * The error text becomes tappable; a tap shows the loading state again and re-requests the
         * next page without refresh, so nothing already shown is cleared.
         */
        public void onLoadError(LoadMoreContainer handler, String errorString) {
            footerText.setText(errorString);
            footerText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    LoadMoreFooterView.this.onLoading(handler);
                    sendGetRequest(newsGroupsUrl, newsGroupsUrl, paging, false);
                }
            });
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key event is passed on to BaseActivity unchanged.
        return super.onKeyDown(keyCode, event);
    }
}
