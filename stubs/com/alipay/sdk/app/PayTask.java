// Stand-in for the Alipay SDK (com.alipay.sdk.app): there is no Alipay here, so every payment is
// answered UNPAID: resultStatus 6001 (cancelled by the user), unless a test has called
// setResultStatusForTest. pay() blocks like Alipay's, so call it off the main thread.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static volatile String resultStatusForTest = "6001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** For tests only: the resultStatus the next payments get ("9000" = paid). */
    public static void setResultStatusForTest(String resultStatus) {
        resultStatusForTest = resultStatus;
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        String status = resultStatusForTest;
        String memo;
        if ("9000".equals(status)) {
            memo = "";
        } else if ("6001".equals(status)) {
            memo = "操作已经取消。";
        } else {
            memo = "支付未完成。";
        }
        String result = "9000".equals(status) ? orderInfo + "&success=\"true\"" : "";
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
    }
}
