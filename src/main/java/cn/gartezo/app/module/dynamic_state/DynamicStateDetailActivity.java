/*
 * Shows one post and its comments in a pinned-section list, with pull-to-refresh, a
 * tap-to-load-more footer and a bottom panel for writing comments or replies. Data moves through
 * keyed requests. onCreate asks for the post, a cached copy makes onCacheLoaded start a refresh,
 * and each post response from onData then asks for the comments. Each comment response fills
 * `comments`, and rebuildItems flattens it into `items`, which is the list the adapter shows. The
 * list views, the panel and the adapter are looked up only on the first post response that carries
 * the handled code, so every comment handler depends on that step having run. Item 0 of `items` is
 * always the post, and rebuildItems keeps it in place.
 */
package cn.gartezo.app.module.dynamic_state;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Comment;
import cn.gartezo.app.model.Envelope;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Post;

import com.hb.views.PinnedSectionListView;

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

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each response comes back through onData, onNoNetwork or onCacheLoaded with the key given when
 * the request was sent. The branches compare that key with the two URL fields or with the fixed
 * comment and praise paths.
 */
public class DynamicStateDetailActivity extends BaseActivity {

    private CustomTitleBar customTitleBar;
    private PtrFrameLayout ptrFrame;

    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooter loadMoreFooter;
    /**
     * Built lazily in onData around `items`. Any change to `items` needs notifyDataSetChanged
     * before the list shows it.
     */
    DynamicStateDetailAdapter commentAdapter;

    /**
     * These view fields stay null until the first post response with the handled code runs the
     * one-time setup in onData.
     */
    private PinnedSectionListView commentListView;
    private LinearLayout commentPanel;
    EditText commentEditText;
    ImageButton postButton;

    String dynamicStateId;
    private String dynamicStateUrl;
    /**
     * Holds both the comment-list address and the request key that onData and onNoNetwork match
     * against.
     */
    String commentsUrl;

    /**
     * Read from the intent. While true, every comment page that arrives with the handled code
     * focuses the editor and opens the keyboard.
     */
    private boolean autoFocusComment = false;

    /**
     * The source list of loaded comments. `items` is derived from it by rebuildItems, and the
     * footer reads its size to pick its text.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    /**
     * Flattened adapter rows: the post envelope at index 0, then a section header, then one
     * envelope per comment or a single placeholder.
     */
    List<Envelope> items = new ArrayList<Envelope>();
    /**
     * Makes the view wiring in onData run once. It also stops onNoNetwork from covering content
     * that is already shown.
     */
    private boolean contentLoaded = false;
    /**
     * Its startIndex is reset to 0 on pull-to-refresh. It is the paging object passed with
     * load-more and retry requests.
     */
    Paging requestParams = new Paging();

    /**
     * Empty means a top-level comment. The reply listener sets it to a comment creator's id; a
     * successful post or the comment button clears it.
     */
    String replyToId = "";
    /**
     * Replaced on each post response. The post, praise and delete handlers read it when they run.
     */
    Post dynamicState;

    private View rootView;

    @Override
    public final String getPageName() {
        return "DynamicStateDetailActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // titleBar comes from BaseActivity.
        customTitleBar = titleBar;
        customTitleBar.setTitle(R.string.dynamic_state_detail);

        Intent intent = getIntent();
        dynamicStateId = intent.getStringExtra("dynamicStateId");
        autoFocusComment = intent.getBooleanExtra("autoFocusOnCommentEditBox", false);
        dynamicStateUrl = "/dynamicState/" + dynamicStateId;
        // The comment list is fetched from "/comments" with the post id added as the ownerId query
        // parameter.
        commentsUrl = ImageUrl.appendQuery("/comments", "ownerId", dynamicStateId);

        rootView = View.inflate(context, R.layout.dynamic_state_detail, null);
        setContentView(rootView);

        // Stays visible until fadeOutLoading in the first post response that carries the handled
        // code.
        showLoading();

        ptrFrame = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);

        MaterialHeader header = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the full width.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0f), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0f));
        header.setPtrFrameLayout(ptrFrame);

        // Pinning keeps the list in place while the header slides down over it.
        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        // Keeps the refresh spinner up for at least 600 ms, even when the response comes back
        // sooner.
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        // The header is both the view and a UI handler, so it animates with the pull progress.
        ptrFrame.addPtrUIHandler(header);

        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh re-requests the post only. The comments follow from the post branch of
                // onData.
                requestParams.startIndex = 0;
                sendGetRequest(dynamicStateUrl, dynamicStateUrl, null, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Tests commentListView instead of the content argument, so pulling is allowed
                // only when the comment list is scrolled to its top.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, commentListView, header);
            }
        });

        sendRequest(dynamicStateUrl, null, null, 120);
    }

    @Override
    public void onCacheLoaded(final String reqKey, boolean noNetwork) {
        // Only a cached post triggers this. After 200 ms, autoRefresh calls onRefreshBegin, which
        // fetches the post again.
        if (reqKey.equals(dynamicStateUrl)) {
            ptrFrame.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ptrFrame.autoRefresh(true);
                }

            }, 200);
        }
    }

    @Override
    public void onData(final String reqKey, final ApiResult result,
            final JSONArray data, Paging paging) throws JSONException {
        if (reqKey.equals(commentsUrl)) {
            switch (result.code) {
                case 30001:
                    try {
                        // With no paging, or a refresh page, the list is replaced. Otherwise the
                        // page is appended to the comments already held.
                        if (paging == null || paging.isRefresh) {
                            comments.clear();
                        }
                        // An empty page skips the rebuild and the adapter refresh, so `items`
                        // stays as it was.
                        if (data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                Comment comment = new Comment(data.getJSONObject(i));
                                comments.add(comment);
                            }
                            rebuildItems(comments);
                            commentAdapter.notifyDataSetChanged();
                        }
                        // Runs on every comment page with the handled code, not just the first,
                        // because autoFocusComment is never cleared here.
                        if (autoFocusComment) {
                            commentEditText.setFocusable(true);
                            commentEditText.setFocusableInTouchMode(true);
                            commentEditText.requestFocus();

                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(commentEditText, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    ToastUtils.showShortToast(result.message);
                    break;
            }
            // Runs for any result code, as does finishing load-more and ending the refresh spinner
            // below.
            commentPanel.setVisibility(View.VISIBLE);
            // The first flag is true when the page had no rows. The second is true only when
            // paging was given and isEnd is false.
            loadMoreContainer.loadMoreFinish(data.length() == 0,
                    (paging != null && !paging.isEnd));
            ptrFrame.refreshComplete();
        } else if (reqKey.equals(dynamicStateUrl)) {
            switch (result.code) {
                case 20015:
                    // Covers the page with the deleted-content layout. No comments are requested
                    // after this.
                    addLayoutOverlay(R.layout.content_deleted_view);
                    break;
                case 30001:
                    // Only the first post response with this code wires the views and the adapter.
                    // Later refreshes go straight to rebuilding the header row.
                    if (!contentLoaded) {
                        contentLoaded = true;
                        fadeOutLoading();

                        commentListView = (PinnedSectionListView) rootView.findViewById(R.id.lv_content);
                        commentPanel = (LinearLayout) rootView.findViewById(R.id.ll_comment_panel);
                        commentEditText = (EditText) rootView.findViewById(R.id.et_comment_content);
                        postButton = (ImageButton) rootView.findViewById(R.id.ibtn_post_comment);

                        commentListView.setShadowVisible(false);
                        postButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                String content = commentEditText.getText().toString().trim();
                                // Trimmed text that is empty only shows a toast. Nothing is sent
                                // and the button stays enabled.
                                if (StringUtils.isNotEmpty(content)) {
                                    if (MyApplication.getInstance().loggedIn) {
                                        // Stays disabled until the "/comment/edit" response, or
                                        // the matching no-network callback, enables it again.
                                        postButton.setEnabled(false);
                                        Map<String, String> postData = new HashMap<String, String>();
                                        postData.put("ownerId", dynamicStateId);
                                        postData.put("content", content);
                                        postData.put("messageType", "7");
                                        // The post author's id is sent as targetOwner, and replyTo
                                        // is empty for a top-level comment.
                                        postData.put("targetOwner", dynamicState.userId);
                                        postData.put("replyTo", replyToId);
                                        // only the text between the first and last "$$" marker is sent
                                        String targetDes = dynamicState.content;
                                        // Example: for "a$$b$$c", firstIndex is 1 and lastIndex is
                                        // 4. startIndex becomes 3, so substring(3, 4) sends "b".
                                        // With no marker both indexes are -1, and with one marker
                                        // they are equal. In both cases the whole content is sent.
                                        int firstIndex = targetDes.indexOf("$$");
                                        int lastIndex = targetDes.lastIndexOf("$$");
                                        if (firstIndex == lastIndex) {
                                            postData.put("targetDes", targetDes);
                                        } else {
                                            int startIndex = firstIndex + "$$".length();
                                            int endIndex = lastIndex;
                                            targetDes = targetDes.substring(startIndex, endIndex);
                                            postData.put("targetDes", targetDes);
                                        }
                                        // The key matches the path, so the result is handled in
                                        // the string switch at the end of onData.
                                        sendFallbackRequest("/comment/edit", "/comment/edit", postData, null, false);
                                    } else {
                                        IntentFactory.openLogin(context);
                                    }
                                } else {
                                    ToastUtils.showShortToast("请填写评论内容");
                                }
                            }

                        });

                        commentAdapter = new DynamicStateDetailAdapter(context, items);
                        commentAdapter.replyClickListener = new DynamicStateDetailAdapter.OnReplyClickListener() {
                            @Override
                            public void onReplyClick(Comment comment) {
                                // Replies go to the comment creator's id, and the hint names that
                                // creator. Clearing the text keeps an old draft from being sent as
                                // a reply.
                                replyToId = comment.creatorId;
                                commentEditText.setText("");
                                commentEditText.setHint("回复给" + comment.creatorName);
                                commentEditText.setFocusable(true);
                                commentEditText.setFocusableInTouchMode(true);
                                commentEditText.requestFocus();

                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(commentEditText, 0);
                            }
                        };
                        commentAdapter.commentButtonListener = new DynamicStateDetailAdapter.OnCommentButtonClickListener() {
                            @Override
                            public void onCommentButtonClick() {
                                // Clears replyToId so that the next post is a top-level comment
                                // again.
                                replyToId = "";
                                commentEditText.setText("");
                                commentEditText.setHint("评论");
                                commentEditText.setFocusable(true);
                                commentEditText.setFocusableInTouchMode(true);
                                commentEditText.requestFocus();

                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(commentEditText, 0);
                            }
                        };
                        commentAdapter.praiseListener = new DynamicStateDetailAdapter.OnPraiseListener() {
                            @Override
                            public void onPraiseChanged() {
                                if (MyApplication.getInstance().loggedIn) {
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("dynamicStateId", dynamicState.id);
                                    // Reads isPraised when the listener is called. When it is
                                    // true, "/dynamicState/praise" is sent; otherwise
                                    // "/dynamicState/cancelPraise" is sent.
                                    if (dynamicState.isPraised) {
                                        sendFallbackRequest("/dynamicState/praise", "/dynamicState/praise", params, null, false);
                                    } else {
                                        sendFallbackRequest("/dynamicState/cancelPraise", "/dynamicState/cancelPraise", params, null, false);
                                    }
                                } else {
                                    IntentFactory.openLogin(context);
                                }
                            }
                        };
                        commentAdapter.deleteListener = new DynamicStateDetailAdapter.OnCommentDeleteListener() {
                            @Override
                            public void onDelete(Envelope envelope) {
                                // The row, the comment and the count are removed locally before
                                // the server is asked. A failed delete only shows a toast and
                                // nothing is restored. The flags of the remaining rows are left
                                // unchanged.
                                items.remove(envelope);
                                comments.remove(envelope.payload);
                                dynamicState.commentCount--;
                                commentAdapter.notifyDataSetChanged();
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("commentId", ((Comment) envelope.payload).commentId);
                                sendFallbackRequest("/comment/delete", "/comment/delete", params, null, false);
                            }
                        };

                        // Found on the activity rather than rootView. Both hold the same tree,
                        // because rootView is the content view.
                        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);

                        // Set a load more handler
                        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
                            @Override
                            public void onLoadMore(LoadMoreContainer container) {
                                // Each load-more sends the shared requestParams, with false as the
                                // final flag.
                                sendGetRequest(commentsUrl, commentsUrl, requestParams, false);
                            }
                        });

                        LoadMoreFooter footer = new LoadMoreFooter(context);
                        loadMoreContainer.setLoadMoreView(footer);
                        loadMoreContainer.setLoadMoreUIHandler(footer);
                        // Kept in a field so that onNoNetwork can switch the footer to its retry
                        // state.
                        loadMoreFooter = footer;

                        commentListView.setAdapter(commentAdapter);
                    }

                    commentPanel.setVisibility(View.VISIBLE);
                    // The post is read from the first element of data.
                    dynamicState = new Post(data.getJSONObject(0));
                    Post header = dynamicState;
                    // Clearing `items` leaves only the new post row. The old comments stay in
                    // `comments`, but they are not shown until the comment response calls
                    // rebuildItems.
                    items.clear();
                    Envelope headerEnvelope = new Envelope(0, header);
                    headerEnvelope.count = 1;
                    headerEnvelope.flags = 0;
                    items.add(headerEnvelope);
                    commentAdapter.notifyDataSetChanged();
                    // The post response's own paging object is forwarded to the comments request,
                    // with true as the final flag.
                    sendGetRequest(commentsUrl, commentsUrl, paging, true);
                    break;
                default:
                    addLayoutOverlay(R.layout.loading_failed_view);
                    break;
            }
        } else {
            switch (reqKey) {
                case "/comment/edit":
                    // The button is enabled again for every result code, whether the post worked
                    // or not.
                    postButton.setEnabled(true);
                    switch (result.code) {
                        case 30001:
                            replyToId = "";
                            commentEditText.setText("");
                            commentEditText.setHint("评论");
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            Comment newComment = new Comment(data.getJSONObject(0));
                            // The new comment goes to the front of `comments`, matching its place
                            // above older ones. The post's commentCount is raised locally instead
                            // of being fetched again.
                            comments.add(0, newComment);
                            rebuildItems(comments);
                            dynamicState.commentCount += 1;
                            commentAdapter.notifyDataSetChanged();
                            ToastUtils.showShortToast("发表成功");
                            break;
                        // Code 20007 opens the login screen. Other codes show the server message.
                        case 20007:
                            IntentFactory.openLogin(context);
                            break;
                        default:
                            ToastUtils.showShortToast(result.message);
                            break;
                    }
                    break;
                case "/dynamicState/praise":
                    // Only 20007 is acted on. Other results change no local state here.
                    switch (result.code) {
                        case 20007:
                            IntentFactory.openLogin(context);
                            break;
                        default:
                            break;
                    }
                    break;
                case "/dynamicState/cancelPraise":
                    switch (result.code) {
                        case 20007:
                            IntentFactory.openLogin(context);
                            break;
                        default:
                            break;
                    }
                    break;
                case "/comment/delete":
                    // Codes 30001 and 30004 show a toast. Other codes are ignored and the local
                    // removal stands.
                    switch (result.code) {
                        case 30001:
                            ToastUtils.showShortToast("删除成功");
                            break;
                        case 30004:
                            ToastUtils.showShortToast(result.message);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onNoNetwork(String reqKey) {
        if (reqKey.equals(dynamicStateUrl)) {
            // The failure overlay appears only before any post has been shown, so a failed refresh
            // keeps the current content visible.
            if (!contentLoaded) {
                addLayoutOverlay(R.layout.loading_failed_view);
            }
            // Null-checked because the panel is looked up only during the first post setup.
            if (commentPanel != null) {
                commentPanel.setVisibility(View.GONE);
            }
        } else if (reqKey.equals(commentsUrl)) {
            // Finishes load-more, then the footer text is replaced with a retry prompt that can be
            // tapped to request the page again.
            loadMoreContainer.loadMoreFinish(true, false);
            loadMoreFooter.onLoadError(loadMoreContainer, "加载失败，点击重试");
        } else if (reqKey.equals("/comment/edit")){
            postButton.setEnabled(true);
        }
        // Runs for every key, so the refresh spinner never stays open after a failure.
        ptrFrame.refreshComplete();
    }

    /**
     * Inner class, so it can read the activity's comments when choosing its text and call
     * sendGetRequest to retry.
     */
    private final class LoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public LoadMoreFooter(Context context) {
            super(context);
            LayoutInflater.from(getContext())
                    .inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(VISIBLE);
            footerText.setOnClickListener(null);
            footerText.setText("正在加载评论");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean reset, boolean noNetwork) {
            footerText.setOnClickListener(null);
            if (!noNetwork) {
                setVisibility(VISIBLE);
                if (reset) {
                    if (comments.size() == 0) {
                        footerText.setText("还没有评论，快来抢沙发~");
                    } else {
                        footerText.setText("已加载完所有评论");
                    }
                } else {
                    footerText.setText("已加载完所有评论");
                }
            } else {
                setVisibility(INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(VISIBLE);
            footerText.setText("点击加载更多评论");
        }

        /**
         * Not part of LoadMoreUIHandler, so it is called only from onNoNetwork. Tapping puts the
         * footer back into its loading state and resends the same load-more request.
         */
        public void onLoadError(final LoadMoreContainer container, String error) {
            footerText.setText(error);
            footerText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    LoadMoreFooter.this.onLoading(container);
                    sendGetRequest(commentsUrl, commentsUrl, requestParams, false);
                }

            });
        }

    }

    /**
     * Walks backwards from the end down to index 1, so the indexes left to remove stay valid and
     * item 0, the post row, is kept. Example: with three comments, `items` becomes the post, a
     * section header with flags 1, and comment rows with flags 2, 3 and 4. With no comments, one
     * placeholder row with flags 2 takes their place.
     */
    private void rebuildItems(List<Comment> comments) {
        for (int i = items.size() - 1; i > 0; i--) {
            items.remove(i);
        }
        Envelope commentHeader = new Envelope(1, "评论");
        commentHeader.count = 2;
        commentHeader.flags = 1;
        items.add(commentHeader);
        if (comments.size() > 0) {
            int commentIndex = 2;
            for (Comment comment : comments) {
                Envelope commentEnvelope = new Envelope(0, comment);
                commentEnvelope.count = 2;
                commentEnvelope.flags = commentIndex;
                items.add(commentEnvelope);
                commentIndex += 1;
            }
        } else {
            Envelope emptyEnvelope = new Envelope(2, "");
            emptyEnvelope.count = 2;
            emptyEnvelope.flags = 2;
            items.add(emptyEnvelope);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

}
