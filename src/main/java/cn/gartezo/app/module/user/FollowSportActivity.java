/*
 * Lets the user follow or unfollow sports in a grid, either from the profile or as a registration
 * step chosen by the "usedWhenRegister" extra. The full sport list comes from a local cache, or
 * from the "/sports" request when the cache is empty or lacks icons. Each entry is marked followed
 * when its sportId appears in the user's followed list. Tapping a sport flips its followed flag at
 * once and sends a follow or unfollow request; on success onData records the change in
 * followedSports, and on failure onData or onNoNetwork reverts the flag. Leaving posts the
 * resulting list on the EventBus and finishes.
 */
package cn.gartezo.app.module.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Sport;
import cn.gartezo.app.model.UserProfile;
import cn.gartezo.app.model.event.FollowedSportsChangedEvent;
import cn.gartezo.app.model.event.ProfileRefreshEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowSportActivity extends BaseActivity {
	private CustomTitleBar titleBar;
	private FollowSportAdapter adapter;
    private GridView gridView;

    private EventBus eventBus;

	/**
	 * Backs the grid adapter. Its entries are rebuilt Sport objects, so their followed flags drive
	 * the grid rather than the user's own list.
	 */
	private List<Sport> allSports = new ArrayList<Sport>();
	/**
	 * After onCreate this is the same list object as user.followSports, so changes made here are
	 * visible through the user object too.
	 */
	private List<Sport> followedSports = new ArrayList<Sport>();
	/**
	 * Only one pending sport is tracked, so each reply or network failure acts on whichever sport
	 * was tapped last.
	 */
	private Sport selectedSport;
	private UserProfile user;
	private boolean usedWhenRegister = false;

	@Override
	public final String getPageName() {
		return "FollowSportActivity";
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        Intent intent = getIntent();
        usedWhenRegister = intent.getBooleanExtra("usedWhenRegister", false);
		titleBar = super.titleBar;
		setContentFromLayout(R.layout.follow_sport);
        titleBar.setTitle(R.string.follow_sport);
        // During registration the back button is hidden and Finish requires at least one followed
        // sport; otherwise the back button saves and exits without that check.
        if (usedWhenRegister) {
        	titleBar.setLeftImageBtnVisible(false);
        	titleBar.setRightBtnText(R.string.finish);
        	titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
				@Override
				public void onRightBtnClicked(View v) {
					if (followedSports.size()==0) {
						ToastUtils.showShortToast("请至少关注一个运动项目");
					} else {
						saveAndExit();
					}
				}
			});
        } else {
        	titleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
				@Override
				public void onLeftImageBtnClicked() {
					saveAndExit();
				}
			});
        }
		user = (UserProfile) intent.getSerializableExtra("user");
		followedSports = user.followSports;

		gridView = (GridView) findViewById(R.id.gv_follow_sports);
		adapter = new FollowSportAdapter(context, allSports);
		gridView.setAdapter(adapter);
		adapter.sportListener = new FollowSportAdapter.OnSportClickListener() {
			@Override
			public void onSportClick(Sport sport) {
				selectedSport = sport;
				Map<String, String> params = new HashMap<String, String>();
                params.put("sportId", sport.sportId+"");
				if (sport.followed) {
					// The flag is cleared first so the loop below tests whether any other sport
					// stays followed. If none does, the flag is restored and no request is sent,
					// which keeps at least one sport followed.
					selectedSport.followed = false;
					boolean existFollowSport = false;
					for (Sport s : allSports) {
						if (s.followed) {
							existFollowSport = true;
							break;
						}
					}
					if (existFollowSport) {
						showLoadingPopup("正在保存", false);
						sendFallbackRequest("/user/unFollowSport", "/user/unFollowSport", params, null, false);
					} else {
						selectedSport.followed = true;
						ToastUtils.showShortToast("请至少关注一个体育项目");
					}
				} else {
					showLoadingPopup("正在保存", false);
					// The flag is set before the reply arrives; a failed or unreachable request
					// resets it.
					selectedSport.followed = true;
					sendFallbackRequest("/user/followSport", "/user/followSport", params, null, false);
				}

			}
		};

        List<Sport> list = Sport.loadSports();
		// A cache whose first entry lacks defaultIcon is treated like no cache, which forces a
		// fresh download.
		if (list.size() == 0 || StringUtils.isEmpty(list.get(0).defaultIcon)) {
			showLoadingPopup("正在加载运动项目", false);
            sendGetRequest("/sports", "/sports", null, true);
        } else {
            // Matching is by sportId. For example, with followed ids 3 and 7, only the cached
            // sports with those ids get the five-argument constructor.
            for (int i = 0; i < list.size(); i++) {
                Sport sport = list.get(i);
                boolean followedSport = false;
                for (Sport fsport : followedSports) {
                    if (fsport.sportId == sport.sportId) {
                        followedSport = true;
                        break;
                    }
                }
                if (followedSport) {
                    allSports.add(new Sport(sport.sportId, sport.sportName, sport.icon, sport.defaultIcon, (byte) 0));
                } else {
                    allSports.add(new Sport(sport.sportId, sport.sportName, sport.icon, sport.defaultIcon));
                }
            }
            adapter.notifyDataSetChanged();
        }
	}

	@Override
	public final void onCacheLoaded(String action, boolean hasData) {
	}

	@Override
	public final void onData(String action, ApiResult data, JSONArray json, Paging paging) throws JSONException {
		switch (action) {
		case "/sports":
			LoadingHelper.dismiss(loadingPopup);
			if (data.code == 30001) {
				for (int i=0; i<json.length(); i++) {
					JSONObject sport = json.getJSONObject(i);
					boolean followedSport = false;
					for (Sport fsport : followedSports) {
						if (fsport.sportId == sport.optInt("sportId")) {
							followedSport = true;
							break;
						}
					}
					if (followedSport) {
						allSports.add(new Sport(sport, true));
					} else {
						allSports.add(new Sport(sport));
					}
				}
				adapter.notifyDataSetChanged();
				// The raw array is cached so the next opening can skip the request.
				Sport.saveSports(json);
			}
			break;
		case "/user/followSport":
		case "/user/unFollowSport":
			LoadingHelper.dismiss(loadingPopup);
			switch (data.code) {
			case 30001:
				// Membership is toggled by sportId. If the id is present this was an unfollow, so
				// the sport is removed and the loop breaks right after the removal; if absent it
				// was a follow, so the tapped Sport is added.
				boolean exist = false;
				for (Sport sport : followedSports) {
					if (sport.sportId==selectedSport.sportId) {
						followedSports.remove(sport);
						exist = true;
						break;
					}
				}
				if (!exist) {
					followedSports.add(selectedSport);
				}
				adapter.notifyDataSetChanged();
				break;
			default:
				// Restores the state from before the tap: a failed unfollow sets followed back to
				// true, and a failed follow sets it to false.
				selectedSport.followed = "/user/unFollowSport".equals(action);
				adapter.notifyDataSetChanged();
				ToastUtils.showShortToast(data.message);
				break;
			}
			break;
		}
		
	}

	@Override
	public final void onNoNetwork(String action) {
		LoadingHelper.dismiss(loadingPopup);
		if ("/user/followSport".equals(action) || "/user/unFollowSport".equals(action)) {
			selectedSport.followed = "/user/unFollowSport".equals(action);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// During registration the back key does nothing, so Finish is the only way out.
		if (keyCode==KeyEvent.KEYCODE_BACK && !usedWhenRegister) {
			saveAndExit();
		}
		return false;
	}
	
	private void saveAndExit() {
		// During registration a ProfileRefreshEvent is posted before the list.
		if (usedWhenRegister) {
			eventBus.post(new ProfileRefreshEvent());
		}
		eventBus.post(new FollowedSportsChangedEvent(followedSports));
		ActivityStack.getInstance();
		ActivityStack.finishActivity(ActivityStack.peek());
	}
}
