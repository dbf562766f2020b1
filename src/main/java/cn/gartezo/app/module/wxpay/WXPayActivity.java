/*
 * Starts a WeChat payment for the order number in the launching intent and reports the outcome
 * through an int "result" extra: 1 when paid, -1 otherwise. onCreate checks that WeChat is usable,
 * registers on the default EventBus and requests the signed payment record. onData copies that
 * record into a PayReq and hands it to the WeChat API. The payment outcome comes back later as a
 * WXPayResultEvent on the main thread, which sets the result and closes the top activity. An error
 * code or a key press sets -1; a missing WeChat app or no network only shows a toast, and those
 * two also close the activity.
 */
package cn.gartezo.app.module.wxpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivityNoTitleBar;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.WXPayResultEvent;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WXPayActivity extends BaseActivityNoTitleBar {
    /**
     * Built in the constructor with this activity as context and a null app id; the app id is
     * registered later in onCreate. onDestroy clears it.
     */
    private IWXAPI wxApi;
    /**
     * Created only after the WeChat check passes and filled field by field in onData.
     */
    private PayReq payReq;
    /**
     * Stays null when onCreate returns early, which is why onDestroy checks it before
     * unregistering.
     */
    private EventBus eventBus;

    public WXPayActivity() {
        wxApi = WXAPIFactory.createWXAPI(this, null);
    }

    /**
     * Runs on the main thread because it sets the result and finishes the activity. The payment
     * outcome arrives here after sendReq; paid is true only when it went through.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WXPayResultEvent event) {
        // Both outcomes use RESULT_OK, so callers must read the "result" extra (1 or -1) to tell
        // success from failure.
        if (event.paid) {//微信支付成功
            Intent intent = new Intent();
            intent.putExtra("result", 1);
            setResult(RESULT_OK, intent);
        } else {//微信支付失败
            Intent intent = new Intent();
            intent.putExtra("result", -1);
            setResult(RESULT_OK, intent);
        }
        ActivityStack.getInstance();
        // The getInstance() result is unused; finishActivity is called statically on whatever
        // peek() returns as the top of ActivityStack.
        ActivityStack.finishActivity(ActivityStack.peek());
    }

    @Override
    public final String getPageName() {
        return "WXPayActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When WeChat is missing or its API is unsupported, the activity closes before EventBus
        // registration and before any request is sent.
        if (!wxApi.isWXAppInstalled() || !wxApi.isWXAppSupportAPI()) {
            ToastUtils.showShortToast("未安装微信");
            ActivityStack.getInstance();
            ActivityStack.finishActivity(ActivityStack.peek());
            return;
        }
        eventBus = EventBus.getDefault();
        // Registration happens before sendReq so the result event cannot arrive while this
        // activity is unsubscribed.
        eventBus.register(this);
        payReq = new PayReq();
        // registerApp runs before sendReq, which happens only after the server record arrives.
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        String payNo = getIntent().getStringExtra("payNo");
        Map<String, String> map = new HashMap<>();
        map.put("payNo", payNo);
        showPopup("正在获取订单信息", false);
        // The same string is passed twice, and onData matches on "/getWXPayRecord" to handle the
        // reply.
        requestWithParams("/getWXPayRecord", "/getWXPayRecord", map, null);
    }

    @Override
    public final void onData(String path, ApiResult result, JSONArray arr, Paging paging)
            throws JSONException {
        switch (path) {
            case "/getWXPayRecord":
                // The loading popup is dismissed before branching, so it closes whatever the
                // result code.
                LoadingHelper.dismiss(dialog);
                switch (result.code) {
                    // Only code 30001 is treated as success; any other code falls to default.
                    case 30001:
                        // Throws JSONException, which onData declares, if the array has no first
                        // element.
                        JSONObject obj = arr.getJSONObject(0);
                        // optString gives an empty string for a missing key, so absent fields are
                        // sent empty rather than failing here.
                        String nonceStr = obj.optString("noncestr");//随机字符串
                        String packageValue = obj.optString("package");//扩展字段
                        String timeStamp = obj.optString("timestamp");//时间戳
                        String appId = obj.optString("appid");//应用ID
                        String sign = obj.optString("sign");//签名
                        String partnerId = obj.optString("partnerid");//商户号
                        String prepayId = obj.optString("prepayid");//预支付交易会话ID
                        payReq.appId = appId;
                        payReq.partnerId = partnerId;
                        payReq.prepayId = prepayId;
                        payReq.packageValue = packageValue;
                        payReq.nonceStr = nonceStr;
                        payReq.timeStamp = timeStamp;
                        payReq.sign = sign;
                        // Control returns immediately; the payment outcome arrives later through
                        // onEvent.
                        wxApi.sendReq(payReq);
                        break;
                    default:
                        // On any non-30001 code the server message is shown, -1 is set and the
                        // activity closes.
                        ToastUtils.showShortToast(result.message);
                        Intent intent = new Intent();
                        intent.putExtra("result", -1);
                        setResult(RESULT_OK, intent);
                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(ActivityStack.peek());
                        break;
                }
                break;
        }
    }

    @Override
    public final void onNoNetwork(String path) {
        // No result extra is set on this path; the activity only shows a toast and closes.
        LoadingHelper.dismiss(dialog);
        ToastUtils.showShortToast("获取订单信息失败，请重试");
        ActivityStack.getInstance();
        ActivityStack.finishActivity(ActivityStack.peek());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press, not only back, sets -1 before default handling; a later onEvent
        // overwrites it with the real outcome.
        Intent intent = new Intent();
        intent.putExtra("result", -1);
        setResult(RESULT_OK, intent);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        payReq = null;
        wxApi = null;
        try {
            // eventBus is null when onCreate returned early, so the null check guards unregister.
            if (eventBus != null && eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
        }
        super.onDestroy();
    }
}
