// Stand-in for cube-sdk's RecyclerView load-more (in.srain.cube.views.loadmore_recyclerview):
// asked to load the next page (onLoadMore(LoadMoreContainer), as in cube-sdk's LoadMoreHandler).
package in.srain.cube.views.loadmore_recyclerview;

public interface LoadMoreHandler extends in.srain.cube.views.loadmore.LoadMoreHandler {
}
