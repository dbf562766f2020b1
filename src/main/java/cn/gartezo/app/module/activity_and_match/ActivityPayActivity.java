/*
 * Shows an activity's registration payment, built from the payNo, money and title intent extras,
 * and lets the user pick WeChat Pay, selected by default, or Alipay. The pay button starts the
 * matching pay activity for a result, with request code 111 for Alipay and 222 for WeChat. When
 * that activity returns RESULT_OK with a non-negative "result" extra, this screen sends
 * /activity/payCallback with the pay number and successed=1, posts ActivityPaidEvent and closes
 * the top activity of ActivityStack. The network callbacks are empty, so the callback request's
 * reply is never examined.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.ActivityPaidEvent;
import cn.gartezo.app.module.alipay.AliPayActivity;
import cn.gartezo.app.module.wxpay.WXPayActivity;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class ActivityPayActivity extends BaseActivity {

	@Override
	public final String getPageName(){
		return "ActivityPayActivity";
	}
	
	private EventBus eventBus;
	private CustomTitleBar titleBar6;
	private String title;
	private TextView activityTitleView;

	private String money;
	private TextView moneyView;

	private String payNo;
	private TextView payNumView;

	/**
	 * The two click listeners always set these flags to opposite values, so exactly one payment
	 * method is selected at any time.
	 */
	private boolean wxSelected = true;
	private boolean aliSelected = false;
	private LinearLayout wxPayButton;
	private ImageView wxCheckIcon;
	private LinearLayout aliPayButton;
	private ImageView aliCheckIcon;
	private TextView payButton;

	private Map<String, String> payParams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		eventBus = EventBus.getDefault();

		titleBar6 = this.titleBar;
		titleBar6.setTitle("请支付以完成报名");
		
		this.setContentFromLayout(R.layout.activity_pay_activity);
		
		Intent intent = this.getIntent();
		payNo = intent.getStringExtra("payNo");
		money = intent.getStringExtra("money");
		title = intent.getStringExtra("title");
		
		activityTitleView = (TextView) this.findViewById(R.id.tv_activity_title);
		moneyView = (TextView) this.findViewById(R.id.tv_activity_money);
		payNumView = (TextView) this.findViewById(R.id.tv_pay_num);
		wxPayButton = (LinearLayout) this.findViewById(R.id.ll_btn_wx_pay);
		wxCheckIcon = (ImageView) this.findViewById(R.id.iv_wx_pay_check);
		aliPayButton = (LinearLayout) this.findViewById(R.id.ll_btn_ali_pay);
		aliCheckIcon = (ImageView) this.findViewById(R.id.iv_ali_pay_check);
		payButton = (TextView) this.findViewById(R.id.tv_btn_pay);
		
		activityTitleView.setText(title);
		// The same money string fills both views; only the first gets the " 元" suffix.
		moneyView.setText(money + " 元");
		payNumView.setText(money);
		
		// Built once from the intent's payNo, and the same map is reused for whichever payment
		// method succeeds.
		payParams = new HashMap<String, String>();
		payParams.put("payNo", payNo);
		payParams.put("successed", "1");
		
		wxPayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wxSelected = true;
				aliSelected = false;
				wxCheckIcon.setImageResource(R.drawable.ic_selected);
				aliCheckIcon.setImageResource(R.drawable.ic_unselected);
			}
		});
		
		aliPayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wxSelected = false;
				aliSelected = true;
				wxCheckIcon.setImageResource(R.drawable.ic_unselected);
				aliCheckIcon.setImageResource(R.drawable.ic_selected);
			}
		});

		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Alipay is checked first, but the flags never both hold true, so the order does
				// not change which activity starts.
				if (aliSelected) {
					Intent intent = new Intent(context, AliPayActivity.class);
					intent.putExtra("payNo", payNo);
					startActivityForResult(intent, 111);
				} else if (wxSelected) {
					Intent intent = new Intent(context, WXPayActivity.class);
					intent.putExtra("payNo", payNo);
					startActivityForResult(intent, 222);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 111 marks an Alipay result and 222 a WeChat result, matching the codes
		// passed to startActivityForResult above.
		switch (requestCode) {
		case 111:
			switch (resultCode) {
			// -1 is Activity.RESULT_OK; canceled or any other result codes are ignored, and the
			// user stays on this screen.
			case -1:
				// 支付操作的最终结果
				int result = data.getIntExtra("result", -1);
				if (result < 0) {
					System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>支付宝支付失败");
				} else {
					// The server callback request, the ActivityPaidEvent and the ActivityStack
					// close happen together, without waiting for the callback's reply.
					sendFallbackRequest("/activity/payCallback", "/activity/payCallback", payParams, null, false);
					eventBus.post(new ActivityPaidEvent());
					System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>支付宝支付成功");
					ActivityStack.getInstance();
					// Closes whichever activity ActivityStack.peek() returns; the return value of
					// getInstance() on the previous line is unused.
					ActivityStack.finishActivity(ActivityStack.peek());
				}
				
				break;
				
			default:
				break;

			}
			
			break;
			
		case 222:
			switch (resultCode) {
			case -1:
				// 支付操作的最终结果
				int result = data.getIntExtra("result", -1);
				if (result < 0) {
					System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>微信支付失败");
				} else {
					sendFallbackRequest("/activity/payCallback", "/activity/payCallback", payParams, null, false);
					eventBus.post(new ActivityPaidEvent());
					System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>微信支付成功");
					ActivityStack.getInstance();
					ActivityStack.finishActivity(ActivityStack.peek());
				}
				
				break;
				
			default:
				break;

			}
			
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * All three request callbacks are empty, so a /activity/payCallback reply or a network failure
	 * has no effect on this screen.
	 */
	@Override
	public final void onCacheLoaded(String pathName, boolean success) {
	
	}

	@Override
	public final void onData(String path, ApiResult r, JSONArray array, Paging paging) throws JSONException {
	
	}

	@Override
	public final void onNoNetwork(String path) {
	
	}
}
