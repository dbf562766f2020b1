/*
 * Passes every activity result on to UMShareAPI after normal handling, giving the no-title-bar
 * fragment base share support.
 */
package cn.gartezo.app;

import android.content.Intent;

import com.umeng.socialize.UMShareAPI;

public class BaseFragmentActivityNoTitleBarWithShare extends BaseFragmentActivityNoTitleBar{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
}
