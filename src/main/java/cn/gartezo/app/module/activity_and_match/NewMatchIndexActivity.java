/*
 * Shows one match's page: a pull-to-refresh list whose header holds the match details and whose
 * rows are paged comments. Opening the screen starts an automatic refresh that requests
 * /matchInfo. onData fills the header from the reply's first JSON object, builds the bottom button
 * bar and the title-bar menu, and then asks for the first comment page; that reply fills
 * commentItems and closes the refresh and load-more indicators. Requests go out through
 * sendFallbackRequest, and replies or network failures come back to onData or onNoNetwork, which
 * switch on the path string. A star rating picked in the header is sent through ActivityHandler
 * two seconds later, and EventBus events registered in onCreate and unregistered in onDestroy
 * refresh the page after a login or bump a row's comment count.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.ChatUser;
import cn.gartezo.app.model.News;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Post;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.event.FavorChangedEvent;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.model.event.CommentCountChangedEvent;
import cn.gartezo.app.module.activity_and_match.sign_in.SignInReceiverActivity;
import cn.gartezo.app.module.activity_and_match.sign_in.SignInSenderActivity;
import cn.gartezo.app.module.dynamic_state.DynamicStateAdapter;
import cn.gartezo.app.module.easechat.ChatActivity;
import cn.gartezo.app.module.remark.RemarkEditActivity;
import cn.gartezo.app.module.user.UserPageActivity;
import cn.gartezo.app.module.web_view.SimpleWebViewActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.lang.ref.WeakReference;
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

/**
 * Holds the header views, the three adapter-backed lists and the small amount of request state
 * that ties the refresh, load-more, rating, sign-in and chat flows together across onData and
 * onNoNetwork calls.
 */
public class NewMatchIndexActivity extends BaseActivityWithShare {

    /**
     * Default bus, registered in onCreate and unregistered in onDestroy; it also posts
     * FavorChangedEvent after a follow or unfollow reply.
     */
    private EventBus eventBus;
    private MatchIndexButtonAdapter serviceAdapter;
    /**
     * Backing list for serviceAdapter; onData clears and refills this same object in place, so the
     * adapter must keep its reference to it rather than a copy.
     */
    private List<SearchLinkItem> serviceItems = new ArrayList<>();
    ListView listView;
    private MatchNewsAdapter newsAdapter;
    /**
     * Backing list for newsAdapter, replaced in place on each /matchInfo reply that carries a
     * non-empty "newses" array.
     */
    private List<News> newsItems = new ArrayList<>();
    /**
     * Rows of the main list, shared with commentAdapter; cleared by a refresh page and appended to
     * by later pages. The footer reads its size to choose its empty text, and the
     * CommentCountChangedEvent handler searches it.
     */
    List<Object> commentItems = new ArrayList<>();
    DynamicStateAdapter commentAdapter;
    private PtrFrameLayout refreshLayout;
    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooterView footerView;
    /**
     * Paging passed with every comment list request; onRefreshBegin resets it so the comment
     * request that follows a fresh /matchInfo starts over, and the reply's isRefresh flag tells
     * onData whether to clear the old rows.
     */
    Paging commentPage = new Paging();
    /**
     * Holds only matchId; built in onCreate before the delayed auto-refresh can run, and reused by
     * every comment list request, including load-more and the footer's retry.
     */
    Map<String, String> requestParams;
    private ListView newsList;
    /**
     * Title from the latest /matchInfo reply; besides the header it is sent as the initMessage
     * extra when a chat is opened.
     */
    private String title;
    private TextView matchNameText;
    private SimpleDraweeView creatorAvatar;
    private TextView creatorNameText;
    private TextView createTimeText;
    private TextView scoreText;
    private TextView remarkCountText;
    private TextView viewCountText;
    private TextView shareCountText;
    private SimpleDraweeView coverImage;
    private LinearLayout basicInfoPanel;
    private LinearLayout servicePanel;
    private LinearLayout buttonPanel;
    private ListView serviceButtonList;
    private LinearLayout scorePanel;
    private TextView myScoreText;
    private LinearLayout remarkPanel;
    RatingBar ratingBar;
    TextView scoreDescText;
    private TextView remarkButton;
    private LinearLayout newsPanel;
    private TextView readMoreButton;
    private LinearLayout wonderfulRemarkPanel;
    private ListView wonderfulRemarkList;
    /**
     * Labels indexed by whole-star rating, with index 0 used when nothing is rated; the rating
     * listeners call get(rating), so the list must hold an entry for every rating the bar can
     * report. It gets built-in labels first and is then replaced by the /score/description reply.
     */
    List<String> scoreDescriptions = new ArrayList<>();
    /**
     * Read from the "matchId" intent extra; getStringExtra gives null when the extra is absent,
     * and that value then goes into every request map.
     */
    String matchId;
    /**
     * The button that started the last chat lookup; disabled while the lookup runs and re-enabled
     * by enableChatButton on the reply or on a network failure.
     */
    TextView chatButton;
    /**
     * The button that started the last sign-in; disabled on click and re-enabled by
     * enableSignInButton when the flow ends.
     */
    TextView signInButton;
    /**
     * Full request path for the chat lookup, with the contact id appended; the reply still comes
     * back under the bare "/getIMUserByUserId" key.
     */
    String pendingPath = "";
    /**
     * Created in onCreate before any rating can be chosen, because onRatingChanged posts its
     * delayed score messages here.
     */
    ActivityHandler handler;
    /**
     * Follow state from requestUserIsFollower, flipped by successful follow and unfollow replies;
     * the menu reads it each time it opens to pick its label and which request to send.
     */
    boolean following = false;

    @Override
    public final String getPageName() {
        return "NewMatchIndexActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registration happens before any request goes out; onDestroy undoes it so the bus does
        // not keep delivering to a finished activity.
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        handler = new ActivityHandler(this);
        //取出赛事id
        matchId = getIntent().getStringExtra("matchId");
        titleBar.setTitle("赛事");
        setContentFromLayout(R.layout.new_match_index_activity);
        listView = (ListView) findViewById(R.id.lv_list);
        buttonPanel = (LinearLayout) findViewById(R.id.ll_btn_panel);

        // The match details live in a separate layout added as a list header, so they scroll
        // together with the comment rows below them.
        View headerView = View.inflate(this, R.layout.new_match_index_header, null);
        matchNameText = (TextView) headerView.findViewById(R.id.tv_match_name);
        creatorAvatar = (SimpleDraweeView) headerView.findViewById(R.id.sdv_avatar);
        creatorNameText = (TextView) headerView.findViewById(R.id.tv_creator_name);
        createTimeText = (TextView) headerView.findViewById(R.id.tv_create_time);
        scoreText = (TextView) headerView.findViewById(R.id.tv_score);
        remarkCountText = (TextView) headerView.findViewById(R.id.tv_remark_count);
        viewCountText = (TextView) headerView.findViewById(R.id.tv_view_count);
        shareCountText = (TextView) headerView.findViewById(R.id.tv_share_count);
        coverImage = (SimpleDraweeView) headerView.findViewById(R.id.sdv_match_cover);

        basicInfoPanel = (LinearLayout) headerView.findViewById(R.id.ll_detail_panel);
        servicePanel = (LinearLayout) headerView.findViewById(R.id.ll_service_panel);
        serviceButtonList = (ListView) headerView.findViewById(R.id.lv_service_button);
        scorePanel = (LinearLayout) headerView.findViewById(R.id.ll_score_panel);
        myScoreText = (TextView) headerView.findViewById(R.id.tv_my_score);
        remarkPanel = (LinearLayout) headerView.findViewById(R.id.ll_remark_panel);
        ratingBar = (RatingBar) headerView.findViewById(R.id.rb_remark);
        scoreDescText = (TextView) headerView.findViewById(R.id.tv_score_desc);
        remarkButton = (TextView) headerView.findViewById(R.id.tv_btn_to_remark);
        newsPanel = (LinearLayout) headerView.findViewById(R.id.ll_news_panel);
        readMoreButton = (TextView) headerView.findViewById(R.id.tv_btn_read_more);
        newsList = (ListView) headerView.findViewById(R.id.lv_news);
        wonderfulRemarkPanel = (LinearLayout)headerView.findViewById(R.id.ll_wonderful_remark_panel);
        wonderfulRemarkList = (ListView) headerView.findViewById(R.id.lv_wonderful_remark_list);

        // The service adapter also receives matchId; its items come later from the "services"
        // array of /matchInfo.
        serviceAdapter = new MatchIndexButtonAdapter(context, serviceItems, matchId);
        serviceButtonList.setAdapter(serviceAdapter);

        newsAdapter = new MatchNewsAdapter(context, newsItems);
        newsList.setAdapter(newsAdapter);
        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is taken from the parent's adapter at the clicked position, and its
                // link opens in the simple web view.
                News item = (News) parent.getAdapter().getItem(position);
                Intent intent = new Intent(context, SimpleWebViewActivity.class);
                intent.putExtra("url", item.link);
                context.startActivity(intent);
            }
        });

        // The header is added before setAdapter because older ListView versions reject
        // addHeaderView once an adapter is set.
        listView.addHeaderView(headerView);
        commentAdapter = new DynamicStateAdapter(context, commentItems);
        listView.setAdapter(commentAdapter);
        // Callbacks for the main comment rows; the wonderful-comment list further down installs
        // its own copy of the same actions.
        commentAdapter.itemListener = new DynamicStateAdapter.OnItemActionListener() {
            @Override
            public void onPraise(Post item) {

                // Logged-out users are sent to login instead. The request follows the item's
                // isPraised flag as it stands when this callback runs: true sends /praise and
                // false sends /cancelPraise, and onData only reacts to failure codes.
                if (MyApplication.getInstance().loggedIn) {
                    Map<String, String> requestParams = new HashMap<>();
                    requestParams.put("ownerId", item.resourceId);
                    requestParams.put("ownerType", "" + item.type);
                    // Only posts with type 20 also send their link with the praise request.
                    if (item.type == 20) {
                        requestParams.put("link", item.link);
                    }
                    if (item.isPraised) {
                        sendFallbackRequest("/praise", "/praise", requestParams, null, false);
                    } else {
                        sendFallbackRequest("/cancelPraise", "/cancelPraise", requestParams, null, false);
                    }
                } else {
                    IntentFactory.openLogin(context);
                }

            }

            @Override
            public void onShare(Post item) {

                Map<String, String> requestParams = new HashMap<>();
                requestParams.put("id", item.resourceId);
                requestParams.put("typeId", "" + item.type);
                // The loading popup stays up until the /shareInfo reply or a network failure
                // dismisses it in onData or onNoNetwork.
                showLoadingPopup("正在获取分享内容", false);
                sendFallbackRequest("/shareInfo", "/shareInfo", requestParams, null, false);

            }

            @Override
            public void onComment(Post item) {

                IntentFactory.openCommentList(context, item.resourceId, item.type);
                // The transition override comes right after the start call so that it applies to
                // the comment list screen being opened.
                overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);

            }

            @Override
            public void onDelete(final Post item) {
                NoticeDialog dialog = new NoticeDialog(context);
                dialog.setTitleText("提示");
                dialog.setMessage("确定删除此点评？");
                dialog.setOkButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is removed from the list as soon as the delete is sent, without
                        // waiting for the reply; onData only shows a toast with the result.
                        Map<String, String> requestParams = new HashMap<String, String>();
                        requestParams.put("dynamicStateId", item.id);
                        sendFallbackRequest("/match/commentscore/delete", "/match/commentscore/delete", requestParams, null, false);
                        commentItems.remove(item);
                        commentAdapter.notifyDataSetChanged();
                    }
                });
                dialog.setDefaultCancelButton();
                dialog.show();
            }
        };

        refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);

        MaterialHeader header = new MaterialHeader(context);

        header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));

        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT values, so the header spans the width
        // and takes its own height plus 15 dp of padding above and below.
        PtrFrameLayout.LayoutParams params = new PtrFrameLayout.LayoutParams(-1, -2);
        header.setLayoutParams(params);
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));
        header.setPtrFrameLayout(refreshLayout);

        // Pinning keeps the list in place while the header is pulled, and the two 100 ms close
        // durations make the header snap back quickly.
        refreshLayout.setPinContent(true);

        refreshLayout.setDurationToClose(100);
        refreshLayout.setDurationToCloseHeader(100);

        // The spinner stays up for at least 600 ms even when /matchInfo and the comment page
        // answer sooner.
        refreshLayout.setLoadingMinTime(600);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                // The menu button is hidden for the length of the refresh and shown again by the
                // /matchInfo reply, which also rebuilds its listener with the fresh follow state.
                titleBar.setRightImageBtnVisible(false);
                // Resetting here makes the comment request sent after /matchInfo fetch the first
                // page again instead of continuing from the last loaded one.
                commentPage.reset();
                Map<String, String> params = new HashMap<>();
                params.put("matchId", matchId);
                sendFallbackRequest("/matchInfo", "/matchInfo", params, null, false);

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling down only starts a refresh when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);

        // 设置加载更多的监听
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {

            @Override
            public void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {

                // Continues from wherever commentPage stands; the reply appends rows unless its
                // paging says it is a refresh.
                sendFallbackRequest("/match/commentscore/list", "/match/commentscore/list", requestParams, commentPage, false);

            }

        });

        // One object serves as both the footer view and its UI handler, so the container's state
        // changes land directly on its text.
        footerView = new LoadMoreFooterView(context);
        loadMoreContainer.setLoadMoreView(footerView);
        loadMoreContainer.setLoadMoreUIHandler(footerView);

        // The loading cover stays until fadeOutLoading in the /matchInfo reply, or is swapped for
        // the retry view by onNoNetwork.
        showLoading();

        requestParams = new HashMap<String, String>();
        requestParams.put("matchId", matchId);

        // The refresh is started 200 ms after onCreate returns, by which time requestParams is
        // built; autoRefresh then calls onRefreshBegin, which sends the first /matchInfo request.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(false);
            }
        }, 200);

    }

    @Override
    public final void onCacheLoaded(String path, boolean success) {

        // Only the /score/description cache is acted on: once its cached copy has been delivered,
        // a fresh request for the same path goes out, with true as its last argument this time.
        switch (path) {
            case "/score/description":
                Map<String, String> params = new HashMap<>();
                params.put("ownerId", matchId);
                sendFallbackRequest("/score/description", "/score/description", params, null, true);
        }

    }

    @Override
    public final void onData(String path, ApiResult result, JSONArray data, Paging paging) throws JSONException {

        JSONObject item;

        switch (path) {

            case "/matchInfo":

                switch (result.code) {

                    // Only code 30001 updates the header; any other code leaves it as it was.
                    case 30001:

                        // The whole match is the first object of data; a missing "creator" object
                        // throws JSONException from getJSONObject.
                        item = data.getJSONObject(0);

                        //判断是否为管理员
                        final boolean isManager = item.optBoolean("requestUserIsManager", false);

                        //标题
                        title = item.optString("title");
                        matchNameText.setText(title);
                        shareCountText.setText(item.optString("shareCount"));
                        viewCountText.setText(item.optString("viewCount"));
                        JSONObject creator = item.getJSONObject("creator");
                        creatorNameText.setText(creator.optString("nickName"));
                        //创建人头像
                        String avatarUrl = creator.optString("avatarUrl");
                        // The avatar URL is resized to a 40 dp square at quality 100 before Fresco
                        // loads it.
                        creatorAvatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(avatarUrl, in.srain.cube.util.LocalDisplay.dp2px(40), in.srain.cube.util.LocalDisplay.dp2px(40), 100)));
                        //创建人 userId
                        final String userId = creator.optString("userId");
                        //点击创建人头像、昵称跳转到用户页
                        creatorNameText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both the nickname and the avatar open the creator's user page;
                                // their listeners are replaced on each refresh with the new
                                // userId.
                                Intent intent = new Intent(context, UserPageActivity.class);
                                intent.putExtra("userId", userId);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        });
                        creatorAvatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, UserPageActivity.class);
                                intent.putExtra("userId", userId);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        });
                        createTimeText.setText(item.optString("createTime"));

                        //点评部分信息
                        //commentStatistic
                        JSONObject commentStatistic = item.optJSONObject("commentStatistic");
                        if (commentStatistic != null) {

                            //评分 图标+分数
                            String score = commentStatistic.optString("avgScore");
                            // The average is cut down to whole stars for the icons, e.g. "3.7"
                            // gives rating 3, so three highlighted icons, two plain ones and then
                            // the text "3.7".
                            int rating = (int) Float.parseFloat(score);
                            if (rating > 0) {
                                scoreText.setVisibility(View.VISIBLE);
                                cn.iwgang.simplifyspan.SimplifySpanBuild spanBuild = new cn.iwgang.simplifyspan.SimplifySpanBuild(context, scoreText);
                                // Plain icons fill up to five; a rating above 5 makes this
                                // negative and the second loop adds nothing.
                                int ratingPin = 5 - rating;
                                // Icons are four fifths of the line height tall and as wide as the
                                // line height, e.g. a 40 px line gives icons 32 px tall and 40 px
                                // wide.
                                double height = scoreText.getLineHeight() / 5D * 4;
                                for (int i = 0; i < rating; i++) {
                                    spanBuild.append(new cn.iwgang.simplifyspan.span.ImageSpan(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rating_small_highlight), (int) (height / 4D * 5), (int) height));
                                }
                                for (int i = 0; i < ratingPin; i++) {
                                    spanBuild.append(new cn.iwgang.simplifyspan.span.ImageSpan(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rating_small_normal), (int) (height / 4D * 5), (int) height));
                                }
                                spanBuild.append(score);

                                scoreText.setText(spanBuild.build());
                            } else {
                                // An average under 1 hides the score line entirely, though the
                                // comment-count description below is still set.
                                scoreText.setVisibility(View.GONE);
                            }

                            //点评数
                            remarkCountText.setText(commentStatistic.optString("description"));

                        }

                        //封面
                        int width = in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS - in.srain.cube.util.LocalDisplay.dp2px(5) * 2;
                        // The cover spans the screen minus 5 dp on each side at a 3.2 to 1 ratio,
                        // e.g. on a 1080 px screen with 15 px per 5 dp it is 1050 by 328 px.
                        int height = (int) (width / 3.2);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coverImage.getLayoutParams();
                        params.width = width;
                        params.height = height;
                        coverImage.setLayoutParams(params);
                        coverImage.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(item.optString("coverPicUrl"), width, height, 100)));


                        //基本信息
                        JSONArray basicInfo = item.getJSONArray("basicInfo");
                        // Old rows are removed only when new ones are present, so an empty array
                        // leaves the previous details showing.
                        if (basicInfo != null && basicInfo.length() > 0) {
                            basicInfoPanel.removeAllViews();
                            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // The 6 is in raw pixels, not dp; the first row is added without these
                            // params, so only rows after it get the top gap.
                            itemParams.topMargin = 6;
                            for (int i = 0; i < basicInfo.length(); i++) {
                                JSONObject detail = basicInfo.getJSONObject(i);
                                View infoView = View.inflate(context, R.layout.match_index_info_item, null);
                                TextView keyText = (TextView) infoView.findViewById(R.id.tv_key);
                                TextView valueText = (TextView) infoView.findViewById(R.id.tv_value);
                                keyText.setText(detail.optString("key"));
                                valueText.setText(detail.optString("value"));
                                if (i != 0) {
                                    basicInfoPanel.addView(infoView, itemParams);
                                } else {
                                    basicInfoPanel.addView(infoView);
                                }
                            }
                        }

                        //服务部分
                        JSONArray service = null;
                        // Clearing before the parse means an absent or empty "services" array
                        // empties the list and hides the panel.
                        serviceItems.clear();
                        // getJSONArray throws when the key is missing or is not an array; the
                        // catch leaves service null, which then takes the hide branch.
                        try {
                            service = item.getJSONArray("services");
                        } catch (Exception ignore) {
                        }
                        if (service != null && service.length() > 0) {
                            servicePanel.setVisibility(View.VISIBLE);
                            for (int i = 0; i < service.length(); i++) {
                                serviceItems.add(new SearchLinkItem(service.getJSONObject(i)));
                            }
                            serviceAdapter.notifyDataSetChanged();
                        } else {
                            servicePanel.setVisibility(View.GONE);
                        }

                        //点评部分：是否打过分
                        boolean hasJudged = item.optBoolean("hasJudged", false);
                        // Users who already rated see their own score and a link to their remark;
                        // others get the rating bar, its labels and the remark button.
                        if (hasJudged) {
                            scorePanel.setVisibility(View.VISIBLE);
                            remarkPanel.setVisibility(View.GONE);
                            myScoreText.setText("我的评分：" + item.optInt("commentScore", 0) + "分");
                            //查看自己的点评
                            scorePanel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, RemarkEditActivity.class);
                                    intent.putExtra("ownerId", matchId);
                                    context.startActivity(intent);
                                }
                            });
                        } else {
                            scorePanel.setVisibility(View.GONE);
                            remarkPanel.setVisibility(View.VISIBLE);
                            // Built-in labels, with index 0 for no rating, so the bar works before
                            // /score/description replies.
                            scoreDescriptions.add("评分");
                            scoreDescriptions.add("很差");
                            scoreDescriptions.add("一般");
                            scoreDescriptions.add("还行");
                            scoreDescriptions.add("不错");
                            scoreDescriptions.add("怒赞");
                            Map<String, String> params1 = new HashMap<>();
                            params1.put("ownerId", matchId);
                            // The reply replaces these defaults; 60 * 60 is passed as the
                            // request's last argument.
                            sendRequest("/score/description", params1, null, 60 * 60);
                            ratingBar.setOnTouchListener(new View.OnTouchListener() {
                                // Tracks the previous whole rating within this touch listener so
                                // the label is only rewritten when the star count changes during a
                                // drag.
                                private int lastRating = 0;

                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                        int rating = (int) ratingBar.getRating();
                                        if (lastRating != rating) {
                                            scoreDescText.setText(scoreDescriptions.get(rating));
                                            // The product is zero only when one side is 0, so the
                                            // colours change only when moving to or from no
                                            // rating, e.g. 0 to 2 turns highlighted, 2 to 3 keeps
                                            // the colour, and 3 to 0 turns grey.
                                            if (lastRating * rating == 0) {
                                                if (rating == 0) {
                                                    scoreDescText.setTextColor(getResources().getColor(R.color.general_text_color_gray));
                                                    scoreDescText.setBackgroundResource(R.drawable.match_index_rating_desc_border_gray);
                                                } else {
                                                    scoreDescText.setTextColor(getResources().getColor(R.color.theme_color));
                                                    scoreDescText.setBackgroundResource(R.drawable.match_index_rating_desc_border_highlight);
                                                }
                                            }
                                        }
                                        lastRating = rating;
                                    }
                                    // Returning false lets the RatingBar handle the touch itself,
                                    // so dragging still changes the stars.
                                    return false;
                                }
                            });
                            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                @Override
                                public void onRatingChanged(RatingBar ratingBar, float v, boolean fromUser) {
                                    // Runs for drags, taps and programmatic setRating alike, and
                                    // sets label and colour from the new whole rating.
                                    scoreDescText.setText(scoreDescriptions.get((int) v));
                                    if ((int) v == 0) {
                                        scoreDescText.setTextColor(getResources().getColor(R.color.general_text_color_gray));
                                        scoreDescText.setBackgroundResource(R.drawable.match_index_rating_desc_border_gray);
                                    } else {
                                        scoreDescText.setTextColor(getResources().getColor(R.color.theme_color));
                                        scoreDescText.setBackgroundResource(R.drawable.match_index_rating_desc_border_highlight);
                                    }
                                    // A logged-out user who picks a star is sent to login and the
                                    // bar is reset to 0; that reset calls this listener again with
                                    // 0, which takes the else branch and queues a score of 0 that
                                    // the handler ignores.
                                    if (!MyApplication.getInstance().loggedIn && v != 0) {
                                        IntentFactory.openLogin(context);
                                        ratingBar.setRating(0);
                                    } else {
                                        Message message = new Message();
                                        message.what = 1;
                                        message.arg1 = (int) v;
                                        // Removing the pending message before posting delays the
                                        // send until the rating has stayed the same for 2000 ms,
                                        // e.g. picking 3 and then 4 within two seconds sends only
                                        // 4.
                                        handler.removeMessages(1);
                                        handler.sendMessageDelayed(message, 2000);
                                    }
                                }
                            });
                            remarkButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, RemarkEditActivity.class);
                                    intent.putExtra("ownerId", matchId);
                                    // The remark editor is opened with the bar's current whole
                                    // rating, 0 if none was picked.
                                    intent.putExtra("score", (int) ratingBar.getRating());
                                    context.startActivity(intent);
                                }
                            });
                        }

                        //简讯
                        JSONArray newses = null;
                        try {
                            newses = item.getJSONArray("newses");
                        } catch (Exception ignore) {
                        }
                        if (newses != null && newses.length() > 0) {
                            newsPanel.setVisibility(View.VISIBLE);
                            // A single news item is shown without the read-more button; two or
                            // more show it, linking to the full news list for this match.
                            if (newses.length() == 1) {
                                readMoreButton.setVisibility(View.GONE);
                            } else {
                                readMoreButton.setVisibility(View.VISIBLE);
                                readMoreButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context, MatchNewsListActivity.class);
                                        intent.putExtra("matchId", matchId);
                                        startActivity(intent);
                                    }
                                });
                            }
                            newsItems.clear();
                            JSONObject news;
                            for (int i = 0; i < newses.length(); i++) {
                                news = newses.getJSONObject(i);
                                newsItems.add(new News(news));
                            }
                            newsAdapter.notifyDataSetChanged();
                        } else {
                            newsPanel.setVisibility(View.GONE);
                        }

                        //精彩点评
                        JSONArray wonderfulParses = null;
                        try {
                            wonderfulParses = item.getJSONArray("wonderfulComments");
                        } catch (Exception ignore) {
                        }
                        if (wonderfulParses != null && wonderfulParses.length() > 0) {
                            wonderfulRemarkPanel.setVisibility(View.VISIBLE);
                            // Each refresh builds a new list and adapter for the wonderful
                            // comments; deletes there remove rows from this local list only, not
                            // from commentItems.
                            final List<Object> wonderfulList = new ArrayList<>();
                            for (int i = 0; i < wonderfulParses.length(); i++) {
                                wonderfulList.add(new Post(wonderfulParses.getJSONObject(i)));
                            }
                            final DynamicStateAdapter adapter = new DynamicStateAdapter(context, wonderfulList);
                            adapter.itemListener = new DynamicStateAdapter.OnItemActionListener() {
                                @Override
                                public void onPraise(Post item) {

                                    if (MyApplication.getInstance().loggedIn) {
                                        Map<String, String> requestParams = new HashMap<>();
                                        requestParams.put("ownerId", item.resourceId);
                                        requestParams.put("ownerType", "" + item.type);
                                        if (item.type == 20) {
                                            requestParams.put("link", item.link);
                                        }
                                        if (item.isPraised) {
                                            sendFallbackRequest("/praise", "/praise", requestParams, null, false);
                                        } else {
                                            sendFallbackRequest("/cancelPraise", "/cancelPraise", requestParams, null, false);
                                        }
                                    } else {
                                        IntentFactory.openLogin(context);
                                    }

                                }

                                @Override
                                public void onShare(Post item) {

                                    Map<String, String> requestParams = new HashMap<>();
                                    requestParams.put("id", item.resourceId);
                                    requestParams.put("typeId", "" + item.type);
                                    showLoadingPopup("正在获取分享内容", false);
                                    sendFallbackRequest("/shareInfo", "/shareInfo", requestParams, null, false);

                                }

                                @Override
                                public void onComment(Post item) {

                                    IntentFactory.openCommentList(context, item.resourceId, item.type);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);

                                }

                                @Override
                                public void onDelete(final Post item) {
                                    NoticeDialog dialog = new NoticeDialog(context);
                                    dialog.setTitleText("提示");
                                    dialog.setMessage("确定删除此点评？");
                                    dialog.setOkButton(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Map<String, String> requestParams = new HashMap<String, String>();
                                            requestParams.put("dynamicStateId", item.id);
                                            sendFallbackRequest("/match/commentscore/delete", "/match/commentscore/delete", requestParams, null, false);
                                            wonderfulList.remove(item);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                    dialog.setDefaultCancelButton();
                                    dialog.show();
                                }
                            };
                            wonderfulRemarkList.setAdapter(adapter);
                        } else {
                            wonderfulRemarkPanel.setVisibility(View.GONE);
                        }

                        //按钮列表
                        JSONArray buttons = item.getJSONArray("buttons");
                        // An empty button array hides the whole bar; otherwise the old buttons are
                        // removed before rebuilding so a refresh does not add duplicates.
                        if (buttons == null || buttons.length() == 0) {
                            buttonPanel.setVisibility(View.GONE);
                        } else {
                            buttonPanel.setVisibility(View.VISIBLE);
                            buttonPanel.removeAllViews();
                            for (int i = 0; i < buttons.length(); i++) {
                                JSONObject button = buttons.getJSONObject(i);
                                int type = button.optInt("type", 0);
                                String text = button.optString("text");
                                final TextView textView = new TextView(context);
                                textView.setBackgroundResource(R.drawable.general_transparent_gray_btn_selector);
                                textView.setGravity(Gravity.CENTER);
                                textView.setTextSize(16);
                                textView.setTextColor(Color.parseColor("#666666"));
                                // Zero width with weight 1 shares the bar's width equally among
                                // the buttons, each 40 dp high.
                                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, in.srain.cube.util.LocalDisplay.dp2px(40), 1);
                                textView.setLayoutParams(params1);
                                textView.setText(text);
                                //设置点击事件
                                switch (type) {
                                    // Type 1 opens the sign-up screen for this match.
                                    case 1: {

                                        textView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                //跳转到报名界面
                                                Intent intent = new Intent(context, MatchSignUpActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.putExtra("matchId", matchId);
                                                startActivity(intent);
                                            }
                                        });
                                        break;
                                    }
                                    case 2: {

                                        textView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // The clicked view is remembered so whichever reply
                                                // ends the flow can re-enable it.
                                                signInButton = textView;

                                                if (signInButton != null) {
                                                    signInButton.setEnabled(false);
                                                }

                                                // isManager was captured from this /matchInfo reply;
                                                // managers fetch a register code first, and the
                                                // reply opens the sender screen with it.
                                                if (isManager) { //管理员发布签到

                                                    //获取签到码
                                                    showLoadingPopup("正在获取信息", false);
                                                    Map<String, String> params = new HashMap<>();
                                                    params.put("matchId", matchId);
                                                    sendFallbackRequest("/match/getRegisterCode", "/match/getRegisterCode", params, null, false);

                                                } else { //用户签到
                                                    Intent intent = new Intent(context, SignInReceiverActivity.class);
                                                    startActivity(intent);
                                                    // Non-managers go straight to the receiver screen,
                                                    // and the button is re-enabled 200 ms later because
                                                    // no request is waiting.
                                                    signInButton.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            enableSignInButton();
                                                        }
                                                    }, 200);
                                                }

                                            }
                                        });
                                        break;
                                    }
                                    case 3:

                                        // Type 3 starts a chat with the contact whose id comes
                                        // with this button.
                                        final String contactsId = button.optString("contactsId");
                                        textView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                MyApplication myApplication = MyApplication.getInstance();
                                                if (myApplication.loggedIn) {
                                                    // A user whose own id matches the contact only gets
                                                    // a toast, and no lookup is sent.
                                                    if (myApplication.userId.equals(contactsId)) {
                                                        ToastUtils.showShortToast("客服为当前用户");
                                                    } else {
                                                        pendingPath = "/getIMUserByUserId/" + contactsId;
                                                        chatButton = textView;
                                                        if (chatButton != null) {
                                                            chatButton.setEnabled(false);
                                                        }
                                                        showLoadingPopup("正在获取聊天信息", false);
                                                        // The first argument carries the contact id in the
                                                        // path; the second is the key onData and onNoNetwork
                                                        // see, so their "/getIMUserByUserId" cases handle
                                                        // the reply.
                                                        sendFallbackRequest(pendingPath, "/getIMUserByUserId", null, null, false);
                                                    }
                                                } else {
                                                    ToastUtils.showShortToast("请先登录");
                                                    IntentFactory.openLogin(context);
                                                }

                                            }
                                        });
                                        break;
                                    case 4:
                                        // Type 4 opens the remark editor without a score, for
                                        // logged-in users only.
                                        textView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                if (MyApplication.getInstance().loggedIn) {
                                                    Intent intent = new Intent(context, RemarkEditActivity.class);
                                                    intent.putExtra("ownerId", matchId);
                                                    startActivity(intent);
                                                } else {
                                                    IntentFactory.openLogin(context);
                                                }

                                            }
                                        });
                                        break;
                                    case 5:
                                        // Type 5 opens the button's own url in the web view.
                                        final String url = button.optString("url");
                                        textView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                Intent intent = new Intent(context, SimpleWebViewActivity.class);
                                                intent.putExtra("url", url);
                                                startActivity(intent);

                                            }
                                        });
                                        break;
                                    default:
                                        // unknown button types are not shown
                                        continue;
                                }
                                // Every button after index 0 is preceded by a 1 by 20 dp grey
                                // divider.
                                if (i != 0) {
                                    View view = new View(context);
                                    view.setBackgroundColor(Color.parseColor("#c1c1c1"));
                                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(in.srain.cube.util.LocalDisplay.dp2px(1), in.srain.cube.util.LocalDisplay.dp2px(20));
                                    view.setLayoutParams(params2);
                                    buttonPanel.addView(view);
                                }
                                buttonPanel.addView(textView);

                            }
                        }

                        // Refreshed on every reply, so the menu built below reflects the server's
                        // current follow state.
                        following = item.optBoolean("requestUserIsFollower", false);

                        titleBar.setRightImageBtnVisible(true);
                        titleBar.setRightImageBtn(R.drawable.ic_title_bar_menu_dot);
                        titleBar.setOnRightImageBtnClickedListener(new CustomTitleBar.RightImageBtnClickedListener() {
                            @Override
                            public void onRightImageBtnClicked(View view) {
                                // The menu view and popup are rebuilt on each click, so the label
                                // always matches the following field at that moment.
                                View menuView = View.inflate(context, R.layout.match_index_menu, null);
                                LinearLayout followUnfollowButton = (LinearLayout) menuView.findViewById(R.id.ll_btn_follow_unfollow);
                                TextView followUnfollowText = (TextView) menuView.findViewById(R.id.tv_follow_unfollow);
                                LinearLayout shareButton = (LinearLayout) menuView.findViewById(R.id.ll_btn_share);
                                if (following) {
                                    followUnfollowText.setText("取消关注");
                                } else {
                                    followUnfollowText.setText("关注");
                                }
                                // The popup is focusable and has a background drawable, so a tap
                                // outside closes it.
                                final PopupWindow popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                                popupWindow.setTouchable(true);
                                popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_pop_menu_1));
                                popupWindow.showAsDropDown(view);
                                followUnfollowButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        if (MyApplication.getInstance().loggedIn) {
                                            if (following) {
                                                // Follow and unfollow put matchId into the query
                                                // string via appendQuery; onData sees the bare paths
                                                // and flips following only on code 30001.
                                                sendFallbackRequest(ImageUrl.appendQuery("/match/unFollow", "matchId", matchId), "/match/unFollow", null, commentPage, false);
                                            } else {
                                                sendFallbackRequest(ImageUrl.appendQuery("/match/follow", "matchId", matchId), "/match/follow", null, null, false);
                                            }
                                        } else {
                                            ToastUtils.showShortToast(getResources().getString(R.string.please_login_first));
                                            IntentFactory.openLogin(context);
                                        }
                                        popupWindow.dismiss();

                                    }
                                });
                                shareButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Map<String, String> params = new HashMap<>();
                                        params.put("id", matchId);
                                        // The match itself is shared with typeId 29, while row
                                        // shares pass the post's own type.
                                        params.put("typeId", "29");
                                        showLoadingPopup("正在获取分享内容", false);
                                        sendFallbackRequest("/shareInfo", "/shareInfo", params, null, false);
                                        popupWindow.dismiss();

                                    }
                                });
                            }
                        });

                        // Comments are requested only after the match info has been applied, so
                        // the comment reply is what ends the pull-to-refresh.
                        fadeOutLoading();
                        //加载点评
                        sendFallbackRequest("/match/commentscore/list", "/match/commentscore/list", requestParams, commentPage, false);

                        break;

                }
                break;
            //点评
            case "/match/commentscore/list":
                switch (result.code) {
                    case 30001:
                        // A null paging or one marked as a refresh replaces the rows; other pages
                        // are appended.
                        if (paging == null || paging.isRefresh) {
                            commentItems.clear();
                        }
                        if (data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                commentItems.add(new Post(data.getJSONObject(i)));
                            }
                            commentAdapter.notifyDataSetChanged();
                        }
                        break;
                }
                // empty is true when this page had no rows, and hasMore needs a paging that is not
                // at its end, e.g. a last page of 3 rows gives empty false and hasMore false, so
                // the footer reads all loaded.
                loadMoreContainer.loadMoreFinish(data.length() == 0, paging != null && !paging.isEnd);
                // This is where the refresh started in onRefreshBegin ends on success, because the
                // /matchInfo branch never closes it.
                refreshLayout.refreshComplete();
                break;

            case "/score/description":
                switch (result.code) {
                    case 30001:
                        JSONObject scoreDescription = data.getJSONObject(0);
                        scoreDescriptions.clear();
                        // Keys are read as "0", "1", … up to the object's key count, e.g.
                        // {"0":"a","1":"b"} gives ["a","b"]; a missing index becomes an empty
                        // string.
                        for (int i = 0; i < scoreDescription.length(); i++) {
                            scoreDescriptions.add(scoreDescription.optString(String.valueOf(i)));
                        }
                        // The label is reset for the bar's current rating so it switches to the
                        // server's wording.
                        scoreDescText.setText(scoreDescriptions.get((int) ratingBar.getRating()));
                        break;
                }
                break;
            case "/match/follow":
                switch (result.code) {
                    case 30001:
                        following = true;
                        ToastUtils.showShortToast("已关注");
                        // Other screens learn of the change through the bus; the event carries the
                        // same query-built follow path.
                        eventBus.post(new FavorChangedEvent(true, ImageUrl.appendQuery("/match/follow", "matchId", matchId)));
                        break;
                    // Code 30201 shows the same toast as success but leaves following unchanged.
                    case 30201:
                        ToastUtils.showShortToast("已关注");
                        break;
                    case 30202:
                        ToastUtils.showShortToast(result.message);
                        break;
                    case 20007:
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            case "/match/unFollow":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        following = false;
                        ToastUtils.showShortToast("已取消关注");
                        eventBus.post(new FavorChangedEvent(false, ImageUrl.appendQuery("/match/unFollow", "matchId", matchId)));
                        break;
                    case 30203:
                        ToastUtils.showShortToast(result.message);
                        break;
                    case 20007:
                        ToastUtils.showShortToast(result.message);
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            case "/shareInfo":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        ShareInfo info = new ShareInfo(data.getJSONObject(0));
                        // The share panel is offered with the four SHARE_MEDIA targets listed,
                        // using the content from the first object of the reply.
                        shareContent(null, info, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
                        break;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }
                break;
            case "/getIMUserByUserId":
                LoadingHelper.dismiss(loadingPopup);
                // The loading popup and the button are restored before the code is checked, so any
                // reply unlocks them.
                enableChatButton();
                switch (result.code) {
                    case 30001:
                        JSONObject userInfo = data.getJSONObject(0);
                        String userId = userInfo.optString("userId");
                        String easeUserId = userInfo.optString("chatUserId");
                        String nickName = userInfo.optString("nickName");
                        String userIconUrl = userInfo.optString("avatarUrl");
                        String password = "";
                        System.out.println(userInfo.toString());
                        MyApplication application = MyApplication.getInstance();
                        // The chat user gets an empty password and is saved to the application
                        // before ChatActivity opens with the match title as its first message.
                        ChatUser chatUser = new ChatUser(easeUserId, userId, nickName, userIconUrl, password);
                        application.saveUser(chatUser);
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("userId", easeUserId);
                        intent.putExtra("initMessage", title);
                        startActivity(intent);
                        break;
                }
                break;
            case "/praise":
                switch (result.code) {
                    case 30001:
                        break;
                    case 20007:
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            case "/cancelPraise":
                switch (result.code) {
                    case 30001:
                        break;
                    case 20007:
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            case "/match/commentscore/delete":
                switch (result.code) {
                    case 30001:
                        ToastUtils.showShortToast("已删除");
                        break;
                    case 30004:
                        ToastUtils.showShortToast(result.message);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            case "/match/getRegisterCode":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        // The button is re-enabled on every code, so a failed code lookup can be
                        // retried.
                        enableSignInButton();
                        item = data.getJSONObject(0);
                        String signInCode = item.optString("registerCode");
                        //跳转
                        Intent intent = new Intent(context, SignInSenderActivity.class);
                        intent.putExtra("matchId", matchId);
                        intent.putExtra("key", signInCode);
                        startActivity(intent);
                        break;
                    default:
                        enableSignInButton();
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            // A rating sent by ActivityHandler is silent on 30001 and shows the server message
            // otherwise.
            case "/match/commentscore/judgeScore":
                switch (result.code) {
                    case 30001:
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                }
                break;
        }

    }

    /**
     * Null-safe because a reply or failure can arrive when no sign-in button has been clicked.
     */
    final void enableSignInButton() {
        if (signInButton != null) {
            signInButton.setEnabled(true);
        }
    }

    private void enableChatButton() {
        if (chatButton != null) {
            chatButton.setEnabled(true);
        }
    }

    /**
     * Restores the UI for the request that failed; failures on other paths get no handling here.
     */
    @Override
    public final void onNoNetwork(String path) {

        switch (path) {
            case "/match/commentscore/list":
                // The load is finished as empty with no more pages, then the footer text is
                // swapped for a tap-to-retry label.
                loadMoreContainer.loadMoreFinish(true, false);
                footerView.onLoadError(loadMoreContainer, "点击重新加载");
                refreshLayout.refreshComplete();
                break;
            case "/matchInfo":
                // The failed view's retry shows the loading cover again and repeats /matchInfo
                // directly rather than through a pull-to-refresh.
                showLoadingFailed().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoading();
                        Map<String, String> params = new HashMap<>();
                        params.put("matchId", matchId);
                        sendFallbackRequest("/matchInfo", "/matchInfo", params, null, false);
                    }
                });
                break;
            case "/match/getRegisterCode":
                LoadingHelper.dismiss(loadingPopup);
                enableSignInButton();
                break;
            case "/shareInfo":
                LoadingHelper.dismiss(loadingPopup);
                break;
            case "/getIMUserByUserId":
                LoadingHelper.dismiss(loadingPopup);
                enableChatButton();
                break;
        }

    }

    /**
     * A LoginSucceededEvent repeats the same delayed call made at the end of onCreate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginSucceededEvent event) {
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(false);
            }
        }, 200);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CommentCountChangedEvent event) {
        // Only events with added set count. Just the first Post whose resourceId matches has its
        // commentCount raised, then the loop stops. The wonderful-comment list is not touched.
        if (event.added) {
            for (Object object : commentItems) {
                if (object instanceof Post) {
                    if (((Post) object).resourceId.equals(event.ownerId)) {
                        ((Post) object).commentCount++;
                        commentAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate.
        super.onDestroy();
        eventBus.unregister(this);
    }

    /**
     * Static and holding the activity only through a WeakReference, so a score message still
     * queued cannot keep a finished activity alive; a collected activity makes the message a
     * no-op.
     */
    public static final class ActivityHandler extends Handler {

        private WeakReference<NewMatchIndexActivity> activityRef;

        public ActivityHandler(NewMatchIndexActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message message) {

            NewMatchIndexActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Only arg1 is read, not what; a score of 0, such as the reset after a login prompt,
            // sends nothing.
            int score = message.arg1;
            if (score > 0) {
                Map<String, String> params = new HashMap<>();
                params.put("ownerId", activity.matchId);
                params.put("score", String.valueOf(score));
                activity.sendFallbackRequest("/match/commentscore/judgeScore", "/match/commentscore/judgeScore", params, null, false);
            }

        }
    }

    /**
     * Inner class so it can read commentItems and resend the comment request with requestParams
     * and commentPage.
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
            footerText.setOnClickListener(null);
            footerText.setText("正在加载点评");
            // JumpingBeans animates the ellipsis appended to the loading text.
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean empty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // With more pages the footer goes INVISIBLE and keeps its space; otherwise it shows a
            // no-comments message only when the page was empty and commentItems is empty too, and
            // an all-loaded message in every other case.
            if (!hasMore) {
                setVisibility(View.VISIBLE);
                if (empty) {
                    if (commentItems.size() == 0) {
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
            // Clearing the listener drops any retry handler left by onLoadError.
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多点评");
        }

        /**
         * Called only from onNoNetwork; tapping the text resets the footer through onLoading and
         * resends the comment request with the same commentPage.
         */
        public void onLoadError(in.srain.cube.views.loadmore.LoadMoreContainer container, String s) {
            footerText.setText(s);
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadMoreFooterView.this.onLoading(container);
                    sendFallbackRequest("/match/commentscore/list", "/match/commentscore/list", requestParams, commentPage, false);
                }
            });
        }

    }

}
