/*
 * Logs the device's account into the Hyphenate chat SDK. It asks the app server for chat
 * credentials and passes them in a Message to a Handler created on the main thread, which calls
 * EMClient.login. On success a new thread loads all conversations, replaces the stored row in
 * t_hx_login_info inside a transaction, and updates the current user's nickname. The service stops
 * itself when the server call fails, the status is not 30001, or the name or password is empty,
 * but it does not stop after a login attempt.
 */
package cn.gartezo.app.module.easechat;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.db.DatabaseManager;
import cn.gartezo.app.common.http.ApiUrl;
import cn.gartezo.app.common.http.DeviceHeaders;
import cn.gartezo.app.common.http.JsonCallback;
import cn.gartezo.app.model.ChatUser;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.lang.ref.WeakReference;

import okhttp3.Call;

import org.json.JSONObject;

public class LoginHXService extends Service {

    private LoginHandler handler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recreated on every start command; because onStartCommand runs on the main thread, its
        // messages are handled there.
        handler = new LoginHandler(this);
        // The POST carries no form fields; the request sends only DeviceHeaders.headers.
        PostFormBuilder builder = OkHttpUtils.post().url(ApiUrl.toApiUrl("/getIMUser"));

        builder.headers(DeviceHeaders.headers).build().execute(new JsonCallback() {
            @Override
            public void onResponse(Object response, int id) {
                JSONObject jsonResponse = (JSONObject) response;
                JSONObject data = jsonResponse.optJSONObject("data");
                JSONObject status = jsonResponse.optJSONObject("status");
                if(30001 == status.optInt("code")) {
                    final String hxUserName = data.optString("userName");
                    final String hxUserPassword = data.optString("password");
                    final String nickName = data.optString("nickName");
                    final String avatarUrl = data.optString("avatarUrl");
                    Log.d("LoginHXService", "------------------------------LoginHXService : " + hxUserName + "  " + nickName + "   " + avatarUrl + " ===");
                    // Both the name and the password must be non-empty before a login is tried.
                    if(StringUtils.isNotEmpty(hxUserName) && StringUtils.isNotEmpty(hxUserPassword)) {
                        //环信登录
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("userName", hxUserName);
                        bundle.putString("password", hxUserPassword);
                        bundle.putString("nickName", nickName);
                        bundle.putString("avatarUrl", avatarUrl);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }else {
                        stopSelf();
                    }
                }else {
                    stopSelf();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                stopSelf();
            }
        });
        // START_STICKY lets the system restart the service after its process is killed; the intent
        // is not read here, so a restart simply repeats the whole fetch and login.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and runs only through startService.
        return null;
    }

    /**
     * Static and holding only a WeakReference, so pending messages do not keep the service object
     * alive.
     */
    private static final class LoginHandler extends Handler {
        private WeakReference<LoginHXService> serviceRef;

        public LoginHandler(LoginHXService service) {
            serviceRef = new WeakReference<LoginHXService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            //登录逻辑
            Bundle bundle = msg.getData();
            final String userName = bundle.getString("userName");
            final String password = bundle.getString("password");
            final String nickName = bundle.getString("nickName");
            bundle.getString("avatarUrl");
            // login returns at once and reports the result through the callback below.
            EMClient.getInstance().login(userName, password, new EMCallBack() {

                @Override
                public void onSuccess() {
                    // Loading conversations and writing the database block, so they run on their
                    // own thread rather than the SDK callback thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 在子线程中加载所有会话
                            EMClient.getInstance().chatManager().loadAllConversations();
                            //存储登录信息
                            DatabaseManager manager = new DatabaseManager(serviceRef.get());
                            ChatUser loginInfo = new ChatUser(userName, password);
                            // Clearing then inserting inside one transaction leaves the table with
                            // only the new row; if either step throws, endTransaction runs without
                            // success, the changes are rolled back and the previous row stays.
                            manager.db.beginTransaction();
                            try {
                                manager.clearHxLoginInfo();
                                manager.db.execSQL("INSERT INTO t_hx_login_info VALUES (?,?)",
                                        new Object[]{loginInfo.hxUserName, loginInfo.password});
                                manager.db.setTransactionSuccessful();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                manager.db.endTransaction();
                            }
                            // The database is closed whether or not the transaction succeeded.
                            manager.db.close();
                            Log.d("LoginHXService", "------------------------------LoginHXService 登录聊天服务器成功！");
                            //更新当前登录用户信息
                            EMClient.getInstance().updateCurrentUserNick(nickName);
                        }
                    }).start();
                }
                @Override
                public void onProgress(int progress, String status) {
                }

                // Failures are only logged; no retry happens and the service keeps running.
                @Override
                public void onError(int code, String message) {
                    Log.d("LoginHXService", "------------------------------LoginHXService 登录聊天服务器失败！");
                    Log.d("LoginHXService", message);
                }
            });
        }
    }
}
