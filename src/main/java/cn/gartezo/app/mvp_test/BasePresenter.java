/*
 * Base ResultListener that owns a RequestManager bound to itself. Responses to requests made
 * through connection come back to this object's three callbacks, which do nothing here so
 * subclasses override only what they need. After release, connection is null and cannot be used
 * again.
 */
package cn.gartezo.app.mvp_test;

import cn.gartezo.app.common.http.RequestManager;
import cn.gartezo.app.common.http.ResultListener;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import org.json.JSONArray;
import org.json.JSONException;

public class BasePresenter implements ResultListener {

    // 请求工具类
    protected RequestManager connection;

    public BasePresenter() {
        super();

        // 绑定监听事件
        connection = new RequestManager(this);
    }

    @Override
    public void onCacheLoaded(String path, boolean fromCache) {

    }

    @Override
    public void onData(String path, ApiResult result, JSONArray arr, Paging paging)
            throws JSONException {

    }

    @Override
    public void onNoNetwork(String path) {

    }

    public void release() {
        // Pending requests are cancelled before the reference is dropped, so no callbacks arrive
        // after release.
        connection.cancel();
        connection = null;
    }

}
