/*
 * Shows one square avatar for each Praiser, sized so that ten fit across the screen width once a
 * 65dp margin is taken off. The size is worked out once in the constructor. It is used both for
 * the image view's layout size and for the pixel size requested for the image, so the image is
 * fetched at the size it is drawn.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.Praiser;

import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

import java.util.List;

public final class PraiseAvatarAdapter extends BaseAdapter {
	Context context;
	List<Praiser> users;
	int avatarSize;
	
	public PraiseAvatarAdapter(Context context, List<Praiser> users) {
		this.context = context;
		this.users = users;
		// Integer division drops the remainder: on a 1080px screen with 65dp = 195px, (1080 - 195)
		// / 10 = 88 pixels.
		avatarSize = (LocalDisplay.SCREEN_WIDTH_PIXELS-LocalDisplay.dp2px(65))/10;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PraiseAvatarHolder holder = null;
		if(convertView == null){
			convertView = View.inflate(context, R.layout.match_album_praise_user_avatar_item, null);
			holder = new PraiseAvatarHolder();
			holder.avatar = (SimpleDraweeView)convertView.findViewById(R.id.iv_image);
			// Set only when a row is inflated, since every row uses the same size and recycled
			// rows keep it.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(avatarSize, avatarSize);
			holder.avatar.setLayoutParams(params);
			convertView.setTag(holder);
		} else{
			holder = (PraiseAvatarHolder)convertView.getTag();
		}
		String avatarUrl = users.get(position).avatarUrl;
		holder.avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(avatarUrl, avatarSize, avatarSize, 100)));
		return convertView;
	}
	
	final static class PraiseAvatarHolder {
		SimpleDraweeView avatar = null;
	}
	
}
