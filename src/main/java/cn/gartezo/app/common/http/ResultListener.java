/*
 * Callbacks that receive parsed results, no-network notices and overdue-cache notices from
 * RequestManager and its tasks.
 */
package cn.gartezo.app.common.http;

import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import org.json.JSONArray;
import org.json.JSONException;

public interface ResultListener {
   
    void onData(String url, ApiResult status, JSONArray data, Paging paging) throws JSONException;
   
    void onNoNetwork(String url);

    void onCacheLoaded(String url, boolean hasData);
}
