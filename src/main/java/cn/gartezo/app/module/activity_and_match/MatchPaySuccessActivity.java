/*
 * Result page after a payment: it reports the payment outcome to the server, shows the returned
 * record, then fetches an ad and offers sharing through a popup. Control runs as a chain: onCreate
 * sends "/updatePayRecord"; on success, onData fills the views, posts an ApplyUserEvent and
 * requests "/adInfo/getAdInfo"; that reply sets the popup's ad and the title-bar share button. The
 * loading view stays up across both requests and is hidden only when the ad reply or its network
 * failure arrives. The popup calls back into the three share methods, whose replies return under
 * their own request keys.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.Ad;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.event.ApplyUserEvent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付结果页
 */
public class MatchPaySuccessActivity extends BaseActivityWithShare implements ShareListener {
    @Override
    public final String getPageName() {
        return "MatchPaySuccessActivity";
    }

    private View payContentView;
    private TextView moneyView;
    private TextView titleView;
    private TextView subjectView;
    private ImageView payWayIcon;
    private TextView payWayView;
    private TextView payTimeView;
    private TextView payNoView;
    private LinearLayout finishButton;
    private CustomTitleBar pageTitleBar;
    private String matchId;
    private String payNo;
    private boolean paySucceeded = true;
    private TextView advMsgView;
    private EventBus eventBus;

    private SignUpSuccessSharePopWindow sharePopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();
        pageTitleBar = titleBar;
        pageTitleBar.setTitle("支付成功");
        setContentFromLayout(R.layout.match_pay_success_activity);
        // The layout is inflated into payContentView and set as content, and all views below are
        // looked up in that instance, so the later lookups and the delayed popup anchor use the
        // same view.
        payContentView = View.inflate(context,R.layout.match_pay_success_activity,null);
        setContentLayout(payContentView);
        showLoading();
        advMsgView = (TextView) payContentView.findViewById(R.id.tv_adv_msg);
        moneyView = (TextView) payContentView.findViewById(R.id.tv_money);
        titleView = (TextView) payContentView.findViewById(R.id.tv_title);
        subjectView = (TextView) payContentView.findViewById(R.id.tv_subject);
        payWayIcon = (ImageView) payContentView.findViewById(R.id.iv_pay_way);
        payWayView = (TextView) payContentView.findViewById(R.id.tv_pay_way);
        payTimeView = (TextView) payContentView.findViewById(R.id.tv_pay_time);
        payNoView = (TextView) payContentView.findViewById(R.id.tv_pay_no);
        finishButton = (LinearLayout) payContentView.findViewById(R.id.ll_btn_finish);


        Intent intent = getIntent();
        matchId = intent.getStringExtra("matchId");
        payNo = intent.getStringExtra("payNo");
        // A missing "succeed" extra counts as success; the server gets "1" or "0" under the
        // "successed" key, together with payNo.
        paySucceeded = intent.getBooleanExtra("succeed", true);

        payParams = new HashMap<String,String>();
        payParams.put("payNo",payNo);
        payParams.put("successed",paySucceeded ? "1" : "0");
        sendFallbackRequest("/updatePayRecord","/updatePayRecord",payParams,null,false);
        // Share parameters are built once here and reused unchanged by every share request.
        shareParams = new HashMap<String,String>();
        shareParams.put("id",matchId);
        shareParams.put("typeId","21");

        // The activity passes itself as the listener, so the popup's share buttons call
        // shareToWeChat, shareToWeChatCircle and shareToQq.
        sharePopup = new SignUpSuccessSharePopWindow(context,this);
    }

    @Override
    public final void onData(String url, ApiResult result, JSONArray arr, Paging page) throws JSONException {
        switch (url){
            case "/updatePayRecord":
                switch (result.code){
                    case 30001:
                        // Only the first record in the array is read; missing fields fall back to
                        // empty strings, a payTime of 0 and a paymentway of 1.
                        JSONObject payRecordObj = arr.getJSONObject(0);
                        String subjectString = payRecordObj.optString("sportItem");
                        String moneyString = payRecordObj.optString("money");
                        Date payTime = DateUtils.toDate(payRecordObj.optLong("payTime",0));
                        int payWay = payRecordObj.optInt("paymentway",1);
                        String payTitleString = payRecordObj.optString("title");
                        finishButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                // Finishes whichever activity is on top of ActivityStack.
                                ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                            }
                        });

                        moneyView.setText(moneyString + "元");
                        titleView.setText(payTitleString);
                        subjectView.setText(subjectString);
                        // 1 shows Alipay and 2 shows WeChat Pay; any other value leaves the icon
                        // and text as the layout had them.
                        switch (payWay){
                            case 1:
                                payWayIcon.setImageResource(R.drawable.ic_zhifubao);
                                payWayView.setText("支付宝");
                                break;
                            case 2:
                                payWayIcon.setImageResource(R.drawable.ic_wechat);
                                payWayView.setText("微信支付");
                                break;
                        }
                        payTimeView.setText(DateUtils.format2(payTime,"yyyy-MM-dd HH:mm:ss"));
                        payNoView.setText(payNo);
                        // Posted only after a successful update, so subscribers hear of it only
                        // once the server has confirmed the record.
                        eventBus.post(new ApplyUserEvent());
                        // The popup opens 800 ms later, and only if the page is not finishing by
                        // then.
                        payContentView.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (payContentView != null) {
                                    if (!isFinishing()){
                                        sharePopup.show(payContentView);
                                    }
                                }
                            }
                        },800);
                        Map<String,String> params = new HashMap<String,String>();
                        params.put("matchId",matchId);
                        params.put("pageType","paySuccess");
                        // The ad request is chained here, so it is never sent when the pay record
                        // update fails.
                        sendFallbackRequest("/adInfo/getAdInfo", "/adInfo/getAdInfo", params, null, false);
                        break;
                    default:
                        showPayRecordRetry();
                        break;
                }
                break;
            case "/adInfo/getAdInfo":
                // Loading ends on any ad reply, successful or not.
                fadeOutLoading();
                Ad adInfo = null;
                switch (result.code) {
                    case 30001:
                        adInfo = new Ad(arr.getJSONObject(0));
                        // The first "$$" position is taken before replacement; every "$$" becomes
                        // the ad title, but only the first is coloured. For example, content "Join
                        // $$ now" with title "Cup" yields "Join Cup now" with characters 5 to 8 in
                        // orange.
                        int sharpIndex = adInfo.adContent.indexOf("$$");
                        SpannableStringBuilder builder = new SpannableStringBuilder(adInfo.adContent.replace("$$",adInfo.adTitle));
                        // highlight the title that replaced the "$$" placeholder
                        if (sharpIndex >= 0) {
                            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#fc8902")),sharpIndex,sharpIndex + adInfo.adTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        advMsgView.setText(builder);
                        break;
                }
                // adInfo stays null for any code other than 30001, which falls back to the default
                // image.
                if (adInfo != null) {
                    sharePopup.setAdImageUrl(adInfo.mediaUrl);
                    final String openUrl = adInfo.openUrl;
                    // Without an open URL the ad image gets no click handler; a URI that
                    // IntentFactory cannot turn into an intent is ignored on click.
                    if (StringUtils.isNotEmpty(openUrl)) {

                        sharePopup.setAdClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                Intent intent = null;
                                intent = IntentFactory.buildIntentFromUri(context, Uri.parse(openUrl));
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                }else{
                    sharePopup.showDefaultAdImage();
                }
                // The popup is shown on contentView 500 ms after the ad reply, again only if the
                // page is still active.
                contentView.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (!isFinishing()) {
                            sharePopup.show(contentView);
                        }
                    }
                }, 500);
                // The share button is added only after the ad step, so the popup already has its
                // ad content when opened from here.
                pageTitleBar.setRightBtnText(R.string.share);
                pageTitleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
                    @Override
                    public final void onRightBtnClicked(View v) {
                        sharePopup.show(contentView);
                    }
                });
                break;
            // Each share target uses its own request key on the same "/shareInfo" path, which is
            // how this switch tells the WeChat, WeChat circle and QQ replies apart. On success the
            // popup is dismissed before the server's ShareInfo is shared.
            case "share_type_wx":
                switch (result.code) {
                    case 30001:
                        sharePopup.popupWindow.dismiss();
                        shareContent(null, new ShareInfo(arr.getJSONObject(0)), SHARE_MEDIA.WEIXIN);
                        break;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }
                break;
            case "share_type_wx_circle":
                switch (result.code) {
                    case 30001:
                        sharePopup.popupWindow.dismiss();
                        shareContent(null, new ShareInfo(arr.getJSONObject(0)), SHARE_MEDIA.WEIXIN_CIRCLE);
                        break;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }
                break;
            case "share_type_qq":
                switch (result.code) {
                    case 30001:
                        sharePopup.popupWindow.dismiss();
                        shareContent(null, new ShareInfo(arr.getJSONObject(0)), SHARE_MEDIA.QQ);
                        break;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }
                break;
        }
    }

    private Map<String,String> payParams;

    /**
     * Shows the failure view; its retry resends the same payParams field, so the server gets
     * identical values.
     */
    private void showPayRecordRetry() {
        showLoadingFailed().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The loading view replaces the failure view while the retry is in flight.
                showLoading();
                sendFallbackRequest("/updatePayRecord","/updatePayRecord",payParams,null,false);
            }
        });
    }

    @Override
    public final void onNoNetwork(String url) {
        switch (url){
            case "/updatePayRecord":
                showPayRecordRetry();
                // Shows the same retry view as a failed server code.
                break;
            case "/adInfo/getAdInfo":
                // Having no network for the ad behaves like having no ad: the default image and
                // the share button are set, but this branch schedules no popup.
                fadeOutLoading();
                sharePopup.showDefaultAdImage();
                pageTitleBar.setRightBtnText(R.string.share);
                pageTitleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
                    @Override
                    public final void onRightBtnClicked(View v) {
                        sharePopup.show(contentView);
                    }
                });
                break;
        }
    }

    private Map<String, String> shareParams;
    @Override
    public final void shareToWeChat() {
        // The request key, not the path, decides which onData branch handles the reply.
        sendFallbackRequest("/shareInfo", "share_type_wx", shareParams, null, false);
    }

    @Override
    public final void shareToWeChatCircle() {
        sendFallbackRequest("/shareInfo", "share_type_wx_circle", shareParams, null, false);
    }

    @Override
    public final void shareToQq() {
        sendFallbackRequest("/shareInfo", "share_type_qq", shareParams, null, false);
    }
}
