/*
 * Shows one commented resource (a topic, an album under two launch types, or a scored review) as a
 * creator header above a tabbed list of its comments or of the users who praised it. onCreate
 * reads the type and id from the intent, builds the views and sends the detail request for that
 * type. A successful detail reply in onData binds the header and then requests the counts and the
 * first page of both lists. Replies arrive in onData or onNoNetwork, which dispatch on the key
 * strings passed as the second argument of the send calls. Comments and praise users are kept in
 * separate lists, each with its own paging and footer flags, and the shared items list shows only
 * the current tab's rows after a fixed header item.
 */
package cn.gartezo.app.module.topic;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.image_group.ImageGroup;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.CommentDraft;
import cn.gartezo.app.model.Comment;
import cn.gartezo.app.model.DsTarget;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.PhotoDetail;
import cn.gartezo.app.model.Post;
import cn.gartezo.app.model.Praiser;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Topic;
import cn.gartezo.app.model.event.CommentChangedEvent;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.module.comment.CommentActionListener;
import cn.gartezo.app.module.comment.CommentMenuPopup;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hb.views.PinnedSectionListView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;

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

public class TopicAlbumRemarkActivity extends BaseActivityWithShare implements CommentActionListener {
    /**
     * Launch types read from the "type" extra. Each one picks the title, the detail request and
     * the ownerType used for drafts, sharing and praise. TYPE_ALBUM_DETAIL and TYPE_ALBUM_REMARK
     * both load the album detail and differ only in ownerType (2 versus 16).
     */
    static final int TYPE_TOPIC_DETAIL = 1;
    static final int TYPE_ALBUM_DETAIL = 2;
    static final int TYPE_SCORE_DETAIL = 3;
    static final int TYPE_ALBUM_REMARK = 4;
    /**
     * Defaults to a topic; onCreate overwrites it from the intent, with the same default when the
     * extra is missing.
     */
    int type = TYPE_TOPIC_DETAIL;
    /**
     * Only the detail URL for the current type is built, in the last switch of onCreate, so the
     * others stay null. Retry and pull-to-refresh read the one that matches type. commentsUrl and
     * praiseUsersUrl carry resourceId as ownerId.
     */
    String scoreDetailUrl, topicUrl, albumUrl, commentsUrl, praiseUsersUrl;

    private TopicAdapter adapter;
    PinnedSectionListView contentList;
    private TopicSectionInfo headerInfo;
    /**
     * Backing list of the adapter. Index 0 holds the section header item built in onCreate, and no
     * method here removes it. refreshComments and refreshPraiseUsers replace everything after it
     * with the current tab's rows.
     */
    private ArrayList<TopicListItem> items = new ArrayList<>();

    /**
     * Selects the list the tab shows. The footer text, the load-more target and which refresh
     * method rebuilds the rows all follow tabType.
     */
    private static final int TAB_TYPE_COMMENT = 1;
    private static final int TAB_TYPE_PRAISE = 2;
    int tabType = TAB_TYPE_COMMENT;

    /**
     * Installed on the load-failed view. It shows the loading state again and resends the detail
     * request for the current type, the same call that pull-to-refresh makes. A successful reply
     * then chains the list requests from onData.
     */
    private final class RetryClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            showLoading();
            switch (type) {
                case TYPE_TOPIC_DETAIL:
                    sendGetRequest(topicUrl, "/team/topic", null, false);
                    break;
                case TYPE_ALBUM_DETAIL:
                case TYPE_ALBUM_REMARK:
                    sendGetRequest(albumUrl, "/albumPics", null, false);
                    break;
                case TYPE_SCORE_DETAIL:
                    sendGetRequest(scoreDetailUrl, "/match/commentscore/detail", null, false);
                    break;
            }
        }
    }

    /**
     * Opens the user page for the creator id captured at bind time. The detail branches attach one
     * instance to both the avatar and the name.
     */
    private final class UserClickListener implements View.OnClickListener {
        private String userId;

        public UserClickListener(String userId) {
            this.userId = userId;
        }

        @Override
        public final void onClick(View v) {
            Intent intent = new Intent(context, UserPageActivity.class);
            intent.putExtra("userId", userId);
            context.startActivity(intent);
        }
    }

    /**
     * Footer for the load-more container. Its text follows tabType, so one view serves both lists.
     * onLoading, onLoadFinish and onWaitToLoadMore all clear the text's click listener, so a retry
     * listener left by onLoadError can't fire after a later load.
     */
    private final class LoadMoreFooterView extends RelativeLayout implements LoadMoreUIHandler {
        private TextView footerText;

        public LoadMoreFooterView(Context context) {
            super(context);
            LayoutInflater.from(getContext())
                    .inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public final void onLoading(LoadMoreContainer container) {
            setVisibility(VISIBLE);
            footerText.setOnClickListener(null);
            switch (tabType) {
                case TAB_TYPE_COMMENT:
                    footerText.setText("正在加载评论");
                    break;
                case TAB_TYPE_PRAISE:
                    footerText.setText("正在加载点赞的人");
                    break;
            }
            // Animates a trailing ellipsis after the loading text.
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        /**
         * isEmpty comes from the last reply's row count and hasMore from the paging end flag (see
         * onData). With no more pages the footer stays visible with a final message. With more
         * pages it is set INVISIBLE and keeps its space.
         */
        @Override
        public final void onLoadFinish(LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
            footerText.setOnClickListener(null);
            if (!hasMore) {
                setVisibility(VISIBLE);
                // An empty reply can mean the whole list is empty or that a later page came back
                // with nothing, so the size of the held list decides. A list of 0 rows gets the
                // empty-list prompt; any other size gets the all-loaded text.
                if (isEmpty) {
                    switch (tabType) {
                        case TAB_TYPE_COMMENT:
                            if (comments.size() == 0) {
                                footerText.setText("还没有评论，赶快抢沙发~");
                            } else {
                                footerText.setText("已加载完所有评论");
                            }
                            break;
                        case TAB_TYPE_PRAISE:
                            if (praiseUsers.size() == 0) {
                                footerText.setText("还没有点赞，赶快赞一个~");
                            } else {
                                footerText.setText("已加载完所有点赞的人");
                            }
                            break;
                    }
                } else {
                    switch (tabType) {
                        case TAB_TYPE_COMMENT:
                            footerText.setText("已加载完所有评论");
                            break;
                        case TAB_TYPE_PRAISE:
                            footerText.setText("已加载完所有点赞的人");
                            break;
                    }
                }
            } else {
                setVisibility(INVISIBLE);
            }
        }

        /**
         * Shown while the container waits for a tap before loading the next page; the text names
         * the current tab's list.
         */
        @Override
        public final void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(VISIBLE);
            switch (tabType) {
                case TAB_TYPE_COMMENT:
                    footerText.setText("点击加载更多评论");
                    break;
                case TAB_TYPE_PRAISE:
                    footerText.setText("点击加载更多点赞的人");
                    break;
            }
        }

        /**
         * Shows the given error text and turns it into a retry button. It is called from
         * onNoNetwork, and from the tab listeners when the newly chosen tab's last load failed.
         */
        public final void onLoadError(LoadMoreContainer handler, String content) {
            footerText.setText(content);
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The tap first puts the footer back into its loading look. It then resends
                    // the request for whichever tab is current at tap time, with that tab's paging
                    // object, the same call that onLoadMore makes.
                    LoadMoreFooterView.this.onLoading(handler);
                    switch (tabType) {
                        case TAB_TYPE_COMMENT:
                            sendGetRequest(commentsUrl, "/comments", commentsPaging, false);
                            break;
                        case TAB_TYPE_PRAISE:
                            sendGetRequest(praiseUsersUrl, "/praiseUsers", praiseUsersPaging, true);
                            break;
                    }
                }
            });
        }
    }

    private ImageView praiseIcon;
    private LinearLayout commentButton, praiseButton, shareButton;
    private SimpleDraweeView avatarView;
    private TextView creatorNameView, timeView, contentView14;
    private ImageGroup imageGroup;
    private PtrFrameLayout ptrFrame;
    LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooterView loadMoreFooterView;

    /**
     * Numeric owner kind sent with comment drafts, replies, share and praise requests. It stays 0
     * until the type switch near the end of onCreate sets it.
     */
    int ownerType;
    String resourceId;
    MyApplication app;
    private EventBus eventBus;

    /**
     * Rows for the two tabs, kept apart so a tab switch can rebuild the list from memory without
     * sending a request.
     */
    private List<Comment> comments = new ArrayList<>();
    private List<Praiser> praiseUsers = new ArrayList<>();
    /**
     * Paging state for each list, reset by pull-to-refresh. commentsPaging is also moved by
     * increment and rewind when a comment is added or removed locally.
     */
    Paging commentsPaging = new Paging(), praiseUsersPaging = new Paging();
    /**
     * Footer state for each list, set by the last reply or no-network result for that list.
     * Because the footer is shared, the tab listeners replay these flags when the user switches
     * tabs, and loadFailed makes them show the retry footer instead of rebuilding.
     */
    boolean commentsEmpty = false, commentsHasMore = true, commentsLoadFailed = false;
    boolean praiseUsersEmpty = false, praiseUsersHasMore = true, praiseUsersLoadFailed = false;


    @Override
    public final String getPageName() {
        return "TopicAlbumRemarkActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy; the two @Subscribe handlers receive new
        // comments and login results on the main thread.
        app = MyApplication.getInstance();
        eventBus = EventBus.getDefault();
        eventBus.register(this);

        Intent intent = getIntent();
        resourceId = intent.getStringExtra("resourceId");
        type = intent.getIntExtra("type", TYPE_TOPIC_DETAIL);

        // Both list URLs depend only on resourceId, so they are built before any view work. The
        // detail URL waits for the type switch further down.
        commentsUrl = ImageUrl.appendQuery("/comments", "ownerId", resourceId);
        praiseUsersUrl = ImageUrl.appendQuery("/praiseUsers", "ownerId", resourceId);

        // init titlebar, load UI layout
        switch (type) {
            case TYPE_TOPIC_DETAIL: titleBar.setTitle(R.string.topic); break;
            case TYPE_ALBUM_REMARK:case TYPE_ALBUM_DETAIL: titleBar.setTitle(R.string.album); break;
            case TYPE_SCORE_DETAIL: titleBar.setTitle("点评"); break;
        }
        setContentFromLayout(R.layout.new_topic_activity);

        contentList = (PinnedSectionListView) findViewById(R.id.lv_content);
        commentButton = (LinearLayout) findViewById(R.id.ll_btn_comment);
        praiseButton = (LinearLayout) findViewById(R.id.ll_btn_praise);
        shareButton = (LinearLayout) findViewById(R.id.ll_btn_share);

        praiseIcon = (ImageView) findViewById(R.id.iv_praise);

        // Needs praiseIcon and praiseButton, so it must run after they are looked up. It starts
        // the button in the not-praised state until the /isPraiseUser reply says otherwise.
        updatePraiseButton(false);

        // A new top-level comment: the draft targets resourceId and leaves the reply-to fields
        // empty, unlike onReply. A user who is not logged in gets the login screen instead.
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (app.loggedIn) {
                    CommentDraft draft = new CommentDraft(resourceId, ownerType, "", "");
                    IntentFactory.openCommentEdit(context, draft);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.abc_fade_out);
                } else {
                    IntentFactory.openLogin(context);
                }
            }
        });

        // Share content is fetched on each tap. The loading popup opened here is dismissed by the
        // /shareInfo branch of onData or of onNoNetwork.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("id", resourceId);
                params.put("typeId", ownerType + "");
                showLoadingPopup("正在获取分享内容", false);
                sendFallbackRequest("/shareInfo", "/shareInfo", params, null, false);
            }
        });

        // Material-style pull-to-refresh header. It is coloured from the google_colors array, uses
        // 100 ms close durations and a 600 ms minimum loading time, and gets 15 dp of padding
        // above and below.
        ptrFrame = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        MaterialHeader header = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
        header.setPtrFrameLayout(ptrFrame);
        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public final void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh starts both lists over, resetting paging and returning every flag to
                // its initial value. Only the detail request is sent here. Its successful reply
                // then requests the counts and the first page of each list, and those replies
                // clear the old rows when paging is null or isRefresh.
                commentsPaging.reset();
                praiseUsersPaging.reset();
                commentsEmpty = false;
                commentsHasMore = true;
                commentsLoadFailed = false;
                praiseUsersEmpty = false;
                praiseUsersHasMore = true;
                praiseUsersLoadFailed = false;
                switch (type) {
                    case TYPE_TOPIC_DETAIL:
                        sendGetRequest(topicUrl, "/team/topic", null, false);
                        break;
                    case TYPE_ALBUM_DETAIL:
                    case TYPE_ALBUM_REMARK:
                        sendGetRequest(albumUrl, "/albumPics", null, false);
                        break;
                    case TYPE_SCORE_DETAIL:
                        sendGetRequest(scoreDetailUrl, "/match/commentscore/detail", null, false);
                        break;
                }
            }

            // Uses the library helper on contentList, so a pull starts a refresh only when the
            // list can't scroll further up.
            @Override
            public final boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, contentList, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        // Loads the next page for the current tab only, with that tab's URL and paging object.
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public final void onLoadMore(LoadMoreContainer container) {
                switch (tabType) {
                    case TAB_TYPE_COMMENT:
                        sendGetRequest(commentsUrl, "/comments", commentsPaging, false);
                        break;
                    case TAB_TYPE_PRAISE:
                        sendGetRequest(praiseUsersUrl, "/praiseUsers", praiseUsersPaging, true);
                        break;
                }
            }
        });

        // One footer instance is both the visible load-more view and the UI handler, so the
        // container's state callbacks land in LoadMoreFooterView.
        loadMoreFooterView = new LoadMoreFooterView(context);
        loadMoreContainer.setLoadMoreView(loadMoreFooterView);
        loadMoreContainer.setLoadMoreUIHandler(loadMoreFooterView);

        // add header
        View headerView = View.inflate(context, R.layout.new_topic_header_view, null);
        avatarView = (SimpleDraweeView) headerView.findViewById(R.id.sdv_avatar);
        creatorNameView = (TextView) headerView.findViewById(R.id.tv_creator_name);
        timeView = (TextView) headerView.findViewById(R.id.tv_time);
        contentView14 = (TextView) headerView.findViewById(R.id.tv_content);
        imageGroup = (ImageGroup) headerView.findViewById(R.id.ig_image_group);
        // The creator block is added as a list header view, so it scrolls with the rows and sits
        // above the adapter's index 0 item.
        contentList.addHeaderView(headerView);

        // init data set
        headerInfo = new TopicSectionInfo(tabType);
        // The first constructor argument marks the kind of item: 0 for this section header, 1 for
        // comment rows and 2 for praise-user rows. extraInt1 is 1 here and 2 on rows. headerInfo
        // is held by reference, so count changes made on it show after notifyDataSetChanged.
        TopicListItem headerItem = new TopicListItem(0, headerInfo);
        headerItem.extraInt1 = 1;
        headerItem.extraInt2 = 0;
        items.add(headerItem);
        adapter = new TopicAdapter(context, items);
        contentList.setAdapter(adapter);

        // set listeners
        adapter.tabListener = new TopicAdapter.OnTabSwitchListener() {
            // Switching tabs first restores the footer from the chosen list's saved flags. It then
            // either rebuilds the rows from the held list or, if that list's last load failed,
            // puts the footer into its retry state.
            @Override
            public final void onCommentTabSelected() {
                // comment tab
                tabType = TAB_TYPE_COMMENT;
                loadMoreContainer.loadMoreFinish(commentsEmpty, commentsHasMore);
                if (!commentsLoadFailed) {
                    refreshComments();
                } else {
                    loadMoreFooterView.onLoadError(loadMoreContainer, "网络不可用，点击重试");
                }
            }

            @Override
            public final void onPraiseTabSelected() {
                // praise tab
                tabType = TAB_TYPE_PRAISE;
                loadMoreContainer.loadMoreFinish(praiseUsersEmpty, praiseUsersHasMore);
                if (!praiseUsersLoadFailed) {
                    refreshPraiseUsers();
                } else {
                    loadMoreFooterView.onLoadError(loadMoreContainer, "网络不可用，点击重试");
                }
            }
        };
        adapter.itemListener = new TopicAdapter.OnTopicItemClickListener() {
            @Override
            public final void onTopicItemClick(View itemView, Comment comment) {
                CommentMenuPopup menu;
                // The popup gets true only when a logged-in user's id equals the comment's
                // creatorId; everyone else gets false. The activity is passed in as the
                // CommentActionListener whose onReply and onDelete appear below.
                if (app.loggedIn && app.userId.equals(comment.creatorId)) {
                    menu = new CommentMenuPopup(context, TopicAlbumRemarkActivity.this, comment, true);
                } else {
                    menu = new CommentMenuPopup(context, TopicAlbumRemarkActivity.this, comment, false);
                }
                menu.show(itemView);
            }
        };

        // The loading view stays up until a detail reply or a detail no-network result calls
        // fadeOutLoading.
        showLoading();

        // switch header type, initialize url
        switch (type) {
            // Sets ownerType and the detail URL for the type, then sends the first detail request.
            // A type outside these four sends nothing and leaves ownerType at 0.
            case TYPE_ALBUM_DETAIL:
                ownerType = 2;
                albumUrl = ImageUrl.appendQuery("/albumPics", "albumId", resourceId);
                sendGetRequest(albumUrl, "/albumPics", null, false);
                break;
            case TYPE_TOPIC_DETAIL:
                ownerType = 3;
                topicUrl = ImageUrl.appendQuery("/team/topic", "topicId", resourceId);
                sendGetRequest(topicUrl, "/team/topic", null, false);
                break;
            case TYPE_SCORE_DETAIL:
                ownerType = 30;
                scoreDetailUrl = ImageUrl.appendQuery("/match/commentscore/detail", "ownerId", resourceId);
                sendGetRequest(scoreDetailUrl, "/match/commentscore/detail", null, false);
                break;
            case TYPE_ALBUM_REMARK:
                ownerType = 16;
                albumUrl = ImageUrl.appendQuery("/albumPics", "albumId", resourceId);
                sendGetRequest(albumUrl, "/albumPics", null, false);
                break;
        }

        // Praise status is requested only for a logged-in user. A later login reaches the same
        // request through the LoginSucceededEvent handler.
        if (app.loggedIn) {
            requestPraiseStatus();
        }
    }

    /**
     * A posted comment goes to the top of the list and is counted at once, with no refetch.
     * commentsPaging.increment() goes with this one-row growth, and onDelete's rewind goes with a
     * removal. On the praise tab the new row waits in comments until the comment tab rebuilds the
     * list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CommentChangedEvent event) {
        comments.add(0, event.comment);
        commentsPaging.increment();
        headerInfo.commentCount++;
        if (tabType == TAB_TYPE_COMMENT) {
            refreshComments();
        }
    }

    /**
     * Asks for the praise state again after a login, so the icon and listener match the new
     * account.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginSucceededEvent event) {
        requestPraiseStatus();
    }

    /**
     * Rebuilds the rows after the header from comments, but only while the comment tab is shown.
     * In any other case the tab listener rebuilds them later.
     */
    final void refreshComments() {
        if (tabType == TAB_TYPE_COMMENT) {
            // Removing from the end keeps the indices stable, and stopping at 1 keeps the header.
            // With 4 items it removes indices 3, 2 and 1.
            for (int i = items.size() - 1; i > 0; --i) {
                items.remove(i);
            }
            // Rows are numbered from 1 in extraInt2, so the first comment gets 1 and the header
            // keeps 0.
            int index = 1;
            for (Comment comment : comments) {
                TopicListItem item = new TopicListItem(1, comment);
                item.extraInt1 = 2;
                item.extraInt2 = index;
                items.add(item);
                ++index;
            }
            adapter.notifyDataSetChanged();
        }
    }



    /**
     * The same rebuild as refreshComments, using praiseUsers, kind 2 rows, and only while the
     * praise tab is shown.
     */
    final void refreshPraiseUsers() {
        if (tabType == TAB_TYPE_PRAISE) {
            for (int i = items.size() - 1; i > 0; --i) {
                items.remove(i);
            }
            int index = 1;
            for (Praiser p : praiseUsers) {
                TopicListItem item = new TopicListItem(2, p);
                item.extraInt1 = 2;
                item.extraInt2 = index;
                items.add(item);
                ++index;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the editor with a draft aimed at the comment's owner that names its creator as the
     * reply target. A user who is not logged in gets the login screen instead.
     */
    @Override
    public final void onReply(Comment c) {
        if (app.loggedIn) {
            CommentDraft draft = new CommentDraft(c.ownerId, ownerType, c.creatorId, c.creatorName);
            IntentFactory.openCommentEdit(context, draft);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.abc_fade_out);
        } else {
            IntentFactory.openLogin(context);
        }
    }

    /**
     * The row is removed and the list redrawn before the server answers. The /comment/delete reply
     * only shows a toast.
     */
    @Override
    public final void onDelete(Comment c) {
        if (app.loggedIn) {
            comments.remove(c);
            // rewind pairs with the increment in the CommentChangedEvent handler, for a locally
            // removed row.
            commentsPaging.rewind();
            refreshComments();

            Map<String, String> params = new HashMap<>();
            params.put("commentId", c.commentId);
            sendFallbackRequest("/comment/delete", "/comment/delete", params, null, false);
        } else {
            IntentFactory.openLogin(context);
        }
    }

    /**
     * Dispatches on the key string given as the second argument of the send calls, not the full
     * URL; the list URLs themselves carry a query. List replies update their rows and then their
     * footer flags. Detail replies bind the header and chain further requests. Keys not listed are
     * ignored.
     */
    @Override
    public final void onData(String url, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        switch (url) {
            case "/comments":
                switch (result.code) {
                    case 30001:
                        // A null paging or one with isRefresh set replaces the held comments; any
                        // other page is appended. Example: with 20 held and a page of 10,
                        // isRefresh false gives 30 and isRefresh true gives 10.
                        if (paging == null || paging.isRefresh) {
                            comments.clear();
                        }
                        if (data.length() > 0) {
                            for (int i = 0; i < data.length(); ++i) {
                                comments.add(new Comment(data.getJSONObject(i)));
                            }
                        }
                        refreshComments();
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                // These flags are set whatever the result code. empty comes from this reply's row
                // count. hasMore needs paging to exist and not be at its end, so a null paging
                // finishes the footer with no more pages.
                commentsEmpty = data.length() == 0;
                commentsHasMore = paging != null && !paging.isEnd;
                commentsLoadFailed = false;
                // Only the visible tab finishes the shared footer. In any other case the flags
                // wait for the tab listener to replay them.
                if (tabType == TAB_TYPE_COMMENT) {
                    loadMoreContainer.loadMoreFinish(commentsEmpty, commentsHasMore);
                }
                break;
            case "/praiseUsers":
                switch (result.code) {
                    case 30001:
                        // Errors here are caught and printed. Rows parsed before a bad entry stay
                        // in praiseUsers, refreshPraiseUsers is skipped for that reply, and the
                        // flags below are still set.
                        try {
                            if (paging == null || paging.isRefresh) {
                                praiseUsers.clear();
                            }
                            if (data.length() > 0) {
                                for (int i = 0; i < data.length(); ++i) {
                                    praiseUsers.add(new Praiser(data.getJSONObject(i)));
                                }
                            }
                            refreshPraiseUsers();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                praiseUsersEmpty = data.length() == 0;
                praiseUsersHasMore = paging != null && !paging.isEnd;
                praiseUsersLoadFailed = false;
                if (tabType == TAB_TYPE_PRAISE) {
                    loadMoreContainer.loadMoreFinish(praiseUsersEmpty, praiseUsersHasMore);
                }
                break;
            // The row was already removed in onDelete, so this reply only informs the user: code
            // 30001 shows a fixed text and any other code shows the server message.
            case "/comment/delete":
                switch (result.code) {
                    case 30001:
                        ToastUtils.showShortToast("已删除");
                        break;
                    case 30004:
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            // Praise toggles were already applied by updatePraiseButton, so this reply only shows
            // the server message for codes other than 30001.
            case "/praise":
                switch (result.code) {
                    case 30001:
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            // Handled the same way as /praise.
            case "/cancelPraise":
                switch (result.code) {
                    case 30001:
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            case "/isPraiseUser":
                switch (result.code) {
                    case 30001:
                        // Reads isPraiseUser from the first object, defaulting to false, and
                        // rebinds the button. Other codes leave the button as it is and show
                        // nothing.
                        boolean isPraiseUser = data.getJSONObject(0).optBoolean("isPraiseUser", false);
                        updatePraiseButton(isPraiseUser);
                        break;
                    default:
                        break;
                }
                break;
            case "/getCommentAndPraiseCount":
                switch (result.code) {
                    case 30001:
                        // Overwrites the counts held on headerInfo, using 0 for a missing field,
                        // and this replaces any local changes from praise taps or new comments.
                        // notifyDataSetChanged then redraws the section header with them.
                        JSONObject countInfo = data.getJSONObject(0);
                        headerInfo.commentCount = countInfo.optInt("commentCount", 0);
                        headerInfo.praiseCount = countInfo.optInt("praiseCount", 0);
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            case "/shareInfo":
                // The popup opened by the share button is dismissed before the code check, so it
                // closes on both branches.
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        ShareInfo shareInfo = new ShareInfo(data.getJSONObject(0));
                        // Hands the fetched info and four target platforms to the base class's
                        // share call.
                        shareContent(null, shareInfo, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
                        break;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }
                break;
            case "/team/topic":
                switch (result.code) {
                    case 30001:
                        // Binds the topic's title, creator avatar, name, time, text and pictures
                        // to the header. Only after that does this branch ask for the counts and
                        // the first page of both lists, so a failed or deleted detail never loads
                        // the lists.
                        Topic topic = new Topic(data.getJSONObject(0));
                        titleBar.setTitle(topic.title);
                        avatarView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(
                                topic.creatorUser.avatarUrl, in.srain.cube.util.LocalDisplay.dp2px(50.0F), in.srain.cube.util.LocalDisplay.dp2px(50.0F), 100)));
                        creatorNameView.setText(topic.creatorUser.nickName);
                        timeView.setText(DateUtils.format2(topic.createTime, "MM月dd日 HH:mm"));
                        contentView14.setText(topic.content);
                        UserClickListener userClickListener = new UserClickListener(topic.creatorUser.userId);
                        avatarView.setOnClickListener(userClickListener);
                        creatorNameView.setOnClickListener(userClickListener);

                        // With no pictures the image group is set to GONE, so no empty block is
                        // left in the header.
                        if (topic.topicPics.size() > 0) {
                            imageGroup.setVisibility(View.VISIBLE);
                            imageGroup.fillImages(topic.topicPics, true);
                        } else {
                            imageGroup.setVisibility(View.GONE);
                        }

                        // get comment count and praise count
                        Map<String, String> params = new HashMap<>();
                        params.put("ownerId", resourceId);
                        sendFallbackRequest("/getCommentAndPraiseCount", "/getCommentAndPraiseCount", params, null, false);

                        // Both lists are requested whatever the current tab. Each reply fills its
                        // own list, and only the visible tab's rows and footer are redrawn.
                        sendGetRequest(commentsUrl, "/comments", commentsPaging, false);
                        sendGetRequest(praiseUsersUrl, "/praiseUsers", praiseUsersPaging, false);
                        break;
                    // Code 20015 lays the content_deleted_view layout over the page instead of
                    // showing the retry view.
                    case 20015:
                        addLayoutOverlay(R.layout.content_deleted_view);
                        break;
                    default:
                        showLoadingFailed().setOnClickListener(new RetryClickListener());
                        break;
                }
                // Runs for every result code, so the loading view and any pull-to-refresh in
                // progress both end.
                fadeOutLoading();
                ptrFrame.refreshComplete();
                break;
            // Same flow as /team/topic, bound from the PhotoDetail's creator, album time,
            // description and pictures. The title bar keeps the album title set in onCreate.
            case "/albumPics":
                switch (result.code) {
                    case 30001:
                        PhotoDetail photoDetail = new PhotoDetail(data.getJSONObject(0));

                        avatarView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(
                                photoDetail.createUser.avatarUrl, in.srain.cube.util.LocalDisplay.dp2px(50.0F), in.srain.cube.util.LocalDisplay.dp2px(50.0F), 100)));
                        creatorNameView.setText(photoDetail.createUser.nickName);
                        timeView.setText(DateUtils.format2(photoDetail.album.createTime, "MM月dd日 HH:mm"));
                        contentView14.setText(photoDetail.album.desc);
                        UserClickListener userClickListener2 = new UserClickListener(photoDetail.createUser.userId);
                        avatarView.setOnClickListener(userClickListener2);
                        creatorNameView.setOnClickListener(userClickListener2);

                        if (photoDetail.pics.size() > 0) {
                            imageGroup.setVisibility(View.VISIBLE);
                            imageGroup.fillImages(photoDetail.pics, true);
                        } else {
                            imageGroup.setVisibility(View.GONE);
                        }

                        // get comment count and praise count
                        Map<String, String> params2 = new HashMap<>();
                        params2.put("ownerId", resourceId);
                        sendFallbackRequest("/getCommentAndPraiseCount", "/getCommentAndPraiseCount", params2, null, false);

                        sendGetRequest(commentsUrl, "/comments", commentsPaging, false);
                        sendGetRequest(praiseUsersUrl, "/praiseUsers", praiseUsersPaging, false);
                        break;
                    case 20015:
                        addLayoutOverlay(R.layout.content_deleted_view);
                        break;
                    default:
                        showLoadingFailed().setOnClickListener(new RetryClickListener());
                        break;
                }
                fadeOutLoading();
                ptrFrame.refreshComplete();
                break;
            // The header is built by bindScoreDetailHeader, then the same count and list requests
            // follow. The code handling matches the other detail keys.
            case "/match/commentscore/detail":
                switch (result.code) {
                    case 30001:
                        Post post = new Post(data.getJSONObject(0));
                        bindScoreDetailHeader(post);

                        // get comment count and praise count
                        Map<String, String> params3 = new HashMap<>();
                        params3.put("ownerId", resourceId);
                        sendFallbackRequest("/getCommentAndPraiseCount", "/getCommentAndPraiseCount", params3, null, false);

                        sendGetRequest(commentsUrl, "/comments", commentsPaging, false);
                        sendGetRequest(praiseUsersUrl, "/praiseUsers", praiseUsersPaging, false);
                        break;
                    case 20015:
                        addLayoutOverlay(R.layout.content_deleted_view);
                        break;
                    default:
                        showLoadingFailed().setOnClickListener(new RetryClickListener());
                        break;
                }
                fadeOutLoading();
                ptrFrame.refreshComplete();
                break;
        }

    }

    /**
     * For a detail key, ends the loading and refresh states and shows the retry view. For a list
     * key, marks that list as failed and switches the shared footer to retry mode. For /shareInfo,
     * only closes its popup. Other keys are ignored.
     */
    @Override
    public final void onNoNetwork(String url) {
        switch (url) {
            case "/team/topic":
            case "/albumPics":
            case "/match/commentscore/detail":
                fadeOutLoading();
                ptrFrame.refreshComplete();
                showLoadingFailed().setOnClickListener(new RetryClickListener());
                break;
            // loadMoreFinish(true, false) settles the container first, and onLoadError then
            // replaces the text with the retry prompt. commentsLoadFailed lets the comment tab
            // listener show the retry footer again on a later switch.
            case "/comments":
                commentsEmpty = true;
                commentsHasMore = false;
                commentsLoadFailed = true;
                loadMoreContainer.loadMoreFinish(commentsEmpty, commentsHasMore);
                loadMoreFooterView.onLoadError(loadMoreContainer, "网络不可用，点击重试");
                break;
            case "/shareInfo":
                LoadingHelper.dismiss(loadingPopup);
                break;
            case "/praiseUsers":
                praiseUsersEmpty = true;
                praiseUsersHasMore = false;
                praiseUsersLoadFailed = true;
                loadMoreContainer.loadMoreFinish(praiseUsersEmpty, praiseUsersHasMore);
                loadMoreFooterView.onLoadError(loadMoreContainer, "网络不可用，点击重试");
                break;
        }
    }


    /**
     * Binds a score review: avatar, name and publish time, then a text built from link spans for
     * the post's targets, one star per score point and the content with its $$ markers removed.
     * Creator clicks and pictures are set up as in the other detail branches.
     */
    private void bindScoreDetailHeader(Post post) {
        avatarView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(
                post.avatarUrl, in.srain.cube.util.LocalDisplay.dp2px(50.0F), in.srain.cube.util.LocalDisplay.dp2px(50.0F), 100)));
        creatorNameView.setText(post.nickName);
        timeView.setText(DateUtils.format2(post.publishTime, "MM月dd日 HH:mm"));
        String sourceStr = post.content;
        // drop the "$$" markers around the enclosed part
        int firstSign = post.content.indexOf("$$");
        // Only the first and last markers are removed. Example: "ab$$cd$$ef" has them at 2 and 6,
        // giving "ab", "cd" and "ef", so "abcdef". "a$$b$$c$$d" becomes "ab$$cd". With no marker
        // or a single one, both indices are equal and the text is kept as it is.
        int lastSign = post.content.lastIndexOf("$$");
        if (firstSign != lastSign) {
            StringBuilder sb = new StringBuilder();
            String str1 = post.content.substring(0, firstSign);
            String str2 = post.content.substring(firstSign + 2, lastSign);
            String str3 = post.content.substring(lastSign + 2, post.content.length());
            sb.append(str1).append(str2).append(str3);
            // Wrapping in a SpannableString and calling toString gives back the same plain text.
            sourceStr = new SpannableString(sb.toString()).toString();
        }
        // The span builder is used when there is a target or the score is not negative. A score of
        // 0 still takes this path but adds no stars.
        if (post.dsTargets.size() > 0 || post.commentScore >= 0) {
            cn.iwgang.simplifyspan.SimplifySpanBuild sb = new cn.iwgang.simplifyspan.SimplifySpanBuild(context, contentView14);
            if (post.dsTargets.size() > 0) {
                // one clickable link per target, separated by commas
                for (int i = 0; i < post.dsTargets.size(); i++) {
                    // Each target becomes a clickable coloured link labelled with toContent. A tap
                    // builds an intent from the target's type, id and url, and does nothing when
                    // IntentFactory returns null.
                    final DsTarget target = post.dsTargets.get(i);
                    cn.iwgang.simplifyspan.span.ColorTextSpan textSpan = new cn.iwgang.simplifyspan.span.ColorTextSpan(target.toContent, (byte) 0);
                    cn.iwgang.simplifyspan.span.ClickableTextSpan clickableSpan = new cn.iwgang.simplifyspan.span.ClickableTextSpan(new cn.iwgang.simplifyspan.touch.SpanClickListener() {
                        @Override
                        public final void onClick() {
                            Intent intent = IntentFactory.buildIntentForType(context, target.toType, target.toId, target.toUrl);
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                    });
                    clickableSpan.pressBgColor = 0xff93accf;
                    textSpan.clickSpan = clickableSpan;
                    sb.append(textSpan.asLink());
                    // Targets are separated by a full-width comma, and the last one is followed by
                    // a space before the stars and the text.
                    if (i != post.dsTargets.size() - 1) {
                        sb.append("，");
                    } else {
                        sb.append(" ");
                    }
                }
            }
            if (post.commentScore >= 0) {
                // one star icon per score point
                int w = (int) (contentView14.getLineHeight() / 5d * 4d);
                // Star size comes from the line height: w is four fifths of it, and the other size
                // argument is w / 4 * 5 in integer math. Example: a line height of 40 gives w = 32
                // and 8 * 5 = 40; a score of 3 appends three such images.
                for (int i = 0; i < post.commentScore; i++) {
                    sb.append(new cn.iwgang.simplifyspan.span.ImageSpan(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_rating_small_highlight), w / 4 * 5, w));
                }
            }
            // The cleaned content follows the links and stars, and build() produces the spanned
            // text set on contentView14.
            sb.append(sourceStr);
            contentView14.setText(sb.build());
        } else {
            contentView14.setText(sourceStr);
        }
        UserClickListener userClickListener = new UserClickListener(post.userId);
        avatarView.setOnClickListener(userClickListener);
        creatorNameView.setOnClickListener(userClickListener);
        if (post.pics.size() > 0) {
            imageGroup.setVisibility(View.VISIBLE);
            imageGroup.fillImages(post.pics, true);
        } else {
            imageGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Asks whether the current user has praised resourceId; the /isPraiseUser branch of onData
     * updates the button from the reply.
     */
    private void requestPraiseStatus() {
        Map<String, String> params = new HashMap<>();
        params.put("ownerId", resourceId);
        sendFallbackRequest("/isPraiseUser", "/isPraiseUser", params, null, false);
    }

    /**
     * Sets the icon and installs a listener that sends the opposite request. The parameter map is
     * built when this runs; the ownerType is put in at the tap, as the first call comes before
     * the type switch sets it.
     */
    private void updatePraiseButton(boolean praised) {
        final Map<String, String> params = new HashMap<>();
        params.put("ownerId", resourceId);
        if (praised) {
            praiseIcon.setImageResource(R.drawable.ic_topic_praise_highlight);
            praiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (app.loggedIn) {
                        // Cancelling lowers the shown count by one and sends /cancelPraise without
                        // waiting for the reply.
                        --headerInfo.praiseCount;
                        params.put("ownerType", ownerType + "");
                        sendFallbackRequest("/cancelPraise", "/cancelPraise", params, null, false);
                        // Rebinding swaps in the opposite icon and listener, so the button
                        // alternates between the two requests.
                        updatePraiseButton(false);
                        adapter.notifyDataSetChanged();
                    } else {
                        IntentFactory.openLogin(context);
                    }
                }
            });
        } else {
            praiseIcon.setImageResource(R.drawable.ic_topic_praise_normal);
            praiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (app.loggedIn) {
                        // Example: with a count of 5, a tap on the plain icon sends /praise and at
                        // once shows 6 with the highlighted icon; the next tap sends /cancelPraise
                        // and shows 5 again.
                        ++headerInfo.praiseCount;
                        params.put("ownerType", ownerType + "");
                        sendFallbackRequest("/praise", "/praise", params, null, false);
                        updatePraiseButton(true);
                        adapter.notifyDataSetChanged();
                    } else {
                        IntentFactory.openLogin(context);
                    }
                }
            });
        }
    }

    /**
     * Unregisters before the superclass teardown, matching the register in onCreate, so the bus
     * keeps no reference to the finished activity.
     */
    @Override
    protected void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }
}
