// Stand-in for cube-sdk's RecyclerView load-more (in.srain.cube.views.loadmore_recyclerview): a
// LinearLayout around a RecyclerView (its first child). When the list settles at its end it asks
// the LoadMoreHandler for the next page (or, without auto load, shows "wait to load more"); a tap
// on the load-more view (if one is set) loads too, also after an error.
package in.srain.cube.views.loadmore_recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

public class RVLoadMoreListViewContainer extends LinearLayout implements LoadMoreContainer {

    private RecyclerView mRecyclerView;
    private View mLoadMoreView;
    private LoadMoreUIHandler mLoadMoreUIHandler;
    private in.srain.cube.views.loadmore.LoadMoreHandler mLoadMoreHandler;
    private boolean mIsLoading;
    private boolean mHasMore = true;
    private boolean mAutoLoadMore = true;
    private boolean mShowLoadingForFirstPage = true;
    private boolean mListEmpty = true;
    private boolean mLoadError;

    public RVLoadMoreListViewContainer(Context context) {
        super(context);
    }

    public RVLoadMoreListViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mRecyclerView = (RecyclerView) getChildAt(0);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
                    onReachBottom();
                }
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    private void onReachBottom() {
        if (mLoadError) {
            return;
        }
        if (mAutoLoadMore) {
            performLoadMore();
        } else if (mHasMore && mLoadMoreUIHandler != null) {
            mLoadMoreUIHandler.onWaitToLoadMore(this);
        }
    }

    private void performLoadMore() {
        if (mIsLoading || (!mHasMore && !mLoadError)) {
            return;
        }
        mIsLoading = true;
        mLoadError = false;
        if (mLoadMoreUIHandler != null && (!mListEmpty || mShowLoadingForFirstPage)) {
            mLoadMoreUIHandler.onLoading(this);
        }
        if (mLoadMoreHandler != null) {
            mLoadMoreHandler.onLoadMore(this);
        }
    }

    @Override
    public void setShowLoadingForFirstPage(boolean showLoading) {
        mShowLoadingForFirstPage = showLoading;
    }

    @Override
    public void setAutoLoadMore(boolean autoLoadMore) {
        mAutoLoadMore = autoLoadMore;
    }

    /** Not used: a RecyclerView has no AbsListView scroll events. */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
    }

    /** A view that loads the next page when tapped (the app places it itself). */
    @Override
    public void setLoadMoreView(View view) {
        mLoadMoreView = view;
        mLoadMoreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performLoadMore();
            }
        });
    }

    @Override
    public void setLoadMoreUIHandler(LoadMoreUIHandler handler) {
        mLoadMoreUIHandler = handler;
    }

    /** A cube-sdk UI handler: its onLoadFinish gets (empty, hasMore); an error shows "wait to load more". */
    @Override
    public void setLoadMoreUIHandler(final in.srain.cube.views.loadmore.LoadMoreUIHandler handler) {
        mLoadMoreUIHandler = handler == null ? null : new LoadMoreUIHandler() {
            @Override
            public void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
                handler.onLoading(container);
            }

            @Override
            public void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean empty, boolean hasMore, boolean animate) {
                handler.onLoadFinish(container, empty, hasMore);
            }

            @Override
            public void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
                handler.onWaitToLoadMore(container);
            }

            @Override
            public void onLoadError(LoadMoreContainer container, String errorMessage) {
                handler.onWaitToLoadMore(container);
            }
        };
    }

    @Override
    public void setLoadMoreHandler(in.srain.cube.views.loadmore.LoadMoreHandler handler) {
        mLoadMoreHandler = handler;
    }

    @Override
    public void loadMoreFinish(boolean emptyResult, boolean hasMore) {
        loadMoreFinish(emptyResult, hasMore, false);
    }

    @Override
    public void loadMoreFinish(boolean emptyResult, boolean hasMore, boolean animate) {
        mLoadError = false;
        mListEmpty = emptyResult;
        mIsLoading = false;
        mHasMore = hasMore;
        if (mLoadMoreUIHandler != null) {
            mLoadMoreUIHandler.onLoadFinish(this, emptyResult, hasMore, animate);
        }
    }

    /** The page could not be loaded; a tap on the load-more view tries again. */
    @Override
    public void loadMoreError(String errorMessage) {
        mIsLoading = false;
        mLoadError = true;
        if (mLoadMoreUIHandler != null) {
            mLoadMoreUIHandler.onLoadError(this, errorMessage);
        }
    }
}
