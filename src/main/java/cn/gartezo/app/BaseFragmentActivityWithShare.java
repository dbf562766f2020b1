/*
 * Adds Umeng social sharing to fragment activities: share2 builds one ShareAction from a
 * ShareInfo, and onActivityResult hands every activity result to UMShareAPI as well.
 */
package cn.gartezo.app;

import android.content.Intent;

import cn.gartezo.app.model.ShareInfo;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public abstract class BaseFragmentActivityWithShare extends BaseFragmentActivity {

	/**
	 * 调起分享
	 *
	 * @param listener
	 * @param info
	 *            分享相关参数
	 * @param platforms
	 *            多个平台时调起分享窗口，单个平台时直接分享到对应平台
	 */
	public final void share2(UMShareListener listener, ShareInfo info,
			SHARE_MEDIA... platforms) {
		ShareAction action = new ShareAction(this);
		action.setCallback(listener)
				.withTitle(info.title)
				.withText(info.content)
				.withTargetUrl(info.shareUrl)
				.withMedia(new UMImage(this, info.imageUrl));
		// With two or more platforms the user picks one on the share board; with exactly one, the
		// share goes straight to that platform.
		if (platforms.length > 1) {
			action.setDisplayList(platforms).open();
		}
		else {
			action.setPlatform(platforms[0]).share();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A subclass that overrides onActivityResult must call super, or results stop reaching
		// UMShareAPI.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
}
