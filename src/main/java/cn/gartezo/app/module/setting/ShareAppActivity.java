/*
 * Shows a share page with three buttons, each sending the same fixed title, text, link and logo
 * through the inherited shareContent to one target: WEIXIN, WEIXIN_CIRCLE or QQ. The title bar
 * comes from the base class, and the layout is set before the buttons are looked up.
 */
package cn.gartezo.app.module.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.R;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.ShareInfo;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Description 分享APP
 */
public class ShareAppActivity extends BaseActivityWithShare {

	private CustomTitleBar customTitleBar;

	private LinearLayout wxButton;

	private LinearLayout wxCircleButton;

	private LinearLayout qqButton;

	@Override
	public final String getPageName() {
		return "ShareAppActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customTitleBar = titleBar;
		customTitleBar.setTitle("分享给好友");
		// The layout must be set before the findViewById calls below, or they return null and
		// setting the click listeners throws.
		setContentFromLayout(R.layout.share_app_activity);
		wxButton = (LinearLayout) this.findViewById(R.id.ll_btn_share_wx);
		wxCircleButton = (LinearLayout) this
				.findViewById(R.id.ll_btn_share_wx_circle);
		qqButton = (LinearLayout) this.findViewById(R.id.ll_btn_share_qq);

		// One ShareInfo is built once and captured by all three listeners, so the targets differ
		// only in the SHARE_MEDIA array passed.
		final ShareInfo shareInfo = new ShareInfo();
		shareInfo.title = "乐跑圈";
		shareInfo.content = "发现你身边的运动";
		shareInfo.shareUrl = "http://www.lepaoquan.example/androidDownload";
		shareInfo.imageUrl = "http://images.lepaoquan.example/app_logo.png";

		wxButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				shareContent(null, shareInfo, new SHARE_MEDIA[]{SHARE_MEDIA.WEIXIN});
			}
		});

		wxCircleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				shareContent(null, shareInfo, new SHARE_MEDIA[]{SHARE_MEDIA.WEIXIN_CIRCLE});
			}
		});

		qqButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				shareContent(null, shareInfo, new SHARE_MEDIA[]{SHARE_MEDIA.QQ});
			}
		});
	}
}
