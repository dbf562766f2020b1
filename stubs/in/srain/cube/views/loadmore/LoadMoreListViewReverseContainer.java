// Stand-in for a cube-sdk view missing from 1.0.44 (in.srain.cube.views.loadmore): a load-more
// container for a ListView (its first child) that loads older pages at the TOP: the load-more view
// sits above the first row, and reaching the top (when the list settles there) asks the
// LoadMoreHandler for more. Built on cube-sdk's LoadMoreContainerBase, with its own state, plus
// loadMoreError(code, message) from later cube-sdk versions.
package in.srain.cube.views.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.lang.reflect.Method;

public class LoadMoreListViewReverseContainer extends LoadMoreContainerBase {

    private ListView mListView;
    private View mLoadMoreView;
    private LoadMoreUIHandler mLoadMoreUIHandler;
    private LoadMoreHandler mLoadMoreHandler;
    private AbsListView.OnScrollListener mOnScrollListener;
    private boolean mIsLoading;
    private boolean mHasMore = true;
    private boolean mAutoLoadMore = true;
    private boolean mShowLoadingForFirstPage = true;
    private boolean mListEmpty = true;
    private boolean mLoadError;

    public LoadMoreListViewReverseContainer(Context context) {
        super(context);
    }

    public LoadMoreListViewReverseContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean mIsTop;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
                if (scrollState == SCROLL_STATE_IDLE && mIsTop) {
                    onReachTop();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                mIsTop = totalItemCount > 0 && firstVisibleItem == 0;
            }
        });
        if (mLoadMoreView != null) {
            View view = mLoadMoreView;
            mLoadMoreView = null;
            setLoadMoreView(view);
        }
    }

    @Override
    protected AbsListView retrieveAbsListView() {
        mListView = (ListView) getChildAt(0);
        return mListView;
    }

    @Override
    protected void addFooterView(View view) {
        mListView.addHeaderView(view);
    }

    @Override
    protected void removeFooterView(View view) {
        mListView.removeHeaderView(view);
    }

    private void onReachTop() {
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

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    public void setLoadMoreView(View view) {
        if (mListView == null) {
            mLoadMoreView = view;
            return;
        }
        if (mLoadMoreView != null && mLoadMoreView != view) {
            removeFooterView(mLoadMoreView);
        }
        mLoadMoreView = view;
        mLoadMoreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performLoadMore();
            }
        });
        addFooterView(view);
    }

    @Override
    public void setLoadMoreUIHandler(LoadMoreUIHandler handler) {
        mLoadMoreUIHandler = handler;
    }

    @Override
    public void setLoadMoreHandler(LoadMoreHandler handler) {
        mLoadMoreHandler = handler;
    }

    @Override
    public void loadMoreFinish(boolean emptyResult, boolean hasMore) {
        mLoadError = false;
        mListEmpty = emptyResult;
        mIsLoading = false;
        mHasMore = hasMore;
        if (mLoadMoreUIHandler != null) {
            mLoadMoreUIHandler.onLoadFinish(this, emptyResult, hasMore);
        }
    }

    /**
     * The page could not be loaded. The UI handler's onLoadError(LoadMoreContainer, int, String)
     * or onLoadError(LoadMoreContainer, String) is called when it has one (cube-sdk 1.0.44's
     * interface has none), else onWaitToLoadMore. A tap on the load-more view then tries again.
     */
    public void loadMoreError(int errorCode, String errorMessage) {
        mIsLoading = false;
        mLoadError = true;
        if (mLoadMoreUIHandler == null) {
            return;
        }
        Class<?> type = mLoadMoreUIHandler.getClass();
        try {
            Method onLoadError;
            try {
                onLoadError = type.getMethod("onLoadError", LoadMoreContainer.class, int.class, String.class);
                onLoadError.setAccessible(true);
                onLoadError.invoke(mLoadMoreUIHandler, this, errorCode, errorMessage);
            } catch (NoSuchMethodException e) {
                onLoadError = type.getMethod("onLoadError", LoadMoreContainer.class, String.class);
                onLoadError.setAccessible(true);
                onLoadError.invoke(mLoadMoreUIHandler, this, errorMessage);
            }
        } catch (NoSuchMethodException e) {
            mLoadMoreUIHandler.onWaitToLoadMore(this);
        } catch (Exception e) {
            // A failure inside the handler's onLoadError arrives as an InvocationTargetException
            // wrapped in a RuntimeException, unlike later cube-sdk, whose direct interface call
            // lets it through as thrown.
            throw new RuntimeException(e);
        }
    }
}
