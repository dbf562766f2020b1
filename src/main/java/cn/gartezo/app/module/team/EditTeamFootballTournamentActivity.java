/*
 * Lets a team manager create or edit a football tournament entry. onCreate reads the action,
 * tournament id and team id from the launching intent, then loads the team, whose successful
 * response starts loading the tournament types for the team's sport; an existing tournament is
 * also loaded when an id was given. fillForm waits until both isNew and typesLoaded are true
 * before filling the inputs and closing the loading popup. Date and location are picked in other
 * activities that reply through broadcasts to one-shot receivers. Posting runs Saripaar
 * validation, then sends the form as a POST whose reply, like every load, arrives in onData keyed
 * by request URL.
 */
package cn.gartezo.app.module.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.activity.SelectDateActivity;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.ListDialog;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Coordinate;
import cn.gartezo.app.model.Match;
import cn.gartezo.app.model.MessageType;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Team;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.Validator.ValidationListener;
import com.mobsandgeeks.saripaar.annotation.Min;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Length;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditTeamFootballTournamentActivity extends BaseActivity {

	@Override
	public String getPageName() {
		return "EditTeamFootballTournamentActivity";
	}

	/**
	 * Broadcast action supplied by the launcher; it is sent with a success flag when a save
	 * succeeds or the user confirms exit, and nothing is sent when it is empty.
	 */
	private String action = "";
	/**
	 * Holds values that are not typed into text fields (time, type code, coordinates) and, when
	 * editing, the loaded record.
	 */
	private Match tournament = new Match();
	/**
	 * Empty means a new tournament; it is sent as "id" in the save request either way.
	 */
	private String tournamentId = "";
	private String teamId = "";
	private Team team;
	/**
	 * True means the form may be filled: it is set at once for new entries, but for edits only
	 * after the tournament response arrives.
	 */
	private boolean isNew = false;

	/**
	 * The Order values set the sequence Saripaar checks fields in, and onValidationFailed reports
	 * only the first failure.
	 */
	@NotEmpty(messageResId = R.string.empty_tournament_time)
	@Order(1)
	private EditText tournamentTimeInput;

	@NotEmpty(trim = true, messageResId = R.string.empty_home_team)
	@Order(2)
	@Length(max = 30, messageResId = R.string.length_less_than_30, trim = true)
	private EditText homeTeamInput;

	@Order(3)
	@Length(max = 20, messageResId = R.string.length_less_than_20, trim = true)
	private EditText homeStripInput;

	@NotEmpty(trim = true, messageResId = R.string.empty_guest_team)
	@Order(4)
	@Length(max = 30, messageResId = R.string.length_less_than_30, trim = true)
	private EditText guestTeamInput;

	@Order(5)
	@Length(max = 20, messageResId = R.string.length_less_than_20, trim = true)
	private EditText guestStripInput;

	/**
	 * Not validated; its text comes from the type dialog, and the code that is posted lives in
	 * tournament.type.
	 */
	private EditText typeInput;

	@Order(6)
	@Min(value = 0, messageResId = R.string.limit_num_less_than_0)
	@NotEmpty(trim = true, messageResId = R.string.empty_limit_num)
	private EditText limitNumInput;

	@Order(7)
	@NotEmpty(messageResId = R.string.empty_location)
	private EditText locationInput;

	@Order(8)
	@Length(max = 300, messageResId = R.string.length_less_than_300, trim = true)
	private EditText descriptionInput;

	private String tournamentUrl;
	private String teamUrl;
	private String typesUrl;

	private Validator validator;
	private CustomTitleBar titleBar;

	/**
	 * Static, so the list is shared by every instance and outlives this screen; it is replaced
	 * only by a successful types response.
	 */
	private static List<MessageType> typesList = new ArrayList<MessageType>();
	private boolean typesLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Reading extras is wrapped so a bad intent leaves the defaults in place instead of
		// crashing.
		try {
			action = intent.getStringExtra("action");

			tournamentId = intent.getStringExtra("id");
			teamId = intent.getStringExtra("teamId");
		} catch (Exception e) {
			e.printStackTrace();
		}

		validator = new Validator(context);
		validator.setValidationListener(new ValidationHandler());

		titleBar = super.titleBar;
		setContentFromLayout(R.layout.edit_football_activity);
		titleBar.setTitle(getString(R.string.add_team_activity));
		titleBar.setRightBtnText(R.string.post);

		titleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {

			@Override
			public void onLeftImageBtnClicked() {
				confirmExit();
			}
		});

		tournamentTimeInput = (EditText) findViewById(R.id.et_tournament_time);
		homeTeamInput = (EditText) findViewById(R.id.et_home_team);
		homeStripInput = (EditText) findViewById(R.id.et_home_team_strip);
		guestTeamInput = (EditText) findViewById(R.id.et_guest_team);
		guestStripInput = (EditText) findViewById(R.id.et_guest_team_strip);
		typeInput = (EditText) findViewById(R.id.et_type);
		limitNumInput = (EditText) findViewById(R.id.et_limit_num);
		descriptionInput = (EditText) findViewById(R.id.et_description);
		locationInput = (EditText) findViewById(R.id.et_location);

		// The popup stays up until fillForm runs, the team request fails, or onNoNetwork fires.
		showLoadingPopup("正在加载数据", false);

		// A non-empty id selects edit mode, which adds a tournament request and holds isNew false
		// until that reply.
		if (StringUtils.isNotEmpty(tournamentId)) {
			isNew = false;

			tournamentUrl = ImageUrl.appendQuery("/team/tournament", "tournamentId", tournamentId);
			sendGetRequest(tournamentUrl, tournamentUrl, null, false);
		} else {
			isNew = true;
		}

		// The team is always loaded, because its reply starts the types request; without a team
		// reply the form is never filled.
		teamUrl = "/team/" + teamId;
		sendGetRequest(teamUrl, teamUrl, null, false);

		tournamentTimeInput.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, SelectDateActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("type", 3);
				intent.putExtra("action", selectDateAction);
				intent.putExtra("start_date", new Date());

				if (tournament.tournamentTime != null) {
					intent.putExtra("date", tournament.tournamentTime);
				}

				// Registered on each click; the receiver unregisters itself after one reply, and
				// onDestroy covers the case where no reply came.
				registerReceiver(selectDateReceiver, new IntentFilter(selectDateAction));
				startActivity(intent);
			}
		});

		titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {

			@Override
			public void onRightBtnClicked(View v) {
				// Results come back through ValidationHandler.
				validator.validate();
			}
		});

		typeInput.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Labels are built in typesList order so the dialog position indexes typesList
				// directly in the click handler.
				String types[] = new String[typesList.size()];
				for (int i = 0; i < typesList.size(); i++) {
					MessageType messageType = typesList.get(i);
					types[i] = messageType.typeDesc;
				}

				final ListDialog dialog = new ListDialog(context);
				dialog.setItems(types, new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						MessageType messageType = typesList.get(position);
						typeInput.setText(messageType.typeDesc);
						// Only the description is shown; the code is kept for the save request.
						tournament.type = messageType.type;
						dialog.cancel();
					}

				});

				dialog.show();
			}
		});

		locationInput.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Registered before the picker starts so its reply broadcast has a receiver.
				registerReceiver(coordinateReceiver, new IntentFilter(chooseCoordinateAction));
				Intent intent = new Intent(context, EditTeamOrUserCoordinatesActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("action", chooseCoordinateAction);
				intent.putExtra("teamId", teamId);
				// The picker is given the URLs it uses to load, save and delete this team's
				// coordinates.
				intent.putExtra("getCoordinateUrl",
						ImageUrl.appendQuery("/team/coordinates", "teamId", teamId));
				intent.putExtra("saveCoordinateUrl", "/team/info/coordinate/edit");
				intent.putExtra("deleteCoordinateUrl", "/team/info/coordinate/delete");

				startActivity(intent);
			}
		});

	}

	/**
	 * Called after both the tournament and types replies and acts only on the later one. For
	 * example, when editing, if types arrive first isNew is still false and nothing happens; when
	 * the tournament reply then sets isNew, typesLoaded is already true and the form fills.
	 */
	private void fillForm() {
		if (isNew && typesLoaded) {
			// The popup shown in onCreate is only dismissed here, in onNoNetwork or when the team
			// request fails.
			LoadingHelper.dismiss(this.loadingPopup);

			if (tournament.tournamentTime != null) {
				tournamentTimeInput.setText(DateUtils.format2(tournament.tournamentTime, "yyyy年MM月dd日 HH:mm"));
			}

			if (StringUtils.isNotEmpty(tournament.homeTeam)) {
				homeTeamInput.setText(tournament.homeTeam);
			} else {
				// Falls back to the team's name; team is set here because the types request is
				// only sent after the team loaded.
				homeTeamInput.setText(team.nameZh);
			}

			limitNumInput.setText(tournament.limitNum + "");
			homeStripInput.setText(tournament.homeStrip);
			guestTeamInput.setText(tournament.guestTeam);
			guestStripInput.setText(tournament.guestStrip);

			// The loop does not stop at a match, so the last matching code wins; with no match the
			// input is left unchanged.
			if (StringUtils.isNotEmpty(tournament.type)) {
				for (MessageType messageType : typesList) {
					if (messageType.type.equals(tournament.type)) {
						typeInput.setText(messageType.typeDesc);
					}
				}
			} else if (!typesList.isEmpty()) {
				// A new entry without a type defaults to the first type returned.
				MessageType messageType = typesList.get(0);
				tournament.type = messageType.type;
				typeInput.setText(messageType.typeDesc);
			}

			descriptionInput.setText(tournament.description);

			locationInput.setText(tournament.location);
		}
	}

	@Override
	public void onData(String requestUrl, ApiResult result, JSONArray data, Paging paging) throws JSONException {
		// Each request uses its URL as the tag, so replies are told apart by comparing against the
		// stored URLs; code 30001 is treated as success.
		if (requestUrl.equals(this.tournamentUrl)) {
			switch (result.code) {
			case 30001:
				JSONObject teamJson = data.getJSONObject(0);

				tournament = new Match(teamJson);
				break;
			default:
				ToastUtils.showShortToast(result.message);
				break;
			}

			// Set even when the load failed, so the form still fills from the empty Match
			// defaults.
			this.isNew = true;
			this.fillForm();
		} else if (requestUrl.equals(this.teamUrl)) {
			switch (result.code) {
			case 30001:
				JSONObject teamJson = data.getJSONObject(0);

				team = new Team(teamJson);

				// Types depend on the team's sport id, which is why this request waits for the
				// team reply.
				this.typesUrl = ImageUrl.appendQuery("/tournamentTypes", "sportId", team.sportId + "");
				sendGetRequest(typesUrl, typesUrl, null, false);

				break;
			default:
				LoadingHelper.dismiss(this.loadingPopup);
				ToastUtils.showShortToast(result.message);
				break;
			}
		} else if (requestUrl.equals(this.typesUrl)) {
			switch (result.code) {
			case 30001:
				// Cleared before refilling so repeated loads do not duplicate entries in the
				// shared list.
				typesList.clear();
				for (int i = 0; i < data.length(); i++) {
					typesList.add(new MessageType(data.getJSONObject(i)));
				}

				break;
			default:
				ToastUtils.showShortToast(result.message);
				break;
			}

			// Marked loaded even on failure so the popup still closes; the list then keeps
			// whatever it held before.
			this.typesLoaded = true;
			this.fillForm();
		} else {
			switch (requestUrl) {
			case "/team/manager/tournament/save":
				// Re-enables the post button that onValidationSucceeded disabled, whatever the
				// result code.
				this.titleBar.setRightTextBtnEnabled(true);
				LoadingHelper.dismiss(this.loadingPopup);

				switch (result.code) {
				case 30001:
					if (StringUtils.isNotEmpty(action)) {
						Intent intent = new Intent(action);
						intent.putExtra("success", true);
						sendBroadcast(intent);
					}

					// Closes the entry on top of ActivityStack after telling the launcher about
					// the successful save.
					ActivityStack.getInstance();
					ActivityStack.finishActivity(ActivityStack.peek());
					break;
				default:
					break;
				}

				// The server message is shown for success and failure alike.
				ToastUtils.showShortToast(result.message);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Receivers are registered with filters on these actions, and each picker is told to broadcast
	 * on them.
	 */
	private String selectDateAction = "cn.gartezo.app.EditTeamFootballActivity.selectDate";
	private String chooseCoordinateAction = "cn.gartezo.app.editTeamFootballActivity.chooseCoordinate";

	private BroadcastReceiver selectDateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean success = intent.getBooleanExtra("success", false);

			if (success) {
				Bundle bundle = intent.getExtras();
				// The picker is expected to include the date whenever success is true.
				Date date = (Date) bundle.getSerializable("date");

				tournamentTimeInput.setText(DateUtils.format2(date, "yyyy年MM月dd日 HH:mm"));

				tournament.tournamentTime = date;
			}

			// Unregistering here limits each registration to a single reply, so the next click can
			// register again.
			unregisterReceiver(this);
		}

	};

	private BroadcastReceiver coordinateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean success = intent.getBooleanExtra("success", false);

			if (success) {
				Bundle bundle = intent.getExtras();

				// These coordinates are stored in tournament and sent with the save request.
				Coordinate coordinate = (Coordinate) bundle.getSerializable("coordinate");

				locationInput.setText(coordinate.addressName);

				tournament.location = coordinate.addressName;
				tournament.longitude = coordinate.longitude;
				tournament.latitude = coordinate.latitude;
				tournament.geoHashStr = coordinate.geoHashStr;
			}

			unregisterReceiver(this);
		}

	};

	/**
	 * The popup is closed for any failed request; the post button is re-enabled only when the save
	 * could not be sent.
	 */
	@Override
	public void onNoNetwork(String requestUrl) {
		LoadingHelper.dismiss(this.loadingPopup);
		switch (requestUrl) {
		case "/team/manager/tournament/save":
			this.titleBar.setRightTextBtnEnabled(true);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Wrapped because the receiver may already have unregistered itself, and
		// unregisterReceiver throws for a receiver that is not registered.
		try {
			unregisterReceiver(selectDateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of leaving the editor directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
		}

		return false;
	}

	/**
	 * OK tells the launcher the edit ended without success, then closes the top activity; cancel
	 * keeps editing.
	 */
	private void confirmExit() {
		NoticeDialog dialog = new NoticeDialog(context);

		dialog.setTitleText("提示");
		dialog.setMessage("确定退出编辑？");

		dialog.setOkButton(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (StringUtils.isNotEmpty(action)) {
					Intent intent = new Intent(action);
					intent.putExtra("success", false);
					sendBroadcast(intent);
				}

				ActivityStack.getInstance();
				ActivityStack.finishActivity(ActivityStack.peek());
			}
		});

		dialog.setDefaultCancelButton();

		dialog.show();
	}

	private final class ValidationHandler implements ValidationListener {

		@Override
		public void onValidationSucceeded() {
			// The post button stays disabled until the save reply or onNoNetwork, which blocks
			// repeated posts.
			EditTeamFootballTournamentActivity.this.titleBar.setRightTextBtnEnabled(false);

			Map<String, String> params = new HashMap<String, String>();

			params.put("id", tournamentId);
			params.put("teamId", teamId);

			// The server gets a year-month-day time with seconds, unlike the pattern shown in the
			// input.
			String tournamentTime = DateUtils.format2(tournament.tournamentTime, "yyyy-MM-dd HH:mm:ss");
			params.put("tournamentTime", tournamentTime);

			params.put("homeTeam", EditTeamFootballTournamentActivity.this.homeTeamInput.getText()
					.toString().trim());

			params.put("homeStrip", EditTeamFootballTournamentActivity.this.homeStripInput.getText()
					.toString().trim());

			params.put("guestTeam", EditTeamFootballTournamentActivity.this.guestTeamInput.getText()
					.toString().trim());

			params.put("guestStrip", EditTeamFootballTournamentActivity.this.guestStripInput.getText()
					.toString().trim());

			// Type and location are taken from tournament, not from the input text, since the
			// pickers set them there.
			params.put("type", tournament.type);

			params.put("limitNum", EditTeamFootballTournamentActivity.this.limitNumInput.getText()
					.toString().trim());

			params.put("description", EditTeamFootballTournamentActivity.this.descriptionInput.getText()
					.toString().trim());

			params.put("location", tournament.location);

			// A zero coordinate is treated as unset and left out of the request.
			if (tournament.longitude != 0) {
				params.put("longitude", tournament.longitude + "");
			}

			if (tournament.latitude != 0) {
				params.put("latitude", tournament.latitude + "");
			}

			if (StringUtils.isNotEmpty(tournament.geoHashStr)) {
				params.put("geoHashStr", tournament.geoHashStr);
			}

			showLoadingPopup("正在发布", false);

			sendPostRequest("/team/manager/tournament/save", "/team/manager/tournament/save", params, null, false);
		}

		@Override
		public void onValidationFailed(List<ValidationError> errors) {
			// The break means only the first error, in Order sequence, is focused and shown.
			for (ValidationError error : errors) {
				View view = error.getView();
				String message = error.getCollatedErrorMessage(context);

				// Display error messages ;)
				view.requestFocus();

				ToastUtils.showShortToast(message);

				break;
			}
		}
	}
}
