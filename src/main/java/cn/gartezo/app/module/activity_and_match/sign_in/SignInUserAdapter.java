/*
 * Binds each NearbyUser to a list row that shows a resized avatar, a nickname and a time of day,
 * and makes the avatar and the name open UserPageActivity for that user. The adapter keeps the
 * caller's list by reference rather than copying it. Whoever owns the list adds or clears entries
 * and then calls notifyDataSetChanged. getView reuses rows through a holder kept in each row's
 * tag.
 */
package cn.gartezo.app.module.activity_and_match.sign_in;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.NearbyUser;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public final class SignInUserAdapter extends BaseAdapter {

    private Context context;
    private List<NearbyUser> users;
    private int avatarSize;

    public SignInUserAdapter(Context context, List<NearbyUser> nearbyUsers) {
        this.context = context;
        this.users = nearbyUsers;
        // Computed once as 60dp in pixels; it is passed as both the width and the height when
        // asking ImageUrl for a resized avatar URL.
        avatarSize = in.srain.cube.util.LocalDisplay.dp2px(60.0F);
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
        // The position doubles as the id, so an id names a slot in the list, not a particular
        // user.
        return position;
    }

    private static final class UserViewHolder {
        public SimpleDraweeView avatarView;
        public TextView nameView;
        public TextView timeView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NearbyUser user = users.get(position);

        UserViewHolder holder = null;

        // A null convertView means there is no recycled row, so one is inflated and its three
        // child views are cached in a holder on the tag. Otherwise the holder from that earlier
        // inflation is read back, which skips the findViewById lookups.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.has_sign_in_user_list_item, null);
            holder = new UserViewHolder();
            holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.sdv_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_nick_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_sign_in_time);
            convertView.setTag(holder);
        } else {
            holder = (UserViewHolder) convertView.getTag();
        }

        // The avatar URL is rewritten to a square of avatarSize on each side, with 100 as the last
        // argument, before Fresco loads it.
        holder.avatarView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(user.avatar, avatarSize, avatarSize, 100)));
        holder.nameView.setText(user.nickName);
        // Despite the label, the time shown is registerTime formatted as hours, minutes and
        // seconds only.
        holder.timeView.setText(DateUtils.format2(user.registerTime, "HH:mm:ss"));

        // A new listener is made on every bind and holds this position's userId. Without it, a
        // recycled row would keep opening the user it showed before.
        UserClickListener userClickListener = new UserClickListener(user.userId);
        holder.avatarView.setOnClickListener(userClickListener);
        holder.nameView.setOnClickListener(userClickListener);

        return convertView;
    }

    private final class UserClickListener implements View.OnClickListener {
        private String userId;

        public UserClickListener(String userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View v) {
            // The adapter's context starts the page, with the user id passed under the extra key
            // userId.
            Intent userIntent = new Intent(context, UserPageActivity.class);
            userIntent.putExtra("userId", userId);
            context.startActivity(userIntent);
        }
    }
}
