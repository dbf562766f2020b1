/*
 * Shows one unclaimed reward, passed in as a PointRecord extra, and lets the user claim it with a
 * single tap. The tap flips the claim button. The "/takeReward" request with the record's uid is
 * sent only when the first half-turn ends. onData or onNoNetwork, matched by that same method
 * string, then either reveal the claimed amount or restore the button. A claim answered with code
 * 30001 is posted as a RewardTakenEvent on the default EventBus, so the list screen can drop the
 * row.
 */
package cn.gartezo.app.module.reward;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivityNoTitleBar;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.PointRecord;
import cn.gartezo.app.model.event.RewardTakenEvent;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import in.srain.cube.util.LocalDisplay;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenRewardActivity extends BaseActivityNoTitleBar {

    @Override
    public final String getPageName() {
        return "OpenRewardActivity";
    }

    private SimpleDraweeView avatar;
    private TextView nameText;
    private RelativeLayout rewardButton;
    private TextView descriptionText;
    private TextView rewardStatusText;
    private TextView rewardNumText;
    private ImageView closeButton;
    private JumpingBeans loadingView;

    /**
     * Deserialized from the "walletRecord" extra that UnreceivedRewardListActivity puts in the
     * Intent; its avatarUrl, nickName, description and uid feed the header and the claim request.
     */
    private PointRecord walletRecord;

    private EventBus eventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();

        inflateContentLayout(R.layout.open_reward_activity);

        walletRecord = (PointRecord) getIntent().getSerializableExtra("walletRecord");

        closeButton = (ImageView) findViewById(R.id.iv_btn_close);
        avatar = (SimpleDraweeView) findViewById(R.id.sdv_avatar);
        nameText = (TextView) findViewById(R.id.tv_name);
        rewardNumText = (TextView) findViewById(R.id.tv_reward_num);
        rewardButton = (RelativeLayout) findViewById(R.id.rl_btn_get_reward);
        rewardStatusText = (TextView) findViewById(R.id.tv_get_reward);
        descriptionText = (TextView) findViewById(R.id.tv_description);

        // dp2px turns 60dp into pixels for the screen's density, so the width and height passed to
        // resizeImageQuality scale with the device.
        avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(walletRecord.avatarUrl, LocalDisplay.dp2px(60), LocalDisplay.dp2px(60), 100)));
        nameText.setText(walletRecord.nickName);
        descriptionText.setText(walletRecord.description);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ActivityStack reports isLastOtherActivity, MainActivity is started in a new
                // task before the top of the stack is finished.
                if (ActivityStack.getInstance().isLastOtherActivity()) {
                    Intent intent = new Intent(OpenRewardActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                ActivityStack.getInstance().finishActivity(ActivityStack.peek());
            }
        });

        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot start another flip or send a duplicate
                // request; onData re-enables it only on a non-30001 code and onNoNetwork on a
                // network failure, so after a 30001 reply it stays disabled.
                rewardButton.setEnabled(false);

                ObjectAnimator animator = ObjectAnimator.ofFloat(rewardButton, "rotationY", 0f, 90f);
                animator.setDuration(500);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rewardStatusText.setText("领赏中");
                        loadingView = JumpingBeans.with(rewardStatusText)
                                .appendEllipsis()
                                .build();

                        Map<String, String> param = new HashMap<String, String>();
                        param.put("uid", walletRecord.uid);
                        requestWithParams("/takeReward", "/takeReward", param, null);
                    }
                });

                // Starting at 270 rather than 90 continues the turn the same way: 270 is also
                // edge-on, so the jump from 90 is invisible, and ending at 360 leaves the face the
                // right way round instead of mirrored as it would be at 180.
                ObjectAnimator animator2 = ObjectAnimator.ofFloat(rewardButton, "rotationY", 270, 360);
                animator2.setDuration(500);
                animator2.setInterpolator(new BounceInterpolator());

                AnimatorSet set = new AnimatorSet();
                // playSequentially starts the bounce half only after the accelerating half has
                // ended, about 1000ms in total.
                set.playSequentially(animator, animator2);
                set.start();
            }
        });
    }


    @Override
    public final void onData(String method, ApiResult apiResult, JSONArray data, Paging paging) throws JSONException {
        switch (method) {
            case "/takeReward":
                // The ellipsis is stopped on every reply, whatever the code, before the label text
                // is replaced.
                if (loadingView != null) {
                    loadingView.stop();
                }

                switch (apiResult.code) {
                    case 30001:
                        rewardStatusText.setText("已领取");
                        // The claimed amount is read as a string from the first object of data and
                        // shown with the currency label appended.
                        String cost = data.getJSONObject(0).getString("cost");
                        rewardNumText.setText(cost + "马蹄币");
                        rewardNumText.setVisibility(View.VISIBLE);
                        // The four animators run together from zero size and opacity; only the
                        // rotation gets the bounce and an 800ms duration, the others keep their
                        // default duration.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(rewardNumText, "alpha", 0f, 1f);
                        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(rewardNumText, "rotationY", 0f, 360f);
                        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rewardNumText, "scaleX", 0f, 1f);
                        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rewardNumText, "scaleY", 0f, 1f);
                        rotationAnimator.setInterpolator(new BounceInterpolator());
                        rotationAnimator.setDuration(800);
                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(animator, rotationAnimator, scaleXAnimator, scaleYAnimator);
                        set.start();

                        // UnreceivedRewardListActivity.onEvent takes this RewardTakenEvent and drops
                        // the list row whose uid matches walletRecord.uid.
                        eventBus.post(new RewardTakenEvent(walletRecord));

                        break;

                    // Any other code puts the original label back, re-enables the button for
                    // another try and shows the server's message.
                    default:
                        rewardStatusText.setText("领赏");
                        rewardButton.setEnabled(true);
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }

                break;
        }
    }

    @Override
    public final void onNoNetwork(String method) {
        switch (method) {
            case "/takeReward":
                // Same recovery as a non-30001 reply but without a toast: the ellipsis stops, the
                // label resets and the button can be tapped again.
                loadingView.stop();
                rewardStatusText.setText("领赏");
                rewardButton.setEnabled(true);
                break;

        }
    }
}
