/*
 * Reward dialog that lists the coin types from a JSON "data" extra, lets the user pick one and
 * posts "/reward" with the owner, target and record type taken from the same Intent. onCreate
 * parses the JSON into coinTypes, which RewardCoinAdapter displays; the confirm button reads the
 * adapter's selectedIndex. onData handles the reply: on code 30001 the panel flips to a success
 * message and a Timer finishes the screen 2000ms later, otherwise the server message is shown and
 * the screen closes. The back key and onDestroy cancel that Timer so the delayed finish does not
 * run after the screen has gone.
 */
package cn.gartezo.app.module.reward;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivityNoTitleBar;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardActivity extends BaseActivityNoTitleBar {

    @Override
    public final String getPageName() {
        return "RewardActivity";
    }

    private RewardCoinAdapter adapter;
    /**
     * Filled once in onCreate in the order of the JSON coinType array; adapter positions and
     * selectedIndex index straight into it.
     */
    private List<RewardItem> coinTypes = new ArrayList<>();
    /**
     * This one Timer schedules the delayed finish after a successful reward. The back key and
     * onDestroy cancel it.
     */
    private Timer timer = new Timer();

    private LinearLayout dialogPanel;
    private TextView titleText;
    private ListView listView;
    private Button cancelButton;
    private Button confirmButton;
    private RelativeLayout successLayout;
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContentLayout(R.layout.reward_activity);

        dialogPanel = (LinearLayout) findViewById(R.id.ll_dialog_panel);
        titleText = (TextView) findViewById(R.id.tv_title);
        listView = (ListView) findViewById(R.id.lv_list);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        confirmButton = (Button) findViewById(R.id.btn_reward);
        successLayout = (RelativeLayout) findViewById(R.id.rl_reward_success);
        messageText = (TextView) findViewById(R.id.tv_message);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityStack.getInstance().finishActivity(ActivityStack.peek());
            }
        });


        Intent intent = getIntent();
        final String ownerId = intent.getStringExtra("ownerId");
        final String targetType = intent.getStringExtra("targetType");
        final String recordType = intent.getStringExtra("recordType");

        String balance;
        // Any exception here, from a malformed JSON string or from building a RewardItem, lands in
        // the catch below, which shows an error toast and finishes the screen.
        try {
            String data = intent.getStringExtra("data");
            // When the data extra is null or empty, nothing is parsed, no adapter is set, the
            // confirm button gets no listener and the panel is not animated in.
            if (StringUtils.isNotEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);
                balance = jsonObject.optString("balance");
                JSONArray coinType = jsonObject.optJSONArray("coinType");
                if (coinType != null && coinType.length() > 0) {
                    for (int i = 0; i < coinType.length(); i++) {
                        JSONObject object = coinType.getJSONObject(i);
                        RewardItem item = new RewardItem(object);
                        coinTypes.add(item);
                    }
                }

                // The balance string from the JSON becomes the dialog title unchanged.
                titleText.setText(balance);

                // Built only after coinTypes is complete, because its constructor scans the list
                // once to preselect the first enabled entry.
                adapter = new RewardCoinAdapter();
                listView.setAdapter(adapter);

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // selectedIndex is -1 only when no coin type is enabled, since the adapter
                        // preselects the first enabled one and taps move it only between enabled
                        // rows; that case shows the balance toast instead of sending a request.
                        int selectedIndex = adapter.selectedIndex;
                        if (selectedIndex < 0) {
                            ToastUtils.showShortToast("马蹄币余额不足");
                        } else {
                            // Stays disabled until a reply: onNoNetwork re-enables it, while both
                            // onData outcomes end the screen.
                            confirmButton.setEnabled(false);

                            String coinType = coinTypes.get(selectedIndex).type;
                            Map<String, String> param = new HashMap<String, String>();
                            param.put("ownerId", ownerId);
                            param.put("recordType", recordType);
                            param.put("targetType", targetType);
                            param.put("coinType", coinType);
                            // The popup stays up until the reply; both reply handlers call
                            // LoadingHelper.dismiss(dialog) before anything else.
                            showPopup("正在打赏", false);
                            requestWithParams("/reward", "/reward", param, null);
                        }
                    }
                });

                // The panel grows from zero scale and opacity to full size over 800ms after a 50ms
                // delay; OvershootInterpolator takes it slightly past scale 1 before it settles.
                ObjectAnimator show1 = ObjectAnimator.ofFloat(dialogPanel, "alpha", 0, 1f);
                ObjectAnimator show2 = ObjectAnimator.ofFloat(dialogPanel, "scaleX", 0, 1f);
                ObjectAnimator show3 = ObjectAnimator.ofFloat(dialogPanel, "scaleY", 0, 1f);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(800);
                set.playTogether(show1, show2, show3);
                set.setInterpolator(new OvershootInterpolator());
                set.setStartDelay(50);
                set.start();
            }
        } catch (Exception e) {
            ToastUtils.showLongToast("数据有误，请重试");
            ActivityStack.getInstance().finishActivity(ActivityStack.peek());
        }
    }

    @Override
    public final void onData(String method, ApiResult apiResult, JSONArray data, Paging paging) throws JSONException {
        switch (method) {

            case "/reward":
                LoadingHelper.dismiss(dialog);

                switch (apiResult.code) {
                    case 30001:
                        // The success message is the description of the first object in data;
                        // optString does not throw if that key is absent.
                        JSONObject object = data.getJSONObject(0);
                        String message = object.optString("description");
                        messageText.setText(message);
                        // A card flip in two halves of 200ms each: the panel turns from 0 to 90
                        // degrees until edge-on, then the success layout turns from -90 to 0 to
                        // face the user.
                        ObjectAnimator hide4 = ObjectAnimator.ofFloat(dialogPanel, "rotationY", 0f, 90f);
                        ObjectAnimator show4 = ObjectAnimator.ofFloat(successLayout, "rotationY", -90f, 0f);
                        hide4.setDuration(200);
                        hide4.setInterpolator(new AccelerateInterpolator());
                        show4.setDuration(200);
                        show4.setInterpolator(new AccelerateInterpolator());
                        hide4.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The visibility swap happens at the edge-on moment between the
                                // halves, so neither view is seen facing the wrong way.
                                dialogPanel.setVisibility(View.GONE);
                                successLayout.setVisibility(View.VISIBLE);
                            }
                        });
                        show4.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                try {
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // Finishes this particular activity rather than
                                            // whatever is on top of the stack, 2000ms after the
                                            // success view is fully facing the user.
                                            ActivityStack.getInstance().finishActivity(RewardActivity.this);
                                        }
                                    }, 2000);
                                } catch (IllegalStateException e) {
                                    // The timer was already cancelled because the screen is closing.
                                }
                            }
                        });
                        AnimatorSet set2 = new AnimatorSet();
                        set2.playSequentially(hide4, show4);
                        set2.start();
                        break;

                    default:
                        // Any non-30001 code shows the server message and closes the dialog at
                        // once, with no retry.
                        ToastUtils.showShortToast(apiResult.message);
                        ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                        break;
                }

                break;
        }
    }

    @Override
    public final void onNoNetwork(String method) {
        switch (method) {
            case "/reward":
                // The only recoverable case: the popup goes away and the confirm button works
                // again with the same selection.
                LoadingHelper.dismiss(dialog);
                confirmButton.setEnabled(true);
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending finish so the TimerTask cannot fire against a destroyed activity;
        // after cancel, a later schedule call throws IllegalStateException, which the success
        // listener catches.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed, cancelling the timer before finishing; every other key
        // returns false without reaching super.onKeyDown.
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            timer.cancel();
            ActivityStack.getInstance().finishActivity(this);
            result = true;
        }

        return result;
    }

    // 列表选项
    private final class RewardCoinAdapter extends BaseAdapter {

        /**
         * Position of the chosen coin type in coinTypes, or -1 when none is chosen; the
         * constructor sets it to the first enabled item, e.g. enabled flags false, true, true give
         * 1.
         */
        int selectedIndex = -1;

        public RewardCoinAdapter() {
            for (int i = 0; i < coinTypes.size(); i++) {
                RewardItem rewardItem = coinTypes.get(i);
                if (rewardItem.enabled) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        @Override
        public final int getCount() {
            return coinTypes.size();
        }

        @Override
        public final Object getItem(int position) {
            return coinTypes.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so every branch below sets the background, the marker image and
            // the click listener afresh; without that, a disabled row could keep the listener of
            // the enabled row it was reused from.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.choose_reward_type_list_item, null);
            }

            TextView coinTypeText = (TextView) convertView.findViewById(R.id.tv_coin_type);
            ImageView chosen = (ImageView) convertView.findViewById(R.id.iv_choose);

            RewardItem item = (RewardItem) getItem(position);

            coinTypeText.setText(item.name);

            if (item.enabled) {
                convertView.setBackgroundResource(R.drawable.general_transparent_gray_btn_selector);

                if (selectedIndex == position) {
                    chosen.setImageResource(R.drawable.rb_reward_select);
                } else {
                    chosen.setImageResource(R.drawable.rb_reward_unselect);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the index changes here; notifyDataSetChanged redraws the visible
                        // rows so the previous choice loses its selected marker.
                        selectedIndex = position;
                        notifyDataSetChanged();
                    }
                });
            } else {
                convertView.setBackgroundResource(R.color.all_transparent);
                chosen.setImageResource(R.drawable.rb_reward_unable);
                // Clearing the listener keeps a disabled coin type from ever becoming
                // selectedIndex.
                convertView.setOnClickListener(null);
            }

            return convertView;
        }

    }

}
