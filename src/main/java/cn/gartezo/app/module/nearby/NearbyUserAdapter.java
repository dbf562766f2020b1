/*
 * Turns the shared list of UserProfile objects into rows of the team member row layout, one per
 * entry. getView inflates a row only when no recycled view is given and keeps its views in a
 * UserViewHolder stored as the row's tag. On every call it then fills the avatar, nickname and
 * distance, and sets a click listener that starts UserPageActivity with that user's id.
 */
package cn.gartezo.app.module.nearby;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.UserProfile;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

import java.util.List;

/**
 * Shows the caller's list of nearby users: avatar, nickname and distance. Tapping a row opens that
 * user's page. The list is held by reference, so the caller changes it and then calls
 * notifyDataSetChanged.
 */
public class NearbyUserAdapter extends BaseAdapter{

    /**
     * Computed once from 50 dp in the constructor and used as both the requested width and height
     * of the avatar image, at quality 100.
     */
    private int avatarSize ;
	private Context context ;
	private List<UserProfile> users ;

	public NearbyUserAdapter(Context context, List<UserProfile> users){
		this.context = context ;
		this.users = users ;
        avatarSize = LocalDisplay.dp2px(50.0F);
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int index) {
		return users.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The id is just the position, so it changes whenever an earlier entry is added or
		// removed.
		return index;
	}

	@Override
    public View getView(int index, View convertView, ViewGroup parent) {
		UserViewHolder userViewHolder ;

		// The member row layout is reused: its join-time text shows the distance and the role
		// views stay hidden.
		if(convertView == null){
			convertView = View.inflate(context, R.layout.team_member_list_item, null);
			userViewHolder = new UserViewHolder();
            userViewHolder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.riv_avatar);
			userViewHolder.nickName = (TextView) convertView.findViewById(R.id.tv_nick_name);
			userViewHolder.distance = (TextView) convertView.findViewById(R.id.tv_join_time);
			convertView.findViewById(R.id.iv_identity_color).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_identity).setVisibility(View.GONE);
			convertView.setTag(userViewHolder);
		}else{
			userViewHolder = (UserViewHolder) convertView.getTag();
		}

		// Every view and the listener are set again on each call, because a recycled row still
		// shows the previous user.
		final UserProfile user = users.get(index);

		userViewHolder.avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(user.avatarUrl, avatarSize, avatarSize, 100)));
		userViewHolder.nickName.setText(user.nickName);
		userViewHolder.distance.setText(user.distance);

    	// The new listener replaces the one a recycled row carried, and it captures the final
    	// user, so a tap opens the user the row now shows.
    	convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserPageActivity.class);
				// Android needs this flag to start an activity from a context that is not an
				// Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("userId", user.userId);
				context.startActivity(intent);
			}
		});

        return convertView;
    }

	/**
	 * Caches the three findViewById results, so recycled rows skip those lookups.
	 */
	static final class UserViewHolder{
	    SimpleDraweeView avatar = null;
	    TextView nickName = null;
	    TextView distance = null;
	}
}
