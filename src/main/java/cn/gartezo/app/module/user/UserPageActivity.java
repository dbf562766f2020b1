/*
 * Shows another user's profile page, whose user id arrives in the "userId" intent extra. The
 * profile request goes out from onCreate. When its cache step finishes, onCacheLoaded issues the
 * network GET, and onData fills in the name, description, location, counts, avatar and
 * followed-sport icons. A bottom panel offers invite and chat, and it is hidden when the viewed
 * user is the logged-in user. Invite fetches the teams the current user manages and passes the
 * count to TeamInviteHandler, which shows a toast, invites directly or opens a picker. Chat reads
 * the chat id from the application's userNameById map, or fetches it, saves a ChatUser and opens
 * ChatActivity.
 */
package cn.gartezo.app.module.user;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.ChatUser;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Sport;
import cn.gartezo.app.model.Team;
import cn.gartezo.app.model.UserProfile;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.module.easechat.ChatActivity;
import cn.gartezo.app.module.image.AlbumImageBrowseActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPageActivity extends BaseActivity {

	// start EventBus annotation methods

	@org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
	public void onEventMainThread(LoginSucceededEvent event) {

		// Re-runs the button setup on the main thread when a LoginSucceededEvent arrives. It only ever hides
		// the panel or re-attaches listeners; it never makes a hidden panel visible again.
		setupActionButtons();
	}

	// end EventBus annotation methods

	private final TeamInviteHandler handler = new TeamInviteHandler(this);

	// 请求URL
	private String userInfoUrl = "";

	/**
	 * The chat lookup is sent to this URL. However, onData and onNoNetwork match that lookup by
	 * the literal "/getIMUserByUserId", which is the second argument passed with it, not by this
	 * full URL.
	 */
	private String imUserUrl = "";

	private CustomTitleBar titleBar;
	private EventBus eventBus;

	// 用户头像
	private SimpleDraweeView avatarView;

	// 用户昵称
	private TextView nameView;

	// 用户简介
	private TextView descriptionView;

	// 用户地址
	private TextView locationView;

	// 用户动态数
	private TextView topicCountView;

	// 用户专辑数
	private TextView albumCountView;

	// 查看用户动态按钮
	private RelativeLayout topicButton;

	// 查看用户专辑按钮
	private RelativeLayout albumButton;

	// 底部按钮栏
	private LinearLayout buttonPanel;

	// 邀请按钮
	private LinearLayout inviteButton;

	// 聊天按钮
	private LinearLayout chatButton;

	// 用户关注的体育项目
	private LinearLayout followSportPanel;

	// 对方ID
	String userId;
	/**
	 * Stays null until profile data arrives, so an early tap on the avatar sends a one-element
	 * list that contains null.
	 */
	String avatarUrl;

	@Override
	public final String getPageName() {
		return "UserPageActivity";
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// register event
		eventBus = EventBus.getDefault();
		// Registration here is paired with unregister in onDestroy, so login events reach only a
		// live page.
		eventBus.register(this);

		// init title bar
		titleBar = super.titleBar;
		titleBar.setTitle(getString(R.string.user_page));

		// 初始化intent参数
		userId = getIntent().getStringExtra("userId");

		// init content view
		final View root = View.inflate(context, R.layout.user_page, null);
		super.setContentLayout(root);
		avatarView = (SimpleDraweeView) root.findViewById(R.id.iv_user_avatar);
		nameView = (TextView) root.findViewById(R.id.tv_user_name);
		descriptionView = (TextView) root.findViewById(R.id.tv_user_description);
		locationView = (TextView) root.findViewById(R.id.tv_user_location);
		topicCountView = (TextView) root.findViewById(R.id.tv_user_topic);
		albumCountView = (TextView) root.findViewById(R.id.tv_user_album);
		topicButton = (RelativeLayout) root.findViewById(R.id.rl_btn_user_topic);
		albumButton = (RelativeLayout) root.findViewById(R.id.rl_btn_user_album);
		buttonPanel = (LinearLayout) root.findViewById(R.id.ll_btn_panel);
		inviteButton = (LinearLayout) root.findViewById(R.id.ll_btn_invite);
		chatButton = (LinearLayout) root.findViewById(R.id.ll_btn_chat);
		followSportPanel = (LinearLayout) root.findViewById(R.id.ll_follow_sport_panel);
		// Opens the image browser on a single-image list positioned at index 0, which is the
		// current avatar.
		avatarView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				ArrayList<String> images = new ArrayList<String>();
				images.add(avatarUrl);

				// 发射intent，启动相册图片浏览Activity
				final Intent intent = new Intent(context, AlbumImageBrowseActivity.class);
				intent.putExtra("extra_images", images);
				intent.putExtra("extra_index", 0);
				context.startActivity(intent);
			}
		});
		topicButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// 打开用户动态列表
				Intent intent = new Intent(context, UserTopicListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}

		});

		albumButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// 打开用户专辑列表
				Intent intent = new Intent(context, UserAlbumListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}

		});

		// 设置操作按钮
		setupActionButtons();

		// send request
		showLoading();
		// Both URLs are built from the intent extra. If the extra is missing, Java string
		// concatenation yields paths that end in "null".
		userInfoUrl = "/user/browseInfo/" + userId;
		imUserUrl = "/getIMUserByUserId/" + userId;
		// onCacheLoaded reacts to this URL by showing nothing new and sending the real GET for the
		// profile.
		sendRequest(userInfoUrl, null, null, 300);
	}

	private void setupActionButtons() {

		// Runs once from onCreate and again after login. When the ids differ, both listeners are
		// reattached. Repeating this is harmless because each setOnClickListener replaces the
		// previous listener.
		if (MyApplication.getInstance().userId.equals(userId)) {
			// 如果是自己，隐藏按钮
			buttonPanel.setVisibility(View.GONE);
		} else {
			// 初始化浏览功能按钮
			inviteButton.setOnClickListener(new OnClickListener() {

				@Override
				public final void onClick(final View v) {
					// 获取可以管理的团队列表
					if (MyApplication.getInstance().loggedIn) {
						// The id is checked again at click time, because the logged-in identity
						// may have changed since setup. On a match, only the invite button is
						// hidden.
						if (MyApplication.getInstance().userId.equals(userId)) {
							ToastUtils.showShortToast("不能邀请自己");
							inviteButton.setVisibility(View.GONE);
						} else {
							// The team list comes back through onCacheLoaded, which shows a popup
							// and issues the GET. The team count then decides the invite flow in
							// onData.
							sendRequest("/team/getUserManageTeams", null, null, 300);
						}
					} else {
						ToastUtils.showShortToast("请先登录");
						IntentFactory.openLogin(context);
					}
				}
			});

			chatButton.setOnClickListener(new OnClickListener() {

				@Override
				public final void onClick(final View v) {

					if (MyApplication.getInstance().loggedIn) {
						final MyApplication application = MyApplication.getInstance();
						final String targetUserId = userId;

						String chatUserId = null;

						// The loop finds the entry whose key equals the viewed user's id. Its
						// value is the chat id used by ChatActivity.
						for (final String k : application.userNameById.keySet()) {
							if (k.equals(targetUserId)) {
								chatUserId = application.userNameById.get(k);
								break;
							}
						}

						// With no cached chat id, the button is disabled so repeated taps can't
						// start duplicate lookups. onData or onNoNetwork for "/getIMUserByUserId"
						// enables it again.
						if (StringUtils.isEmpty(chatUserId)) {
							chatButton.setEnabled(false);
							showLoadingPopup("正在获取聊天信息", false);
							sendFallbackRequest(imUserUrl, "/getIMUserByUserId", null, null, false);
						} else {
							Intent intent = new Intent(context, ChatActivity.class);
							intent.putExtra("userId", chatUserId);
							startActivity(intent);
						}

					} else {
						ToastUtils.showShortToast("请先登录");
						IntentFactory.openLogin(context);
					}

				}

			});
		}
	}

	@Override
	public final void onCacheLoaded(String url, boolean noNetwork) {

		// Only the profile and managed-team URLs start a network GET here. Other URLs are ignored.
		if (url.equals(userInfoUrl)) {
			sendGetRequest(userInfoUrl, userInfoUrl, null, true);
		}

		else if (url.equals("/team/getUserManageTeams")) {
			showLoadingPopup("正在获取可管理的团队", false);
			sendGetRequest("/team/getUserManageTeams", "/team/getUserManageTeams", null, false);
		}
	}

	@Override
	public final void onData(String url, ApiResult result, JSONArray dataArray, Paging pageInfo)
			throws JSONException {

		if (url.equals(userInfoUrl)) {

			fadeOutLoading();

			// Only result code 30001 fills the page. Any other code replaces the content with the
			// failure overlay, whose tap reloads the profile.
			switch (result.code) {
			case 30001:

				// parse this fucking data
				UserProfile userProfile = new UserProfile(dataArray.getJSONObject(0));
				nameView.setText(userProfile.nickName);

				if (StringUtils.isEmpty(userProfile.description)) {
					descriptionView.setVisibility(View.GONE);
				} else {
					descriptionView.setVisibility(View.VISIBLE);
					descriptionView.setText(userProfile.description);
				}

				// An empty area falls back to a placeholder text instead of leaving the field
				// blank.
				locationView.setText(StringUtils.isEmpty(userProfile.area) ? "暂无" : userProfile.area);
				topicCountView.setText(userProfile.topicCount + "");
				albumCountView.setText(userProfile.albumCount + "");

				// avatar
				avatarUrl = userProfile.avatarUrl;
				// The avatar is requested resized to an 80dp square, converted to pixels, and the
				// raw avatarUrl is kept for the full-size browser.
				avatarView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(userProfile.avatarUrl,
						in.srain.cube.util.LocalDisplay.dp2px(80), in.srain.cube.util.LocalDisplay.dp2px(80), 100)));

				// Each followed-sport icon is a 25dp square view created in code.
				int sportIconSideLength = in.srain.cube.util.LocalDisplay.dp2px(25);
				// The panel is cleared first so a reload doesn't append a second row of icons.
				followSportPanel.removeAllViews();
				if (userProfile.followSports.size() > 0) {
					for (Sport sport : userProfile.followSports) {
						SimpleDraweeView view = new SimpleDraweeView(context);
						view.setLayoutParams(new LinearLayout.LayoutParams(sportIconSideLength,
								sportIconSideLength));
						view.setImageURI(Uri.parse(sport.icon));
						followSportPanel.addView(view);
					}
				} else {
					TextView textView = new TextView(context);
					textView.setText("还没有关注运动项目");
					textView.setTextSize(16);
					textView.setTextColor(Color.parseColor("#999999"));
					followSportPanel.addView(textView);
				}
				break;

			default:
				showLoadingFailed().setOnClickListener(new ReloadClickListener());
				break;
			}
		}

		else {
			switch (url) {

			case "/team/inviteJoin":
				switch (result.code) {
				case 30001:
					ToastUtils.showShortToast("邀请成功，等待对方确认");
					break;

				default:
					ToastUtils.showShortToast(result.message);
					break;
				}
				break;

			case "/team/getUserManageTeams":
				// Dismisses the popup that onCacheLoaded showed for this request before the result
				// is examined, so it closes on failure codes too.
				LoadingHelper.dismiss(loadingPopup);
				switch (result.code) {
				case 30001:

					List<Team> teamList = new ArrayList<Team>();
					for (int i = 0; i < dataArray.length(); i++) {

						final JSONObject teamJson = dataArray.getJSONObject(i);
						final Team team = new Team(teamJson);
						teamList.add(team);
					}

					// message.what encodes the team count: 0 for none, 1 for exactly one, and 2
					// for two or more. For example, three teams give what = 2 with the list in
					// obj.
					final Message message = new Message();

					switch (teamList.size()) {
					case 0:
						message.what = 0;
						break;

					case 1:
						message.what = 1;
						message.obj = teamList;
						break;

					default:
						message.what = 2;
						message.obj = teamList;
						break;
					}

					// The handler was created on the thread that constructed the activity, so the
					// invite step runs later on that thread, after onData returns.
					handler.sendMessage(message);
					break;

				default:
					ToastUtils.showShortToast(result.message);
					break;
				}
				break;

			case "/getIMUserByUserId":

				LoadingHelper.dismiss(loadingPopup);
				// The chat button is re-enabled whatever the result code, which undoes the disable
				// done on the tap.
				chatButton.setEnabled(true);

				switch (result.code) {
				case 30001:

					// optString returns an empty string for any missing field, so a partial record
					// still builds a ChatUser and opens the chat.
					final JSONObject resultData = dataArray.getJSONObject(0);
					final String userId = resultData.optString("userId");
					final String chatUserId = resultData.optString("chatUserId");
					final String nickName = resultData.optString("nickName");
					final String avatar = resultData.optString("avatarUrl");

					MyApplication.getInstance().saveUser(
							new ChatUser(chatUserId, userId, nickName, avatar, ""));

					Intent intent = new Intent(context, ChatActivity.class);
					intent.putExtra("userId", chatUserId);
					startActivity(intent);
					break;

				// Any other code leaves the user on this page with the button enabled and shows no
				// message.
				default:
					break;
				}
				break;
			}

		}
	}

	/* 加载失败覆盖层点击时重新请求 */
	private final class ReloadClickListener implements android.view.View.OnClickListener {

		/**
		 * Calls onCacheLoaded directly instead of sendRequest, so a reload goes straight to the
		 * network GET for the profile.
		 */
		@Override
		public final void onClick(final View v) {
			showLoading();
			onCacheLoaded(userInfoUrl, false);
		}

	}

	/**
	 * A profile failure shows the reload overlay. Any other URL only closes the popup, and the
	 * chat lookup also gets its button back.
	 */
	@Override
	public final void onNoNetwork(String url) {
		if (url.equals(userInfoUrl)) {
			showLoadingFailed().setOnClickListener(new ReloadClickListener());
		} else {

			LoadingHelper.dismiss(loadingPopup);

			switch (url) {
			case "/getIMUserByUserId":
				chatButton.setEnabled(true);
				break;
			}
		}
	}

	private static final class TeamInviteHandler extends Handler {

		/**
		 * A weak reference keeps a queued message from holding a finished activity in memory.
		 * Messages that arrive after the activity is collected are dropped.
		 */
		private WeakReference<UserPageActivity> activityRef;

		public TeamInviteHandler(final UserPageActivity activity) {
			// 弱引用Activity
			this.activityRef = new WeakReference<UserPageActivity>(activity);
		}

		@Override
		public final void handleMessage(final Message msg) {
			UserPageActivity activity = activityRef.get();

			if (activity != null) {
				switch (msg.what) {
				case 0:
					ToastUtils.showShortToast("您没有可管理的团队，无法邀请");
					break;

				case 1:
					@SuppressWarnings({ "unchecked" })
					List<Team> teamList1 = (ArrayList<Team>) msg.obj;
					Map<String, String> requestParams = new HashMap<String, String>();
					// With exactly one managed team, the invite is sent at once with that team's
					// id and the viewed user's id, and onData reports the outcome.
					requestParams.put("teamId", teamList1.get(0).teamId);
					requestParams.put("userId", activity.userId);
					activity.sendFallbackRequest("/team/inviteJoin", "/team/inviteJoin", requestParams,
							null, false);
					break;

				case 2:
					@SuppressWarnings("unchecked")
					ArrayList<Team> teamList2 = (ArrayList<Team>) msg.obj;
					final Intent intent = new Intent(activity, InviteUserActivity.class);
					// The picker activity receives the full team list, which can be passed as
					// Serializable because it is an ArrayList.
					intent.putExtra("teamList", (Serializable) teamList2);
					intent.putExtra("userId", activity.userId);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
					break;
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {

		// Unregistering before super.onDestroy stops EventBus from delivering login events to a
		// destroyed page.
		eventBus.unregister(this);

		super.onDestroy();
	}
}
