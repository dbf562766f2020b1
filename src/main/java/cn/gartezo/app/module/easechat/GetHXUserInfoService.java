/*
 * Fetches a chat user's profile from the app server on the IntentService worker thread and stores
 * it through MyApplication.saveUser. Type 1, which is also the default when no type is given,
 * looks the user up by chat user name; any other type looks it up by app user id. Each branch
 * makes a blocking GET with DeviceHeaders.headers and saves a ChatUser only when the status code
 * is 30001. Network and JSON errors are printed and dropped.
 */
package cn.gartezo.app.module.easechat;

import android.app.IntentService;
import android.content.Intent;

import cn.gartezo.app.MyApplication;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ApiUrl;
import cn.gartezo.app.common.http.DeviceHeaders;
import cn.gartezo.app.model.ChatUser;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;

import okhttp3.Response;

import org.json.JSONObject;
import android.util.Log;

public class GetHXUserInfoService extends IntentService {

    /**
     * The system creates the service through this no-argument constructor; the name is used for
     * the worker thread.
     */
    public GetHXUserInfoService() {
        this("GetHXUserInfoService");
    }

    public GetHXUserInfoService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing "type" extra counts as 1.
        if (intent.getIntExtra("type", 1) == 1) {
            String hxUserName = intent.getStringExtra("userName");
            Log.d("gartezo", "----------根据环信用户名，正在请求网络");
            Log.d("gartezo", "----------正在获取环信用户数据");
            // An empty name skips the request entirely.
            if (StringUtils.isNotEmpty(hxUserName)) {
                String url = ApiUrl.toApiUrl("/getIMUser") + "/" + hxUserName;

                try {
                    GetBuilder builder = OkHttpUtils.get().url(url);
                    // execute() blocks until the response arrives, which is acceptable because
                    // onHandleIntent never runs on the main thread.
                    Response response = builder.headers(DeviceHeaders.headers).build().execute();
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    // getJSONObject throws when "status" or "data" is absent, and the catch below
                    // ends the lookup.
                    JSONObject status = jsonResponse.getJSONObject("status");
                    if (30001 == status.getInt("code")) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        String userId = data.optString("userId");
                        String nickName = data.optString("nickName");
                        String avatarUrl = data.optString("avatarUrl");
                        Log.d("gartezo", "----------请求成功" + hxUserName + "  " + userId + "  " + avatarUrl);
                        MyApplication.getInstance().saveUser(new ChatUser(hxUserName, userId, nickName, avatarUrl, ""));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The by-id branch reads the chat user name from "chatUserId" and keeps the requested
            // userId.
            String userId = intent.getStringExtra("userId");
            String serverUrl = ApiUrl.toApiUrl("/getIMUserByUserId") + "/" + userId;
            Log.d("gartezo", "----------根据userId，正在请求网络");

            try {
                Response response = OkHttpUtils.get().url(serverUrl).headers(DeviceHeaders.headers).build().execute();
                JSONObject jsonResponse = new JSONObject(response.body().string());
                JSONObject data = jsonResponse.optJSONObject("data");
                JSONObject status = jsonResponse.optJSONObject("status");
                // Without a "status" object optJSONObject returns null, so this call throws and
                // the catch below ends the lookup.
                if (30001 == status.optInt("code")) {
                    String hxUserName = data.optString("chatUserId");
                    String nickName = data.optString("nickName");
                    String avatarUrl = data.optString("avatarUrl");
                    Log.d("gartezo", "----------请求成功" + hxUserName + "  " + userId + "  " + nickName  + "  " + avatarUrl);
                    MyApplication.getInstance().saveUser(new ChatUser(hxUserName, userId, nickName, avatarUrl, ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
