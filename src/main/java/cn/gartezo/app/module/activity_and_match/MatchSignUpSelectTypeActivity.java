/*
 * Shows the sign-up choices for one match, given by the "matchId" intent extra, and sends a tap on
 * a choice to the matching form or eligibility check. onCreate sends two requests: the choice list
 * and an ad. onData switches on the tag each request was sent with, so tags such as
 * "check_personal" stay apart from the endpoint path they share. The choice list is parsed into
 * applyButtons, which builds the button views and is read again when the team check needs a
 * sportId. EventBus events reload the choice list, so the activity stays registered from onCreate
 * until onDestroy.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.Ad;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.ApplyRefreshEvent;
import cn.gartezo.app.model.event.ApplyUserEvent;
import cn.gartezo.app.module.team.CreateTeamActivity;
import cn.gartezo.app.module.web_view.SimpleWebViewActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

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
 * 报名类型选择
 */

public class MatchSignUpSelectTypeActivity extends BaseActivity {
    private CustomTitleBar customTitleBar;
    private View contentView;
    private EventBus eventBus;
    String matchId;

    /**
     * One sign-up choice parsed from an element of the applyBtns array; each instance backs one
     * inflated button and its click handling.
     */
    final class ApplyButton {
        public String btnTitle;
        public String description;
        public boolean signedUp;
        public int userStatus;
        public int sportId;
        /** 1 团队报名
         *  2 个人报名
         *  3 团队成员报名 */
        public int signUpType;
        public String teamId;
        public String userId;

        /**
         * Missing keys fall back to empty strings and zeros; "isSignUp" counts as signed up only
         * when it is exactly 1, so 0, 2 or a missing key all give false.
         */
        public ApplyButton(JSONObject jsonObject) {
            btnTitle = jsonObject.optString("btnTitle");
            description = jsonObject.optString("description");
            signedUp = jsonObject.optInt("isSignUp", 0) == 1;
            userStatus = jsonObject.optInt("ustatus", 0);
            sportId = jsonObject.optInt("sportId", 0);
            // optInt without a default gives 0 when the key is missing, and 0 matches no case in
            // the click switch, so such a button does nothing.
            signUpType = jsonObject.optInt("signUpType");
            teamId = jsonObject.optString("teamId");
            userId = jsonObject.optString("userId");
        }
    }

    /**
     * Replaced in full on each successful choice-list response; the team-check branch of onData
     * scans it for the first team-type button's sportId.
     */
    private List<ApplyButton> applyButtons = new ArrayList<>();
    private TextView statusMessageView;
    private TextView downloadButton;
    private String downloadBtnText;
    /**
     * The download listener reads this field when it is tapped, not when it is set, so the URL
     * from the latest response is the one opened.
     */
    String downloadUrl;
    private String pageTitle;
    private String statusMessage;

    private LinearLayout messagePanel;

    /**
     * Sent after a login attempt: clears awaitingLogin so onResume no longer closes the top
     * activity, records whether a login is still needed, and reloads the choices for the new user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ApplyUserEvent event) {
        awaitingLogin = false;

        needRelogin = !event.loggedIn;
        showLoading();
        Map<String, String> getParam = new HashMap<>();
        getParam.put("matchId", matchId);
        sendFallbackRequest("/match/applyBtn", "/match/applyBtn", getParam, null, false);
    }

    /**
     * Reloads the choice list through the same request as onCreate; the 30001 branch of onData
     * clears the old buttons first, so repeated events do not stack duplicates.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ApplyRefreshEvent event) {
        showLoading();
        Map<String, String> getParam = new HashMap<>();
        getParam.put("matchId", matchId);
        sendFallbackRequest("/match/applyBtn", "/match/applyBtn", getParam, null, false);

    }

    @Override
    public final String getPageName() {
        return "MatchSignUpSelectTypeActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any request is sent, so a login or refresh event posted while this
        // page loads still reaches it; onDestroy unregisters.
        eventBus = EventBus.getDefault();
        eventBus.register(this);

        customTitleBar = titleBar;

        // Every request on this page carries this id; a missing extra gives null.
        matchId = getIntent().getStringExtra("matchId");

        contentView = View.inflate(context, R.layout.match_sign_up_select_type_activity, null);
        setContentLayout(contentView);
        // The loading view stays until the choice-list response arrives; the ad response does not
        // dismiss it.
        showLoading();

        statusMessageView = (TextView) contentView.findViewById(R.id.tv_status_message);
        downloadButton = (TextView) contentView.findViewById(R.id.tv_btn_download);
        messagePanel = (LinearLayout) contentView.findViewById(R.id.ll_message_panel);
        adPanel = (LinearLayout) contentView.findViewById(R.id.ll_btn_ad);
        adImage = (SimpleDraweeView) contentView.findViewById(R.id.sdv_ad_img);

        Map<String, String> getParam = new HashMap<>();
        getParam.put("matchId", matchId);
        // The second argument is the tag passed back to onData and onNoNetwork; here it equals the
        // path.
        sendFallbackRequest("/match/applyBtn", "/match/applyBtn", getParam, null, false);

        // 广告
        Map<String, String> adParam = new HashMap<>();
        adParam.put("matchId", matchId);
        adParam.put("pageType", "signUpChoice");
        // Sent right after the choice request; its result only touches the ad panel, so the two
        // responses can be handled in either order.
        sendFallbackRequest("/adInfo/getAdInfo", "/adInfo/getAdInfo", adParam, null, false);
    }

    private SimpleDraweeView adImage;
    private LinearLayout adPanel;

    @Override
    public final void onData(String action, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        JSONObject tempObj;
        switch (action) {
            case "/match/applyBtn":
                switch (result.code) {
                    case 30001:
                        // Only the first element of data holds the page; its fields fill the
                        // title, the status text, the download link and the button list.
                        tempObj = data.optJSONObject(0);
                        pageTitle = tempObj.optString("pageTitle");
                        downloadBtnText = tempObj.optString("downloadBtnText");
                        downloadUrl = tempObj.optString("downloadUrl");
                        statusMessage = tempObj.optString("statusMessage");

                        JSONArray applyBtns = tempObj.optJSONArray("applyBtns");
                        // Cleared before refilling so that a reload from an event replaces the
                        // list instead of appending to it.
                        applyButtons.clear();
                        for (int i = 0; i < applyBtns.length(); ++i) {
                            JSONObject jsonObject = applyBtns.getJSONObject(i);
                            ApplyButton applyButton = new ApplyButton(jsonObject);
                            applyButtons.add(applyButton);
                        }

                        fadeOutLoading();
                        customTitleBar.setTitle(pageTitle);
                        LinearLayout linearLayout = (LinearLayout) contentView.findViewById(R.id.ll_apply_btn_panel);
                        // Old button views are dropped for the same reason, which keeps the views
                        // and applyButtons in step.
                        linearLayout.removeAllViews();
                        for (final ApplyButton button : applyButtons) {
                            View view = View.inflate(context, R.layout.match_sign_up_btn_item, null);
                            TextView btnTitleView = (TextView) view.findViewById(R.id.tv_btn_title);
                            TextView descriptionView = (TextView) view.findViewById(R.id.tv_description);

                            btnTitleView.setText(button.btnTitle);
                            descriptionView.setText(button.description);
                            // The listener captures this button, so each view acts on its own
                            // signUpType, sportId and teamId.
                            btnTitleView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Types 1, 2, 3 and 6 need a logged-in user and otherwise show
                                    // a toast and open login. Types 1, 2 and 3 first ask the
                                    // server and continue in onData, while 4, 5 and 6 open a
                                    // screen at once.
                                    switch (button.signUpType) {
                                        case 2: // 个人报名
                                            if (MyApplication.getInstance().loggedIn) {
                                                Map<String, String> param = new HashMap<>();
                                                param.put("matchId", matchId);
                                                showLoadingPopup("正在查询您的报名资格", false);
                                                // Tagged "check_personal" so onData can tell it
                                                // apart from the team-member check, which calls the
                                                // same path.
                                                sendFallbackRequest("/match/isUserApplied", "check_personal", param, null, false);
                                            } else {
                                                ToastUtils.showShortToast("请先登录");
                                                IntentFactory.openLogin(context);
                                            }

                                            break;
                                        case 1: // 团队报名
                                            if (MyApplication.getInstance().loggedIn) {
                                                showLoadingPopup("正在查询您是否符合报名条件", false);
                                                Map<String, String> param = new HashMap<>();
                                                // sportId is sent as text; for example, 3 becomes
                                                // "3".
                                                param.put("sportId", "" + button.sportId);
                                                param.put("matchId", matchId);
                                                sendFallbackRequest("/hasUnappliedTeam", "/hasUnappliedTeam", param, null, false);
                                            } else {
                                                ToastUtils.showShortToast("请先登录");
                                                IntentFactory.openLogin(context);
                                            }
                                            break;
                                        // Opens the existing personal application with its form,
                                        // save and cancel endpoints; userStatus decides whether it
                                        // can be edited and cancelled.
                                        case 4:
                                            Intent intent = new Intent(context, ShowAndEditApplyActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra("matchId", matchId);
                                            intent.putExtra("teamId", button.teamId);
                                            intent.putExtra("applyType", 1);
                                            intent.putExtra("getFormUrl", "/match/apply/personal/appliedUserInfo");
                                            intent.putExtra("submitFormUrl", "/match/apply/savePersonalInfo");
                                            intent.putExtra("cancelApplyUrl", "/match/apply/personal/cancelApply");
                                            // userStatus 0 or 1 leaves the form editable; any
                                            // other value, such as 2, makes it read-only.
                                            switch (button.userStatus) {
                                                case 0:
                                                case 1:
                                                    intent.putExtra("readOnly", false);
                                                    break;
                                                default:
                                                    intent.putExtra("readOnly", true);
                                            }
                                            // Cancelling is blocked only for userStatus 2 and 5,
                                            // so status 3, for example, gives a read-only form
                                            // that can still be cancelled.
                                            switch (button.userStatus) {
                                                case 2:
                                                case 5:
                                                    intent.putExtra("canCancelApply", false);
                                                    break;
                                                default:
                                                    intent.putExtra("canCancelApply", true);
                                            }
                                            startActivity(intent);
                                            break;
                                        case 5:
                                            Intent newTeamIntent = new Intent(context, NewTeamApplyDetailActivity.class);
                                            newTeamIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            newTeamIntent.putExtra("matchId", matchId);
                                            newTeamIntent.putExtra("teamId", button.teamId);
                                            startActivity(newTeamIntent);
                                            break;
                                        case 3: // 团队成员报名
                                            if (MyApplication.getInstance().loggedIn) {
                                                Map<String, String> param = new HashMap<>();
                                                param.put("matchId", matchId);
                                                showLoadingPopup("正在查询您的报名资格", false);
                                                sendFallbackRequest("/match/isUserApplied", "check_team_member", param, null, false);
                                            } else {
                                                ToastUtils.showShortToast("请先登录");
                                                IntentFactory.openLogin(context);
                                            }

                                            break;
                                        // Skips the server check used by type 2 and opens the
                                        // personal form directly, also passing the button's
                                        // teamId.
                                        case 6:
                                            if (MyApplication.getInstance().loggedIn) {
                                                Intent intent0 = new Intent(context, SignUpActivityFormActivity.class);
                                                intent0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent0.putExtra("applyType", 1);
                                                intent0.putExtra("matchId", matchId);
                                                intent0.putExtra("teamId", button.teamId);
                                                intent0.putExtra("getUrl", "/match/apply/personalControls");
                                                intent0.putExtra("submitUrl", "/match/apply/savePersonalInfo");
                                                startActivity(intent0);
                                            } else {
                                                ToastUtils.showShortToast("请先登录");
                                                IntentFactory.openLogin(context);
                                            }
                                            break;
                                        default:


                                            break;
                                    }
                                }
                            });

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // Puts a 10 dp gap below every button; dp2px converts it to pixels for
                            // the screen density.
                            layoutParams.bottomMargin = LocalDisplay.dp2px(10);
                            linearLayout.addView(view, layoutParams);
                        }

                        // The panel starts hidden and is shown if either the status text or the
                        // download text is non-empty, so it stays hidden only when both are empty.
                        messagePanel.setVisibility(View.GONE);
                        if (StringUtils.isNotEmpty(statusMessage)) {
                            messagePanel.setVisibility(View.VISIBLE);

                            statusMessageView.setVisibility(View.VISIBLE);
                            statusMessageView.setText(statusMessage);
                        } else {
                            statusMessageView.setVisibility(View.GONE);
                        }

                        if (StringUtils.isNotEmpty(downloadBtnText)) {
                            messagePanel.setVisibility(View.VISIBLE);

                            downloadButton.setVisibility(View.VISIBLE);
                            downloadButton.setText(downloadBtnText);
                            downloadButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                            downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, SimpleWebViewActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("url", downloadUrl);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            downloadButton.setVisibility(View.GONE);
                        }

                        break;
                    // Not logged in: the login screen opens and this page is finished.
                    case 20007:
                        ToastUtils.showShortToast("请先登录");
                        IntentFactory.openLogin(context);
                        ActivityStack.getInstance().finishActivity(MatchSignUpSelectTypeActivity.this);

                        break;
                    // Any other code shows the server message and finishes this page.
                    default:
                        ToastUtils.showShortToast(result.message);
                        ActivityStack.getInstance().finishActivity(MatchSignUpSelectTypeActivity.this);
                }
                break;
            case "check_team_member":
                // The popup opened by the click handler is dismissed before any branch, so every
                // result code closes it.
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        // Passes only matchId on to MatchAppliedTeamListActivity; no team is
                        // chosen on this page.
                        Intent intent = new Intent(context, MatchAppliedTeamListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("matchId", matchId);
                        startActivity(intent);

                        break;
                    case 20007:
                        ToastUtils.showShortToast("请先登录");
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                }
                break;
            case "check_personal":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        // The same form launch as a type 6 button, but without teamId.
                        Intent intent = new Intent(context, SignUpActivityFormActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("matchId", matchId);
                        intent.putExtra("applyType", 1);
                        intent.putExtra("getUrl", "/match/apply/personalControls");
                        intent.putExtra("submitUrl", "/match/apply/savePersonalInfo");
                        startActivity(intent);

                        break;
                    case 20007:
                        ToastUtils.showShortToast("请先登录");
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                }
                break;
            case "/hasUnappliedTeam":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        tempObj = data.getJSONObject(0);
                        // Only a value of exactly 1 counts; a missing key gives 0 and takes the
                        // create-team path.
                        boolean hasUnappliedTeam = tempObj.optInt("hasUnappliedTeam", 0) == 1;
                        if (hasUnappliedTeam) {
                            Intent intent = new Intent(context, SignUpActivityFormActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("matchId", matchId);


                            // No applyType extra is set here, unlike the personal form launches,
                            // which send 1.
                            intent.putExtra("getUrl", "/match/apply/teamControls");
                            intent.putExtra("submitUrl", "/match/apply/saveTeamInfo");
                            startActivity(intent);
                        } else {
                            // Takes the sportId of the first type 1 button in applyButtons, or 0
                            // if there is none, and passes it to CreateTeamActivity.
                            int sportId = 0;
                            for (ApplyButton button : applyButtons) {
                                if (button.signUpType == 1) {
                                    sportId = button.sportId;
                                    break;
                                }
                            }

                            ToastUtils.showShortToast("请先创建一个该运动项目的团队");
                            Intent intent = new Intent(context, CreateTeamActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("sportId", sportId);
                            startActivity(intent);
                        }
                        break;
                    case 20007:
                        ToastUtils.showShortToast("请先登录");
                        IntentFactory.openLogin(context);
                        break;
                    // Other codes end with no message; the popup was already dismissed above.
                    default:

                }
                break;
            case "/adInfo/getAdInfo":
                switch (result.code) {
                    case 30001:
                        // The first element of data describes the ad.
                        JSONObject adInfoJSON = data.getJSONObject(0);
                        final Ad ad = new Ad(adInfoJSON);

                        int screenWidth = LocalDisplay.SCREEN_WIDTH_PIXELS;
                        // The banner keeps a width-to-height ratio of 4.92: on a 1080-pixel screen
                        // the height is 1080 / 4.92 = 219.5, truncated to 219.
                        int adHeight = (int) (screenWidth / 4.92);
                        adImage.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, adHeight));
                        // Any URL containing ".gif" loads through a controller with autoplay so
                        // the animation runs; other images request a resized copy at the banner's
                        // size with quality 100.
                        if (ad.mediaUrl.contains(".gif")) {
                            Uri uri = Uri.parse(ad.mediaUrl);
                            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setUri(uri)
                                    .setAutoPlayAnimations(true)
                                    .build();
                            adImage.setController(controller);
                        } else {
                            adImage.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(ad.mediaUrl, screenWidth, adHeight, 100)));
                        }
                        // If the ad link cannot be turned into an intent, the panel is still shown
                        // but taps do nothing.
                        final Intent intent = IntentFactory.buildIntentFromUri(context, Uri.parse(ad.openUrl));
                        if (intent != null) {
                            adPanel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(intent);
                                }
                            });
                        }
                        adPanel.setVisibility(View.VISIBLE);

                        break;
                    default:
                        // Any code other than success hides the ad panel.
                        adPanel.setVisibility(View.GONE);
                        break;
                }


                break;

        }


    }

    @Override
    public final void onNoNetwork(String action) {
        LoadingHelper.dismiss(loadingPopup);
        switch (action) {
            case "/match/isUserApplied":
            case "check_personal":
            case "check_team_member":
                ToastUtils.showShortToast("查询报名条件失败，请重试");

                break;
            case "/match/applyBtn":
                // A tap on the failure view repeats the choice-list request, and a later success
                // in onData fades the loading view out.
                showLoadingFailed().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoading();

                        Map<String, String> getParam = new HashMap<>();
                        getParam.put("matchId", matchId);
                        sendFallbackRequest("/match/applyBtn", "/match/applyBtn", getParam, null, false);
                    }
                });
                break;
        }
    }

    /**
     * When true, onResume closes the top activity; onEvent(ApplyUserEvent) clears it.
     */
    private boolean awaitingLogin = false;
    /**
     * The inverse of the loggedIn flag of the last ApplyUserEvent; set only in
     * onEvent(ApplyUserEvent).
     */
    private boolean needRelogin = false;

    @Override
    protected void onResume() {
        super.onResume();

        if (awaitingLogin) {
            // MainActivity is started first only when isLastOtherActivity returns true; the top of
            // the stack is finished either way.
            if (ActivityStack.getInstance().isLastOtherActivity()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            ActivityStack.getInstance().finishActivity(ActivityStack.peek());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate; without it the default bus would keep a
        // reference to this destroyed activity and still deliver events to it.
        eventBus.unregister(this);
        super.onDestroy();
    }
}
