/*
 * Binds a telephone number to the user in two network steps. The code button first checks the
 * number and requests a verification code. It disables itself and starts two timers: one
 * re-enables it after 60 seconds and the other counts down its label once a second. Timer threads
 * never touch views directly; they post messages to two Handlers that update the button. The title
 * bar's right button runs the Saripaar validator over the three annotated inputs and, on success,
 * posts telephone, password and code. Replies come back through onData and onNoNetwork, keyed by
 * the tag string each request was sent with.
 */
package cn.gartezo.app.module.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.TelephoneBoundEvent;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.Pattern;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * @desc 绑定手机
 */
public class BindTelephoneActivity extends BaseActivity {
	Validator validator;

	@Override
	public final String getPageName() {
		return "BindTelephoneActivity";
	}

	/**
	 * The code button's click handler checks this same regex by hand, so a number must pass both
	 * checks to be used on both paths.
	 */
	@NotEmpty(messageResId = R.string.empty_telephone, trim = true)
	@Pattern(regex = "^(13[0-9]|15[0-9]|17[0678]|18[0-9]|14[57])[0-9]{8}$", messageResId = R.string.wrong_regex_telephone)
	@Order(1)
	EditText telephoneInput;
	@Length(min = 6, max = 20, messageResId = R.string.password_length, trim = true)
	@Order(2)
	EditText passwordInput;
	ImageView passwordToggleButton;
	/**
	 * Starts true because the password input begins masked; each press of the toggle flips it and
	 * swaps the transformation method and icon.
	 */
	boolean passwordHidden = true;
	/**
	 * Trimmed input must be exactly 4 characters long.
	 */
	@Length(min = 4, max = 4, messageResId = R.string.identifying_code_length, trim = true)
	@Order(3)
	private EditText validateCodeInput;
	TextView getValidateCodeButton;

	Handler buttonStateHandler;
	Handler countdownHandler;

	/**
	 * The first two codes are handled by buttonStateHandler, the last two by countdownHandler.
	 */
	private final int msgStartCountdown = 0x00;
	private final int msgStopCountdown = 0x01;
	private final int msgCountdownTick = 0x02;
	private final int msgCountdownFinished = 0x03;

	/**
	 * A java.util.Timer cannot be rescheduled once cancelled, so each code request replaces both
	 * timers with new instances.
	 */
	Timer timeoutTimer = new Timer();
	/**
	 * Shared between the countdown timer thread, which decrements it, and countdownHandler, which
	 * resets it to 60 when the count ends.
	 */
	int countdownSeconds = 60;
	Timer countdownTimer = new Timer();


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle("绑定手机");
		setContentFromLayout(R.layout.bind_telephone_activity);

		this.validator = new Validator(context);
		this.validator.setValidationListener(new ValidationResultListener());
		this.validator.registerAnnotation(Pattern.class);

		titleBar.setRightBtnText(R.string.finish);
		titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
			@Override
			public void onRightBtnClicked(View view) {
				// Results arrive in ValidationResultListener; a failure re-enables the button.
				validator.validate();
			}
		});


		telephoneInput = (EditText) findViewById(R.id.et_telephone);
		passwordInput = (EditText) findViewById(R.id.et_password);
		passwordToggleButton = (ImageView) findViewById(R.id.iv_btn_toggle_visible);
		validateCodeInput = (EditText) findViewById(R.id.et_validate_code);
		getValidateCodeButton = (TextView) findViewById(R.id.tv_btn_get_validate_code);

		passwordToggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (passwordHidden) {
					passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					passwordToggleButton.setImageResource(R.drawable.ic_password_visible);
				} else {
					passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					passwordToggleButton.setImageResource(R.drawable.ic_password_invisible);
				}
				passwordHidden = !passwordHidden;
				passwordInput.postInvalidate();
				//切换后将EditText光标置于结尾
				CharSequence charSequence = passwordInput.getText();
				if (charSequence instanceof Spannable) {
					Selection.setSelection((Spannable) charSequence, charSequence.length());
				}
			}
		});

		// Created on the UI thread in onCreate, so messages posted here from timer threads are
		// handled on the main thread, where views may be changed.
		buttonStateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case msgStartCountdown:
						getValidateCodeButton.setEnabled(false);
						getValidateCodeButton.setText(getString(R.string.get_identifying_code_interval));
						break;
					case msgStopCountdown:
						getValidateCodeButton.setEnabled(true);
						getValidateCodeButton.setText(getString(R.string.get_identifying_code));
						break;
				}
			}
		};

		countdownHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case msgCountdownTick:
						// arg1 carries the seconds remaining, set by the countdown task.
						String text = msg.arg1 + "秒后再次获取";
						getValidateCodeButton.setText(text);
						break;
					case msgCountdownFinished:
						// Restores the start value so the next request counts down from 60 again.
						countdownSeconds = 60;
						countdownTimer.cancel();
						getValidateCodeButton.setText(getString(R.string.get_identifying_code));
						break;
				}
			}
		};

		getValidateCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean canGetCode = true;
				String tempTelephone = telephoneInput.getText().toString().trim();
				if (StringUtils.isEmpty(tempTelephone)) {
					canGetCode = false;
					ToastUtils.showShortToast(getString(R.string.empty_telephone));
					telephoneInput.requestFocus();
				} else if (!tempTelephone.matches("^(13[0-9]|15[0-9]|17[0678]|18[0-9]|14[57])[0-9]{8}$")) {
					canGetCode = false;
					ToastUtils.showShortToast(getString(R.string.wrong_regex_telephone));
					telephoneInput.requestFocus();
				}
				if (canGetCode) {
					// 发送代表正在倒计时的消息
					buttonStateHandler.sendEmptyMessage(msgStartCountdown);
					// 启动计时器
					timeoutTimer.cancel();
					countdownTimer.cancel();
					// Cancelling before replacing stops an earlier countdown from running
					// alongside the new one.
					timeoutTimer = new Timer();
					countdownTimer = new Timer();
					timeoutTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							buttonStateHandler.sendEmptyMessage(msgStopCountdown);
						}
					}, 60 * 1000);
					// 按秒倒计时
					countdownTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							Message msg = new Message();
							// Pre-decrement: the first run at delay 0 turns 60 into 59 and shows
							// 59. After 60 runs, about 59 seconds in, the value reaches 0 and a
							// finished message is sent instead of a tick.
							msg.arg1 = --countdownSeconds;
							if (countdownSeconds > 0) {
								msg.what = msgCountdownTick;
							} else {
								msg.what = msgCountdownFinished;
							}
							countdownHandler.sendMessage(msg);
						}
					}, 0, 1000);
					String apiName = "/user/code/" + tempTelephone;
					showLoadingPopup("正在获取验证码", false);
					// The number is appended to the path, so the fixed "/user/code/" is passed as
					// the tag that onNoNetwork and onData switch on.
					sendGetRequest(apiName, "/user/code/", null, false);
				}
			}
		});
	}

	private final class ValidationResultListener implements Validator.ValidationListener {
		@Override
		public void onValidationSucceeded() {
			// 手机绑定
			titleBar.setRightTextBtnEnabled(false);
			// Used as both the path and the tag, matching the case in onData and onNoNetwork.
			String apiName = "/user/basicInfo/bindTelephone";
			Map<String, String> params = new HashMap<>();
			showLoadingPopup("正在绑定手机", false);
			params.put("telephone", telephoneInput.getText().toString().trim());
			params.put("password", passwordInput.getText().toString().trim());
			params.put("code", validateCodeInput.getText().toString().trim());
			sendPostRequest(apiName, apiName, params, null, false);
		}

		@Override
		public void onValidationFailed(List<ValidationError> errors) {
			titleBar.setRightTextBtnEnabled(true);
			// Only the first error is shown; its view gets focus so the user lands on the failing
			// field.
			View faultView = errors.get(0).getView();
			String message = errors.get(0).getCollatedErrorMessage(context);
			faultView.requestFocus();
			ToastUtils.showShortToast(message);
		}
	}


	/**
	 * Called when a code request fails, so the button can be pressed again at once. It restores
	 * the label and enabled state, resets the counter and stops both timers.
	 */
	private void resetCountdown() {
		buttonStateHandler.sendEmptyMessage(msgStopCountdown);
		countdownHandler.sendEmptyMessage(msgCountdownFinished);
		timeoutTimer.cancel();
		countdownTimer.cancel();
	}

	@Override
	protected void onDestroy() {
		// Timers and pending messages are cleared so no timer thread or queued message touches
		// views after the activity is gone.
		timeoutTimer.cancel();
		countdownTimer.cancel();
		if (buttonStateHandler != null) {
			buttonStateHandler.removeCallbacksAndMessages(null);
		}
		if (countdownHandler != null) {
			countdownHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	public final void onNoNetwork(String apiName) {
		switch (apiName) {
			// With no network the popup closes and the countdown is undone, since no code was
			// sent.
			case "/user/code/":
				LoadingHelper.dismiss(loadingPopup);
				resetCountdown();
				break;
			case "/user/basicInfo/bindTelephone":
				LoadingHelper.dismiss(loadingPopup);
				// Re-enables the title button, which was disabled when validation succeeded.
				titleBar.setRightTextBtnEnabled(true);
				break;
		}
	}

	@Override
	public final void onData(String apiName, ApiResult resultInfo, JSONArray dataList,
							 Paging paging) throws JSONException {
		switch (apiName) {
			case "/user/code/":
				LoadingHelper.dismiss(loadingPopup);
				switch (resultInfo.code) {
					// Only result code 30001 leaves the countdown running. Any other code shows
					// the server's message and resets the button.
					case 30001:
						break;
					default:
						ToastUtils.showShortToast(resultInfo.message);
						resetCountdown();
						break;
				}
				break;
			case "/user/basicInfo/bindTelephone":
				LoadingHelper.dismiss(loadingPopup);
				switch (resultInfo.code) {
					case 30001:
						ToastUtils.showShortToast("手机绑定成功");
						// Listeners subscribed to TelephoneBoundEvent learn of the binding before
						// this screen closes.
						EventBus.getDefault().post(new TelephoneBoundEvent());
						// Closes whichever activity is on top of ActivityStack.
						ActivityStack.getInstance().finishActivity(ActivityStack.peek());
						break;
					default:
						ToastUtils.showShortToast(resultInfo.message);
						// Lets the user correct the fields and submit again.
						titleBar.setRightTextBtnEnabled(true);
						break;
				}
				break;
		}
	}
}
