/*
 * Shows one topic's page: a team or creator header, the content text, its pictures, praise and
 * comment counts, and a title-bar menu for sharing, the praise list and the comment list. onCreate
 * reads the topic id, then sends a counts request and a cached topic request. Replies come back by
 * tag into onData, which fills the views, and network failures go to onNoNetwork. The praiseCount
 * and commentCount fields are changed by server replies, by local clicks and by EventBus events.
 * They are mirrored into the text views and into the RightMenuPopup once it exists.
 */
package cn.gartezo.app.module.topic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.GridViewInScrollView;
import cn.gartezo.app.common.view.RightMenuListener;
import cn.gartezo.app.common.view.RightMenuPopup;
import cn.gartezo.app.common.view.nine_grid_view.TouchFilterDraweeView;
import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.CommentDraft;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.Team;
import cn.gartezo.app.model.Topic;
import cn.gartezo.app.model.UserProfile;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.model.event.CommentCountChangedEvent;
import cn.gartezo.app.model.event.PraiseChangedEvent;
import cn.gartezo.app.module.dynamic_state.PraiseListActivity;
import cn.gartezo.app.module.image.AlbumImageBrowseActivity;
import cn.gartezo.app.module.image.PicsAdapter;
import cn.gartezo.app.module.team.TeamActivity;
import cn.gartezo.app.module.user.UserPageActivity;

import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import in.srain.cube.image.CubeImageView;
import in.srain.cube.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the RightMenuListener for the popup, so the menu's share, praise and comment entries call
 * back into onShareClick, onPraiseClick and onCommentClick.
 */
public class TeamTopicActivity extends BaseActivityWithShare implements RightMenuListener {

    MyApplication app;
    private EventBus eventBus;

    private ImageLoader imageLoader;
    private RightMenuPopup topicMenu;

    private ScrollView scrollView;

    private ExpandableTextView contentText;

    private LinearLayout functionPanel;

    private ImageView praiseIcon;
    private TextView praiseCountText;
    private TextView commentCountText;

    private LinearLayout praiseButton;
    private LinearLayout commentButton;
    private TextView contentTextView;

    private TouchFilterDraweeView avatar;
    private TextView nameText;
    private TextView publishTimeText;

    private TextView creatorNameText;

    private LinearLayout picPanel;

    /**
     * Read from the "topicId" intent extra. It is the owner id for every request and the filter
     * for incoming events; if the extra is absent it is null, and no event then matches it.
     */
    String topicId;

    /**
     * Set only when the topic request succeeds; the picture click handlers read its picture list
     * when they are clicked.
     */
    Topic topic;

    /**
     * Both stay at zero until /getCommentAndPraiseCount succeeds, which overwrites them. Events
     * that arrive earlier only adjust the zeros, and the server values then replace them.
     */
    private int praiseCount = 0;
    private int commentCount = 0;

    /**
     * "/team/topic" with the topicId query appended, used both as the request URL and as its tag.
     * Every callback compares the tag against it first, because the other tags are plain paths.
     */
    private String topicRequestKey;

    private TextView simpleContentText;

    @Override
    public final String getPageName() {
        return "TeamTopicActivity";
    }

    /**
     * Any LoginSucceededEvent re-queries this user's praise state from the server, rather than changing the
     * count locally.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginSucceededEvent eventPraise) {
        loadPraiseState();
    }

    /**
     * Only the count is adjusted here; updatePraiseState changes just the icon, colour, enabled
     * state and click handler. For example, a count of 5 and a praised event give 6 and the
     * highlighted icon.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PraiseChangedEvent eventPraise) {
        // Events for other topics are ignored. The event's ownerId must be non-null, since equals is
        // called on it.
        if (eventPraise.ownerId.equals(topicId)) {
            if (eventPraise.praised) {
                praiseCount++;
                updatePraiseState(true);
            } else {
                praiseCount--;
                updatePraiseState(false);
            }

            praiseCountText.setText(praiseCount + "");
            if (topicMenu != null) {
                topicMenu.setLikeCount(praiseCount);
            }
        }
    }

    /**
     * Unlike praise, a comment change touches only the count, never a button, so counts of 3 then
     * added give 4 in both the text view and the menu.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CommentCountChangedEvent eventComment) {
        if (eventComment.ownerId.equals(topicId)) {
            if (eventComment.added) {
                commentCount++;
            } else {
                commentCount--;
            }

            commentCountText.setText(commentCount + "");
            if (topicMenu != null) {
                topicMenu.setCommentCount(commentCount);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = MyApplication.getInstance();
        eventBus = EventBus.getDefault();
        eventBus.register(this);

        // Must be read before any request below, since each one puts it into its parameters.
        topicId = getIntent().getStringExtra("topicId");

        View contentView = View.inflate(context, R.layout.team_topic, null);
        setContentLayout(contentView);

        scrollView = (ScrollView) contentView.findViewById(R.id.sv_panel);
        contentText = (ExpandableTextView) contentView.findViewById(R.id.etv_topic_content);
        functionPanel = (LinearLayout) contentView.findViewById(R.id.ll_function_btn_panel);
        praiseIcon = (ImageView) contentView.findViewById(R.id.iv_praise);
        praiseCountText = (TextView) contentView.findViewById(R.id.tv_praise_num);
        commentCountText = (TextView) contentView.findViewById(R.id.tv_comment_num);

        praiseButton = (LinearLayout) contentView.findViewById(R.id.ll_btn_praise);
        commentButton = (LinearLayout) contentView.findViewById(R.id.ll_btn_comment);
        contentTextView = (TextView) contentView.findViewById(R.id.tv_content);
        avatar = (TouchFilterDraweeView) contentView.findViewById(R.id.iv_avatar);
        nameText = (TextView) contentView.findViewById(R.id.tv_name);
        publishTimeText = (TextView) contentView.findViewById(R.id.tv_publish_time);
        creatorNameText = (TextView) contentView.findViewById(R.id.tv_creator_name);
        picPanel = (LinearLayout) contentView.findViewById(R.id.ll_pic_panel);
        simpleContentText = (TextView) contentView.findViewById(R.id.tv_simple_content);

        Map<String, String> params = new HashMap<>();
        params.put("ownerId", topicId);
        // The path doubles as the tag, so onData's switch on "/getCommentAndPraiseCount" handles
        // the reply. That reply builds the menu and, when logged in, starts the praise-state
        // lookup.
        sendPostRequest("/getCommentAndPraiseCount", "/getCommentAndPraiseCount", params, null, false);

        // A logged-in user gets a disabled button until /isPraiseUser answers and
        // updatePraiseState enables it. A guest's tap opens login instead, and a later
        // LoginSucceededEvent starts that same lookup.
        if (app.loggedIn) {
            praiseButton.setEnabled(false);
        } else {
            praiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentFactory.openLogin(context);
                }
            });
        }

        contentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.loggedIn) {
                    // Owner type 3 is the same value sent as ownerType, as typeId for sharing and
                    // to the comment list, so drafts, praises and comments attach to this topic.
                    CommentDraft draft = new CommentDraft(topicId, 3, "", "");
                    IntentFactory.openCommentEdit(context, draft);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.abc_fade_out);
                } else {
                    IntentFactory.openLogin(context);
                }

            }
        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentFactory.openCommentList(context, topicId, 3);
                overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
            }
        });

        showLoading();
        topicRequestKey = ImageUrl.appendQuery("/team/topic", "topicId", topicId);
        // The topic is requested through the cache path first; onCacheLoaded then sends the
        // network GET under the same key.
        sendRequest(topicRequestKey, null, null, 300);
    }


    @Override
    public final void onCacheLoaded(String tag, boolean isUpToDate) {
        // isUpToDate is ignored, so a fresh GET always follows the cache step. ReloadListener
        // relies on this by calling the method directly to retry.
        if (tag.equals(topicRequestKey)) {
            sendGetRequest(topicRequestKey, topicRequestKey, null, false);
        }

    }

    @Override
    public final void onData(String tag, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        // The loading view fades on every reply for this tag. Code 20015 overlays a
        // deleted-content view, 30001 fills the page, and any other code shows the failure view
        // with a retry listener.
        if (tag.equals(topicRequestKey)) {
            fadeOutLoading();
            switch (result.code) {
                case 20015:
                    addLayoutOverlay(R.layout.content_deleted_view);
                    break;
                case 30001:
                    // Only the first element of the data array is read as the topic.
                    topic = new Topic(data.getJSONObject(0));
                    titleBar.setTitle(topic.title);

                    // With pictures, the content goes into the expandable view; without them, into
                    // the plain text view. Exactly one of the two is left visible.
                    if (topic.topicPics.size() > 0) {
                        contentText.setText(topic.content);
                        contentText.setVisibility(View.VISIBLE);
                        simpleContentText.setVisibility(View.GONE);
                    } else {
                        simpleContentText.setText(topic.content);
                        contentText.setVisibility(View.GONE);
                        simpleContentText.setVisibility(View.VISIBLE);
                    }

                    // With a team, the header shows the team name and a 50dp square crop of its
                    // avatar, and the creator line is shown with a label prefix. Without a team,
                    // the creator's name and resized avatar fill the header, and the creator line
                    // is left as the layout has it.
                    if (topic.team != null) {
                        nameText.setText(topic.team.nameZh);
                        creatorNameText.setVisibility(View.VISIBLE);
                        creatorNameText.setText("发布者：" + topic.creatorName);
                        AlbumPic teamIcon = topic.team.avatar;
                        avatar.setImageURI(Uri.parse(ImageUrl.cropImage(teamIcon.imagesDomain, teamIcon.picName,
                                in.srain.cube.util.LocalDisplay.dp2px(50.0F), in.srain.cube.util.LocalDisplay.dp2px(50.0F))));
                    } else {
                        nameText.setText(topic.creatorName);
                        avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(topic.creatorUser.avatarUrl,
                                in.srain.cube.util.LocalDisplay.dp2px(50.0F), in.srain.cube.util.LocalDisplay.dp2px(50.0F), 100)));
                    }

                    // Formats the update time, not a creation time, as month, day and 24-hour
                    // time.
                    publishTimeText.setText(DateUtils.format2(topic.updateTime, "MM月dd日 HH:mm"));
                    // Up to three pictures are stacked at full width, more go into a grid
                    if (topic.topicPics.size() > 0) {
                        // One to three pictures are each added as a full-width CubeImageView. The
                        // loader created here is the only one the activity keeps, so onStop and
                        // onDestroy act on it only for this branch.
                        if (topic.topicPics.size() <= 3) {
                            imageLoader = in.srain.cube.image.ImageLoaderFactory.create(context);
                            in.srain.cube.image.impl.DefaultImageLoadHandler config = new in.srain.cube.image.impl.DefaultImageLoadHandler(context);
                            config.setResizeImageViewAfterLoad(true);
                            imageLoader.setImageLoadHandler(config);
                            // Screen width minus 20 px matches the 10 px left and right margins
                            // below. Height divides before it multiplies, so a 1080 px screen
                            // gives width 1060, then 1060 / 3 = 353, then 706.
                            final int width = in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS - 20;
                            int height = width / 3 * 2;
                            for (final AlbumPic item : topic.topicPics) {
                                final CubeImageView itemView = new CubeImageView(context);
                                itemView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                                params.setMargins(10, 0, 10, 10);
                                itemView.setLayoutParams(params);
                                picPanel.addView(itemView);
                                itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ArrayList<String> images = new ArrayList<>();
                                        for (AlbumPic pic : topic.topicPics) {
                                            // Each browser URL is the domain and picture name
                                            // joined directly, with no resizing, unlike the scaled
                                            // URL loaded into the list.
                                            images.add(pic.imagesDomain + pic.picName);
                                        }
                                        Intent intent = new Intent(context, AlbumImageBrowseActivity.class);
                                        intent.putExtra("extra_images", images);
                                        // The browser opens at this picture's position in the
                                        // topic's list, found by searching the list at click time.
                                        intent.putExtra("extra_index", topic.topicPics.indexOf(item));
                                        startActivity(intent);
                                    }
                                });
                                itemView.loadImage(
                                        imageLoader,
                                        ImageUrl.scaleToWidth(item.imagesDomain, item.picName,
                                                width));
                            }
                        } else {
                            // Four or more pictures go into a three-column grid with 5dp spacing
                            // and padding. PicsAdapter draws the cells, and a cell's position is
                            // passed straight to the browser as the start index.
                            final int padding = in.srain.cube.util.LocalDisplay.dp2px(5.0F);

                            GridViewInScrollView view = new GridViewInScrollView(context);
                            view.setHorizontalSpacing(padding);
                            view.setVerticalSpacing(padding);
                            view.setGravity(Gravity.CENTER);
                            view.setNumColumns(3);
                            view.setPadding(padding, padding, padding, padding);
                            view.setFocusable(false);
                            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                            picPanel.addView(view);

                            view.setAdapter(new PicsAdapter(context, topic.topicPics));
                            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    ArrayList<String> images = new ArrayList<>();
                                    for (AlbumPic pic : topic.topicPics) {
                                        images.add(pic.imagesDomain + pic.picName);
                                    }
                                    Intent intent = new Intent(context, AlbumImageBrowseActivity.class);
                                    intent.putExtra("extra_images", images);
                                    intent.putExtra("extra_index", position);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                    // The header name and avatar open the team when there is one, else the
                    // creator. The creator line always opens the user, since it is given a null
                    // team.
                    nameText.setOnClickListener(new OpenTeamOrUserListener(topic.team, topic.creatorUser));
                    avatar.setOnClickListener(new OpenTeamOrUserListener(topic.team, topic.creatorUser));
                    creatorNameText.setOnClickListener(new OpenTeamOrUserListener(null, topic.creatorUser));
                    break;
                default:
                    // The retry listener calls showLoading and onCacheLoaded again, which repeats
                    // only the network GET.
                    showLoadingFailed().setOnClickListener(new ReloadListener());
                    break;

            }
        } else {
            switch (tag) {
                case "/getCommentAndPraiseCount":
                    switch (result.code) {
                        case 30001:
                            JSONObject item = data.getJSONObject(0);

                            // Missing fields count as zero.
                            praiseCount = item.optInt("praiseCount", 0);
                            commentCount = item.optInt("commentCount", 0);

                            praiseCountText.setText("" + praiseCount);
                            commentCountText.setText("" + commentCount);

                            // The menu is created only here, so the null checks in the event
                            // handlers skip the menu until the counts arrive. The title-bar menu
                            // button is also added only then.
                            topicMenu = new RightMenuPopup(context, this, praiseCount, commentCount);

                            titleBar.setRightImageBtn(R.drawable.btn_menu);
                            titleBar.setOnRightImageBtnClickedListener(new CustomTitleBar.RightImageBtnClickedListener() {
                                @Override
                                public void onRightImageBtnClicked(View v) {
                                    topicMenu.show(v);
                                }
                            });

                            // The praise lookup waits for the counts, so updatePraiseState never
                            // runs before praiseCount holds the server value.
                            if (this.app.loggedIn) {
                                loadPraiseState();
                            }
                            break;
                        default:
                            ToastUtils.showShortToast(result.message);
                            break;
                    }
                    break;
                // The count was already changed locally when the button was clicked; this reply
                // only copies it into the menu. The result code is not checked here.
                case "/praise":
                    if (topicMenu != null) {
                        topicMenu.setLikeCount(praiseCount);
                    }
                    break;
                case "/cancelPraise":
                    if (topicMenu != null) {
                        topicMenu.setLikeCount(praiseCount);
                    }
                    break;
                case "/isPraiseUser":
                    switch (result.code) {
                        case 30001:
                            // A missing flag counts as not praised. Any code other than 30001
                            // leaves the button disabled, as loadPraiseState left it.
                            updatePraiseState(data.getJSONObject(0).optBoolean("isPraiseUser", false));
                            break;
                        default:
                            break;
                    }
                    break;
                case "/shareInfo":
                    // The share popup is dismissed on any reply. A failure shows a retry toast,
                    // and success opens the share panel for the four listed platforms.
                    LoadingHelper.dismiss(loadingPopup);
                    switch (result.code) {
                        case 30001:
                            ShareInfo shareInfo = new ShareInfo(data.getJSONObject(0));
                            shareContent(
                                    null,
                                    shareInfo,
                                    SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
                            break;
                        default:
                            ToastUtils.showShortToast("获取分享信息失败，请重试");
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public final void onNoNetwork(String tag) {
        // The topic tag shows the failure view with retry, and the share tag only dismisses its
        // popup. Every other tag is ignored, so a disabled praise button stays disabled.
        if (tag.equals(topicRequestKey)) {
            showLoadingFailed().setOnClickListener(new ReloadListener());
        } else {
            switch (tag) {
                case "/shareInfo":
                    LoadingHelper.dismiss(loadingPopup);
                    break;
            }
        }
    }

    /**
     * Enables the button and binds one handler for the opposite action; each click changes the
     * count, sends the request and calls this method again to flip the binding. The count changes
     * right away, before any reply, so 7 becomes 8 on a praise tap. The params map is built once
     * per call and shared by that handler's clicks.
     */
    private void updatePraiseState(boolean isPraiseUser) {
        praiseButton.setEnabled(true);
        final Map<String, String> params = new HashMap<>();
        params.put("ownerId", topicId);
        params.put("ownerType", "3");
        if (isPraiseUser) {
            praiseIcon.setImageResource(R.drawable.ic_praise_large_highlight);
            praiseCountText.setTextColor(getResources().getColor(R.color.theme_color));
            praiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    praiseCountText.setText("" + (--praiseCount));
                    sendPostRequest("/cancelPraise", "/cancelPraise", params, null, false);
                    updatePraiseState(false);
                }
            });
        } else {
            praiseIcon.setImageResource(R.drawable.ic_praise_large);
            praiseCountText.setTextColor(getResources().getColor(R.color.general_text_color_666666));
            praiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping to praise plays a 500 ms pop on the button: fading in from 0.2 alpha
                    // while shrinking from 1.5x to normal size around its centre.
                    Animation alphaAnimation = new AlphaAnimation(0.2F, 1.0F);
                    alphaAnimation.setInterpolator(new AccelerateInterpolator());
                    ScaleAnimation sam1 = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    final AnimationSet set1 = new AnimationSet(true);
                    set1.addAnimation(alphaAnimation);
                    set1.addAnimation(sam1);
                    set1.setDuration(500);
                    v.startAnimation(set1);
                    praiseCountText.setText("" + (++praiseCount));
                    sendPostRequest("/praise", "/praise", params, null, false);
                    updatePraiseState(true);
                }
            });
        }
    }

    /**
     * Disables the button so it cannot be tapped before the current praise state is known; only a
     * 30001 reply to /isPraiseUser turns it back on.
     */
    private void loadPraiseState() {
        praiseButton.setEnabled(false);
        Map<String, String> params = new HashMap<>();
        params.put("ownerId", topicId);
        sendPostRequest("/isPraiseUser", "/isPraiseUser", params, null, false);
    }

    /**
     * The "3" type id matches the topic owner type used elsewhere. The popup shown here is
     * dismissed by either the /shareInfo reply in onData or onNoNetwork.
     */
    @Override
    public final void onShareClick() {
        Map<String, String> params = new HashMap<>();
        params.put("id", topicId);
        params.put("typeId", "3");
        showLoadingPopup("正在获取分享内容", false);
        sendPostRequest("/shareInfo", "/shareInfo", params, null, false);
    }

    /**
     * Here the owner type goes as an int extra, while the request parameters carry it as the
     * string "3".
     */
    @Override
    public final void onPraiseClick() {
        Intent intent = new Intent(this.context, PraiseListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ownerId", this.topicId);
        intent.putExtra("ownerType", 3);
        startActivity(intent);
    }

    @Override
    public final void onCommentClick() {
        IntentFactory.openCommentList(context, topicId, 3);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
    }

    /**
     * Prefers the team: with a non-null team it opens TeamActivity, otherwise it opens the user's
     * page, reading the user's id, so a null team needs a non-null user.
     */
    private final class OpenTeamOrUserListener implements View.OnClickListener {
        private UserProfile user;
        private Team team;

        public OpenTeamOrUserListener(Team team, UserProfile user) {
            this.team = team;
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            if (team != null) {
                Intent intent = new Intent(context, TeamActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("teamId", team.teamId);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, UserPageActivity.class);
                intent.putExtra("userId", user.userId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }

    }

    /**
     * Retries the topic load by showing the loading view and reusing onCacheLoaded, which sends
     * the GET without touching the cache.
     */
    private final class ReloadListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showLoading();
            onCacheLoaded(topicRequestKey, false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The loader exists only when the one-to-three-picture branch ran, hence the null check.
        if (imageLoader != null) {
            imageLoader.stopWork();
        }
    }

    @Override
    protected void onDestroy() {
        if (imageLoader != null) {
            imageLoader.destroy();
        }
        // Unregistering here balances the register in onCreate; events posted after this no longer
        // reach the views.
        eventBus.unregister(this);
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

}
