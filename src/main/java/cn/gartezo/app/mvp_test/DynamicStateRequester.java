/*
 * Connects RequestManager to the contract presenter. It inherits a connection bound to itself,
 * issues the list requests and forwards each callback to the presenter unchanged. requestRefresh
 * loads through the cache and requestNextPage goes through a plain GET. release cancels requests,
 * then drops the presenter.
 */
package cn.gartezo.app.mvp_test;

import cn.gartezo.app.common.http.RequestManager;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import org.json.JSONArray;
import org.json.JSONException;

public final class DynamicStateRequester extends BasePresenter {
    private DynamicStateContract.Presenter presenter;

    public DynamicStateRequester(DynamicStateContract.Presenter presenter) {
        super();
        this.presenter = presenter;
    }

    // 开始请求数据
    public void requestRefresh(String rule, Paging paging) {
        connection.loadCached(rule, null, paging, 60);
    }

    // 请求下一分页数据
    public void requestNextPage(String rule, Paging paging) {
        // The literal "/dynamicStates" is passed together with rule, with GET and false.
        connection.requestNoParams("/dynamicStates", rule, paging, RequestManager.RequestMethod.GET, false);
    }

    @Override public void onData(String path, ApiResult result, JSONArray arr, Paging paging)
            throws JSONException {
        presenter.onData(path, result, arr, paging);
    }

    @Override public void onNoNetwork(String path) {
        presenter.onNoNetwork(path);
    }

    @Override
    public void onCacheLoaded(String path, boolean isCache) {
        presenter.onCacheLoaded(path, isCache);
    }

    @Override
    public void release() {
        // Cancels pending requests before clearing presenter, so forwarding stops first.
        super.release();
        presenter = null;
    }
}
