/*
 * Binds NearbyUser entries to rows showing avatar, nickname and distance text, and opens
 * UserPageActivity with the user's id when the avatar or nickname is tapped. The list is held by
 * reference, so its owner changes it and then calls notifyDataSetChanged.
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
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.NearbyUser;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public final class UnSignInUserAdapter extends BaseAdapter {
    private Context context;
    private int avatarSize;
    private List<NearbyUser> items;


    public UnSignInUserAdapter(Context context, List<NearbyUser> items) {
        this.context = context;
        this.items = items;
        // Avatar edge in pixels for 60dp, computed once and used as both width and height of the
        // requested image.
        avatarSize = in.srain.cube.util.LocalDisplay.dp2px(60);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids change whenever rows are inserted or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final NearbyUser user = items.get(i);
        ViewHolder holder;
        // A recycled row keeps its ViewHolder in the view tag; only new rows inflate the layout
        // and look up the child views.
        if (view == null) {
            view = View.inflate(context, R.layout.unsign_in_user_list_item, null);
            holder = new ViewHolder();
            holder.avatar = (SimpleDraweeView) view.findViewById(R.id.sdv_avatar);
            holder.nickName = (TextView) view.findViewById(R.id.tv_nick_name);
            holder.distance = (TextView) view.findViewById(R.id.tv_distance);
            view.setTag(holder);
        }

        holder = (ViewHolder) view.getTag();
        // Requests the avatar resized to avatarSize square at quality 100.
        holder.avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(user.avatar, avatarSize, avatarSize, 100)));
        holder.nickName.setText(user.nickName);
        holder.distance.setText(user.distanceText);
        // A fresh listener is attached on every bind, because a recycled row may now show a
        // different user.
        UserClickListener userClickListener = new UserClickListener(user.userId);
        holder.avatar.setOnClickListener(userClickListener);
        holder.nickName.setOnClickListener(userClickListener);
        return view;
    }

    private final class UserClickListener implements View.OnClickListener {

        private String userId;

        public UserClickListener(String userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View view) {
            // Opens the profile from the adapter's context, passing the user id as the userId
            // extra.
            Intent intent = new Intent(context, UserPageActivity.class);
            intent.putExtra("userId", userId);
            context.startActivity(intent);
        }
    }

    private static final class ViewHolder {
        public SimpleDraweeView avatar;
        public TextView nickName, distance;
    }
}
