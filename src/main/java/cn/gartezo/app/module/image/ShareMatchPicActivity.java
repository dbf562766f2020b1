/*
 * Fetches share details for a set of match pictures and lets the user send them to one of four
 * targets through the Umeng ShareAction API. onCreate wires the four buttons, then requests
 * /sharePic; onData stores the first row of a successful reply in shareInfo. Until that has
 * happened, every button tap is ignored. Failures and lost network both show a retry view that
 * repeats the same request with the same parameters.
 */
package cn.gartezo.app.module.image;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.ShareInfo;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ShareMatchPicActivity extends BaseActivity {

	@Override
	public final String getPageName() {
		return ShareMatchPicActivity.class.getSimpleName();
	}
	
	/**
	 * Null until a /sharePic reply with code 30001 arrives; each share button checks it before
	 * building a ShareAction.
	 */
	private ShareInfo shareInfo;
	private Map<String, String> requestParams;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		titleBar.setTitle("分享照片");
		setContentFromLayout(R.layout.share_match_pic_activity);
		LinearLayout wxFriendBtn = (LinearLayout) findViewById(R.id.ll_btn_share_wx);
		LinearLayout wxFriendCircleBtn = (LinearLayout) findViewById(R.id.ll_btn_share_wx_circle);
		LinearLayout qqFriendBtn = (LinearLayout) findViewById(R.id.ll_btn_share_qq);
		LinearLayout qqzoneFriendBtn = (LinearLayout) findViewById(R.id.ll_btn_share_qzone);
		
		wxFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the share info arrives, or after a failed request, do nothing and
                // give no feedback.
                if (shareInfo != null){
                	 ShareAction action = new ShareAction(ShareMatchPicActivity.this);
                	 // No callback is set, so the share outcome is not reported back to this
                	 // activity. The four listeners build the same share and differ only in the
                	 // SHARE_MEDIA target.
                	 action.setCallback(null).withTitle(shareInfo.title)
                     .withText(shareInfo.content)
                     .withTargetUrl(shareInfo.shareUrl)
                     .withMedia(new UMImage(context, shareInfo.imageUrl));
                	 action.setPlatform(SHARE_MEDIA.WEIXIN).share();
                }
            }
        });
		wxFriendCircleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareInfo != null){
                	 ShareAction action = new ShareAction(ShareMatchPicActivity.this);
                	 action.setCallback(null).withTitle(shareInfo.title)
                     .withText(shareInfo.content)
                     .withTargetUrl(shareInfo.shareUrl)
                     .withMedia(new UMImage(context, shareInfo.imageUrl));
                	 action.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).share();
                }
            }
        });
		
		qqFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareInfo != null){
                	 ShareAction action = new ShareAction(ShareMatchPicActivity.this);
                	 action.setCallback(null).withTitle(shareInfo.title)
                     .withText(shareInfo.content)
                     .withTargetUrl(shareInfo.shareUrl)
                     .withMedia(new UMImage(context, shareInfo.imageUrl));
                	 action.setPlatform(SHARE_MEDIA.QQ).share();
                }
            }
        });
		
		qqzoneFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareInfo != null){
                	 ShareAction action = new ShareAction(ShareMatchPicActivity.this);
                	 action.setCallback(null).withTitle(shareInfo.title)
                     .withText(shareInfo.content)
                     .withTargetUrl(shareInfo.shareUrl)
                     .withMedia(new UMImage(context, shareInfo.imageUrl));
                	 action.setPlatform(SHARE_MEDIA.QZONE).share();
                }
            }
        });
		
		
		
		Intent i = getIntent();
        String matchId = i.getStringExtra("matchId");
        String picNames = i.getStringExtra("picNames");
        requestParams = new HashMap<String, String>();
        requestParams.put("matchId", matchId);
        // strip the first and last character of the passed list
        requestParams.put("picNames", picNames.substring(0,picNames.length()-1).substring(1));
        // The loading view is shown before the request so it covers the buttons until onData or
        // onNoNetwork replaces it.
        showLoading();
        sendFallbackRequest("/sharePic", "/sharePic", requestParams, null, false);
	}

	@Override
	public void onData(String path, ApiResult result, JSONArray data, Paging paging) throws JSONException {
		switch (path) {
		case "/sharePic":
			fadeOutLoading();
			switch(result.code){
			case 30001:
				// Only the first object of the reply is used; any other rows are ignored.
				shareInfo = new ShareInfo(data.getJSONObject(0));
				break;
			default:
				 // Both a toast and the retry view appear; tapping the view sends the same request
				 // again.
				 ToastUtils.showShortToast("获取分享信息失败，请重试");
				 setRetryListener();
				break;
			}
			break;
		default:
			break;
		}
		
	}

	
	@Override
	public void onNoNetwork(String path) {
		switch (path) {
		case "/sharePic":
			// Without network only the retry view appears, with no toast, unlike the server-error
			// path.
			setRetryListener();
			break;
		default:
			break;
		}
		
	}
	
	// a tap on the failure view requests the share info again
	private void setRetryListener(){
		showLoadingFailed().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLoading();
				// The parameters built in onCreate are reused unchanged for each retry.
				sendFallbackRequest("/sharePic", "/sharePic", requestParams, null, false);
			}
		});
		
	}
}
