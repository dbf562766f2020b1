// Stand-in for cube-sdk's RecyclerView load-more (in.srain.cube.views.loadmore_recyclerview, not
// in the served 1.0.44): a load-more container; it is also a cube-sdk LoadMoreContainer.
package in.srain.cube.views.loadmore_recyclerview;

public interface LoadMoreContainer extends in.srain.cube.views.loadmore.LoadMoreContainer {

    void setLoadMoreUIHandler(LoadMoreUIHandler handler);

    /** animate: the UI handler may animate the load-more view away. */
    void loadMoreFinish(boolean emptyResult, boolean hasMore, boolean animate);

    void loadMoreError(String errorMessage);
}
