/*
 * Collects a sport, a team name, activity days and one or more places, then posts them to
 * /team/add. The sport comes from the caller's sportId, from cached sports, or from a /sports
 * fetch. Places come from the user's current location and from a coordinate chooser that answers
 * by broadcast to coordinateReceiver, which either appends a place or replaces the one being
 * edited. Saripaar validates the annotated views when the create button is tapped or a
 * SubmitFormEvent arrives, and onValidationSucceeded builds the request. A success reply posts
 * TeamCreatedEvent and closes the top activity.
 */
package cn.gartezo.app.module.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.ListViewForScrollView;
import cn.gartezo.app.common.view.SportChooserPopup;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Coordinate;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Sport;
import cn.gartezo.app.model.event.SubmitFormEvent;
import cn.gartezo.app.model.event.TeamCreatedEvent;
import cn.gartezo.app.module.baidu_lbs.location.ChooseCoordinateActivity;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Length;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description 创建球队的页面
 */
public class CreateTeamActivity extends BaseActivity implements Validator.ValidationListener {

	private CustomTitleBar customTitleBar;

	private LinearLayout sportTypeButton;

	private LinearLayout addCoordinateButton;

	private ListViewForScrollView addressList;

	private CheckBox sundayCheck;

	private CheckBox saturdayCheck;

	private CheckBox otherTimeCheck;

	private RelativeLayout createButton;

	/**
	 * Checked by the validator: sport text that is empty after trimming blocks submission.
	 */
	@NotEmpty(messageResId = R.string.empty_sport_type, trim = true)
	private TextView sportTypeText;

	/**
	 * The team name must be 4 to 30 characters after trimming; for example, "  abc " trims to
	 * length 3 and fails.
	 */
	@Length(min = 4, max = 30, messageResId = R.string.team_name_size, trim = true)
	private EditText teamNameEdit;

	/**
	 * Places shown by coordinateAdapter and sent as teamCoordinates; edited in place.
	 */
	private List<Coordinate> coordinates = new ArrayList<Coordinate>();

	private AddressListAdapter coordinateAdapter;

	private SportChooserPopup sportPopup;

	/**
	 * Sport to preselect; -1 from the intent means the chooser panel is shown and 1 is used as the
	 * preselection.
	 */
	private int sportId;

	/**
	 * Sport actually sent as sportId; set from the intent, from the preselection, or from a popup
	 * pick.
	 */
	private int selectedSportId = 0;

	private LinearLayout sportTypePanel;

	private List<Sport> sports = new ArrayList<Sport>();

	/**
	 * Mirrors of the three check boxes, sent as keys 0, 1 and 2 of activityTimes. Sunday starts
	 * true here, and ActivityTimeListener keeps at least one of them true.
	 */
	private boolean otherTimeChecked = false;

	private boolean saturdayChecked = false;

	private boolean sundayChecked = true;

	private EventBus eventBus;

	/**
	 * Place to be replaced by the next chooser result; an empty geoHashStr means the next result
	 * is added instead.
	 */
	private Coordinate pendingCoordinate = new Coordinate();

	private String coordinateAction = "cn.gartezo.app.CreateTeamActivity.chooseCoordinate";

	/**
	 * Handles the chooser's answer; it unregisters itself first, so each registration serves one
	 * answer.
	 */
	private BroadcastReceiver coordinateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			unregisterReceiver(this);
			if (intent.getBooleanExtra("success", false)) {
				Coordinate coordinate = (Coordinate) intent.getExtras().getSerializable(
						"coordinate");
				if (coordinate != null) {
					// A result whose geoHashStr matches any listed place is neither added nor
					// swapped in.
					boolean different = true;
					for (Coordinate selected : coordinates) {
						if (selected.geoHashStr.equals(coordinate.geoHashStr)) {
							different = false;
							break;
						}
					}
					if (different) {
						// When editing, the result replaces the pending place at the same index,
						// keeping the list order; for example, editing the second of three places
						// puts the new one at index 1.
						if (!StringUtils.isEmpty(pendingCoordinate.geoHashStr)) {
							String geoHashStr = pendingCoordinate.geoHashStr;
							for (Coordinate selected : coordinates) {
								if (geoHashStr.equals(selected.geoHashStr)) {
									int position = coordinates.indexOf(selected);
									coordinates.remove(position);
									coordinates.add(position, coordinate);
									pendingCoordinate = new Coordinate();
									break;
								}
							}
						} else {
							coordinates.add(coordinate);
						}
						coordinateAdapter.notifyDataSetChanged();
					} else {
						// A duplicate gets a toast only when adding; when editing, it is ignored
						// silently.
						if (StringUtils.isEmpty(pendingCoordinate.geoHashStr)) {
							ToastUtils
									.showShortToast(getString(R.string.duplicate_coordinate));
						}
					}
				}
			}
		}
	};

	private Validator validator;

	@Override
	public final String getPageName() {
		return "CreateTeamActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		validator = new Validator(context);
		validator.setValidationListener(this);
		eventBus = EventBus.getDefault();
		eventBus.register(this);
		customTitleBar = titleBar;
		setContentFromLayout(R.layout.create_team);
		customTitleBar.setTitle(getString(R.string.create_team));
		sportTypePanel = (LinearLayout) this.findViewById(R.id.ll_choose_sport_type_panel);
		sportTypeButton = (LinearLayout) this.findViewById(R.id.ll_btn_choose_sport_type);
		sportTypeText = (TextView) this.findViewById(R.id.tv_sport_type);
		teamNameEdit = (EditText) this.findViewById(R.id.et_team_name);
		sundayCheck = (CheckBox) this.findViewById(R.id.cb_activity_time_sunday);
		saturdayCheck = (CheckBox) this.findViewById(R.id.cb_activity_time_saturday);
		otherTimeCheck = (CheckBox) this.findViewById(R.id.cb_activity_time_other);
		addCoordinateButton = (LinearLayout) this.findViewById(R.id.ll_btn_add_coordinate);
		addressList = (ListViewForScrollView) this.findViewById(R.id.lv_address);
		createButton = (RelativeLayout) this.findViewById(R.id.rl_btn_create_team);
		createButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logged-out users are sent to login instead of being validated.
				if (MyApplication.getInstance().loggedIn) {
					validator.validate();
				} else {
					IntentFactory.openLogin(context);
				}
			}
		});
		selectedSportId = sportId = getIntent().getIntExtra("sportId", -1);
		// Without a sport from the caller, sport 1 is preselected and sports are read from the
		// cache. They are fetched from /sports when the cache is empty or its first entry has no
		// defaultIcon.
		if (sportId == -1) {
			sportId = 1;
			sports.addAll(Sport.loadSports());
			if (sports.size() == 0) {
				showLoadingPopup("正在加载运动项目", false);
				sendGetRequest("/sports", "/sports", null, true);
			} else {
				if (StringUtils.isEmpty(sports.get(0).defaultIcon)) {
					showLoadingPopup("正在加载运动项目", false);
					sendGetRequest("/sports", "/sports", null, true);
				} else {
					Sport selected = sports.get(0);
					// The last sport matching sportId wins; if none matches, the first one stays
					// selected.
					for (Sport sport : sports) {
						if (sport.sportId == sportId) {
							selected = sport;
						}
					}
					sportTypeText.setText(selected.sportName);
					selectedSportId = selected.sportId;
					sportPopup = new SportChooserPopup(context, sports);
				}
			}
		} else {
			// With a given sport, the chooser panel is hidden, so selectedSportId keeps the intent
			// value.
			sportTypePanel.setVisibility(View.GONE);
		}
		coordinateAdapter = new AddressListAdapter(context, coordinates);
		coordinateAdapter.textChangedListener = new AddressListAdapter.OnTextChangedListener() {

			@Override
			public void onTextChanged2(Coordinate coordinate, String addressName) {
				// Edited names are written straight into the shared Coordinate objects, which
				// onValidationSucceeded later sends.
				coordinate.addressName = addressName;
			}
		};
		coordinateAdapter.deleteListener = new AddressListAdapter.OnDeleteListener() {

			@Override
			public void onDeleteClick(Coordinate coordinate) {
				// The last remaining place cannot be deleted.
				if (coordinates.size() > 1) {
					coordinates.remove(coordinate);
					coordinateAdapter.notifyDataSetChanged();
				} else {
					ToastUtils.showShortToast("至少设置一个活动地点");
				}
			}
		};
		coordinateAdapter.itemClickListener = new AddressListAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(Coordinate coordinate) {
				// Marks this place for replacement before opening the chooser on it; the receiver
				// is registered before the chooser can answer.
				pendingCoordinate = coordinate;
				registerReceiver(coordinateReceiver, new IntentFilter(coordinateAction));
				IntentFactory.openCoordinateChooser(context, coordinateAction, coordinate);
			}
		};
		addressList.setAdapter(coordinateAdapter);
		// The user's current location, if known, becomes the first place, with its address used as
		// its name.
		Coordinate myState = MyApplication.getInstance().state;
		if (myState != null) {
			myState.addressName = myState.address;
			coordinates.add(myState);
			coordinateAdapter.notifyDataSetChanged();
		}
		sundayCheck.setOnCheckedChangeListener(new ActivityTimeListener());
		saturdayCheck.setOnCheckedChangeListener(new ActivityTimeListener());
		otherTimeCheck.setOnCheckedChangeListener(new ActivityTimeListener());
		addCoordinateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears any pending edit so the chooser result is appended.
				pendingCoordinate = new Coordinate();
				Intent intent = new Intent(context, ChooseCoordinateActivity.class);
				intent.putExtra("action", coordinateAction);
				registerReceiver(coordinateReceiver, new IntentFilter(coordinateAction));
				startActivity(intent);
			}
		});
		sportTypeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard(contentView);
				// Until the sport list is loaded there is no popup, and a tap only hides the
				// keyboard.
				if (sportPopup == null) {
					return;
				}
				sportPopup.show(sportTypeButton);
				// The item listener is set again on each show; a pick updates the text and
				// selectedSportId, then closes the popup.
				sportPopup.setItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Sport sport = (Sport) parent.getItemAtPosition(position);
						sportTypeText.setText(sport.sportName);
						selectedSportId = sport.sportId;
						sportPopup.popup.dismiss();
					}
				});
			}
		});
	}

	@Override
	public void onValidationSucceeded() {
		// Besides the annotated fields, at least one place is required; a blank addressName falls
		// back to the place's address.
		if (coordinates.size() == 0) {
			ToastUtils.showShortToast("请至少设置一个活动地点");
			return;
		} else {
			for (Coordinate coordinate : coordinates) {
				if (StringUtils.isEmpty(coordinate.addressName)) {
					coordinate.addressName = coordinate.address;
				}
			}
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("teamName", teamNameEdit.getText().toString().trim());
		JSONObject jsonObject = new JSONObject();
		try {
			// activityTimes is a JSON object keyed by position; for example, only Sunday checked
			// gives {"0":true,"1":false,"2":false}.
			jsonObject.put("0", sundayChecked);
			jsonObject.put("1", saturdayChecked);
			jsonObject.put("2", otherTimeChecked);
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("activityTimes", jsonObject.toString());
		JSONArray array = new JSONArray();
		// Each place becomes one JSON object; if any put throws, that place is left out of the
		// array.
		for (Coordinate coordinate : coordinates) {
			JSONObject object = new JSONObject();
			try {
				object.put("longitude", coordinate.longitude);
				object.put("latitude", coordinate.latitude);
				object.put("geoHashStr", coordinate.geoHashStr);
				object.put("address", coordinate.address);
				object.put("addressName", coordinate.addressName);
				array.put(object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		params.put("teamCoordinates", array.toString());
		params.put("sportId", selectedSportId + "");
		// Province, city and direct come from the current location and are omitted when it is
		// unknown.
		Coordinate myState = MyApplication.getInstance().state;
		if (myState != null) {
			params.put("province", myState.province);
			params.put("city", myState.city);
			params.put("direct", myState.direct);
		}
		// Disabled while the request is in flight; onData and onNoNetwork re-enable it.
		createButton.setEnabled(false);
		showLoadingPopup("正在提交", false);
		sendPostRequest("/team/add", "/team/add", params, null, false);
	}

	@Override
	public void onValidationFailed(List<ValidationError> errors) {
		// Only the first error is shown: its view takes focus, its message is toasted, then the
		// loop breaks.
		for (ValidationError error : errors) {
			View view = error.getView();
			String message = error.getCollatedErrorMessage(context);
			view.requestFocus();
			ToastUtils.showShortToast(message);
			break;
		}
	}

	@Override
	public final void onData(String url, ApiResult result, JSONArray data, Paging paging)
			throws JSONException {
		// Replies are routed by the tag passed to sendGetRequest or sendPostRequest.
		switch (url) {
			case "/sports":
				LoadingHelper.dismiss(loadingPopup);
				switch (result.code) {
					case 30001:
						try {
							// A 30001 reply replaces the sport list and caches the raw data; a
							// parse error is logged, and whatever was added before it is kept.
							sports.clear();
							for (int i = 0; i < data.length(); i++) {
								sports.add(new Sport(data.getJSONObject(i)));
							}
							Sport.saveSports(data);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Same preselection as the cached path: the last sport whose id equals
						// sportId, otherwise the first.
						Sport selected = sports.get(0);
						for (Sport sport : sports) {
							if (sport.sportId == sportId) {
								selected = sport;
							}
						}
						sportTypeText.setText(selected.sportName);
						selectedSportId = selected.sportId;
						sportPopup = new SportChooserPopup(context, sports);
						break;
					default:
						ToastUtils.showShortToast(result.message);
						break;
				}
				break;
			case "/team/add":
				createButton.setEnabled(true);
				LoadingHelper.dismiss(loadingPopup);
				switch (result.code) {
					case 30001:
						ToastUtils.showShortToast(result.message);
						// Listeners on the default bus learn that a team was created before this
						// page closes.
						EventBus.getDefault().post(new TeamCreatedEvent());
						ActivityStack.getInstance();
						ActivityStack.finishActivity(ActivityStack.peek());
						break;
					default:
						ToastUtils.showShortToast(result.message);
						break;
				}
				break;
		}
	}

	@Override
	public final void onNoNetwork(String requestTag) {
		LoadingHelper.dismiss(loadingPopup);
		// Only the team submission re-enables the create button; a failed /sports load leaves the
		// popup null.
		switch (requestTag) {
			case "/team/add":
				createButton.setEnabled(true);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideKeyboard(contentView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		eventBus.unregister(this);
		try {
			// Wrapped because the receiver may not be registered at this point, and
			// unregisterReceiver then throws.
			unregisterReceiver(coordinateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Lets another component trigger the same validation as the create button, on the main thread,
	 * without the login check.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(SubmitFormEvent event) {
		validator.validate();
	}

	/**
	 * Keeps at least one day checked: unchecking the last checked box shows a toast and re-checks
	 * it, which calls this listener again with isChecked true.
	 */
	private final class ActivityTimeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id = buttonView.getId();
			if (id == sundayCheck.getId()) {
				if (isChecked || saturdayChecked || otherTimeChecked) {
					sundayChecked = isChecked;
				} else {
					ToastUtils.showShortToast(getString(R.string.choose_one_activity_time));
					buttonView.setChecked(true);
				}
			} else if (id == saturdayCheck.getId()) {
				if (isChecked || sundayChecked || otherTimeChecked) {
					saturdayChecked = isChecked;
				} else {
					ToastUtils.showShortToast(getString(R.string.choose_one_activity_time));
					buttonView.setChecked(true);
				}
			} else if (isChecked || saturdayChecked || sundayChecked) {
				otherTimeChecked = isChecked;
			} else {
				ToastUtils.showShortToast(getString(R.string.choose_one_activity_time));
				buttonView.setChecked(true);
			}
		}
	}
}
