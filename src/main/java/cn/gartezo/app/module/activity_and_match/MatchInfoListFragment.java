/*
 * Shows one match's news groups in a list that loads older pages at its top, with a row of
 * function buttons built from the match's team pages. Loading runs in a fixed order: the team
 * pages come first, and only when they succeed is the news-group list requested. Replies come back
 * through onData, keyed by the request url. The news list, its Paging object and the adapter are
 * shared by the refresh path, the load-more path and the "/newsGroup" path. The load-more path
 * prepends to the list, and the "/newsGroup" path appends to it.
 */
package cn.gartezo.app.module.activity_and_match;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseContentFragment;
import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.NewsList;
import cn.gartezo.app.model.PageNode;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.module.event.EventIndexAdapter;
import cn.gartezo.app.module.web_view.WebViewActivity;

import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewReverseContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.loadmore.LoadMoreContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The view tree is built once and then reused, so the list and paging state survive while the
 * fragment lives.
 */
public final class MatchInfoListFragment extends BaseContentFragment {

    private Activity attachedActivity;

    private View rootView;
    private View contentView;
    private LoadMoreListViewReverseContainer loadMoreContainer;

    private ListView listView;
    private EventIndexAdapter adapter;
    /**
     * Backing list of the adapter, held by reference, so every change must be followed by
     * adapter.notifyDataSetChanged().
     */
    private List<NewsList> newsGroups = new ArrayList<>(); //新闻组
    /**
     * Shared page cursor, reset on refresh and passed unchanged to every load-more request.
     */
    private Paging pageParams = new Paging(5);

    /**
     * Holds the team page buttons; hidden when the match has no team pages.
     */
    private LinearLayout functionPanel; //功能按钮栏

    private String matchId; //赛事ID

    /**
     * Also serves as the request key, which is why onData, onCacheLoaded and onNoNetwork compare
     * urls with equals rather than through the switch.
     */
    private String newsGroupsUrl; //赛事资讯栏列表请求Url

    @Override
    public String getPageName() {
        return "MatchInfoListFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        matchId = getArguments().getString("matchId");

        // Built from the match ID under the "teamId" query key, so the news url is fixed for the
        // fragment's lifetime.
        newsGroupsUrl = ImageUrl.appendQuery("/newsGroups", "teamId", matchId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        attachedActivity = activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs only on the first call; later calls reuse the cached tree.
        if (rootView == null) {

            rootView = super.onCreateView(inflater, container, savedInstanceState);

            //添加内容
            contentView = View.inflate(activity, R.layout.match_index, null);
            showContent(contentView);


            //显示提示正在加载的界面
            showLoading();


            listView = (ListView) contentView.findViewById(R.id.lv_news_group);
            functionPanel = (LinearLayout) contentView.findViewById(R.id.ll_function_btn_panel);

            //初始化上拉加载
            loadMoreContainer = (LoadMoreListViewReverseContainer) contentView.findViewById(R.id.load_more_list_view_container);

            //初始化处理新闻的Adapter
            adapter = new EventIndexAdapter(activity, newsGroups);

            //加载下一页处理器
            loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {

                @Override
                public void onLoadMore(LoadMoreContainer container) {

                    requestGet(newsGroupsUrl, newsGroupsUrl, pageParams, false);
                }
            });

            //設置 上拉加载 能看到的 View
            LoadMoreFooter loadMoreUIHandler = new LoadMoreFooter(activity);
            // The same footer object is both the visible footer and the UI state handler, so its
            // text tracks each load phase.
            loadMoreContainer.setLoadMoreView(loadMoreUIHandler);
            loadMoreContainer.setLoadMoreUIHandler(loadMoreUIHandler);

            //将 Adapter 设置到 ListView 中
            listView.setAdapter(adapter);

            Map<String, String> params = new HashMap<>();
            params.put("teamId", matchId);
            // The first request is for the team pages; the news list is requested only after they
            // succeed in onData.
            request("/getTeamPages", params, null, 300);

        }
        else {

            // A view can have only one parent, so the reused root must leave its old container
            // before being returned again.
            if (rootView.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup) rootView.getParent();
                viewGroup.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onCacheLoaded(String url, boolean hasCache) {

        // A news-list cache callback always forces a fresh first page: the cursor is reset and
        // true is passed where load-more passes false.
        if (url.equals(newsGroupsUrl)) {

            pageParams.reset();
            requestGet(newsGroupsUrl, newsGroupsUrl, pageParams, true);
        }
        else {

            switch (url) {

                case "/getTeamPages":
                    // The loading screen is shown only when there is nothing cached to display
                    // meanwhile.
                    if (!hasCache) {
                        showLoading();
                    }

                    Map<String, String> params = new HashMap<>();
                    params.put("teamId", matchId);
                    requestPost("/getTeamPages", "/getTeamPages", params, null, false);
                    break;
            }
        }
    }

    @Override
    public void onData(String url, ApiResult apiResult, JSONArray dataList, Paging paging) throws JSONException {

        // Replies for the reverse load-more list: older pages arrive here and are placed above the
        // current items.
        if (url.equals(newsGroupsUrl)) { //获取赛事资讯列表

            hideLoading();

            switch (apiResult.code) {
                case 30001:

                    try {
                        // A refresh, or a reply without paging, replaces the list; a load-more
                        // reply adds to it.
                        if (paging == null || paging.isRefresh) {
                            newsGroups.clear();
                        }

                        if (dataList.length() > 0) {

                            List<NewsList> datas = new ArrayList<>();

                            for (int i = 0; i < dataList.length(); i++) {
                                NewsList newsGroup = new NewsList(dataList.getJSONObject(i));

                                datas.add(newsGroup);
                            }

                            //反序后插入到列表前面
                            Collections.reverse(datas);
                            newsGroups.addAll(0, datas);

                            adapter.notifyDataSetChanged();

                            // Keeps the previous top item in view after the insert. For example,
                            // with 10 items and 5 new ones, position 5 is the old first item.
                            listView.setSelection(dataList.length());
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {

                        if (newsGroups.size() == 0) {
                            listView.setEmptyView(attachedActivity.getLayoutInflater().inflate(R.layout.empty_content, null));
                        }

                        boolean anyData = dataList.length() > 0;
                        boolean loadMoreEnd = paging == null || paging.isEnd;

                        // The first argument is true when the page returned nothing. The second is
                        // true only when paging exists and is not at its end.
                        loadMoreContainer.loadMoreFinish(!anyData, !loadMoreEnd);
                    }

                    break;

                default:
                    ToastUtils.showShortToast(apiResult.message);
                    break;
            }
        }
        else {

            switch (url) {

                case "/getTeamPages":

                    switch (apiResult.code) {
                        case 30001:

                            List<PageNode> result2 = new ArrayList<>();

                            for (int i = 0; i < dataList.length(); i++) {
                                result2.add(new PageNode(dataList.getJSONObject(i)));
                            }

                            // Buttons are added to the panel on each successful reply; nothing
                            // here removes earlier ones.
                            addTeamPageButtons(result2);

                            //请求获取赛事资讯列表
                            request(newsGroupsUrl, null, paging, 300);

                            break;

                        default:
                            ToastUtils.showShortToast(apiResult.message);
                            break;
                    }
                    break;

                case "/newsGroup": //获取赛事资讯详情

                    // Closes the progress popup opened by the button click that sent this request.
                    dismissSharePopup();

                    switch (apiResult.code) {
                        case 30001:

                            List<NewsList> result = new ArrayList<>();

                            for (int i = 0; i < dataList.length(); i++) {
                                NewsList newsGroup = new NewsList(dataList.getJSONObject(i));

                                result.add(newsGroup);
                            }

                            //反序后追加到列表末尾
                            Collections.reverse(result);
                            newsGroups.addAll(result);

                            adapter.notifyDataSetChanged();

                            // Scrolls to the second appended item. For example, with 10 items and
                            // 3 appended, the size is 13 and 13 - 3 + 1 = 11.
                            listView.setSelection(newsGroups.size() - dataList.length() + 1);

                            //震动
                            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                            // Pattern: wait 100 ms, buzz 250, pause 200, buzz 250; -1 means it
                            // does not repeat.
                            vibrator.vibrate(new long[]{100, 250, 200, 250}, -1);


                            break;

                        default:
                            ToastUtils.showShortToast(apiResult.message);
                            break;
                    }


                    break;
            }
        }
    }

    @Override
    public void onNoNetwork(String url) {

        // Each retry button calls onCacheLoaded with hasCache false, so that request is reissued
        // as if nothing were cached.
        if (url.equals(newsGroupsUrl)) {
            showLoadFailed().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    hideLoadFailed();
                    onCacheLoaded(newsGroupsUrl, false);
                }
            });
        }
        else {

            switch (url) {
                case "/getTeamPages":
                    showLoadFailed().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            hideLoadFailed();
                            onCacheLoaded("/getTeamPages", false);
                        }
                    });
                    break;
            }
        }
    }

    //添加功能标签按钮
    private void addTeamPageButtons(List<PageNode> dataList) {

        // With an empty list the panel is hidden rather than left blank.
        if (dataList.size() > 0) {

            for (final PageNode page : dataList) {

                RelativeLayout container = new RelativeLayout(activity);
                // Zero width with weight 1 splits the panel width equally among all buttons.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                container.setLayoutParams(layoutParams);

                final Button functionButton = new Button(activity);
                functionButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                functionButton.setBackgroundResource(R.drawable.general_transparent_gray_btn_selector);
                functionButton.setTextSize(17);
                functionButton.setText(page.pageName);

                container.addView(functionButton);

                // A corner arrow in the bottom right marks pages that open a sub-page menu.
                if (page.subPages.size() > 0) {

                    ImageView arrow = new ImageView(activity);
                    arrow.setPadding(5, 5, 5, 5);
                    arrow.setImageResource(R.drawable.corner_tag_gray);

                    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    container.addView(arrow, layoutParams2);
                }


                functionPanel.addView(container);

                //分割线
                View ori = new View(activity);
                ori.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
                ori.setBackgroundColor(Color.parseColor("#c1c1c1"));
                // A 1 px divider follows every button, the last one included.
                functionPanel.addView(ori);

                functionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Click priority: a link opens the web view; otherwise a news group ID
                        // fetches that group; otherwise sub-pages open a menu. A page with none of
                        // these does nothing.
                        if (StringUtils.isNotEmpty(page.link)) {
                            Intent intent = new Intent(activity, WebViewActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            intent.putExtra("url", page.link);
                            intent.putExtra("ownerId", page.resourceId);
                            startActivity(intent);
                        }
                        else if (StringUtils.isNotEmpty(page.newsGroupId)) {

                            Map<String, String> params = new HashMap<>();
                            params.put("newsGroupId", page.newsGroupId);

                            // The progress popup stays up until the "/newsGroup" reply dismisses
                            // it in onData.
                            showSharePopup("正在获取内容", false);

                            requestPost("/newsGroup", "/newsGroup", params, null, false);
                        }
                        else if (page.subPages.size() > 0) {

                            LinearLayout parentLayout = new LinearLayout(activity);
                            parentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            parentLayout.setOrientation(LinearLayout.VERTICAL);

                            // Passing true makes the popup focusable, so touches outside it
                            // dismiss it.
                            final PopupWindow popup = new PopupWindow(parentLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                            popup.setTouchable(true);

                            popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_mune));

                            for (int i = 0; i < page.subPages.size(); i++) {

                                final PageNode subPage = page.subPages.get(i);

                                LinearLayout subPageLayout = new LinearLayout(activity);
                                subPageLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));

                                //设置弹出窗口点击事件
                                subPageLayout.setBackgroundResource(R.drawable.general_transparent_gray_btn_selector);
                                subPageLayout.setClickable(true);
                                subPageLayout.setOrientation(LinearLayout.HORIZONTAL);
                                subPageLayout.setPadding(10, 10, 10, 10);

                                TextView subPageName = new TextView(activity);
                                subPageName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                                subPageName.setText(subPage.pageName);
                                subPageName.setPadding(15, 10, 15, 10);
                                subPageName.setTextSize(17);
                                subPageName.setTextColor(Color.parseColor("#333333"));

                                subPageLayout.addView(subPageName, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));

                                parentLayout.addView(subPageLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));

                                // True for every index but the last, so dividers go only between
                                // items. With 3 items, i + 1 gives 1, 2 and 0, and no divider
                                // follows the third.
                                if ((i + 1) % page.subPages.size() != 0) {

                                    LinearLayout pane = new LinearLayout(activity);

                                    LinearLayout line = new LinearLayout(activity);//分割线
                                    line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT));
                                    line.setOrientation(LinearLayout.VERTICAL);

                                    TextView placeholder = new TextView(activity);
                                    // Zero height with fixed padding and blank text makes a
                                    // horizontal indent before the 1 px line.
                                    placeholder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0.0f));
                                    placeholder.setPadding(15, 0, 15, 0);
                                    placeholder.setText("    ");
                                    line.addView(placeholder);

                                    View ori2 = new View(activity);
                                    ori2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                                    ori2.setBackgroundColor(Color.parseColor("#c1c1c1"));

                                    line.addView(ori2);

                                    pane.addView(line);

                                    parentLayout.addView(pane);
                                }

                                subPageLayout.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        if (StringUtils.isNotEmpty(subPage.link)) {
                                            Intent intent = new Intent(activity, WebViewActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                            intent.putExtra("url", subPage.link);
                                            intent.putExtra("ownerId", subPage.resourceId);
                                            startActivity(intent);
                                        }
                                        else if (StringUtils.isNotEmpty(subPage.newsGroupId)) {

                                            Map<String, String> params = new HashMap<>();
                                            params.put("newsGroupId", subPage.newsGroupId);

                                            showSharePopup("正在获取内容", false);

                                            requestPost("/newsGroup", "/newsGroup", params, null, false);
                                        }

                                        // The menu closes after any item tap, including items that
                                        // have neither a link nor a group ID.
                                        popup.dismiss();
                                    }
                                });
                            }


                            int xy[] = new int[2];
                            functionButton.getLocationInWindow(xy);

                            // The x offset is the button's left edge in the window. The y offset,
                            // measured up from the window's bottom edge, equals the clicked
                            // button's height.
                            popup.showAtLocation(v, Gravity.BOTTOM | Gravity.LEFT, xy[0], v.getMeasuredHeight());
                        }
                    }
                });
            }
        }
        else {
            functionPanel.setVisibility(View.GONE);
        }

    }

    /**
     * An inner class, so it can read newsGroups for its empty-state text and issue retries with
     * the fragment's paging.
     */
    private final class LoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public LoadMoreFooter(Context context) {
            super(context);

            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // Clears any retry listener left by onLoadError, so the text is not clickable while a
            // load runs.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载赛事内容");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean loadSuccess, boolean hasMore) {

            footerText.setOnClickListener(null);

            // The footer is shown only when no more pages remain, and then with an end or empty
            // message. While more pages exist it stays invisible but keeps its space.
            if (!hasMore) {
                setVisibility(View.VISIBLE);

                if (loadSuccess) {
                    // An empty list after a successful load means the match has no news content at
                    // all.
                    if (newsGroups.size() == 0) {
                        footerText.setText("还没有赛事内容哦~");
                    }
                    else {
                        footerText.setText("已加载完所有赛事内容");
                    }
                }
                else {
                    footerText.setText("已加载完所有赛事内容");
                }

            }
            else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);

            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多赛事内容");
        }

        /**
         * Shows the error text and turns it into a retry button that reloads the same page through
         * the shared cursor.
         */
        public void onLoadError(LoadMoreContainer handler, String s) {
            footerText.setText(s);

            footerText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onLoading(handler);
                    requestGet(newsGroupsUrl, newsGroupsUrl, pageParams, false);
                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach; onData uses this reference to inflate the empty view.
        attachedActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
