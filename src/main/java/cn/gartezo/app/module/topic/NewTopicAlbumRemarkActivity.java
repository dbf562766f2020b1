/*
 * Shows the detail page for a topic, an album or a comment-score post, picked by the intent's
 * "type" extra, with a header block above two tabs that list comments and praises. onCreate sends
 * the detail request, builds the views, pull-to-refresh and pager, and asks for the praise state
 * when logged in. onData routes each response by its url key; a successful detail load chains a
 * /getCommentAndPraiseCount request whose counts feed the tab titles drawn by TabItemView.
 * commentCount and praiseCount are shared by the event handler, the praise button listeners,
 * onData and the tab views. The event bus is registered in onCreate and must be unregistered in
 * onDestroy.
 */
package cn.gartezo.app.module.topic;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseFragmentActivityWithShare;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.CacheCleaner;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.image_group.ImageGroup;
import cn.gartezo.app.common.view.scrollable_layout.ScrollableLayout;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.CommentDraft;
import cn.gartezo.app.model.DsTarget;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.PhotoDetail;
import cn.gartezo.app.model.Post;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.Topic;
import cn.gartezo.app.model.event.CommentChangedEvent;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import in.srain.cube.views.pager.TabPageIndicator;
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

public class NewTopicAlbumRemarkActivity extends BaseFragmentActivityWithShare {

    /**
     * Delivered on the main thread because of ThreadMode.MAIN, so the tab indicator can be
     * refreshed here directly and its titles, built from commentCount, are redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final CommentChangedEvent event) {
        // Each CommentChangedEvent adjusts the comment count by one locally. The next successful
        // /getCommentAndPraiseCount replaces it with the server value.
        if (event.added) {
            commentCount++;
        } else {
            commentCount--;
        }
        tabIndicator.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any request goes out; onDestroy removes the registration, so events
        // stop with the activity.
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        final Intent intent = getIntent();
        resourceId = intent.getStringExtra("resourceId");
        // A missing "type" extra falls back to TOPIC; a value matching none of the three cases
        // sends no detail request and leaves all three url fields null.
        requestType = intent.getIntExtra("type", TOPIC);
        // Each type fixes ownerType (3, 2 or 30), which is later sent as the comment fragment's
        // messageType, the share typeId, the praise ownerType and the CommentDraft owner type. The
        // second argument to requestData is the key that onData and onNoNetwork switch on.
        switch (requestType) {
            case TOPIC:
                ownerType = 3;
                topicUrl = ImageUrl.appendQuery("/team/topic", "topicId", resourceId);
                requestData(topicUrl, "/team/topic");
                break;
            case ALBUM:
                ownerType = 2;
                albumUrl = ImageUrl.appendQuery("/albumPics", "albumId", resourceId);
                requestData(albumUrl, "/albumPics");
                break;
            case COMMENT_SCORE:
                ownerType = 30;
                commentScoreUrl = ImageUrl.appendQuery("/match/commentscore/detail", "ownerId", resourceId);
                requestData(commentScoreUrl, "/match/commentscore/detail");
                break;
        }

        // Sets the title shown while loading; a topic load later replaces it with topic.title,
        // while album and comment-score loads keep it.
        switch (requestType) {
            case TOPIC:
                titleBar.setTitle(R.string.topic);
                break;
            case ALBUM:
                titleBar.setTitle(R.string.album);
                break;
            case COMMENT_SCORE:
                titleBar.setTitle("点评");
                break;
        }
        // Must run before the findViewById calls below, which look up views in this layout.
        inflateContentLayout(R.layout.topic_album_remark_activity);

        ptrFrame = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);

        scrollLayout = (ScrollableLayout) findViewById(R.id.sl_container);

        avatarView = (SimpleDraweeView) findViewById(R.id.sdv_avatar);
        creatorNameView = (TextView) findViewById(R.id.tv_creator_name);
        timeView = (TextView) findViewById(R.id.tv_time);
        contentView = (TextView) findViewById(R.id.tv_content);
        imageGroupStub = (ViewStub) findViewById(R.id.vs_image_group);

        commentButton = (LinearLayout) findViewById(R.id.ll_btn_comment);
        praiseButton = (LinearLayout) findViewById(R.id.ll_btn_praise);
        shareButton = (LinearLayout) findViewById(R.id.ll_btn_share);

        praiseIcon = (ImageView) findViewById(R.id.iv_praise);

        // Created once here and captured by the refresh handler and the page listener, so both
        // work on the same instances the pager shows.
        final StickHeaderCommentListFragment commentFragment = new StickHeaderCommentListFragment();
        final StickHeaderPraiseListFragment praiseFragment = new StickHeaderPraiseListFragment();

        // The -1 and -2 layout params are MATCH_PARENT and WRAP_CONTENT; the header gets 15dp
        // padding above and below.
        final MaterialHeader header = new MaterialHeader(this);
        header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
        header.setPtrFrameLayout(ptrFrame);
        // Pinned content keeps the list in place while the header shows; closing takes 100 ms and
        // the spinner stays at least 600 ms.
        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh reloads the header data and then both lists, so all three requests run
                // together.
                switch (requestType) {
                    case TOPIC:
                        requestData(topicUrl, "/team/topic");
                        break;
                    case ALBUM:
                        requestData(albumUrl, "/albumPics");
                        break;
                    case COMMENT_SCORE:
                        requestData(commentScoreUrl, "/match/commentscore/detail");
                        break;
                }

                // Resetting paging first makes the request fetch the first page again instead of
                // the next one.
                commentFragment.pageParams.reset(); // 刷新评论
                commentFragment.requestGet(commentFragment.commentUrl, "/comments", commentFragment.pageParams, false);

                praiseFragment.pageParams.reset();
                praiseFragment.requestGet(praiseFragment.praiseUrl, "/praiseUsers", praiseFragment.pageParams, false);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                ScrollableLayout scrollLayout = NewTopicAlbumRemarkActivity.this.scrollLayout;
                return scrollLayout.touchOnHeader && scrollLayout.currentY == scrollLayout.minY && scrollLayout.helper.isTop();
            }
        });


        viewPager = (ViewPager) findViewById(R.id.vp_content);
        tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        // Each tab gets its own TabItemView, which renders the title and count for its position.
        tabIndicator.setViewHolderCreator(new TabPageIndicator.ViewHolderCreator() {
            @Override
            public TabPageIndicator.ViewHolderBase createViewHolder() {
                return new TabItemView();
            }
        });

        // The comment fragment gets ownerId and messageType; the praise fragment gets only
        // ownerId.
        final Bundle commentFragmentArguments = new Bundle();
        commentFragmentArguments.putString("ownerId", resourceId); // 请求评论和点赞列表需要
        commentFragmentArguments.putInt("messageType", ownerType); // 请求评论和点赞列表
        commentFragment.setArguments(commentFragmentArguments);
        fragments.add(commentFragment);

        final Bundle praiseFragmentArguments = new Bundle();
        praiseFragmentArguments.putString("ownerId", resourceId);
        praiseFragment.setArguments(praiseFragmentArguments);
        fragments.add(praiseFragment);

        // The adapter serves the fragments list in insertion order, comments at 0 and praises at
        // 1; the page listener and TabItemView.updateView rely on this order.
        viewPager.setAdapter(new TopicPagerAdapter(getSupportFragmentManager()));

        tabIndicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Points the scroll helper at the visible list so nested scrolling and the refresh
                // check use the right fragment.
                switch (position) {
                    case 0: {
                        scrollLayout.getHelper().currentScrollableContainer = commentFragment;
                        break;
                    }
                    case 1: {
                        scrollLayout.getHelper().currentScrollableContainer = praiseFragment;
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        scrollLayout.getHelper().currentScrollableContainer = commentFragment; // 默认滚动commentFragment

        // Starts in the not-praised state; a successful /isPraiseUser response switches it when
        // the user has praised.
        updatePraiseIcon(false);

        // Logged-in users open the comment editor with an empty draft for this resource; others
        // are sent to login.
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyApplication.getInstance().loggedIn) {
                    CommentDraft commentDraft = new CommentDraft(resourceId, ownerType, "", "");
                    IntentFactory.openCommentEdit(context, commentDraft);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.abc_fade_out);
                } else {
                    IntentFactory.openLogin(context);
                }
            }
        });

        // Share content comes from the server; the popup stays until onData or onNoNetwork
        // dismisses it for /shareInfo.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Map<String, String> params = new HashMap<>();
                params.put("id", resourceId);
                params.put("typeId", ownerType + "");
                showPopup("正在获取分享内容");
                requestWithParams("/shareInfo", "/shareInfo", params);
            }
        });

        // Cleared by hideLoading once a detail response or a no-network callback arrives.
        showLoading();

        // The praise state is only asked for when logged in, so a logged-out user always sees the
        // normal icon.
        if (MyApplication.getInstance().loggedIn) {
            Map<String, String> params = new HashMap<>();
            params.put("ownerId", resourceId);
            requestWithParams("/isPraiseUser", "/isPraiseUser", params);
        }
    }

    @Override
    public void onData(String url, ApiResult apiResult, JSONArray data, Paging paging) throws JSONException {
        // result codes: 30001 success, 20015 content deleted
        switch (url) {
            // Codes other than 30001 are ignored and the icon keeps its current state.
            case "/isPraiseUser":
                switch (apiResult.code) {
                    case 30001:
                        // getJSONObject(0) throws JSONException when data is empty, which this
                        // method passes on to its caller.
                        final JSONObject isPraiseUser = data.getJSONObject(0);
                        boolean praised = isPraiseUser.optBoolean("isPraiseUser", false);
                        updatePraiseIcon(praised);
                        break;
                }
                break;
            // Server counts overwrite the local increments and decrements made by the event
            // handler and the praise buttons.
            case "/getCommentAndPraiseCount":
                switch (apiResult.code) {
                    case 30001:
                        final JSONObject commentAndPraiseInfo = data.getJSONObject(0);
                        commentCount = commentAndPraiseInfo.optInt("commentCount", 0);
                        praiseCount = commentAndPraiseInfo.optInt("praiseCount", 0);
                        tabIndicator.notifyDataSetChanged();
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            // On success nothing more is needed because the click listener already changed the
            // icon and count; a failure shows the message and leaves those local changes in place.
            case "/praise":
                switch (apiResult.code) {
                    case 30001:
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            case "/cancelPraise":
                switch (apiResult.code) {
                    case 30001:
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            case "/shareInfo":
                // Dismissed before the code check so the popup closes on success and failure
                // alike.
                dismissPopup();
                switch (apiResult.code) {
                    case 30001:
                        final ShareInfo shareInfo = new ShareInfo(data.getJSONObject(0));
                        share2(null, shareInfo, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
                        break;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }
                break;
            // Success fills the header and chains the count request; 20015 shows the deleted view;
            // any other code shows a failed view whose tap retries. Every code then hides loading
            // and ends the refresh.
            case "/team/topic":
                switch (apiResult.code) {
                    case 30001:
                        final Topic topic = new Topic(data.getJSONObject(0));
                        titleBar.setTitle(topic.title);
                        // The avatar is requested at 50dp by 50dp with quality 100.
                        avatarView.setImageURI(Uri
                                .parse(ImageUrl.resizeImageQuality(topic.creatorUser.avatarUrl,
                                        in.srain.cube.util.LocalDisplay.dp2px(50.0F), in.srain.cube.util.LocalDisplay.dp2px(50.0F), 100)));
                        creatorNameView.setText(topic.creatorUser.nickName);
                        timeView.setText(DateUtils.format2(topic.createTime, "MM月dd日 HH:mm"));
                        contentView.setText(topic.content);
                        final UserProfileClickListener payUserProfileClickListener = new UserProfileClickListener(topic.creatorUser.userId);
                        avatarView.setOnClickListener(payUserProfileClickListener);
                        creatorNameView.setOnClickListener(payUserProfileClickListener);
                        // Making the ViewStub visible inflates its layout, after which
                        // ig_image_group can be found; without images the stub stays hidden.
                        if (topic.topicPics.size() > 0) {
                            imageGroupStub.setVisibility(View.VISIBLE);
                            ImageGroup imageGroup = (ImageGroup) findViewById(R.id.ig_image_group);
                            imageGroup.fillImages(topic.topicPics, true);
                        }

                        final Map<String, String> params = new HashMap<>();
                        params.put("ownerId", resourceId);
                        requestWithParams("/getCommentAndPraiseCount", "/getCommentAndPraiseCount", params);
                        break;
                    case 20015:
                        showContentDeletedView();
                        break;
                    default:
                        showLoadingFailed().setOnClickListener(new RetryClickListener());
                        break;
                }
                hideLoading();
                ptrFrame.refreshComplete();
                break;
            // Same flow as a topic, except the title is not changed, the text comes from the album
            // description and the time from the album's creation time.
            case "/albumPics":
                switch (apiResult.code) {
                    case 30001:
                        final PhotoDetail photoDetail = new PhotoDetail(data.getJSONObject(0));
                        avatarView.setImageURI(Uri
                                .parse(ImageUrl.resizeImageQuality(photoDetail.createUser.avatarUrl,
                                        in.srain.cube.util.LocalDisplay.dp2px(50.0F), in.srain.cube.util.LocalDisplay.dp2px(50.0F), 100)));
                        creatorNameView.setText(photoDetail.createUser.nickName);
                        timeView.setText(DateUtils.format2(photoDetail.album.createTime, "MM月dd日 HH:mm"));
                        contentView.setText(photoDetail.album.desc);
                        final UserProfileClickListener userProfileClickListener = new UserProfileClickListener(photoDetail.createUser.userId);
                        avatarView.setOnClickListener(userProfileClickListener);
                        creatorNameView.setOnClickListener(userProfileClickListener);
                        if (photoDetail.pics.size() > 0) {
                            imageGroupStub.setVisibility(View.VISIBLE);
                            ImageGroup imageGroup = (ImageGroup) findViewById(R.id.ig_image_group);
                            imageGroup.fillImages(photoDetail.pics, true);
                        }
                        final Map<String, String> params = new HashMap<>();
                        params.put("ownerId", resourceId);
                        requestWithParams("/getCommentAndPraiseCount", "/getCommentAndPraiseCount", params);
                        break;
                    case 20015:
                        showContentDeletedView();
                        break;
                    default:
                        showLoadingFailed().setOnClickListener(new RetryClickListener());
                        break;
                }
                hideLoading();
                ptrFrame.refreshComplete();
                break;
            // The header here is built by showCommentScoreDetail; the remaining steps match the
            // topic case.
            case "/match/commentscore/detail":
                switch (apiResult.code) {
                    case 30001:
                        final Post post = new Post(data.getJSONObject(0));
                        showCommentScoreDetail(post);
                        Map<String, String> params = new HashMap<>();
                        params.put("ownerId", resourceId);
                        requestWithParams("/getCommentAndPraiseCount", "/getCommentAndPraiseCount", params);
                        break;
                    case 20015:
                        showContentDeletedView();
                        break;
                    default:
                        showLoadingFailed().setOnClickListener(new RetryClickListener());
                        break;
                }
                hideLoading();
                ptrFrame.refreshComplete();
                break;
        }
    }

    @Override
    public void onNoNetwork(String url) {
        switch (url) {
            case "/shareInfo":
                dismissPopup();
                break;
            case "/team/topic":
            case "/albumPics":
            case "/match/commentscore/detail":
                hideLoading();
                ptrFrame.refreshComplete();
                showLoadingFailed().setOnClickListener(new RetryClickListener());
                break;
            default:
                break;
        }
    }

    /**
     * Fills the header for a comment-score post: link spans for its targets, one star image per
     * score point, then the text with its "$$" markers removed.
     */
    private void showCommentScoreDetail(final Post post) {
        avatarView.setImageURI(Uri
                .parse(ImageUrl.resizeImageQuality(post.avatarUrl,
                        in.srain.cube.util.LocalDisplay.dp2px(50.0F), in.srain.cube.util.LocalDisplay.dp2px(50.0F), 100)));
        creatorNameView.setText(post.nickName);
        timeView.setText(DateUtils.format2(post.publishTime, "MM月dd日 HH:mm"));

        // strip the "$$" markers around the mentioned part
        String text = post.content;
        // Example: "ab$$cd$$ef" gives start 2 and end 6, so the pieces "ab", "cd" and "ef" join to
        // "abcdef". With zero markers or one marker start equals end and the text stays as it is;
        // with three markers only the first and last are removed.
        int start = text.indexOf("$$");
        int end = text.lastIndexOf("$$");
        if (start != end) {
            String sub1 = text.substring(0, start);
            String sub2 = text.substring(start + 2, end);
            String sub3 = text.substring(end + 2, text.length());
            // The result is turned straight back into a plain String, so no span from this step
            // reaches the view.
            SpannableString spannableString = new SpannableString(sub1 + sub2 + sub3);
            text = spannableString.toString();
        }

        // The span builder is used only when there are targets or a score of zero or more;
        // otherwise the view shows plain text.
        if (post.dsTargets.size() > 0 || post.commentScore >= 0) {
            cn.iwgang.simplifyspan.SimplifySpanBuild spanBuilder = new cn.iwgang.simplifyspan.SimplifySpanBuild(context, contentView);
            if (post.dsTargets.size() > 0) {
                for (int i = 0; i < post.dsTargets.size(); i++) {
                    final DsTarget target = post.dsTargets.get(i);
                    // Each target's toContent becomes a colored link; a tap builds an intent from
                    // the target's type, id and url, and a null intent does nothing.
                    cn.iwgang.simplifyspan.span.ColorTextSpan colorTextSpan = new cn.iwgang.simplifyspan.span.ColorTextSpan(target.toContent, (byte) 0);
                    cn.iwgang.simplifyspan.span.ClickableTextSpan clickSpan = new cn.iwgang.simplifyspan.span.ClickableTextSpan(new cn.iwgang.simplifyspan.touch.SpanClickListener() {
                        @Override
                        public void onClick() {
                            Intent intent = IntentFactory.buildIntentForType(context, target.toType, target.toId, target.toUrl);
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                    });
                    clickSpan.pressBgColor = -7099185;
                    colorTextSpan.clickSpan = clickSpan;
                    spanBuilder.append(colorTextSpan.asLink());
                    // Targets are separated by a full-width comma, and a space follows the last
                    // one before the stars or text.
                    if (i != post.dsTargets.size() - 1) {
                        spanBuilder.append("，");
                    } else {
                        spanBuilder.append(" ");
                    }
                }
            }
            if (post.commentScore >= 0) {
                // Stars are four fifths of a line high and five fourths as wide, e.g. line height
                // 50 gives 40 high and 50 wide. Their count equals commentScore, so a score of 0
                // draws none.
                int sizeToDraw = (int) (contentView.getLineHeight() / 5.0 * 4);
                for (int i = 0; i < post.commentScore; i++) {
                    spanBuilder.append(new cn.iwgang.simplifyspan.span.ImageSpan(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rating_small_highlight),
                            sizeToDraw / 4 * 5, sizeToDraw));
                }
            }
            // The text always follows the target links and stars.
            spanBuilder.append(text);
            contentView.setText(spanBuilder.build());
        } else {
            contentView.setText(text);
        }

        final UserProfileClickListener payUserProfileClickListener = new UserProfileClickListener(post.userId);
        avatarView.setOnClickListener(payUserProfileClickListener);
        creatorNameView.setOnClickListener(payUserProfileClickListener);
        if (post.pics.size() > 0) {
            imageGroupStub.setVisibility(View.VISIBLE);
            ImageGroup imageGroup = (ImageGroup) findViewById(R.id.ig_image_group);
            imageGroup.fillImages(post.pics, true);
        }
    }

    /**
     * Sets the icon for the given state and installs a listener that toggles it. A click changes
     * praiseCount at once, sends /praise or /cancelPraise, and calls this method again with the
     * opposite state so the next click does the reverse.
     */
    private void updatePraiseIcon(boolean praised) {
        // Built once per call and captured by the listener, so every click on this listener sends
        // the same ownerId and ownerType.
        final Map<String, String> params = new HashMap<>();
        params.put("ownerId", resourceId);
        params.put("ownerType", ownerType + "");
        if (praised) {
            praiseIcon.setImageResource(R.drawable.ic_topic_praise_highlight);
            praiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MyApplication.getInstance().loggedIn) {
                        praiseCount--;
                        requestWithParams("/cancelPraise", "/cancelPraise", params);
                        updatePraiseIcon(false);
                        tabIndicator.notifyDataSetChanged();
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
                    if (MyApplication.getInstance().loggedIn) {
                        praiseCount++;
                        requestWithParams("/praise", "/praise", params);
                        updatePraiseIcon(true);
                        tabIndicator.notifyDataSetChanged();
                    } else {
                        IntentFactory.openLogin(context);
                    }
                }
            });
        }
    }

    /**
     * Unregisters the bus registered in onCreate so no further CommentChangedEvents reach this
     * activity.
     */
    @Override
    protected void onDestroy() {
        eventBus.unregister(this);
        CacheCleaner.clean();
        super.onDestroy();
    }


    /**
     * Opens UserPageActivity for the captured user id; one instance is shared by the avatar and
     * the name.
     */
    private final class UserProfileClickListener implements View.OnClickListener {

        private String userId;

        public UserProfileClickListener(String userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, UserPageActivity.class);
            intent.putExtra("userId", userId);
            context.startActivity(intent);
        }
    }

    /**
     * Shows loading again and resends only the detail request for the current type; the count
     * request follows from a successful response.
     */
    private final class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showLoading();
            switch (requestType) {
                case TOPIC:
                    requestData(topicUrl, "/team/topic");
                    break;
                case ALBUM:
                    requestData(albumUrl, "/albumPics");
                    break;
                case COMMENT_SCORE:
                    requestData(commentScoreUrl, "/match/commentscore/detail");
                    break;
            }
        }
    }

    /**
     * Serves the activity's fragments list; the count is the size of that list.
     */
    private final class TopicPagerAdapter extends FragmentPagerAdapter {

        private TopicPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Renders one tab: title plus count, and an orange title with a visible underline when
     * selected.
     */
    final class TabItemView extends TabPageIndicator.ViewHolderBase {
        private TextView titleView;
        private View selectedIndicator;

        private final int selectedColor = Color.parseColor("#ff8902");
        private final int unselectedColor = Color.parseColor("#030303");

        public View createView(LayoutInflater inflater, int position) {
            View view = inflater.inflate(R.layout.match_index_tab_item, null);
            // Each tab is half the screen wide, so the two tabs fill the width.
            view.setLayoutParams(new ViewGroup.LayoutParams(in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView = (TextView) view.findViewById(R.id.tv_item_title);
            selectedIndicator = view.findViewById(R.id.tv_item_selected);
            return view;
        }

        public void updateView(int position, boolean selected) {
            switch (position) {
                case 0:
                    // Zero hides the number, e.g. commentCount 3 shows "评论 3" and 0 shows "评论".
                    titleView.setText(commentCount == 0 ? "评论" : ("评论 " + commentCount));
                    break;
                case 1:
                    titleView.setText(praiseCount == 0 ? "点赞" : ("点赞 " + praiseCount));
                    break;
            }
            if (selected) {
                titleView.setTextColor(selectedColor);
                selectedIndicator.setVisibility(View.VISIBLE);
            } else {
                titleView.setTextColor(unselectedColor);
                selectedIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    private SimpleDraweeView avatarView;

    private TextView creatorNameView;

    private TextView timeView;

    private TextView contentView;

    private ViewStub imageGroupStub;

    /**
     * Changed locally by comment events and the praise buttons, and replaced by server values from
     * /getCommentAndPraiseCount.
     */
    private int commentCount = 0;

    private int praiseCount = 0;

    private LinearLayout commentButton;

    private LinearLayout praiseButton;

    private LinearLayout shareButton;

    private ImageView praiseIcon;

    private TabPageIndicator tabIndicator;

    private ViewPager viewPager;

    /**
     * Order fixes the tab positions: comment fragment first, praise fragment second.
     */
    private List<Fragment> fragments = new ArrayList<>();

    private EventBus eventBus;

    private PtrFrameLayout ptrFrame;

    ScrollableLayout scrollLayout;

    /**
     * Set from requestType in onCreate and sent as the owner type in comment, praise and share
     * requests.
     */
    int ownerType;

    String topicUrl;
    String albumUrl;
    String commentScoreUrl;

    /**
     * Taken from the intent and used as the id in every request this page sends.
     */
    String resourceId;
    /**
     * One of TOPIC, ALBUM or COMMENT_SCORE; the refresh handler and retry listener switch on it to
     * resend the right detail request.
     */
    int requestType = TOPIC;
    private static final int TOPIC = 1;
    private static final int ALBUM = 2;
    private static final int COMMENT_SCORE = 3;
}
