package cn.gartezo.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import cn.gartezo.app.common.SportPreferences;
import cn.gartezo.app.common.db.DatabaseManager;
import cn.gartezo.app.common.http.MemoryCookieJar;
import cn.gartezo.app.model.ChatUser;
import cn.gartezo.app.model.Coordinate;
import cn.gartezo.app.module.easechat.GetHXUserInfoService;

import com.cloud.storage.sdk.client.UploadClient;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import in.srain.cube.Cube;
import in.srain.cube.util.LocalDisplay;
import in.srain.cube.util.NetworkStatusManager;
import okhttp3.OkHttpClient;

/**
 * The application: holds the login state, the session cookies, the known chat users and the
 * last location. The login state is the row LoginActivity stores in t_login_info; it is read
 * back here on start.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	public boolean loggedIn = false;
	public String userId = "";
	public String nickName = "";
	public String avatarUrl = "";
	public String lastLoginTime = "";
	public String phoneNum = "";

	public boolean hasUnread = false;
	public boolean hasUnreadMessage = false;
	public boolean hasUnreadNotice = false;
	public boolean hasUnreadOther = false;
	public boolean pushEnabled = true;

	public MemoryCookieJar cookieStore = new MemoryCookieJar();
	/** user id -> chat user name */
	public Map<String, String> userNameById = new HashMap<>();
	/** chat user name -> chat user */
	public Map<String, ChatUser> usersByName = new HashMap<>();

	/** 用户选择的位置 */
	public Coordinate state;
	/** 最近一次定位的位置 */
	public Coordinate currentLocation;

	public UploadClient ossClient;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		Cube.onCreate(this);
		LocalDisplay.init(this);
		NetworkStatusManager.init(this);
		Fresco.initialize(this);
		// every request of the app goes through this client, so the session cookie travels with them
		OkHttpUtils.initClient(new OkHttpClient.Builder().cookieJar(cookieStore).build());
		ossClient = new UploadClient(this);

		restoreLogin();
	}

	/**
	 * Reads the login row stored by LoginActivity; with one, the user is logged in again and the
	 * token goes back into the cookie store.
	 */
	private void restoreLogin() {
		try {
			DatabaseManager manager = new DatabaseManager(this);
			Cursor c = manager.db.rawQuery("SELECT token, uid FROM t_login_info", null);
			if (c.moveToNext()) {
				String token = c.getString(0);
				String uid = c.getString(1);
				if (token != null && token.length() > 0) {
					cookieStore.saveToken(token);
					userId = uid == null ? "" : uid;
					loggedIn = true;
				}
			}
			c.close();
			manager.db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (loggedIn) {
			loadContacts();
		}
	}

	public static String getPushClientId() {
		return SportPreferences.getStringPreference("push_client_id", "clientId");
	}

	/**
	 * @param serviceClassSuffix the service class name after the package, e.g. ".module.image.UploadImageService"
	 */
	public static boolean isServiceRunning(Context context, String serviceClassSuffix) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (info.service.getClassName().endsWith(serviceClassSuffix)) {
					return true;
				}
			}
		}
		return false;
	}

	public PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Keeps the chat user in memory and in t_hx_user_info.
	 */
	public void saveUser(ChatUser user) {
		if (user == null || user.hxUserName == null) {
			return;
		}
		synchronized (this) {
			usersByName.put(user.hxUserName, user);
			if (user.userId != null) {
				userNameById.put(user.userId, user.hxUserName);
			}
		}
		try {
			DatabaseManager manager = new DatabaseManager(this);
			manager.db.execSQL("INSERT OR REPLACE INTO t_hx_user_info VALUES (?,?,?,?)", new Object[]{
					user.hxUserName, user.userId, user.nickName, user.avatarUrl});
			manager.db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks GetHXUserInfoService for an unknown chat user; it comes back through saveUser.
	 */
	public void fetchUserInfo(String hxUserName) {
		Intent intent = new Intent(this, GetHXUserInfoService.class);
		intent.putExtra("type", 1);
		intent.putExtra("userName", hxUserName);
		startService(intent);
	}

	/**
	 * Loads the chat users stored in t_hx_user_info into memory.
	 */
	public void loadContacts() {
		try {
			DatabaseManager manager = new DatabaseManager(this);
			Cursor c = manager.db.rawQuery("SELECT user_name, user_id, nick_name, avatar_url FROM t_hx_user_info", null);
			synchronized (this) {
				while (c.moveToNext()) {
					ChatUser user = new ChatUser(c.getString(0), c.getString(1), c.getString(2), c.getString(3), "");
					usersByName.put(user.hxUserName, user);
					if (user.userId != null) {
						userNameById.put(user.userId, user.hxUserName);
					}
				}
			}
			c.close();
			manager.db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
