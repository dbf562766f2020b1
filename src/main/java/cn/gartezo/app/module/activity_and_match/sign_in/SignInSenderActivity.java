/*
 * Runs a sign-in broadcast screen for a match: a background thread loops a sound wave generated
 * from the "key" extra through an AudioTrack, while the activity polls "/match/signData" every
 * refreshDelayMs and shows reported users as avatars at random free spots. ActivityHandler's
 * message 1 sends the request, onData reads the reply and calls scheduleRefresh, and
 * scheduleRefresh queues the next message 1 only while active is true. The volatile active and
 * idle flags are shared between the UI thread and the playback thread, and trackLock keeps the
 * AudioTrack from being released during a write. Tapping the fifth circle, or a reply whose signed
 * count equals the expected count, clears active, which stops the sound, the ring animations and
 * the polling.
 */
package cn.gartezo.app.module.activity_and_match.sign_in;

import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivityNoTitleBar;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.module.sonic.SonicGenerator;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInSenderActivity extends BaseActivityNoTitleBar {
    /**
     * Sample rate in Hz, used both for the minimum buffer size and for the AudioTrack, so the two
     * always agree.
     */
    private static int sampleRate = 44100;
    /**
     * Passed to SonicGenerator.genWaveData on every playback start to build the bytes that are
     * played.
     */
    private String intentKey;

    private AudioTrack audioTrack;
    /**
     * Held around every play, write, stop and release that might race with onDestroy, which nulls
     * audioTrack inside this lock.
     */
    private final Object trackLock = new Object();

    WaveView waveView;
    String matchId;

    FloatAvatarView avatarView;

    RelativeLayout panelLayout;

    ImageView firstCircle;
    ImageView secondCircle;
    ImageView thirdCircle;
    ImageView fourthCircle;
    ImageView fifthCircle;

    RelativeLayout destinationZone;
    TextView countView;

    private ActivityHandler handler;
    /**
     * Last "total" from the server; it is shown in countView and is also sent as the "startIndex"
     * of the next poll.
     */
    int signedCount = 0;
    private int expectedCount = 0;
    /**
     * Delay between the end of one poll and the next request, and before the first request after
     * onCreate.
     */
    private int refreshDelayMs = 6000;

    /**
     * True while broadcasting; the playback loop, the volume ramp and scheduleRefresh all stop
     * once it turns false.
     */
    volatile boolean active = true;
    /**
     * False while a playback thread is in its write loop and true again after it has stopped the
     * track and restored the volume; the fifth-circle tap only restarts when this is true, so two
     * playback threads never overlap through that path.
     */
    volatile boolean idle = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        inflateContentLayout(R.layout.sign_in_sender_activity);

        Intent intent = getIntent();
        intentKey = intent.getStringExtra("key");
        matchId = intent.getStringExtra("matchId");

        ImageButton ibtnBack = (ImageButton) findViewById(R.id.ibtn_back);
        waveView = (WaveView) findViewById(R.id.whew_view);
        avatarView = (FloatAvatarView) findViewById(R.id.float_avatar_view);
        panelLayout = (RelativeLayout) findViewById(R.id.rv_panel);

        firstCircle = (ImageView) findViewById(R.id.sign_in_circle_1);
        secondCircle = (ImageView) findViewById(R.id.sign_in_circle_2);
        thirdCircle = (ImageView) findViewById(R.id.sign_in_circle_3);
        fourthCircle = (ImageView) findViewById(R.id.sign_in_circle_4);
        fifthCircle = (ImageView) findViewById(R.id.sign_in_circle_5);

        destinationZone = (RelativeLayout) findViewById(R.id.rv_destination_zone);
        countView = (TextView) findViewById(R.id.tv_count);

        ibtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When ActivityStack.isLastOtherActivity() returns true, MainActivity is started
                // in a new task before the top activity of the stack is finished.
                if (ActivityStack.getInstance().isLastOtherActivity()) {
                    Intent intent = new Intent(SignInSenderActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
            }
        });

        // One linear interpolator is shared so every ring turns at constant speed.
        LinearInterpolator lin = new LinearInterpolator();

        // The four rings rotate about their own centers in alternating directions with periods of
        // 2000, 1800, 1500 and 1500 ms, repeating without end.
        final RotateAnimation firstAnimation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        firstAnimation.setRepeatMode(Animation.INFINITE);
        firstAnimation.setDuration(2000);
        firstAnimation.setInterpolator(lin);
        firstAnimation.setRepeatCount(Animation.INFINITE);
        firstAnimation.setFillAfter(true);

        final RotateAnimation secondAnimation = new RotateAnimation(360f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        secondAnimation.setRepeatMode(Animation.INFINITE);
        secondAnimation.setDuration(1800);
        secondAnimation.setInterpolator(lin);
        secondAnimation.setRepeatCount(Animation.INFINITE);
        secondAnimation.setFillAfter(true);

        final RotateAnimation thirdAnimation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        thirdAnimation.setRepeatMode(Animation.INFINITE);
        thirdAnimation.setDuration(1500);
        thirdAnimation.setInterpolator(lin);
        thirdAnimation.setRepeatCount(Animation.INFINITE);
        thirdAnimation.setFillAfter(true);

        final RotateAnimation fourthAnimation = new RotateAnimation(360f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        fourthAnimation.setRepeatMode(Animation.INFINITE);
        fourthAnimation.setDuration(1500);
        fourthAnimation.setInterpolator(lin);
        fourthAnimation.setRepeatCount(Animation.INFINITE);
        fourthAnimation.setFillAfter(true);

        // The fifth circle pulses instead of rotating: alpha goes from 1 to 0.5 and back every 600
        // ms.
        final AlphaAnimation fifthAnimation = new AlphaAnimation(1, 0.5f);
        fifthAnimation.setRepeatMode(Animation.REVERSE);
        fifthAnimation.setDuration(600);
        fifthAnimation.setRepeatCount(Animation.INFINITE);
        fifthAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        fifthAnimation.setFillAfter(true);

        // The animation objects are final locals so the fifth-circle listener can restart the same
        // instances.
        firstCircle.startAnimation(firstAnimation);
        secondCircle.startAnimation(secondAnimation);
        thirdCircle.startAnimation(thirdAnimation);
        fourthCircle.startAnimation(fourthAnimation);
        fifthCircle.startAnimation(fifthAnimation);

        waveView.startWave();

        // Posted so it runs after layout; before layout getLeft, getTop, getRight and getBottom
        // all return 0.
        panelLayout.post(new Runnable() {
            @Override
            public void run() {
                // The control panel is registered as a tap area, so showAvatars never places an
                // avatar over it.
                avatarView.addTapArea(panelLayout.getLeft(), panelLayout.getTop(), panelLayout.getRight(), panelLayout.getBottom());
                // Destination zone widened by the padding and clamped to the view bounds
                FloatAvatarView view = avatarView;
                int left = destinationZone.getLeft();
                int top = destinationZone.getTop();
                int right = destinationZone.getRight();
                int bottom = destinationZone.getBottom();
                // Each edge moves outward by areaPadding and is clamped to the screen; with a
                // padding of 20, a left of 10 gives -10 and is clamped to 0, and a right of 1070
                // on a 1080-wide screen gives 1090 and is clamped to 1080.
                view.addTapArea(left - view.areaPadding >= 0 ? left - view.areaPadding : 0,
                        top - view.areaPadding >= 0 ? top - view.areaPadding : 0,
                        view.areaPadding + right > view.screenWidth ? view.screenWidth : view.areaPadding + right,
                        view.areaPadding + bottom > view.screenHeight ? view.screenHeight : view.areaPadding + bottom);
                // Midpoint of the zone; left 100 and right 300 give (300 - 100) / 2 + 100 = 200.
                view.centerX = (right - left) / 2 + left;
                view.centerY = (bottom - top) / 2 + top;
            }
        });

        // Opens SignInUserTabActivity for the same match.
        destinationZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SignInUserTabActivity.class);
                intent.putExtra("matchId", matchId);
                startActivity(intent);
            }
        });

        fifthCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping only clears active; the playback thread sees that on its next loop
                // pass, stops the track and sets idle back to true.
                if (active) {
                    active = false;
                    waveView.running = false;
                    firstCircle.clearAnimation();
                    secondCircle.clearAnimation();
                    thirdCircle.clearAnimation();
                    fourthCircle.clearAnimation();
                    fifthCircle.clearAnimation();
                    cancelRefresh();
                } else if (idle) {
                    active = true;
                    waveView.startWave();
                    firstCircle.startAnimation(firstAnimation);
                    secondCircle.startAnimation(secondAnimation);
                    thirdCircle.startAnimation(thirdAnimation);
                    fourthCircle.startAnimation(fourthAnimation);
                    fifthCircle.startAnimation(fifthAnimation);
                    // Each restart starts a fresh playback thread, which generates the wave again
                    // and re-runs the volume ramp.
                    startWavePlayback();
                    scheduleRefresh();
                }
            }
        });

        avatarView.setFloatViewListener(new FloatAvatarView.FloatViewListener() {
            @Override
            public void onAnimationsFinished() {
                // Reads signedCount at callback time, so it shows the total from the latest reply.
                countView.setText(signedCount + "");
                // A temporary label filling the destination zone repeats the count, grows to twice
                // its size while fading out over one second, and removes itself when the animation
                // ends.
                final TextView plugin = new TextView(getApplicationContext());
                plugin.setText(signedCount + "");
                plugin.setTextSize(17);
                plugin.setTextColor(0xFFFFFFFF);
                plugin.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                plugin.setLayoutParams(params);
                destinationZone.addView(plugin);

                ScaleAnimation scaleAnimation = new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                AnimationSet set = new AnimationSet(true);
                set.setDuration(1000);
                set.setInterpolator(new DecelerateInterpolator());
                set.addAnimation(scaleAnimation);
                set.addAnimation(alphaAnimation);
                set.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        destinationZone.removeView(plugin);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                plugin.startAnimation(set);
            }
        });

        // The starting music volume is saved so playback end and onDestroy can put it back after
        // the ramp raised it.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Mono 16-bit stream at the minimum buffer size; in streaming mode each write waits until
        // its data is queued.
        int minBufSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);
        // Must run before startWavePlayback, whose thread calls SonicGenerator.getWaveLenByByte
        // and genWaveData.
        SonicGenerator.ensureLoaded();
        startWavePlayback();
        handler = new ActivityHandler(this);
        // First poll comes refreshDelayMs after creation; later ones are chained from onData.
        handler.sendEmptyMessageDelayed(1, refreshDelayMs);
    }

    AudioManager audioManager;
    int originalVolume;
    int maxVolume;

    /**
     * Starts a new thread on each call; that thread plays until active is false, then stops the
     * track, marks idle and restores the original volume.
     */
    public final void startWavePlayback() {
        Thread waveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The buffer is generated once and the same bytes are written on every pass of the
                // loop.
                byte soundData[] = new byte[SonicGenerator.getWaveLenByByte()];
                SonicGenerator.genWaveData(intentKey, soundData);

                if (originalVolume < maxVolume) {
                    // Raise the volume step by step up to the maximum
                    Thread upgradeVolumeThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // One volume step every 200 ms; from volume 10 with a maximum of 15 it
                            // sets 10 through 15, six steps in about 1.2 s, and quits early if
                            // active turns false.
                            for (int i = originalVolume; i <= maxVolume && active; i++) {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                        i,
                                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    upgradeVolumeThread.start();
                }
                // Checked under the lock because onDestroy may already have released the track and
                // set it to null.
                synchronized (trackLock) {
                    if (audioTrack == null) {
                        return;
                    }
                    audioTrack.play();
                }
                while (true) {
                    if (!active) {
                        break;
                    }
                    if (audioTrack != null) {
                        // Marks that a thread is writing, so the fifth-circle tap cannot start
                        // another one.
                        idle = false;
                        synchronized (trackLock) {
                            if (audioTrack != null) {
                                // Re-checked inside the lock since onDestroy can null the field
                                // between the outer check and here.
                                audioTrack.write(soundData, 0, soundData.length);
                            }
                        }
                        try {
                            // Pauses 200 ms after each full buffer, so the wave repeats with a
                            // short gap.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                synchronized (trackLock) {
                    if (audioTrack != null) {
                        audioTrack.stop();
                    }
                }
                // Set only after the track is stopped, so a restart from the tap sees a quiet
                // track.
                idle = true;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        originalVolume,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        });
        waveThread.start();
    }

    final void scheduleRefresh() {
        // Once active is false no further poll is queued, which ends the onData chain.
        if (active) {
            handler.sendEmptyMessageDelayed(1, refreshDelayMs);
        }
    }

    final void cancelRefresh() {
        // Removes any pending poll; a request already sent still reaches onData.
        handler.removeMessages(1);
    }

    /**
     * Each URL becomes a circular Fresco view sized avatarSize, loaded at that size with quality
     * 100 and a default placeholder, placed at a free random spot, scaled and faded in, and then
     * the float animation starts.
     */
    private void showAvatars(List<String> avatars) {
        if (avatars.size() > 0) {
            FloatAvatarView view = avatarView;
            if (avatars.size() == 0) {
                throw new IllegalArgumentException("Must has at least one view!");
            }
            for (int index = 0; index < avatars.size(); index++) {
                SimpleDraweeView avatar = new SimpleDraweeView(view.getContext());
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(ImageUrl.resizeImageQuality(avatars.get(index), view.avatarSize, view.avatarSize, 100))
                        .setOldController(avatar.getController())
                        .build();
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(view.getResources())
                        .setFadeDuration(300)
                        .setPlaceholderImage(view.getResources().getDrawable(R.drawable.ic_default_user_avatar))
                        .setRoundingParams(new RoundingParams().setRoundAsCircle(true).setBorder(-1, 2.0f))
                        .build();
                avatar.setController(controller);
                avatar.setHierarchy(hierarchy);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(view.avatarSize, view.avatarSize);

                // Pick a random spot that overlaps neither the excluded areas nor the placed avatars
                int left;
                int top;
                Rect rect;
                // Tries new random spots until one misses every excluded area and every avatar
                // already placed. nextInt needs screenWidth and screenHeight to be larger than
                // avatarSize.
                findPosition:
                while (true) {
                    // Example: a screen width of 1080 with avatarSize 120 gives left in 0 to 959,
                    // so the right edge stays at 1079 or less inside the screen.
                    left = new Random().nextInt(view.screenWidth - view.avatarSize);
                    top = new Random().nextInt(view.screenHeight - view.avatarSize);
                    rect = new Rect(left, top, view.avatarSize + left, view.avatarSize + top);
                    if (view.tapAreas.size() > 0) {
                        for (Rect area : view.tapAreas) {
                            if (Rect.intersects(area, rect)) {
                                continue findPosition;
                            }
                        }
                    }
                    if (view.pendingAreas.size() <= 0) {
                        break;
                    }
                    for (Rect area : view.pendingAreas) {
                        if (Rect.intersects(area, rect)) {
                            continue findPosition;
                        }
                    }
                    break;
                }
                // A copy is stored so later avatars in this call and in later calls avoid this
                // spot.
                view.pendingAreas.add(new Rect(rect));
                params.leftMargin = left;
                params.topMargin = top;
                view.addView(avatar, params);
                view.avatarViews.add(avatar);

                ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setInterpolator(new AnticipateOvershootInterpolator(2.0f, 1.5f));
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setInterpolator(new AccelerateInterpolator());
                // False lets the overshoot scale and the accelerating fade keep their own
                // interpolators; the 600 ms duration applies to both.
                AnimationSet set = new AnimationSet(false);
                set.setDuration(600);
                set.addAnimation(scaleAnimation);
                set.addAnimation(alphaAnimation);
                avatar.startAnimation(set);
            }
            // Called once after all avatars of this reply are added.
            avatarView.startFloatAnimation();
        }
    }

    @Override
    public final void onData(String api, ApiResult apiResult, JSONArray data, Paging pagination) throws JSONException {
        switch (api) {
            case "/match/signData":
                // 30001 is treated as a good reply; any other code shows the server message as a
                // short toast, and both paths then queue the next poll.
                switch (apiResult.code) {
                    case 30001:
                        JSONObject result = data.getJSONObject(0);
                        // Missing fields keep the previous values; if the first reply holds
                        // neither total nor expectTotal, both stay 0, they compare equal and
                        // broadcasting stops.
                        signedCount = result.optInt("total", signedCount);
                        expectedCount = result.optInt("expectTotal", expectedCount);
                        JSONArray users = result.optJSONArray("users");
                        if (users != null && users.length() > 0) {
                            List<String> avatars = new ArrayList<>();
                            for (int i = 0; i < users.length(); i++) {
                                JSONObject user = users.optJSONObject(i);
                                avatars.add(user.optString("avatar"));
                            }
                            showAvatars(avatars);
                        }
                        // Reaching the expected count stops everything the same way as the
                        // fifth-circle tap, then shows a long toast; the scheduleRefresh that
                        // follows is then a no-op.
                        if (expectedCount == signedCount) {
                            cancelRefresh();
                            active = false;
                            waveView.running = false;
                            firstCircle.clearAnimation();
                            secondCircle.clearAnimation();
                            thirdCircle.clearAnimation();
                            fourthCircle.clearAnimation();
                            fifthCircle.clearAnimation();
                            ToastUtils.showLongToast("全员已签到完毕！");
                        }
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                scheduleRefresh();
                break;
        }
    }

    @Override
    public final void onNoNetwork(String api) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the avatar animations in a later pass of this thread's message queue, after the
        // current pause work.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FloatAvatarView view = avatarView;
                for (int i = 0; i < view.avatarViews.size(); i++) {
                    view.avatarViews.get(i).clearAnimation();
                }
            }
        });
        // Polling pauses while the screen is hidden, but the sound keeps playing because active is
        // untouched.
        cancelRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts polling unless a poll is already queued; scheduleRefresh still does nothing if
        // broadcasting has ended.
        if (!handler.hasMessages(1)) {
            scheduleRefresh();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing active first ends the playback loop and the volume ramp, and stops
        // scheduleRefresh from queuing more polls.
        active = false;
        cancelRefresh();
        // Stopped outside the lock, so a blocking write ends at once; only this thread sets the
        // field to null.
        audioTrack.stop();
        synchronized (trackLock) {
            // Released and nulled under the lock, so the playback thread either finishes its
            // current write first or sees null afterwards.
            audioTrack.release();
            audioTrack = null;
        }
        // Puts back the volume saved in onCreate even if the playback thread has not restored it
        // yet.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                originalVolume,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        super.onDestroy();
    }

    /**
     * Static, holding the activity only weakly, so delayed poll messages do not keep a destroyed
     * activity in memory.
     */
    private final static class ActivityHandler extends Handler {
        private WeakReference<SignInSenderActivity> activityRef;

        public ActivityHandler(SignInSenderActivity f) {
            activityRef = new WeakReference<>(f);
        }

        @Override
        public final void handleMessage(Message msg) {
            SignInSenderActivity activity = activityRef.get();
            switch (msg.what) {
                case 1:
                    Map<String, String> params = new HashMap<>();
                    params.put("matchId", activity.matchId);
                    // Sends the current signed count as startIndex, so each poll carries the total
                    // from the previous reply.
                    params.put("startIndex", activity.signedCount + "");
                    // The reply comes back through onData with "/match/signData" as the api, which
                    // continues the poll chain.
                    activity.requestWithParams("/match/signData", "/match/signData", params, null);
                    break;
            }
        }
    }

    @Override
    public final String getPageName() {
        // Fixed name for this screen, not derived from the class at run time.
        return "SignInSenderActivity";
    }
}
