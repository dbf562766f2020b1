/*
 * OkHttp callback base that reads the whole response body as a string and parses it as a
 * JSONObject for subclasses; a body that is not a JSON object throws.
 */
package cn.gartezo.app.common.http;

import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Response;

import org.json.JSONObject;

public abstract class JsonCallback extends Callback {
   @Override
    public Object parseNetworkResponse(Response response, int id) throws Exception {
        String respString = response.body().string();
        response.body().close();
        return new JSONObject(respString);
    }
}
