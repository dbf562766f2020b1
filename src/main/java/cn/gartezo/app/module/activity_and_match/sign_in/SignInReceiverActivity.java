/*
 * Listens through the microphone for a sound-wave sign-in code and submits it to the server.
 * onCreate starts the ring animations, sizes an AudioRecord, sets up SonicListener's FFT manager
 * and starts two workers. RecordingTask feeds PCM blocks to SonicListener, and WaveDetectTask
 * polls it for a decoded code; on a match it stops recording and posts message 1 to SignInHandler,
 * which sends the /match/sign request on the main thread. onData acts on the reply code, and
 * message 2, posted 60 s after start, shows a timeout. onDestroy joins both workers before
 * releasing the recorder and the FFT manager.
 */
package cn.gartezo.app.module.activity_and_match.sign_in;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivityNoTitleBar;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.module.sonic.SonicListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SignInReceiverActivity extends BaseActivityNoTitleBar {

	private static int SAMPLE_RATE = 44100;
	private static int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static int CHANNEL_COUNT = 1;
	private static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static int BYTES_PER_SAMPLE = 2;

	/**
	 * 8192 bytes, that is 4096 frames of one 16-bit channel; used as the lower limit for the
	 * recorder buffer.
	 */
	private static int MIN_BUFFER_SIZE = 4096 * CHANNEL_COUNT * BYTES_PER_SAMPLE;

	/**
	 * Same value as the literal 2 passed to removeMessages and matched by case 2 in SignInHandler.
	 */
	private static int MSG_TIMEOUT = 2;

	private WaveView waveView;
	private ImageView circleView1;
	private ImageView circleView2;
	private ImageView circleView3;
	private ImageView circleView4;
	private ImageView ivCircle5;

	private TextView messageView;

	private AudioRecord audioRecord;

	private SignInHandler handler;

	/**
	 * A decoded code counts only if its string starts with wavePrefix and ends with waveSuffix.
	 */
	private String wavePrefix = "0";
	private String waveSuffix = "v";

	/**
	 * Cleared in onDestroy so that onNoNetwork no longer restarts listening on a closing screen.
	 */
	private boolean active = true;

	private int audioSource = MediaRecorder.AudioSource.MIC;
	private int framesPerRead = 0;
	private int bufferSize = 0;

	// 是否正在监听声波
	private volatile boolean recording = false;
	/**
	 * Keeps the WaveDetectTask loop alive, while recording keeps the RecordingTask loop alive;
	 * both are volatile because the UI thread and both workers read and write them.
	 */
	private volatile boolean listening = false;
	// the reading and decoding threads, waited for at destroy before the recorder and the FFT
	// manager they use are released
	private Thread recordingThread;
	private Thread detectThread;

	@Override
	public String getPageName() {
		return "SignInReceiverActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		inflateContentLayout(R.layout.sign_in_receiver_activity);

		ImageButton bt = (ImageButton) findViewById(R.id.ibtn_back);

		waveView = (WaveView) findViewById(R.id.whew_view);
		circleView1 = (ImageView) findViewById(R.id.sign_in_circle_1);
		circleView2 = (ImageView) findViewById(R.id.sign_in_circle_2);
		circleView3 = (ImageView) findViewById(R.id.sign_in_circle_3);
		circleView4 = (ImageView) findViewById(R.id.sign_in_circle_4);
		ivCircle5 = (ImageView) findViewById(R.id.sign_in_circle_5);
		messageView = (TextView) findViewById(R.id.tv_message);

		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// MainActivity is started only when ActivityStack reports isLastOtherActivity; the
				// top activity is finished either way.
				if (ActivityStack.getInstance().isLastOtherActivity()) {
					Intent intent = new Intent(SignInReceiverActivity.this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
			}
		});

		// Four rings turn at constant speed in alternating directions: 2000 ms and 1800 ms per
		// turn for the first two, 1500 ms for the last two. The fifth ring fades from full to half
		// opacity and back, 600 ms each way. The linear interpolator keeps each turn at an even
		// speed, so repeats join with no visible pause.
		LinearInterpolator lin = new LinearInterpolator();

		// 增加动画
		RotateAnimation rotateAnimation1 = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation1.setRepeatMode(Animation.INFINITE);
		rotateAnimation1.setDuration(2000);
		rotateAnimation1.setInterpolator(lin);
		rotateAnimation1.setRepeatCount(Animation.INFINITE);
		rotateAnimation1.setFillAfter(true);

		RotateAnimation rotateAnimation2 = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// 1000是一秒，旋转一周的时间
		rotateAnimation2.setRepeatMode(Animation.INFINITE);
		rotateAnimation2.setDuration(1800);
		rotateAnimation2.setInterpolator(lin);
		rotateAnimation2.setRepeatCount(Animation.INFINITE);
		rotateAnimation2.setFillAfter(true);

		RotateAnimation rotateAnimation3 = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation3.setRepeatMode(Animation.INFINITE);
		rotateAnimation3.setDuration(1500);
		rotateAnimation3.setInterpolator(lin);
		rotateAnimation3.setRepeatCount(Animation.INFINITE);
		rotateAnimation3.setFillAfter(true);

		RotateAnimation rotateAnimation4 = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation4.setRepeatMode(Animation.INFINITE);
		rotateAnimation4.setDuration(1500);
		rotateAnimation4.setInterpolator(lin);
		rotateAnimation4.setRepeatCount(Animation.INFINITE);
		rotateAnimation4.setFillAfter(true);

		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.5f);
		aa.setRepeatMode(Animation.REVERSE);
		aa.setDuration(600);
		aa.setRepeatCount(Animation.INFINITE);
		aa.setInterpolator(new AccelerateDecelerateInterpolator());
		aa.setFillAfter(true);

		circleView1.startAnimation(rotateAnimation1);
		circleView2.startAnimation(rotateAnimation2);
		circleView3.startAnimation(rotateAnimation3);
		circleView4.startAnimation(rotateAnimation4);
		ivCircle5.startAnimation(aa);

		waveView.startWave();

		SonicListener.ensureLoaded();

		try {
			// getMinBufferSize returns a negative error code for unsupported settings; that value
			// is also below MIN_BUFFER_SIZE, so it is replaced by 8192.
			bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
			if (bufferSize < MIN_BUFFER_SIZE) {
				bufferSize = MIN_BUFFER_SIZE;
			}

			audioRecord = new AudioRecord(audioSource, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);

			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				// Frames per read, derived from the byte size: 8192 / 2 bytes / 1 channel = 4096.
				// If the recorder did not initialize, framesPerRead stays 0 and the FFT manager is
				// not set up.
				framesPerRead = bufferSize / BYTES_PER_SAMPLE / CHANNEL_COUNT;
				SonicListener.initFFTMgr(framesPerRead);
			}
		} catch (IllegalArgumentException e) {
		}

		handler = new SignInHandler(this);

		showMessage("签到中...");

		try {
			// If the recorder is null or not initialized, startRecording throws, and the activity
			// on top of the stack is finished instead of listening.
			startRecording();
		} catch (Exception e) {
			ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
			return;
		}

		// 60秒内未签到则提示超时
		handler = new SignInHandler(this);
		// The timeout fires after 60 s unless onData or onNoNetwork removes message 2 first.
		handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 60 * 1000);
	}

	private void stopRecording() {
		// Only the reading loop is stopped and listening is left unchanged, so callers that must
		// also end detection clear listening themselves.
		if (audioRecord != null) {
			recording = false;
			audioRecord.stop();
		}
	}

	private void showMessage(String message) {
		messageView.setText(message);
		// The text zooms from double size to normal around its centre while fading in from 0.2 to
		// full opacity over 500 ms; OvershootInterpolator lets the scale pass 1.0 briefly before
		// it settles.
		AlphaAnimation aa = new AlphaAnimation(0.2f, 1.0f);
		// 因为它是在正中间显示的，所以这里的值是0.5f
		ScaleAnimation sa = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		sa.setInterpolator(new OvershootInterpolator());

		AnimationSet ams = new AnimationSet(false);
		ams.addAnimation(aa);
		ams.addAnimation(sa);
		ams.setDuration(500);
		ams.setFillAfter(true);

		messageView.startAnimation(ams);
	}

	@Override
	public void onData(String url, ApiResult result, JSONArray data, Paging paging) throws JSONException {
		// Any reply, whatever its code, cancels the pending timeout.
		handler.removeMessages(2);

		if ("/match/sign".equals(url)) {
			// 震动
			Vibrator vibrator = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);

			// 10003 and unlisted codes resume listening. 30001 shows the server's first message
			// and shuts down listening, the rings and the wave. 30229 only shows a text and leaves
			// listening stopped.
			switch (result.code) {
			case 10003:
				showMessage("签到中...");
				this.startRecording();
				break;
            case 30001:
                // data must hold at least one object; otherwise getJSONObject throws a
                // JSONException, which onData passes up to its caller.
                showMessage(data.getJSONObject(0).optString("message"));

                waveView.running = false;

                circleView1.clearAnimation();
                circleView2.clearAnimation();
                circleView3.clearAnimation();
                circleView4.clearAnimation();
                ivCircle5.clearAnimation();

                listening = false;
                stopRecording();

                // 震动
                vibrator.vibrate(new long[]{100, 250, 200, 250}, -1);
                break;
			case 30229:
				showMessage("已经签过到了");
				break;
			default:
				showMessage(result.message);
				// 震动
				vibrator.vibrate(new long[] { 100, 100, 100, 100 }, -1);
				this.startRecording();
				break;
			}
		}
	}

	// 开始录音，并启动录音线程和声波识别线程
	private void startRecording() {
		// listening is set even when recording already runs. Threads start only when the read loop
		// is stopped, so repeated calls while it runs do not start a second pair.
		listening = true;
		if (!recording) {
			audioRecord.startRecording();
			recording = true;
			recordingThread = new Thread(new RecordingTask());
			recordingThread.start();
			detectThread = new Thread(new WaveDetectTask());
			detectThread.start();
		}
	}

	@Override
	public void onNoNetwork(String url) {
		handler.removeMessages(2);
		ToastUtils.cancelToast();

		if (active) {
			showMessage("签到中...");
			startRecording();
		}
	}

	@Override
	protected void onDestroy() {
		// Shutdown order: end detection and wait for its thread, then stop the recorder, wait for
		// the read loop, and only then release. This way neither worker touches the recorder or
		// the FFT manager after they are freed.
		handler.removeMessages(2);
		active = false;
		listening = false;
		try {
			// The detect thread exits at most one 50 ms sleep after listening turns false.
			if (detectThread != null) detectThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			if (audioRecord != null) {
				recording = false;
				audioRecord.stop();
				// Joined before release so that the read loop's last read does not reach a
				// released recorder.
				if (recordingThread != null) recordingThread.join();
				audioRecord.release();
				audioRecord = null;
			}
		} catch (Exception e) {
			// Any exception here, including an interrupted join, shows the recording-permission
			// toast.
			ToastUtils.showShortToast("签到失败！请检查是否授予了录音权限");
		}

		SonicListener.releaseFFTMgr();
		super.onDestroy();
	}

	private class WaveDetectTask implements Runnable {
		@Override
		public void run() {
			// Polls every 50 ms, giving SonicListener a fresh 10-byte buffer to fill with a
			// decoded code on each pass.
			while (listening) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				byte[] result = new byte[10];
				if (SonicListener.computeWave(result)) {
					// Decoded with the platform default charset; endsWith checks the last
					// character of the whole string, including any trailing zero bytes.
					String resultString = new String(result);

					if (resultString.startsWith(wavePrefix) && resultString.endsWith(waveSuffix)) {
						// Recording stops and the loop ends before message 1 is sent, so each
						// listening round submits at most one code.
						stopRecording();
						listening = false;
						Message msg = new Message();
						msg.what = 1;
						msg.obj = resultString;
						handler.sendMessage(msg);
					}
					Log.d("computeWave", resultString);
				}
			}
		}
	}

	private final class RecordingTask implements Runnable {
		@Override
		public final void run() {
			byte[] audioBuffer = new byte[bufferSize];

			while (recording) {
				// result is the number of bytes read, which may be less than bufferSize, or a
				// negative error code.
				int result = audioRecord.read(audioBuffer, 0, bufferSize);

				// A negative read ends both loops, posts message 3 for the permission toast, and
				// finishes the top activity from this worker thread.
				if (result < 0) {
					recording = false;
					listening = false;
					handler.sendEmptyMessage(3);
					ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
					break;
				} else if (-3 != result && -2 != result) {
					// Gives SonicListener the byte count actually read, along with the frame and
					// channel counts fixed at setup.
					int finalResult = SonicListener.grabAudioData(framesPerRead, CHANNEL_COUNT, result, audioBuffer);
					Log.d("performThru", String.format("result = %d", finalResult));
				}
			}
		}
	}

	private final static class SignInHandler extends Handler {
		/**
		 * Held weakly so that pending messages, including the 60 s timeout, do not keep a
		 * destroyed activity reachable.
		 */
		private WeakReference<SignInReceiverActivity> activityRef;

		public SignInHandler(SignInReceiverActivity activity) {
			this.activityRef = new WeakReference<SignInReceiverActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final SignInReceiverActivity activity = activityRef.get();
			// Message 1 carries the decoded code and starts the /match/sign request, message 2 is
			// the timeout, and message 3 reports a failed read.
			switch (msg.what) {
			case 1:
				Map<String, String> params = new HashMap<>();
				params.put("registerCode", (String) msg.obj);
				// The decoded string is sent as registerCode, and the reply arrives in onData.
				activity.requestWithParams("/match/sign", "/match/sign", params, null);

				activity.showMessage("正在签到...");
				break;
			case 2:
				activity.showMessage("签到超时，换个姿势试试");
				break;
			case 3:
				ToastUtils.showShortToast("签到失败！请检查是否授予了录音权限");
				break;
			default:
				break;
			}
		}
	}

}
