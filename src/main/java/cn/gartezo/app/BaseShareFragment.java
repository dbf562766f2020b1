/*
 * Shares a ShareInfo by handing it to the hosting activity. A BaseFragmentActivityWithShare does
 * the work through share2, while for a BaseFragmentActivityNoTitleBarWithShare this class builds
 * the share panel itself; under any other activity share does nothing.
 */
package cn.gartezo.app;

import cn.gartezo.app.model.ShareInfo;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public abstract class BaseShareFragment extends BaseContentFragment {
	public final void share(UMShareListener sl, ShareInfo info, SHARE_MEDIA... platforms) {
		if (getActivity() instanceof BaseFragmentActivityWithShare) {
			BaseFragmentActivityWithShare base = (BaseFragmentActivityWithShare) getActivity();
			base.share2(sl, info, platforms);
		} else if (getActivity() instanceof BaseFragmentActivityNoTitleBarWithShare) {
			BaseFragmentActivityNoTitleBarWithShare base = (BaseFragmentActivityNoTitleBarWithShare) getActivity();
			// The panel gets the info's title, content, share URL and an image loaded from
			// imageUrl, lists only the given platforms and reports to sl.
			ShareAction sa = new ShareAction(base);
			sa.setCallback(sl)
					.withTitle(info.title)
					.withText(info.content)
					.withTargetUrl(info.shareUrl)
					.withMedia(new UMImage(base, info.imageUrl));
			sa.setDisplayList(platforms).open();
		}
	}

}
