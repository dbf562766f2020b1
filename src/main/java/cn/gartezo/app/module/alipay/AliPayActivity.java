/*
 * Fetches the Alipay order string for a payment number, runs the Alipay SDK payment, and reports
 * the outcome to the caller through the result Intent. onCreate sends the payNo extra to
 * /getAliPayRecord. onData then either starts the payment on a worker thread or gives up, and the
 * worker posts the SDK's raw result string to AliPayHandler on the main thread. Outcomes are
 * reported as RESULT_OK with an integer "result" extra: 1 for the success and pending-confirmation
 * statuses, and -1 for a server error, no network, a failed payment or a key press.
 */
package cn.gartezo.app.module.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivityNoTitleBar;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import com.alipay.sdk.app.PayTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AliPayActivity extends BaseActivityNoTitleBar {
    /**
     * Nulled in onDestroy, so a payment that finishes after the activity is gone posts nothing.
     */
    AliPayHandler handler;

    @Override
    public final String getPageName() {
        return "AliPayActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContentLayout(R.layout.transparent_activity);
        // Created on the main thread, so handleMessage runs there even though the payment thread
        // sends the message.
        handler = new AliPayHandler(this);

        Intent intent = getIntent();
        String payNo = intent.getStringExtra("payNo");
        Map<String, String> params = new HashMap<>();
        params.put("payNo", payNo);
        // The loading popup stays up until onData or onNoNetwork dismisses it.
        showPopup("正在获取订单信息", false);
        requestWithParams("/getAliPayRecord", "/getAliPayRecord", params, null);
    }

    @Override
    public final void onData(String url, ApiResult result, final JSONArray root, Paging paging) throws JSONException {
        switch (url) {
            case "/getAliPayRecord":
                LoadingHelper.dismiss(dialog);
                switch (result.code){
                    // Only code 30001 leads to payment. The order string is read from the first
                    // element of the response array, and optString yields an empty string when the
                    // key is missing.
                    case 30001:
                        final String orderInfo = root.getJSONObject(0).optString("orderInfo");
                        Runnable payRunnable = new Runnable() {  //开启一个线程，准备调起支付宝支付插件
                            @Override
                            public void run() {
                                // pay blocks until the Alipay flow returns, which is why it runs
                                // on its own thread rather than in onData.
                                PayTask alipay = new PayTask(AliPayActivity.this);
                                String result = alipay.pay(orderInfo, true);

                                // Copying the field once means onDestroy cannot null it between
                                // the check and the send.
                                AliPayHandler h = handler;
                                if(h != null){
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = result;
                                    h.sendMessage(msg);
                                }
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                        break;
                    default:
                        // Any other code shows the server's message, reports -1 and closes the top
                        // activity from ActivityStack.
                        ToastUtils.showShortToast(result.message);
                        finishWithResult();
                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(ActivityStack.peek());
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onNoNetwork(String url) {
        LoadingHelper.dismiss(dialog);
        ToastUtils.showShortToast("获取订单信息失败，请重试");
        finishWithResult();
        ActivityStack.getInstance();
        ActivityStack.finishActivity(ActivityStack.peek());
    }

    /**
     * Only sets the result and does not finish the activity, so each caller closes it separately.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("result", -1);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Static and holding only a weak reference, so pending messages do not keep the activity
     * reachable.
     */
    static final class AliPayHandler extends Handler{
        private WeakReference<AliPayActivity> activityRef;

        public AliPayHandler(AliPayActivity activity){
            activityRef = new WeakReference<AliPayActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            AliPayActivity aliPayActivity = activityRef.get();

            switch (msg.what) {
                case 1: {
                    // msg.obj is the string returned by PayTask.pay, which PayResult parses into
                    // its status field.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultStatus = payResult.resultStatus;
                    // 判断resultStatus 为9000则代表支付成功
                    if ("9000".equals(resultStatus)) {
                        Toast.makeText(aliPayActivity, "支付成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("result", 1);
                        aliPayActivity.setResult(Activity.RESULT_OK, intent);
                    } else if ("8000".equals(resultStatus)) {
                        // 支付结果确认中
                        Toast.makeText(aliPayActivity, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("result", 1);
                        aliPayActivity.setResult(Activity.RESULT_OK, intent);
                    } else {
                        // 其他值视为支付失败
                        Toast.makeText(aliPayActivity, "支付失败", Toast.LENGTH_SHORT).show();
                        // Failures fall back to the -1 result, the same as server and network
                        // errors.
                        aliPayActivity.finishWithResult();
                    }
                    // Every status branch closes the top activity after its result is set.
                    ActivityStack.getInstance();
                    ActivityStack.finishActivity(ActivityStack.peek());
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key, including back, sets the -1 result before the default handling, so leaving
        // early reports a non-success.
        finishWithResult();
        return super.onKeyDown(keyCode, event);
    }
}
