// Stand-in for the WeChat SDK (com.tencent.mm.sdk). WeChat counts as installed when the package
// manager knows com.tencent.mm. There is no WeChat Pay here: a pay request is answered UNPAID
// (errCode -2, cancelled), unless a test has called setPayResultForTest. As with WeChat, the answer
// goes to the app's <package>.wxapi.WXPayEntryActivity, which reads it with handleIntent.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String KEY_COMMAND = "_wxapi_command_type";
    private static final String KEY_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String KEY_ERR_STR = "_wxapi_baseresp_errstr";
    private static final String KEY_TRANSACTION = "_wxapi_baseresp_transaction";
    private static final String KEY_PREPAY_ID = "_wxapi_payresp_prepayid";
    private static final String KEY_EXT_DATA = "_wxapi_payresp_extdata";

    private static volatile int payResultForTest = BaseResp.ErrCode.ERR_USER_CANCEL;

    private WXAPIFactory() {
    }

    /** For tests only: the errCode the next pay requests get (0 = paid). */
    public static void setPayResultForTest(int errCode) {
        payResultForTest = errCode;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInApi(context, appId);
    }

    private static final class StandInApi implements IWXAPI {
        private final Context context;
        private String appId;

        StandInApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public void unregisterApp() {
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isWXAppSupportAPI() {
            // Reports support whenever WeChat is installed, whereas the SDK also checks that the
            // installed WeChat version supports the API.
            return isWXAppInstalled();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // checkArgs is never called, so any PayReq is sent, and every other request type gets
            // false, whereas the SDK validates each request and sends other types too.
            if (!(req instanceof PayReq) || !isWXAppInstalled()) {
                return false;
            }
            PayReq payReq = (PayReq) req;
            int errCode = payResultForTest;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(),
                    context.getPackageName() + ".wxapi.WXPayEntryActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(KEY_COMMAND, ConstantsAPI.COMMAND_PAY_BY_WX);
            intent.putExtra(KEY_ERR_CODE, errCode);
            intent.putExtra(KEY_ERR_STR, errCode == BaseResp.ErrCode.ERR_OK ? null : "支付未完成");
            intent.putExtra(KEY_TRANSACTION, payReq.transaction);
            intent.putExtra(KEY_PREPAY_ID, payReq.prepayId);
            intent.putExtra(KEY_EXT_DATA, payReq.extData);
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                return false;
            }
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            // Only pay results are read, and any other command type gives false, while the SDK
            // hands many response types to the handler.
            if (intent == null || handler == null
                    || intent.getIntExtra(KEY_COMMAND, 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(KEY_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
            resp.errStr = intent.getStringExtra(KEY_ERR_STR);
            resp.transaction = intent.getStringExtra(KEY_TRANSACTION);
            resp.prepayId = intent.getStringExtra(KEY_PREPAY_ID);
            resp.extData = intent.getStringExtra(KEY_EXT_DATA);
            handler.onResp(resp);
            return true;
        }
    }
}
