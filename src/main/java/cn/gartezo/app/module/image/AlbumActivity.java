/*
 * Shows one album's pictures in a pull-to-refresh grid, together with the publisher header, praise
 * and comment counters, and a title-bar menu for sharing, the praise list and comments. onCreate
 * requests the album URL, and the base-class callbacks onCacheLoaded, onData and onNoNetwork
 * dispatch on the request URL. The first successful album reply builds the header and wires the
 * buttons once, guarded by initialized, and then asks for the counts. The counts reply creates
 * shareMenu, and the EventBus handlers treat a non-null shareMenu as proof that the counts are
 * loaded. A praise tap changes praiseCount locally before sending "/praise" or "/cancelPraise".
 */
package cn.gartezo.app.module.image;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.TextView;

import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.RightMenuListener;
import cn.gartezo.app.common.view.RightMenuPopup;
import cn.gartezo.app.common.view.nine_grid_view.TouchFilterDraweeView;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.CommentDraft;
import cn.gartezo.app.model.PhotoDetail;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.Team;
import cn.gartezo.app.model.UserProfile;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.model.event.CommentCountChangedEvent;
import cn.gartezo.app.model.event.PraiseChangedEvent;
import cn.gartezo.app.module.dynamic_state.PraiseListActivity;
import cn.gartezo.app.module.team.TeamActivity;
import cn.gartezo.app.module.user.UserPageActivity;

import com.umeng.socialize.bean.SHARE_MEDIA;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;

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

public class AlbumActivity extends BaseActivityWithShare implements RightMenuListener {

    /**
     * Used here only for its loggedIn flag, which decides between the praise and comment actions
     * and opening the login screen.
     */
    MyApplication app;
    private EventBus eventBus;
    Album album;

    /**
     * Set on the first album reply with code 30001; it stops view lookups, listeners and the
     * counts request from repeating on every pull-to-refresh, and tells onNoNetwork whether to
     * show the failure view.
     */
    private boolean initialized = false;
    private CustomTitleBar albumTitleBar;

    private GridView imageGrid;
    private PicsAdapter imageAdapter;

    private View albumLayout;
    private LinearLayout functionPanel;
    private ImageView praiseIcon;
    private TextView praiseCountView;
    private TextView commentCountView;
    private LinearLayout praiseButton;
    private LinearLayout commentButton;

    private TouchFilterDraweeView avatarView;
    private TextView nameView;
    private TextView publishTimeView;
    private TextView creatorNameView;
    private TextView contentText;

    /**
     * Stays null until "/getCommentAndPraiseCount" succeeds; the event handlers and the praise
     * replies skip their work while it is null.
     */
    private RightMenuPopup shareMenu;

    private PtrFrameLayout refreshLayout;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginSucceededEvent event) {
        // After a login elsewhere, asks the server again whether this user has praised the album,
        // so the button reflects the new account.
        checkPraiseStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PraiseChangedEvent event) {
        // Events for other owners are ignored, and so is any event that arrives before the counts
        // load, since the reply would overwrite the counters anyway.
        if (shareMenu != null && event.ownerId.equals(album.id)) {
            if (event.praised) {
                // For example, a count of 5 with praised=true becomes 6 and the button turns
                // highlighted; praised=false turns 5 into 4 and restores the normal icon.
                praiseCount++;
                updatePraiseState(true);
            } else {
                praiseCount--;
                updatePraiseState(false);
            }
            praiseCountView.setText(praiseCount + "");
            shareMenu.setLikeCount(praiseCount);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final CommentCountChangedEvent event) {
        if (shareMenu != null && event.ownerId.equals(album.id)) {
            if (event.added) {
                commentCount++;
            } else {
                commentCount--;
            }
            commentCountView.setText(commentCount + "");
            shareMenu.setCommentCount(commentCount);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = MyApplication.getInstance();
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        // The caller must pass the Album as the serializable extra "album"; its id keys every
        // request and every event filter below.
        album = (Album) getIntent().getSerializableExtra("album");
        albumTitleBar = titleBar;

        // albumUrl is both the request URL and the key that the callbacks compare against, so the
        // same string must be used when sending and matching.
        albumUrl = ImageUrl.appendQuery("/albumPics", "albumId", album.id);

        albumLayout = View.inflate(context, R.layout.album, null);
        setContentLayout(albumLayout);

        showLoading();

        imageGrid = (GridView) albumLayout.findViewById(R.id.gv_album_images);
        refreshLayout = (PtrFrameLayout) albumLayout.findViewById(R.id.material_style_ptr_frame);
        MaterialHeader header = new MaterialHeader(AlbumActivity.this);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
        header.setPtrFrameLayout(refreshLayout);
        // Pinned content keeps the grid still while the header shows; the short close durations
        // and the 600 ms minimum keep the indicator visible at least briefly.
        refreshLayout.setPinContent(true);
        refreshLayout.setDurationToClose(100);
        refreshLayout.setDurationToCloseHeader(100);
        refreshLayout.setLoadingMinTime(600);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public final void onRefreshBegin(PtrFrameLayout frame) {
                // A pull sends a fresh GET for the same albumUrl, so its reply takes the same
                // branch in onData.
                sendGetRequest(albumUrl, albumUrl, null, true);
            }

            @Override
            public final boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refreshing is only allowed when the grid is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, imageGrid, header);
            }
        });

        sendRequest(albumUrl, null, null, 60);
    }

    @Override
    public final void onCacheLoaded(String requestUrl, boolean success) {
        // Once cached data (or a reload tap) is handled, this closes any running refresh and 200
        // ms later starts an automatic refresh, which goes through onRefreshBegin and fetches
        // network data.
        if (requestUrl.equals(albumUrl)) {
            refreshLayout.refreshComplete();
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    refreshLayout.autoRefresh(true);
                }
            }, 200);
        }
    }

    @Override
    public final void onData(String requestUrl, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        if (requestUrl.equals(albumUrl)) {
            fadeOutLoading();
            // 30001 renders the album, 20015 covers the page with the content-deleted view, and
            // any other code shows the failure view with a reload tap.
            switch (result.code) {
                case 30001:
                    // The album detail is the first element of the data array.
                    PhotoDetail photoDetail = new PhotoDetail(data.getJSONObject(0));
                    if (!initialized) {
                        initialized = true;

                        albumTitleBar.setTitle(photoDetail.album.name);

                        functionPanel = (LinearLayout) albumLayout.findViewById(R.id.ll_function_btn_panel);
                        praiseIcon = (ImageView) albumLayout.findViewById(R.id.iv_praise);
                        this.praiseCountView = (TextView) albumLayout.findViewById(R.id.tv_praise_num);
                        commentCountView = (TextView) albumLayout.findViewById(R.id.tv_comment_num);
                        praiseButton = (LinearLayout) albumLayout.findViewById(R.id.ll_btn_praise);
                        commentButton = (LinearLayout) albumLayout.findViewById(R.id.ll_btn_comment);

                        contentText = (TextView) albumLayout.findViewById(R.id.tv_content);
                        avatarView = (TouchFilterDraweeView) albumLayout.findViewById(R.id.iv_avatar);
                        nameView = (TextView) albumLayout.findViewById(R.id.tv_name);
                        publishTimeView = (TextView) albumLayout.findViewById(R.id.tv_publish_time);
                        creatorNameView = (TextView) albumLayout.findViewById(R.id.tv_creator_name);

                        // The adapter is bound to the comments list itself, so later clear/addAll
                        // calls plus notifyDataSetChanged update the grid without a new adapter.
                        imageAdapter = new PicsAdapter(context, comments);
                        imageGrid.setAdapter(imageAdapter);
                        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                // Builds the full URL (domain + name) of every picture, in grid
                                // order, so the tapped position indexes directly into the
                                // browser's list.
                                ArrayList<String> images = new ArrayList<String>();
                                for (AlbumPic albumPic : comments) {
                                    images.add(albumPic.imagesDomain + albumPic.picName);
                                }
                                Intent intent = new Intent(context, AlbumImageBrowseActivity.class);
                                intent.putExtra("extra_images", images);
                                intent.putExtra("extra_index", position);
                                startActivity(intent);
                            }
                        });

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("ownerId", album.id);
                        // The counts are requested only after praiseCountView and commentCountView
                        // are found, because the reply writes straight into them.
                        sendFallbackRequest("/getCommentAndPraiseCount", "/getCommentAndPraiseCount", params, null,
                                false);

                        // A team album shows the team name and a 50dp cropped team avatar, plus a
                        // visible "发布者" line with the creator; otherwise the creator's own name
                        // and avatar are shown.
                        if (photoDetail.team != null) {
                            nameView.setText(photoDetail.team.nameZh);
                            creatorNameView.setVisibility(View.VISIBLE);
                            creatorNameView.setText("发布者：" + photoDetail.createUser.nickName);
                            AlbumPic avatar = photoDetail.team.avatar;
                            avatarView.setImageURI(Uri.parse(ImageUrl.cropImage(avatar.imagesDomain,
                                    avatar.picName, in.srain.cube.util.LocalDisplay.dp2px(50.0F), in.srain.cube.util.LocalDisplay.dp2px(50.0F))));
                        } else {
                            nameView.setText(photoDetail.createUser.nickName);
                            avatarView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(
                                    photoDetail.createUser.avatarUrl, in.srain.cube.util.LocalDisplay.dp2px(50.0F),
                                    in.srain.cube.util.LocalDisplay.dp2px(50.0F), 100)));
                        }
                        publishTimeView.setText(DateUtils.format2(photoDetail.album.createTime, "MM月dd日 HH:mm"));

                        // When logged in, the button stays disabled until the "/isPraiseUser"
                        // reply calls updatePraiseState; when logged out, a tap opens login
                        // instead.
                        if (app.loggedIn) {
                            praiseButton.setEnabled(false);
                        } else {
                            praiseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    IntentFactory.openLogin(context);
                                }
                            });
                        }
                        contentText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                if (app.loggedIn) {
                                    // 2 is the owner type this screen passes for albums, matching
                                    // the "ownerType" and "typeId" values sent elsewhere in this
                                    // class.
                                    CommentDraft draft = new CommentDraft(album.id, 2, "", "");
                                    IntentFactory.openCommentEdit(context, draft);
                                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.abc_fade_out);
                                } else {
                                    IntentFactory.openLogin(context);
                                }
                            }
                        });

                        commentButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                IntentFactory.openCommentList(context, album.id, 2);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
                            }
                        });

                        // The name and avatar open the team page when there is a team and the user
                        // page otherwise; a null team forces the creator line to always open the
                        // user page.
                        nameView.setOnClickListener(new ProfileClickListener(photoDetail.team, photoDetail.createUser));
                        avatarView.setOnClickListener(new ProfileClickListener(photoDetail.team, photoDetail.createUser));
                        creatorNameView.setOnClickListener(new ProfileClickListener(null, photoDetail.createUser));
                    }

                    try {
                        // A null paging or a refresh replaces the list, while any other reply
                        // appends to it.
                        if (paging == null || paging.isRefresh) {
                            comments.clear();
                        }
                        if (photoDetail.pics.size() > 0) {
                            comments.addAll(photoDetail.pics);
                            imageAdapter.notifyDataSetChanged();
                        } else {
                            imageAdapter.notifyDataSetChanged();
                            // With no pictures, the grid is refreshed empty and then shows the
                            // inflated empty view.
                            imageGrid.setEmptyView(inflateEmptyContent());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 20015:
                    addLayoutOverlay(R.layout.content_deleted_view);
                    break;
                default:
                    showLoadingFailed().setOnClickListener(new ReloadClickListener());
                    break;
            }
            // Every album reply ends the refresh indicator, whatever its code.
            refreshLayout.refreshComplete();
        } else {
            switch (requestUrl) {
                case "/getCommentAndPraiseCount":
                    switch (result.code) {
                        case 30001:
                            JSONObject countData = data.getJSONObject(0);
                            // Missing keys count as 0; these values replace any counts that taps
                            // or events changed earlier.
                            praiseCount = countData.optInt("praiseCount", 0);
                            commentCount = countData.optInt("commentCount", 0);
                            praiseCountView.setText(praiseCount + "");
                            commentCountView.setText(commentCount + "");

                            // Creating the menu here marks the counts as loaded, which switches on
                            // the event handlers and the menu syncing in the praise replies.
                            shareMenu = new RightMenuPopup(context, this, praiseCount, commentCount);
                            albumTitleBar.setRightImageBtn(R.drawable.btn_menu);
                            albumTitleBar.setOnRightImageBtnClickedListener(new CustomTitleBar.RightImageBtnClickedListener() {
                                @Override
                                public final void onRightImageBtnClicked(View view) {
                                    shareMenu.show(view);
                                }
                            });

                            // The praise state is only queried for a logged-in user; logged-out
                            // users keep the login-opening listener set during setup.
                            if (app.loggedIn) {
                                checkPraiseStatus();
                            }

                            break;
                        default:
                            ToastUtils.showShortToast(result.message);
                            break;
                    }
                    break;
                case "/praise":
                    // praiseCount was already changed by the tap before the request, so the reply
                    // only copies it into the menu and does not read the result code.
                    if (shareMenu != null) shareMenu.setLikeCount(praiseCount);
                    break;
                case "/cancelPraise":
                    if (shareMenu != null) shareMenu.setLikeCount(praiseCount);
                    break;
                case "/isPraiseUser":
                    switch (result.code) {
                        case 30001:
                            // A missing flag counts as not praised; replies other than 30001 leave
                            // the button disabled by checkPraiseStatus.
                            updatePraiseState(data.getJSONObject(0).optBoolean("isPraiseUser", false));
                            break;
                        default:
                            break;
                    }
                    break;
                case "/shareInfo":
                    // Closes the popup opened in onShareClick before acting on the reply.
                    LoadingHelper.dismiss(loadingPopup);
                    switch (result.code) {
                        case 30001:
                            ShareInfo shareInfo = new ShareInfo(data.getJSONObject(0));
                            shareContent(null, shareInfo, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                                    SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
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
    public final void onNoNetwork(String requestUrl) {
        if (requestUrl.equals(albumUrl)) {
            if (!initialized) { // 初始化时显示加载错误
                showLoadingFailed().setOnClickListener(new ReloadClickListener());
            }
            // Ends the pull indicator even when data was already shown, so the header does not
            // stay open.
            refreshLayout.refreshComplete();
        } else {
            switch (requestUrl) {
                case "/shareInfo":
                    // Closes the share popup when there is no network, since no "/shareInfo" reply
                    // will arrive.
                    LoadingHelper.dismiss(loadingPopup);
                    break;
            }
        }
    }

    /**
     * Re-enables the button, sets the icon and color, and installs a listener that flips to the
     * opposite state: each tap first changes praiseCount, sends the request, then calls this
     * method again. For example, count 3 unpraised → tap → 4, "/praise", highlighted → tap → 3,
     * "/cancelPraise".
     */
    private void updatePraiseState(boolean praised) {
        praiseButton.setEnabled(true);
        Map<String, String> params = new HashMap<String, String>();
        params.put("ownerId", album.id);
        params.put("ownerType", "2");
        if (praised) {
            praiseIcon.setImageResource(R.drawable.ic_praise_large_highlight);
            praiseCountView.setTextColor(getResources().getColor(R.color.theme_color));
            praiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    praiseCount--;
                    praiseCountView.setText(praiseCount + "");
                    sendFallbackRequest("/cancelPraise", "/cancelPraise", params, null, false);
                    updatePraiseState(false);
                }
            });
        } else {
            praiseIcon.setImageResource(R.drawable.ic_praise_large);
            praiseCountView.setTextColor(getResources().getColor(R.color.general_text_color_666666));
            praiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The icon fades from 0.2 to full opacity while shrinking from 1.5x to normal
                    // size around its center over 500 ms.
                    AlphaAnimation alpha = new AlphaAnimation(0.2f, 1f);
                    alpha.setInterpolator(new AccelerateInterpolator());
                    ScaleAnimation scale = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    AnimationSet animation = new AnimationSet(true);
                    animation.addAnimation(alpha);
                    animation.addAnimation(scale);
                    animation.setDuration(500);

                    view.startAnimation(animation);

                    praiseCount++;
                    praiseCountView.setText(praiseCount + "");
                    sendFallbackRequest("/praise", "/praise", params, null, false);
                    updatePraiseState(true);
                }
            });
        }
    }

    /**
     * Disables the button so it cannot be tapped in a stale state while "/isPraiseUser" is
     * pending; only a 30001 reply re-enables it, through updatePraiseState.
     */
    private void checkPraiseStatus() {
        praiseButton.setEnabled(false);

        Map<String, String> params = new HashMap<String, String>();
        params.put("ownerId", album.id);
        sendFallbackRequest("/isPraiseUser", "/isPraiseUser", params, null, false);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops the bus from holding this activity and delivering events to
        // destroyed views.
        eventBus.unregister(this);
        super.onDestroy();
    }

    private final class ReloadClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            showLoading();
            // Reuses the cache path: it closes the refresh, then the delayed autoRefresh sends the
            // album request again.
            onCacheLoaded(albumUrl, false);
        }
    }

    private final class ProfileClickListener implements View.OnClickListener {
        private Team team;
        private UserProfile user;

        public ProfileClickListener(Team team, UserProfile user) {
            this.team = team;
            this.user = user;
        }

        @Override
        public final void onClick(View v) {
            if (team != null) {
                Intent intent = new Intent(context, TeamActivity.class);
                // NEW_TASK is added because the launch goes through context rather than through
                // this activity's own startActivity.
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

    @Override
    public final void onShareClick() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", album.id);
        params.put("typeId", "2");
        // The popup is dismissed when the "/shareInfo" reply arrives in onData or onNoNetwork.
        showLoadingPopup("正在获取分享内容", false);
        sendFallbackRequest("/shareInfo", "/shareInfo", params, null, false);
    }

    @Override
    public final void onPraiseClick() {
        Intent intent = new Intent(context, PraiseListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ownerId", album.id);
        intent.putExtra("ownerType", 2);
        startActivity(intent);
    }

    @Override
    public final void onCommentClick() {
        IntentFactory.openCommentList(context, album.id, 2);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
    }

    @Override
    public final String getPageName() {
        return "AlbumActivity";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private String albumUrl;

    /**
     * Changed locally by praise taps and by events, and overwritten whenever the counts reply
     * arrives.
     */
    private int praiseCount = 0;
    private int commentCount = 0;

    /**
     * Holds the album's pictures shown in the grid; the adapter and the image browser both read
     * this same list.
     */
    List<AlbumPic> comments = new ArrayList<AlbumPic>();
}
