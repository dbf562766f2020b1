// Stand-in for cube-sdk's RecyclerView load-more (in.srain.cube.views.loadmore_recyclerview): shows
// the load-more states.
package in.srain.cube.views.loadmore_recyclerview;

public interface LoadMoreUIHandler {

    void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container);

    void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean empty, boolean hasMore, boolean animate);

    void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container);

    void onLoadError(LoadMoreContainer container, String errorMessage);
}
