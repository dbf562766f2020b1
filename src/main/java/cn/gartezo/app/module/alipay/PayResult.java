package cn.gartezo.app.module.alipay;

import android.text.TextUtils;

/**
 * The answer of PayTask.pay, a string like "resultStatus={9000};memo={...};result={...}". Only
 * resultStatus is kept: "9000" paid, "8000" waiting for confirmation, anything else not paid.
 */
public final class PayResult {
    public String resultStatus;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String resultParam : rawResult.split(";")) {
            if (resultParam.startsWith("resultStatus")) {
                String prefix = "resultStatus={";
                resultStatus = resultParam.substring(resultParam.indexOf(prefix) + prefix.length(), resultParam.lastIndexOf("}"));
            }
        }
    }
}
