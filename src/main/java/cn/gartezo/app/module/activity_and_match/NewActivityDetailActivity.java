/*
 * Shows one activity's detail screen: a pull-to-refresh list whose first rows are the activity,
 * its latest applied users, an optional notice and the latest album pictures, followed by paged
 * comments, with sign-up, comment, album and share buttons. Loading is a chain of requests whose
 * replies all arrive in onData. The detail reply sends the applied-user request, that reply sends
 * the album request, and that reply sends the first comment page. Only the comment reply rebuilds
 * the list. Replies to this screen's own sign-up or cancel set signUpChanged, so a re-run of the
 * chain stops after the applied users. EventBus events from other screens raise the count, insert
 * a new comment or restart the whole load, and an inner footer view reports comment paging state.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ActivityInfo;
import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.model.Comment;
import cn.gartezo.app.model.CommentDraft;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.UserProfile;
import cn.gartezo.app.model.event.CommentChangedEvent;
import cn.gartezo.app.model.event.ActivityDetailRefreshEvent;
import cn.gartezo.app.model.event.SignUpSuccess;
import cn.gartezo.app.module.comment.CommentActionListener;
import cn.gartezo.app.module.comment.CommentEditActivity;
import cn.gartezo.app.module.comment.CommentMenuPopup;

import com.makeramen.roundedimageview.RoundedImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to every CommentMenuPopup it creates, so reply and delete choices come back to
 * onReply and onDelete.
 */
public class NewActivityDetailActivity extends BaseActivityWithShare implements CommentActionListener {
    @Override
    public final String getPageName() {
        return "NewActivityDetailActivity";
    }

    private TextView signUpTipText;
    /**
     * Its click listener is swapped whenever the sign-up state changes: a sign-up handler, a
     * cancel-confirmation handler, or none when the server returns another code.
     */
    private RoundedImageView signUpButton;
    private TextView signUpCountText;

    /**
     * commentParams keys the comment list by ownerId, and pageParams keys the detail, applied-user
     * and album requests by activityId. Both hold the same intent id and are filled in onCreate
     * before the first request.
     */
    private Map<String, String> commentParams;
    private Map<String, String> pageParams;

    private EventBus eventBus;
    private MyApplication app;

    /**
     * Mirrors a sign-up finished on another screen without reloading. It raises the count, turns
     * the button into a cancel button and puts the current user at the front of the applied-user
     * row. That user's name and avatar come from the last detail reply. appliedUsers is the same
     * list object held in items, so notifying the adapter is enough to show it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SignUpSuccess p) {
        ++activityInfo.appliedCount;
        // With appliedCount 5 this shows 5人 when maxCount is 0 and 5/20 when maxCount is 20. The
        // same expression is repeated wherever the count changes.
        signUpCountText.setText(activityInfo.appliedCount + (activityInfo.maxCount == 0 ? "人" : ("/" + activityInfo.maxCount)));
        signUpTipText.setText("取消");
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final NoticeDialog dialog = new NoticeDialog(context);
                dialog.setTitleText("提示");
                dialog.setMessage("确定取消报名？\n(若有付款，退款状态可以在“我的订单”中查看)");
                dialog.setOkButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("matchId", activityId);
                        params.put("applyType", "2");
                        dialog.dismiss();
                        showLoadingPopup("正在取消报名", false);
                        sendFallbackRequest("/match/apply/personal/cancelApply", "/match/apply/personal/cancelApply", params, null, false);

                    }
                });
                dialog.setDefaultCancelButton();
                dialog.show();
            }
        });
        UserProfile up = new UserProfile();
        up.nickName = nickName;
        up.avatarUrl = avatarUrl;
        appliedUsers.add(0, up);
        adapter.notifyDataSetChanged();
    }

    /**
     * Restarts the full load chain with the loading view, as when the screen first opens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActivityDetailRefreshEvent event) {
        onCacheLoaded("/getActivitynew", false);
    }

    /**
     * Shows a newly posted comment at the top of the comment rows without refetching any page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CommentChangedEvent l) {
        Comment item = l.comment;
        // Comments start after the header rows; the notice row adds one more
        if (StringUtils.isEmpty(activityInfo.notice)) {
            items.add(3, item);
        } else {
            items.add(4, item);
        }
        adapter.notifyDataSetChanged();
    }

    private View detailView;

    private PtrFrameLayout ptrFrame;
    private LoadMoreListViewContainer loadMoreContainer;

    private String activityId;
    private CustomTitleBar activityTitleBar;

    /**
     * When true, the next successful /comments reply jumps the list to the first comment row and
     * clears the flag. It is read only in that branch of onData.
     */
    boolean scrollToCommentsPending = false;

    /**
     * True after this screen's own sign-up or cancel succeeds. While it is true, the applied-user
     * and album replies only redraw the list instead of continuing the chain, so the comments and
     * paging stay as they are. It is reset to false whenever a full reload starts.
     */
    private boolean signUpChanged = false;

    private ListView listView;
    /**
     * Adapter rows in a fixed order: the ActivityInfo, the appliedUsers list, the notice string if
     * present, the albumPics list, then Comment objects. Only rebuildItems resets the header part.
     */
    private List<Object> items = new ArrayList<Object>();
    private ActivityDetailAdapter adapter;
    private ActivityInfo activityInfo;
    private LinearLayout commentButton;

    /**
     * One cursor shared by every /comments request from this screen: first page, load-more, retry
     * and footer retry. It is reset before each full reload.
     */
    private Paging paging = new Paging();
    /**
     * nickName and avatarUrl come from the user object of the last detail reply. They are used
     * only to add the current user to the applied row on SignUpSuccess.
     */
    private String nickName;
    private String avatarUrl;

    /**
     * Both lists are placed in items by reference, so they are cleared and refilled in place.
     * Assigning new lists to these fields would leave the adapter showing the old ones.
     */
    private List<UserProfile> appliedUsers = new ArrayList<UserProfile>();
    private List<AlbumPic> albumPics = new ArrayList<AlbumPic>();
    private LinearLayout albumButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = MyApplication.getInstance();
        eventBus = EventBus.getDefault();
        // Paired with the unregister in onDestroy. Each @Subscribe method runs on the main thread.
        eventBus.register(this);
        activityTitleBar = titleBar;
        activityTitleBar.setTitle("活动详情");
        activityId = getIntent().getStringExtra("id");
        detailView = View.inflate(context, R.layout.new_activity_detail_activity, null);
        setContentLayout(detailView);
        // The full loading view stays until rebuildItems fades it after the first comment page, or
        // until a failure or overlay branch replaces it.
        showLoading();
        listView = (ListView) detailView.findViewById(R.id.lv_content);
        commentButton = (LinearLayout) detailView.findViewById(R.id.ll_btn_activity_comment);
        albumButton = (LinearLayout) detailView.findViewById(R.id.ll_btn_activity_album);
        signUpTipText = (TextView) detailView.findViewById(R.id.tv_sign_up_tip);
        signUpButton = (RoundedImageView) detailView.findViewById(R.id.riv_btn_sign_up);
        signUpCountText = (TextView) detailView.findViewById(R.id.tv_sign_up_count);
        // Pull to refresh
        ptrFrame = (PtrFrameLayout) detailView.findViewById(R.id.material_style_ptr_frame);
        MaterialHeader header = new MaterialHeader(NewActivityDetailActivity.this);
        header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the full width and
        // takes the height of its spinner, plus 15 dp of padding above and below.
        PtrFrameLayout.LayoutParams lp = new PtrFrameLayout.LayoutParams(-1, -2);
        header.setLayoutParams(lp);
        int padding = in.srain.cube.util.LocalDisplay.dp2px(15.0f);
        header.setPadding(0, padding, 0, padding);
        header.setPtrFrameLayout(ptrFrame);

        // The content stays pinned while the header is pulled. The close animations take 100 ms,
        // and the refresh indicator stays at least 600 ms even when the reply is faster.
        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Same reset as the /getActivitynew case of onCacheLoaded, but without the
                // full-screen loading view. The header stops when rebuildItems or a failure branch
                // calls refreshComplete.
                signUpChanged = false;
                paging.reset();
                sendFallbackRequest("/getActivitynew", "/getActivitynew", pageParams, null, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Tests the list view rather than the passed content, so a pull starts a refresh
                // only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });
        loadMoreContainer = (LoadMoreListViewContainer) detailView.findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
                // Load-more reuses the shared paging object, so it continues from where the last
                // comment page ended.
                sendFallbackRequest("/comments", "/comments", commentParams, paging, false);
            }
        });
        LoadMoreFooterView footerView = new LoadMoreFooterView(context);
        loadMoreContainer.setLoadMoreView(footerView);
        loadMoreContainer.setLoadMoreUIHandler(footerView);
        // List view
        adapter = new ActivityDetailAdapter(context, items);
        // Both "more" rows open a full list screen for the same activity id.
        adapter.moreUsersListener = new ActivityDetailAdapter.OnSignUpMoreListener() {
            @Override
            public void onMoreUsers() {
                Intent intent = new Intent(context, ActivityAppliedUserListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id", activityId);
                startActivity(intent);
            }
        };
        adapter.moreAlbumListener = new ActivityDetailAdapter.OnAlbumMoreListener() {
            @Override
            public void onMoreAlbum() {
                Intent intent = new Intent(context, ActivityAlbumListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id", activityId);
                startActivity(intent);
            }
        };
        adapter.commentListener = new ActivityDetailAdapter.OnCommentClickListener() {
            @Override
            public void onCommentClick(View v, final Comment comment) {
                CommentMenuPopup pop;
                // The last popup argument is true only when a user is logged in and is the
                // comment's creator.
                if (app != null && app.loggedIn
                        && app.userId.equals(comment.creatorId)
                        ) {
                    pop = new CommentMenuPopup(context, NewActivityDetailActivity.this, comment, true);
                } else {
                    pop = new CommentMenuPopup(context, NewActivityDetailActivity.this, comment, false);
                }

                pop.show(v);
            }
        };
        listView.setAdapter(adapter);

        pageParams = new HashMap<String, String>();
        pageParams.put("activityId", activityId);

        commentParams = new HashMap<String, String>();
        commentParams.put("ownerId", activityId);

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CommentEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // activityInfo is set only by a detail reply, so this button works only after that
                // reply has arrived. Owner type 1 matches the draft built in onReply.
                intent.putExtra("ownerId", activityInfo.id);
                intent.putExtra("ownerType", 1);
                startActivity(intent);
            }
        });
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActivityAlbumListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id", activityId);
                startActivity(intent);
            }
        });

        activityTitleBar.setRightBtnText(R.string.share);
        activityTitleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View v) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", activityId);
                // The reply is handled in the /shareInfo branch of onData, which also dismisses
                // this popup.
                params.put("typeId", "1");
                showLoadingPopup("正在获取分享内容", false);
                sendFallbackRequest("/shareInfo", "/shareInfo", params, null, false);
            }
        });
        // First step of the load chain. Each reply in onData sends the next request.
        sendFallbackRequest("/getActivitynew", "/getActivitynew", pageParams, null, true);
    }

    @Override
    public void onReply(Comment comment) {
        CommentDraft draft = new CommentDraft(comment.ownerId, 1, comment.creatorId, comment.creatorName);
        if (MyApplication.getInstance().loggedIn) {
            IntentFactory.openCommentEdit(context, draft);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.abc_fade_out);
        } else {
            IntentFactory.openLogin(context);
        }

    }

    @Override
    public void onDelete(Comment comment) {
        items.remove(comment);
        adapter.notifyDataSetChanged();
        Map<String, String> params = new HashMap<String, String>();
        params.put("commentId", comment.commentId);
        sendFallbackRequest("/comment/delete", "/comment/delete", params, null, false);
    }

    @Override
    public void onCacheLoaded(String api, boolean loadMore) {
        switch (api) {
            case "/getActivitynew":
                if (!loadMore) {
                    showLoading();
                }
                signUpChanged = false;
                paging.reset();
                sendFallbackRequest("/getActivitynew", "/getActivitynew", pageParams, null, true);
                break;

            case "/activity/latestAppliedUsers":
                // Sent with null paging. After a sign-up change this refresh stops at the
                // applied-user row, because signUpChanged is true.
                sendFallbackRequest("/activity/latestAppliedUsers", "/activity/latestAppliedUsers", pageParams, null, false);
                break;

            case "/activity/album/latestPics":
                sendFallbackRequest("/activity/album/latestPics", "/activity/album/latestPics", pageParams, null, false);
                break;

            case "/comments":
                sendFallbackRequest("/comments", "/comments", commentParams, paging, true);
                break;
        }
    }

    /**
     * Must run before any comment is added. It clears items and re-adds the header rows, so
     * comment rows start at index 3, or at index 4 when a notice exists. The same 3 and 4 offsets
     * appear in onEvent(CommentChangedEvent), in the scroll in onData and in the footer's empty check, so
     * adding or removing a header row means changing all of them.
     */
    private void rebuildItems() {
        // Stops both the full loading view and the pull-to-refresh header, since this runs once at
        // the end of each full load.
        fadeOutLoading();
        ptrFrame.refreshComplete();
        items.clear();
        items.add(activityInfo);
        items.add(appliedUsers);
        if (StringUtils.isNotEmpty(activityInfo.notice)) {
            items.add(activityInfo.notice);
        }
        items.add(albumPics);
    }

    @Override
    public void onData(String api, ApiResult result, JSONArray results, Paging page) throws JSONException {
        boolean hasMore;
        switch (api) {
            case "/getActivitynew":
                // The first switch decides whether the detail is shown. Any code except 10001 and
                // 20015, including 30001 and 30103, parses the activity and continues the chain.
                // The second switch then sets the sign-up button from the same code, so after
                // 10001 the button shows result.message.
                switch (result.code) {
                    case 10001:
                        ActivityStack.getInstance();
                        // Finishes whatever activity is on top of ActivityStack, then toasts the
                        // server message.
                        ActivityStack.finishActivity(ActivityStack.peek());
                        ToastUtils.showShortToast(result.message);
                        break;
                    case 20015:
                        ptrFrame.refreshComplete();
                        // Returns before the second switch, so the button is left untouched and
                        // the list stays under the overlay.
                        addLayoutOverlay(R.layout.content_deleted_view);
                        return;
                    default:
                        // Only the first element of results is read. It holds the "activity" and
                        // "user" objects.
                        JSONObject json = results.getJSONObject(0);
                        activityInfo = new ActivityInfo(json.optJSONObject("activity"));
                        JSONObject user = json.optJSONObject("user");
                        nickName = user.optString("nickName");
                        avatarUrl = user.optString("avatarUrl");
                        signUpCountText.setText(activityInfo.appliedCount + (activityInfo.maxCount == 0 ? "人" : ("/" + activityInfo.maxCount)));
                        // The list is not redrawn yet. It is rebuilt only when the first comment
                        // page arrives.
                        sendFallbackRequest("/activity/latestAppliedUsers", "/activity/latestAppliedUsers", pageParams, null, false);
                }
                switch (result.code) {
                    // Code 30001 gives a sign-up button, 30103 a cancel button with a confirmation
                    // dialog, and any other code shows the server message with clicks disabled.
                    case 30001:
                        signUpTipText.setText("报名");
                        signUpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (MyApplication.getInstance().loggedIn) {
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("matchId", activityId);
                                    params.put("applyType", "2");
                                    showLoadingPopup("正在报名", false);
                                    // Payment type 1 signs up directly. Type 2 first asks
                                    // /activity/prepay for an order, and that reply opens the pay
                                    // screen.
                                    switch (activityInfo.payment.type) {
                                        case 1:
                                            sendFallbackRequest("/match/apply/savePersonalInfo", "/match/apply/savePersonalInfo", params, null, false);
                                            break;

                                        case 2:
                                            Map<String, String> _params = new HashMap<String, String>();
                                            _params.put("activityId", activityId);
                                            sendFallbackRequest("/activity/prepay", "/activity/prepay", _params, null, false);
                                            break;
                                    }
                                } else {
                                    IntentFactory.openLogin(context);
                                }
                            }
                        });
                        break;
                    case 30103:
                        signUpTipText.setText("取消");
                        signUpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final NoticeDialog dialog = new NoticeDialog(context);
                                dialog.setTitleText("提示");
                                dialog.setMessage("确定取消报名？\n(若有付款，退款状态可以在“我的订单”中查看)");
                                dialog.setOkButton(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("matchId", activityId);
                                        params.put("applyType", "2");
                                        dialog.dismiss();
                                        showLoadingPopup("正在取消报名", false);
                                        sendFallbackRequest("/match/apply/personal/cancelApply", "/match/apply/personal/cancelApply", params, null, false);

                                    }
                                });
                                dialog.setDefaultCancelButton();
                                dialog.show();
                            }
                        });
                        break;
                    default:
                        signUpTipText.setText(result.message);
                        signUpButton.setOnClickListener(null);

                }
                break;

            case "/activity/latestAppliedUsers":
                switch (result.code) {
                    case 30001:
                        // Cleared and refilled in place. An empty result leaves the row empty but
                        // still continues the chain.
                        appliedUsers.clear();
                        if (results.length() > 0) {
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject obj = results.getJSONObject(i);
                                UserProfile up = new UserProfile();
                                up.nickName = obj.optString("nickName");
                                up.avatarUrl = obj.optString("avatarUrl");
                                appliedUsers.add(up);
                            }
                        }

                        // On a normal load this goes on to the album. After this screen's own
                        // sign-up, savePersonalInfo sets signUpChanged and calls onCacheLoaded for
                        // this api, so this branch only redraws and the comments keep their place.
                        if (!signUpChanged) {
                            sendFallbackRequest("/activity/album/latestPics", "/activity/album/latestPics", pageParams, null, false);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        // Stops the header and shows a failure view whose click retries only this
                        // step, not the detail request.
                        ptrFrame.refreshComplete();
                        showLoadingFailed().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showLoading();
                                sendFallbackRequest("/activity/latestAppliedUsers", "/activity/latestAppliedUsers", pageParams, null, true);
                            }
                        });
                        break;
                }
                break;

            case "/activity/album/latestPics":
                switch (result.code) {
                    case 30001:
                        albumPics.clear();
                        if (results != null && results.length() > 0) {
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject obj = results.getJSONObject(i);
                                AlbumPic p = new AlbumPic(obj);
                                albumPics.add(p);
                            }
                        }
                        // Continues to the first comment page with the shared paging, which was
                        // reset when this load began.
                        if (!signUpChanged) {
                            sendFallbackRequest("/comments", "/comments", commentParams, paging, false);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        ptrFrame.refreshComplete();
                        showLoadingFailed().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showLoading();
                                sendFallbackRequest("/activity/album/latestPics", "/activity/album/latestPics", pageParams, null, true);
                            }
                        });
                        break;
                }
                break;

            case "/comments":
                switch (result.code) {
                    case 30001:
                        // A null page, or one marked isRefresh, rebuilds the header rows and drops
                        // the old comments. Any other page is appended after the existing
                        // comments.
                        if (page == null || page.isRefresh) {
                            rebuildItems();
                        }

                        if (results.length() > 0) {
                            for (int i = 0; i < results.length(); i++) {

                                JSONObject json = results.getJSONObject(i);
                                Comment comment = new Comment(json);
                                items.add(comment);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        //scroll call comes after items loaded
                        if (scrollToCommentsPending) {
                            scrollToCommentsPending = false;
                            // Index 3 or 4 is the first comment row, matching rebuildItems. For
                            // example, without a notice the rows are activity, users and album, so
                            // index 3 is the first comment.
                            if (StringUtils.isEmpty(activityInfo.notice)) {
                                listView.setSelection(3);
                            } else {
                                listView.setSelection(4);
                            }

                        }
                        break;

                    default:
                        ToastUtils.showShortToast(result.message);
                        // Only a refresh failure replaces the screen with a failure view. A failed
                        // load-more keeps the current list and only toasts.
                        if (page == null || page.isRefresh) {
                            ptrFrame.refreshComplete();
                            showLoadingFailed().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showLoading();
                                    sendFallbackRequest("/comments", "/comments", commentParams, paging, true);
                                }
                            });
                        }
                        break;
                }
                // For example, a page with isEnd false hides the footer so more can load, and a
                // null page counts as having no more.
                hasMore = page != null && !page.isEnd;
                // hasMore === activity page's paging has more comment
                loadMoreContainer.loadMoreFinish(results.length() == 0, hasMore);
                break;

            case "/comment/delete":
                switch (result.code) {
                    case 30001:
                        ToastUtils.showShortToast("已删除");
                        // The shared paging is rewound only after the server confirms. The row
                        // itself was already removed in onDelete.
                        paging.rewind();
                        break;
                    case 30004:
                        ToastUtils.showShortToast(result.message);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;

            case "/match/apply/savePersonalInfo":
                // Dismisses the popup from the sign-up click before any code is handled.
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 20007:
                        ToastUtils.showShortToast(result.message);
                        IntentFactory.openLogin(context);
                        break;

                    case 30001:
                        signUpTipText.setText("取消");
                        // The count changes locally. The reload started below refreshes only the
                        // applied-user row.
                        activityInfo.appliedCount++;
                        signUpCountText.setText(activityInfo.appliedCount + (activityInfo.maxCount == 0 ? "人" : ("/" + activityInfo.maxCount)));
                        signUpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final NoticeDialog dialog = new NoticeDialog(context);
                                dialog.setTitleText("提示");
                                dialog.setMessage("确定取消报名？\n(若有付款，退款状态可以在“我的订单”中查看)");
                                dialog.setOkButton(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("matchId", activityId);
                                        params.put("applyType", "2");
                                        dialog.dismiss();
                                        showLoadingPopup("正在取消报名", false);
                                        sendFallbackRequest("/match/apply/personal/cancelApply", "/match/apply/personal/cancelApply", params, null, false);

                                    }
                                });
                                dialog.setDefaultCancelButton();
                                dialog.show();
                            }
                        });
                        // Set before onCacheLoaded, so the applied-user reply stops the chain
                        // instead of reloading the album and comments.
                        signUpChanged = true;
                        onCacheLoaded("/activity/latestAppliedUsers", false);
                        break;

                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }

                break;
            case "/match/apply/personal/cancelApply":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 20007:
                        ToastUtils.showShortToast(result.message);
                        IntentFactory.openLogin(context);
                        break;

                    case 30001:
                        signUpTipText.setText("报名");
                        // Mirror of the sign-up branch: the count goes down by one, the button
                        // returns to sign-up, and the same partial reload follows.
                        activityInfo.appliedCount--;
                        signUpCountText.setText(activityInfo.appliedCount + (activityInfo.maxCount == 0 ? "人" : ("/" + activityInfo.maxCount)));
                        signUpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("matchId", activityId);
                                params.put("applyType", "2");
                                showLoadingPopup("正在报名", false);
                                switch (activityInfo.payment.type) {
                                    case 1:
                                        sendFallbackRequest("/match/apply/savePersonalInfo", "/match/apply/savePersonalInfo", params, null, false);

                                        break;

                                    case 2:
                                        Map<String, String> _params = new HashMap<String, String>();
                                        _params.put("activityId", activityId);
                                        sendFallbackRequest("/activity/prepay", "/activity/prepay", _params, null, false);
                                        break;
                                }
                            }
                        });

                        signUpChanged = true;
                        onCacheLoaded("/activity/latestAppliedUsers", false);
                        break;

                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;

            case "/activity/prepay":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        // payNo, money and title from the first result are passed as string extras
                        // to ActivityPayActivity.
                        JSONObject json = results.getJSONObject(0);
                        String payNo = json.optString("payNo");
                        String money = json.optString("money");
                        String title = json.optString("title");
                        Intent intent = new Intent(context, ActivityPayActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("payNo", payNo);
                        intent.putExtra("money", money);
                        intent.putExtra("title", title);
                        startActivity(intent);
                        break;

                    default:
                        break;
                }

                break;

            case "/shareInfo":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        // Offers the server-built ShareInfo on WeChat, WeChat moments, QQ and
                        // Qzone.
                        shareContent(null, new ShareInfo(results.getJSONObject(0)), SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
                        break;

                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }
                break;
        }
    }

    @Override
    public void onNoNetwork(String api) {
        switch (api) {
            case "/getActivitynew":
                showLoadingFailed().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry goes through onCacheLoaded, so paging and signUpChanged are reset
                        // as for a full reload.
                        onCacheLoaded("/getActivitynew", false);
                    }
                });
                break;

            case "/shareInfo":
            case "/match/apply/savePersonalInfo":
            case "/match/apply/personal/cancelApply":
            case "/activity/prepay":
                LoadingHelper.dismiss(loadingPopup);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, so no event is delivered to this activity once
        // teardown begins.
        eventBus.unregister(NewActivityDetailActivity.this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Load-more footer that reads items and activityInfo from the enclosing activity to choose its
     * text.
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
            this.setVisibility(View.VISIBLE);
            // Each state method clears the retry listener that onLoadError may have set, so a tap
            // only retries while an error is shown.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载评论");
            // JumpingBeans animates an ellipsis after the text.
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean empty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // While more pages exist, the footer is INVISIBLE, so it is hidden but keeps its
            // space.
            if (!hasMore) {
                this.setVisibility(View.VISIBLE);
                if (empty) {
                    // For example, with no notice an items size of 3 means only header rows, so
                    // "还没有评论哦~" shows. A size of 4 or more means earlier pages had comments, so
                    // "已加载完所有评论" shows.
                    if (items.size() <= (StringUtils.isEmpty(activityInfo.notice) ? 3 : 4)) {
                        footerText.setText("还没有评论哦~");
                    } else {
                        footerText.setText("已加载完所有评论");
                    }
                } else {
                    footerText.setText("已加载完所有评论");
                }
            } else {
                this.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            this.setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多评论");
        }

        /**
         * Turns the footer text into a retry button. A tap shows the loading state and resends the
         * comment request with the shared paging.
         */
        public void onLoadError(final in.srain.cube.views.loadmore.LoadMoreContainer handler, String errorMsg) {
            footerText.setText(errorMsg);
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoading(handler);
                    sendFallbackRequest("/comments", "/comments", commentParams, paging, false);
                }
            });
        }
    }
}
