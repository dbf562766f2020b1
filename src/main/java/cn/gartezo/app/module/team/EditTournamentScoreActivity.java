/*
 * Lets the user enter or edit the score of a tournament passed in the launching intent as the
 * "tournament" extra, then saves it through one request. A tournament with a non-empty id only
 * allows its two scores to change; without an id the time and both team names must also be filled
 * in and are sent too. Tapping the time view opens SelectDateActivity and registers a one-shot
 * receiver that writes the chosen date back into the model. Tapping save runs the
 * annotation-driven validator, whose callback builds the request; onData then posts
 * TournamentScoreSavedEvent and closes the screen when the result code is 30001.
 */
package cn.gartezo.app.module.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.activity.SelectDateActivity;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Match;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.TournamentScoreSavedEvent;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Length;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.numberpicker.NumberPicker;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class EditTournamentScoreActivity extends BaseActivity {

	/**
	 * Deserialized from the intent in onCreate and read by every later step; the date receiver
	 * overwrites its tournamentTime, and an empty id marks a tournament that does not exist yet.
	 */
	private Match tournament;

	/**
	 * Checked first, so a new tournament cannot be saved until a date is shown, either preloaded
	 * from the model or picked through the receiver.
	 */
	@NotEmpty(messageResId = R.string.empty_tournament_time)
	@Order(1)
	private TextView tournamentTimeView;

	/**
	 * After trimming, the name must be 1 to 30 characters; "  " fails NotEmpty, and 31 letters
	 * fail Length.
	 */
	@NotEmpty(messageResId = R.string.empty_home_team, trim = true)
	@Order(2)
	@Length(max = 30, messageResId = R.string.length_less_than_30, trim = true)
	private EditText homeTeamEdit;

	@NotEmpty(messageResId = R.string.empty_guest_team, trim = true)
	@Order(3)
	@Length(max = 30, messageResId = R.string.length_less_than_30, trim = true)
	private EditText guestTeamEdit;

	/**
	 * Bounded to 0..30 in onCreate and sent as a decimal string.
	 */
	private NumberPicker hostScorePicker;

	private NumberPicker guestScorePicker;

	private Validator validator;

	private EventBus eventBus;

	/**
	 * Used both as the action SelectDateActivity is given and as the receiver's IntentFilter, so
	 * the two must stay the same string.
	 */
	private String selectDateAction = "cn.gartezo.app.EditTournamentScoreActivity.selectDate";

	private CustomTitleBar titleBar;
	
	private BroadcastReceiver dateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without "success" counts as a cancel and leaves both the view and the
			// model unchanged.
			boolean success = intent.getBooleanExtra("success", false);
			if (success) {
				Bundle extras = intent.getExtras();
				Date date = (Date) extras.getSerializable("date");
				tournamentTimeView.setText(DateUtils.format2(date,
						"yyyy年MM月dd日 HH:mm"));
				// Stored on the model because onValidationSucceeded formats
				// tournament.tournamentTime, not the view's text.
				tournament.tournamentTime = date;
			}
			// Unregisters on success and on cancel alike, matching the single registerReceiver
			// done per tap on the time view.
			EditTournamentScoreActivity.this.unregisterReceiver(this);
		}

	};
	
	@Override
	public String getPageName() {
		return "EditTournamentScoreActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		eventBus = EventBus.getDefault();

		titleBar = super.titleBar;
		setContentFromLayout(R.layout.edit_tournament_score);
		titleBar.setTitle("填写比分");
		titleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {

			@Override
			public void onLeftImageBtnClicked() {
				NoticeDialog dialog = new NoticeDialog(context);
				dialog.setTitleText("提示");
				dialog.setMessage("确定放弃编辑？");
				dialog.setOkButton(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityStack.getInstance();
						ActivityStack.finishActivity(ActivityStack.peek());
					}
				});
				dialog.setDefaultCancelButton();
				dialog.show();
			}
		});
		titleBar.setRightBtnText(R.string.save);
		titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {

			@Override
			public void onRightBtnClicked(View rightBtn) {
				// The result arrives in ValidationCallback, which either sends the request or
				// reports the first failure.
				validator.validate();
			}
		});
		
		tournament = (Match) getIntent().getSerializableExtra("tournament");
		hostScorePicker = (NumberPicker) findViewById(R.id.np_home_score);
		guestScorePicker = (NumberPicker) findViewById(R.id.np_guest_score);
		tournamentTimeView = (TextView) findViewById(R.id.tv_tournament_time);
		homeTeamEdit = (EditText) findViewById(R.id.et_home_team);
		guestTeamEdit = (EditText) findViewById(R.id.et_guest_team);

		// An existing tournament only lets the scores be edited
		if (StringUtils.isNotEmpty(tournament.id)) {
			tournamentTimeView.setEnabled(false);
			homeTeamEdit.setEnabled(false);
			guestTeamEdit.setEnabled(false);
		}

		if (tournament.tournamentTime != null) {
			String timeString = DateUtils.format2(tournament.tournamentTime, "yyyy年MM月dd日 HH:mm");
			tournamentTimeView.setText(timeString);
		}

		homeTeamEdit.setText(tournament.homeTeam);
		guestTeamEdit.setText(tournament.guestTeam);

		hostScorePicker.setMaxValue(30);
		hostScorePicker.setMinValue(0);
		// A stored score of -1 is shown as 0, so an unscored match opens at 0 : 0.
		hostScorePicker.setValue(tournament.hostTeamScore == -1 ? 0 : tournament.hostTeamScore);
		hostScorePicker.setFocusable(true);
		hostScorePicker.setFocusableInTouchMode(true);

		guestScorePicker.setMaxValue(30);
		guestScorePicker.setMinValue(0);
		guestScorePicker.setValue(tournament.guestTeamScore == -1 ? 0 : tournament.guestTeamScore);
		guestScorePicker.setFocusable(true);
		guestScorePicker.setFocusableInTouchMode(true);

		tournamentTimeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SelectDateActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("type", 3);
				intent.putExtra("action", selectDateAction);
				// The current moment goes out as "end_date", alongside the model's date when one
				// exists.
				intent.putExtra("end_date", new Date());
				if (tournament.tournamentTime != null) {
					intent.putExtra("date", tournament.tournamentTime);
				}
				// Registered just before the picker starts so its broadcast has a listener.
				EditTournamentScoreActivity.this.registerReceiver(dateReceiver, new IntentFilter(selectDateAction));
				startActivity(intent);
			}
		});

		// Built after the annotated views are assigned, since Saripaar reads those fields when
		// validate() runs.
		validator = new Validator(context);
		validator.setValidationListener(new ValidationCallback());

	}

	private final class ValidationCallback implements Validator.ValidationListener {

		@Override
		public void onValidationSucceeded() {
			// Stays disabled until onData or onNoNetwork answers for this url, which blocks a
			// second save while one is pending.
			titleBar.setRightTextBtnEnabled(false);
			Map<String, String> params = new HashMap<String, String>();
			params.put("tournamentId", tournament.id);
			params.put("activityId", tournament.activityId);
			params.put("teamId", tournament.teamId);
			params.put("hostTeamScore", "" + hostScorePicker.getValue());
			params.put("guestTeamScore", "" + guestScorePicker.getValue());
			// Only a new tournament sends time and names; the time is formatted as "yyyy-MM-dd
			// HH:mm:ss", unlike the display format.
			if (StringUtils.isEmpty(tournament.id)) {
				params.put("tournamentTime", DateUtils.format2(tournament.tournamentTime, "yyyy-MM-dd HH:mm:ss"));
				params.put("hostTeam", homeTeamEdit.getText().toString().trim());
				params.put("guestTeam", guestTeamEdit.getText().toString().trim());
			}
			
			showLoadingPopup("正在保存", false);
			sendFallbackRequest("/team/tournament/updateTournamentScore",
					"/team/tournament/updateTournamentScore", params, null,
					false);
		}

		@Override
		public void onValidationFailed(List<ValidationError> errors) {
			// The break limits feedback to the first error, which Order makes the time, then home
			// team, then guest team.
			for (ValidationError error : errors) {
				View failedView = error.getView();
				String failureMessage = error.getCollatedErrorMessage(context);
				failedView.requestFocus();
				ToastUtils.showShortToast(failureMessage);
				break;
			}
		}
	}

	@Override
	public void onData(String url, ApiResult result, JSONArray data,
			Paging paging) throws JSONException {
		switch (url) {
		case "/team/tournament/updateTournamentScore":
			titleBar.setRightTextBtnEnabled(true);
			LoadingHelper.dismiss(loadingPopup);
			switch (result.code) {
			// 30001 is treated as success. The TournamentScoreSavedEvent is posted before finishing so
			// subscribers can refresh.
			case 30001:
				ToastUtils.showShortToast("保存成功");
				eventBus.post(new TournamentScoreSavedEvent());
				ActivityStack.getInstance();
				ActivityStack.finishActivity(ActivityStack.peek());
				break;
			default:
				// Any other code shows the server message and keeps the screen open for another
				// try.
				ToastUtils.showShortToast(result.message);
				break;
			}
			break;
		}
	}

	@Override
	public void onNoNetwork(String url) {
		LoadingHelper.dismiss(loadingPopup);
		// The loading popup is dismissed for any url, but the save button is re-enabled only for
		// the score request.
		switch (url) {
		case "/team/tournament/updateTournamentScore":
			titleBar.setRightTextBtnEnabled(true);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			NoticeDialog dialog = new NoticeDialog(context);
			dialog.setTitleText("提示");
			dialog.setMessage("确定放弃编辑？");
			dialog.setOkButton(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityStack.getInstance();
					ActivityStack.finishActivity(ActivityStack.peek());
				}
			});
			dialog.setDefaultCancelButton();
			dialog.show();
		}

		// Returns false for every key; on back, only the dialog's OK button closes the screen.
		return false;
	}

}
