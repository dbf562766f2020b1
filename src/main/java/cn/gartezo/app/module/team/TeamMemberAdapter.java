/*
 * Binds a list of team members to list rows, each showing an avatar, nickname, join date and a
 * role icon with a label. Inflated rows are reused: their child views are cached in a holder
 * attached with setTag, and getView refills the holder for the current position. The role shown
 * comes from the member's relation code. Tapping the avatar or nickname opens UserPageActivity for
 * that member's userId.
 */
package cn.gartezo.app.module.team;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.TeamMember;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public final class TeamMemberAdapter extends BaseAdapter {

	private Context context;
	private List<TeamMember> items;

	/**
	 * Pixel size of a 50 dp avatar, computed once in the constructor and used as both width and
	 * height when requesting a resized image.
	 */
	private int avatarSize;

	public TeamMemberAdapter(Context context, List<TeamMember> items) {
		this.context = context;
		this.items = items;

		avatarSize = in.srain.cube.util.LocalDisplay.dp2px(50.0F);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so an id is not tied to a member and shifts when the list
		// changes.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Three view types, matching the three values getItemViewType can return: 0, 1 and 2.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Managers map to type 1 and plain members to type 2; owners and any other relation fall
		// into type 0.
		TeamMember item = items.get(position);

		// relation: 1 = owner, 2 = member, 4 = manager
		switch (item.relation) {

			case 4:
				return 1;

			case 2:
				return 2;

			default:
				return 0;
		}
	}

	/**
	 * Holds the row's child views so that a recycled row skips the findViewById lookups.
	 */
	static final class ViewHolder {
		SimpleDraweeView avatar = null;
		TextView nickName = null;
		TextView joinTime = null;
		ImageView identityIcon = null;
		TextView identity = null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = View.inflate(context, R.layout.team_member_list_item, null);

			holder = new ViewHolder();
			holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.riv_avatar);
			holder.nickName = (TextView) convertView.findViewById(R.id.tv_nick_name);
			holder.joinTime = (TextView) convertView.findViewById(R.id.tv_join_time);
			holder.identityIcon = (ImageView) convertView.findViewById(R.id.iv_identity_color);
			holder.identity = (TextView) convertView.findViewById(R.id.tv_identity);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final TeamMember item = items.get(position);
		// Requests the avatar resized to avatarSize on both sides at quality 100, so a 50 dp
		// square is fetched at the screen's pixel size.
		holder.avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(item.avatarUrl, avatarSize, avatarSize, 100)));
		holder.nickName.setText(item.nickName);
		holder.joinTime.setText("加入时间：" + DateUtils.format2(item.createTime, "yyyy年MM月dd日"));
		switch (item.relation) {
			case 1:
				holder.identityIcon.setImageResource(R.drawable.ic_team_owner_bg);
				holder.identity.setText("创建者");
				break;

			case 4:
				holder.identityIcon.setImageResource(R.drawable.ic_team_manager_bg);
				holder.identity.setText("管理员");
				break;

			case 2:
				holder.identityIcon.setImageResource(R.drawable.ic_team_member_bg);
				holder.identity.setText("成员");
				break;

			default:
				break;
		}

		// A new listener is set on every bind and replaces the one from the row's previous member,
		// so a recycled row opens the user it now shows.
		holder.avatar.setOnClickListener(new MemberClickListener(item.userId));

		holder.nickName.setOnClickListener(new MemberClickListener(item.userId));

		return convertView;
	}

	/**
	 * Keeps the userId captured at bind time and opens that user's page on click.
	 */
	private final class MemberClickListener implements View.OnClickListener {
		String userId;

		public MemberClickListener(String userId) {
			this.userId = userId;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, UserPageActivity.class);
			intent.putExtra("userId", userId);
			// Starting an activity from a context that is not an Activity requires a new task, and
			// this context may be any Context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

}
