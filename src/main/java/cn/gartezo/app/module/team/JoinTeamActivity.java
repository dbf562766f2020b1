/*
 * Sends a request to join the team whose id arrives as the "teamId" intent extra, together with a
 * typed reason. A text watcher keeps a counter of characters left out of 70 and trims input past
 * that limit. Submitting with a blank reason shows an inline error; otherwise the button is
 * disabled and a loading popup shows until onData or onNoNetwork answers. Back and the title bar's
 * left button both ask for confirmation before closing.
 */
package cn.gartezo.app.module.team;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class JoinTeamActivity extends BaseActivity {

	private String teamId;

	private EditText reasonEdit;

	/**
	 * Upper bound enforced by ReasonTextWatcher and the start value of the counter.
	 */
	private int maxLength = 70;

	/**
	 * Shown in leftCountView and recomputed on every text change.
	 */
	private int leftCount = maxLength;

	private TextView leftCountView;

	private ReasonTextWatcher textWatcher;

	private CustomTitleBar titleBar;

	@Override
	public String getPageName() {
		return "JoinTeamActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titleBar = super.titleBar;
		setContentFromLayout(R.layout.join_team);
		titleBar.setTitle("申请加入");
		titleBar.setRightBtnText(R.string.submit);
		titleBar.setRightTextBtnPressDelay(false);

		// Sent unchanged as the "teamId" parameter; no check is made here.
		teamId = getIntent().getStringExtra("teamId");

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

		titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {

			@Override
			public void onRightBtnClicked(View rightBtn) {
				// Trimmed first, so a reason of only spaces counts as empty and sends nothing.
				String reason = reasonEdit.getText().toString().trim();
				if (StringUtils.isEmpty(reason)) {
					reasonEdit.setError("请填写申请加入理由");
				} else {
					Map<String, String> params = new HashMap<String, String>();
					params.put("teamId", teamId);
					params.put("introduction", reason);
					
					// Re-enabled in onData or onNoNetwork once the request finishes.
					titleBar.setRightTextBtnEnabled(false);
					showLoadingPopup("正在提交", false);
					sendFallbackRequest("/team/applyJoin", "/team/applyJoin", params, null, false);
				}
			}
		});

		reasonEdit = (EditText) findViewById(R.id.et_join_team_reason);
		leftCountView = (TextView) findViewById(R.id.tv_can_input_left);
		leftCountView.setText("" + leftCount);
		textWatcher = new ReasonTextWatcher();
		reasonEdit.addTextChangedListener(textWatcher);
	}

	private final class ReasonTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The count follows raw length, spaces included: 65 characters give 70 - 65 = 5.
			leftCount = maxLength - s.length();
			leftCountView.setText("" + leftCount);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Remove the character just typed once the limit is exceeded
			if (s.length() > maxLength) {
				// Typing a 71st character with the cursor at the end gives start 71 and end 71, so
				// delete(70, 71) removes just that character.
				s.delete(reasonEdit.getSelectionStart() - 1, reasonEdit.getSelectionEnd());
			}
		}

	}

	@Override
	public void onData(String url, ApiResult result, JSONArray data,
			Paging paging) throws JSONException {
		switch (url) {
		case "/team/applyJoin":
			titleBar.setRightTextBtnEnabled(true);
			LoadingHelper.dismiss(loadingPopup);
			switch (result.code) {
			// Only 30001 counts as success; the screen then closes after the toast.
			case 30001:
				ToastUtils.showShortToast(getResources().getString(R.string.apply_join_team_success));
				ActivityStack.getInstance();
				ActivityStack.finishActivity(ActivityStack.peek());
				break;
			default:
				ToastUtils.showShortToast(result.message);
			}
			break;
		}
	}

	@Override
	public void onNoNetwork(String url) {
		// Unlike onData, this runs for any url, re-enabling submit without checking which request
		// failed.
		LoadingHelper.dismiss(loadingPopup);
		titleBar.setRightTextBtnEnabled(true);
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the watcher registered in onCreate from the edit box.
		reasonEdit.removeTextChangedListener(textWatcher);
	}

}
