// Stand-in for the Hyphenate chat SDK (com.hyphenate): a chat "server" on this machine. An account
// is created by its first login; later logins need the same password. Logging in connects
// (connection listeners get onConnected on the main thread); the conversations live in the
// in-memory EMChatManager. Nicknames set with updateCurrentUserNick are kept per user.
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMClient {

    private static EMClient instance;

    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> nicks = new HashMap<String, String>();
    private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EMChatManager chatManager = new EMChatManager(this);
    private volatile String currentUser;
    private volatile boolean connected;

    private EMClient() {
    }

    public static synchronized EMClient getInstance() {
        if (instance == null) {
            instance = new EMClient();
        }
        return instance;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Only true after a login in this process, since currentUser lives in memory; the SDK also
     * reports a login kept from an earlier run, which it uses for auto-login.
     */
    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    /** Logs in on a background thread and answers the callback there, as the real SDK does. */
    public void login(final String userName, final String password, final EMCallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (userName == null || userName.length() == 0) {
                    callback.onError(EMError.INVALID_USER_NAME, "用户名不能为空");
                    return;
                }
                if (password == null || password.length() == 0) {
                    callback.onError(EMError.INVALID_PASSWORD, "密码不能为空");
                    return;
                }
                synchronized (passwords) {
                    String known = passwords.get(userName);
                    if (known != null && !known.equals(password)) {
                        callback.onError(EMError.USER_AUTHENTICATION_FAILED, "用户名或密码错误");
                        return;
                    }
                    passwords.put(userName, password);
                }
                currentUser = userName;
                connected = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (EMConnectionListener listener : listenersCopy()) {
                            listener.onConnected();
                        }
                    }
                });
                callback.onSuccess();
            }
        }).start();
    }

    /**
     * Ignores unbindToken and always returns 0 at once; the SDK's logout talks to the server,
     * returns an error code and, when asked, unbinds the push token.
     */
    public int logout(boolean unbindToken) {
        currentUser = null;
        connected = false;
        return 0;
    }

    public boolean updateCurrentUserNick(String nickname) {
        String user = currentUser;
        if (user == null) {
            return false;
        }
        synchronized (nicks) {
            nicks.put(user, nickname);
        }
        return true;
    }

    /** The nickname a user last set, or null. */
    public String getNick(String userName) {
        synchronized (nicks) {
            return nicks.get(userName);
        }
    }

    public void addConnectionListener(EMConnectionListener listener) {
        synchronized (connectionListeners) {
            if (listener != null && !connectionListeners.contains(listener)) {
                connectionListeners.add(listener);
            }
        }
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        synchronized (connectionListeners) {
            connectionListeners.remove(listener);
        }
    }

    private List<EMConnectionListener> listenersCopy() {
        synchronized (connectionListeners) {
            return new ArrayList<EMConnectionListener>(connectionListeners);
        }
    }
}
