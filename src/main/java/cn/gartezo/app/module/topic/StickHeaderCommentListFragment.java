/*
 * Shows the comments on one owner, loaded page by page from the comments endpoint into a ListView
 * inside a load-more container. onCreate reads the owner id and message type from the arguments
 * and registers on the default EventBus. onCreateView builds the views once and calls loadData,
 * which requests only once the view exists and userVisible is set. onData and onNoNetwork take
 * each reply, update the comments list, and drive the footer through loadMoreFinish or
 * onLoadError. The fragment is passed to each CommentMenuPopup as its CommentActionListener, so
 * replies and deletes are handled in onReply and onDelete.
 */
package cn.gartezo.app.module.topic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.LazyFragment;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.common.view.scrollable_layout.ScrollableHelper;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Comment;
import cn.gartezo.app.model.CommentDraft;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.CommentChangedEvent;
import cn.gartezo.app.module.comment.CommentActionListener;
import cn.gartezo.app.module.comment.CommentListAdapter;
import cn.gartezo.app.module.comment.CommentMenuPopup;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public final class StickHeaderCommentListFragment extends LazyFragment
        implements ScrollableHelper.ScrollableChild, CommentActionListener  {
    private static final String PATH_PRAISE_COMMENT_LIST = "/comments";
    /**
     * Set once the views exist in onCreateView; until then loadData returns without requesting.
     */
    private boolean viewCreated;

    /**
     * The comments path with ownerId from the arguments appended as a query parameter; built in
     * onCreate and used for every page request and retry.
     */
    String commentUrl;

    private EventBus eventBus;
    private Activity activity;

    private View rootView;
    private ListView listView;
    private CommentListAdapter adapter;
    private LoadMoreListViewContainer loadMoreContainer;
    private CommentLoadMoreFooter commentLoadMoreFooter;
    // Sits in the list's container, hidden until the list is given it as its empty view.
    private View emptyView;
    private List<Comment> comments = new ArrayList<Comment>();
    /**
     * Read from the arguments in onCreate and used only for the reply drafts built in onReply.
     */
    private int messageType;

    /**
     * One paging object for the fragment's lifetime, handed to the first load, each load-more and
     * each footer retry.
     */
    Paging pageParams = new Paging();

    /**
     * A CommentChangedEvent with added set adds its comment at the top. pageParams moves forward by one so
     * the next page stays in step, the reverse of rewind() in onDelete.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CommentChangedEvent model) {
        if (model.added) {
            comments.add(0, model.comment);
            adapter.notifyDataSetChanged();
            pageParams.increment();
        }
    }

    @Override
    public String getPageName() {
        return "StickHeaderCommentListFragment";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription is removed in onDestroy, so this fragment gets CommentChangedEvents for its
        // whole lifetime, not only while its view exists.
        eventBus = EventBus.getDefault();
        eventBus.register(this);

        // The fragment must be created with arguments, since getArguments() returns null when none
        // were set; a missing messageType reads as 0.
        Bundle extras = getArguments();
        messageType = extras.getInt("messageType");
        commentUrl = ImageUrl.appendQuery(PATH_PRAISE_COMMENT_LIST, "ownerId", extras.getString("ownerId"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree, adapter and footer are built only on the first call and kept in rootView,
        // so loaded comments survive when the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.stick_header_comment_praise_list_fragment, container, false);
            listView = (ListView) rootView.findViewById(R.id.lv_list);
            adapter = new CommentListAdapter(activity, comments);
            listView.setAdapter(adapter);
            // The last CommentMenuPopup argument is true only when a user is logged in and their
            // userId equals the comment's creatorId.
            adapter.listener = new CommentListAdapter.OnCommentClickListener() {
                @Override
                public void onCommentClick(View view, Comment comment) {
                    CommentMenuPopup commentMenuPopup;
                    if (MyApplication.getInstance().loggedIn // 登录
                            && MyApplication.getInstance().userId.equals(comment.creatorId)) {  // 是我的评论
                        commentMenuPopup = new CommentMenuPopup(activity, StickHeaderCommentListFragment.this, comment, true);
                    } else { // 未登录或不是我的评论
                        commentMenuPopup =  new CommentMenuPopup(activity, StickHeaderCommentListFragment.this, comment, false);
                    }
                    commentMenuPopup.show(view);
                }
            };

            // 加载更多
            loadMoreContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
            // A load-more request reuses the same URL, path and pageParams as the first load.
            loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
                @Override
                public void onLoadMore(LoadMoreContainer container) {
                    requestGet(commentUrl, PATH_PRAISE_COMMENT_LIST, pageParams, false);
                }
            });
            // The footer is both the container's load-more view and its UI handler, so its
            // callbacks set its own text and visibility.
            commentLoadMoreFooter = new CommentLoadMoreFooter(activity);
            loadMoreContainer.setLoadMoreView(commentLoadMoreFooter);
            loadMoreContainer.setLoadMoreUIHandler(commentLoadMoreFooter);
            emptyView = addEmptyContent(inflater, loadMoreContainer);

            // Must be set before loadData runs below, or that first request would be skipped.
            viewCreated = true;

            loadData();
        } else {
            // A view can have only one parent, so the cached rootView is detached from its earlier
            // parent before being returned.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    protected void loadData() {
        if (!viewCreated || !userVisible) {
            return;
        }
        requestGet(commentUrl, PATH_PRAISE_COMMENT_LIST, pageParams, false);
    }

    @Override
    public void onData(String path, ApiResult apiResult, JSONArray jsonData, Paging paging) throws JSONException {
        // The path is the second argument given to requestGet, so only replies for the comments
        // list reach this branch; any other path is ignored.
        switch (path) {
            case PATH_PRAISE_COMMENT_LIST:
                switch (apiResult.code) {
                    case 30001:
                        // A null paging or one marked isRefresh starts over: the list is cleared
                        // and scrolled to the top before rows are appended; a later page is
                        // appended to what is loaded.
                        if (paging == null || paging.isRefresh) {
                            comments.clear();
                            adapter.notifyDataSetChanged();
                            listView.setSelection(0);
                        }
                        if (jsonData.length() > 0) {
                            for (int i = 0; i < jsonData.length(); i++) {
                                comments.add(new Comment(jsonData.getJSONObject(i)));
                            }
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    // Any code other than 30001 leaves the list as it is and shows the API message
                    // as a short toast.
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                // The empty view is attached only when no comments remain after this reply,
                // whether it succeeded or not.
                if (comments.size() == 0) {
                    listView.setEmptyView(emptyView);
                }
                // 在分页查询完成后调用加载完成
                loadMoreContainer.loadMoreFinish(jsonData.length() == 0, paging != null && !paging.isEnd);
                break;
        }
    }

    @Override
    public void onNoNetwork(String path) {
        switch (path) {
            case PATH_PRAISE_COMMENT_LIST:
                // onLoadError runs after loadMoreFinish, so its error text and tap-to-retry
                // listener are what the footer keeps.
                loadMoreContainer.loadMoreFinish(true, false);
                commentLoadMoreFooter.onLoadError(loadMoreContainer, "网络不可用，点击重试");
                break;
        }
    }

    @Override
    public void onReply(Comment model) {
        if (MyApplication.getInstance().loggedIn) {
            // The draft targets the same owner and this fragment's message type, addressed to the
            // creator of the comment being replied to.
            CommentDraft commentDraft = new CommentDraft(model.ownerId, messageType,
                    model.creatorId, model.creatorName);
            IntentFactory.openCommentEdit(activity, commentDraft);
            activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.abc_fade_out);
        } else {
            IntentFactory.openLogin(activity);
        }
    }

    @Override
    public void onDelete(Comment model) {
        if (MyApplication.getInstance().loggedIn) {
            // The row is removed and the adapter refreshed before the delete request is sent;
            // rewind steps pageParams back for the one fewer loaded comment.
            comments.remove(model);
            pageParams.rewind();
            adapter.notifyDataSetChanged();
            Map<String, String> params = new HashMap<>();
            params.put("commentId", model.commentId);
            // onData handles only the comments path, so the reply to this request does not change
            // the list.
            requestPost("/comment/delete", "/comment/delete", params, null, false);
            // 减评论数量
            eventBus.post(new CommentChangedEvent(model, (byte) 0));
        } else {
            IntentFactory.openLogin(activity);
        }
    }


    @Override
    public View getScrollableView() {
        return listView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate; after this no CommentChangedEvent reaches the
        // fragment.
        eventBus.unregister(this);
    }

    /**
     * An inner class, so it can read comments when choosing its text and send retry requests with
     * the fragment's URL and pageParams.
     */
    private final class CommentLoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {
        private TextView hintView;

        public CommentLoadMoreFooter(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            hintView = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            // Drops any retry listener left by onLoadError and shows the loading text with an
            // animated ellipsis from JumpingBeans.
            this.setVisibility(View.VISIBLE);
            hintView.setOnClickListener(null);
            hintView.setText("正在加载评论");
            JumpingBeans.with(hintView).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
            hintView.setOnClickListener(null);
            // With more pages the footer turns INVISIBLE and keeps its space; otherwise the
            // first-comment hint appears only when this load was empty and no comments are loaded,
            // and the all-loaded text in every other case.
            if (!hasMore) {
                this.setVisibility(View.VISIBLE);
                if (isEmpty) {
                    if (comments.size() == 0) {
                        hintView.setText("还没有评论，赶快抢沙发~");
                    } else {
                        hintView.setText("已加载完所有评论");
                    }
                } else {
                    hintView.setText("已加载完所有评论");
                }
            } else {
                this.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            hintView.setOnClickListener(null);
            this.setVisibility(View.VISIBLE);
            hintView.setText("点击加载更多评论");
        }

        public void onLoadError(LoadMoreContainer container, String errorMsg) {
            hintView.setText(errorMsg);
            hintView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentLoadMoreFooter.this.onLoading(container);
                    requestGet(commentUrl, PATH_PRAISE_COMMENT_LIST, pageParams, false);
                }
            });
        }
    }
}
