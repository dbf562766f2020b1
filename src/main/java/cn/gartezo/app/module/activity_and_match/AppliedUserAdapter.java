/*
 * Binds a list of ApplyRecord entries to rows that show an avatar, a nickname and an apply time.
 * getView inflates a row only when no recycled view is passed in. It keeps that row's child views
 * in a ViewHolder stored as the view's tag, then fills them from the record at that position.
 * Tapping the avatar or the name opens UserPageActivity for that record's userId.
 */
package cn.gartezo.app.module.activity_and_match;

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
import cn.gartezo.app.model.ApplyRecord;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public final class AppliedUserAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor stores the list by reference, and getCount, getItem and getView all read it
     * directly. Whoever changes it must call notifyDataSetChanged afterwards.
     */
    private List<ApplyRecord> users;

    public AppliedUserAdapter(Context context, List<ApplyRecord> users) {
        this.context = context;
        this.users = users;
    }

    public int getCount() {
        return users.size();
    }

    public Object getItem(int position) {
        return users.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the row id, so an id follows the row position, not the record.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.activity_applied_user_item, null);

            viewHolder = new ViewHolder();
            /**得到各个控件的对象*/
            viewHolder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.iv_avatar);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_apply_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ApplyRecord user = users.get(position);

        // The avatar URL is rewritten to request a 50dp by 50dp image at quality 100. Both sides
        // are converted to pixels for this screen before Fresco loads it.
        viewHolder.avatarView.setImageURI(
                Uri.parse(
                        ImageUrl.resizeImageQuality(
                                user.avatarUrl,
                                in.srain.cube.util.LocalDisplay.dp2px(50.0F),
                                in.srain.cube.util.LocalDisplay.dp2px(50.0F),
                                100
                        )
                )
        );
        viewHolder.nameView.setText(user.nickName);
        viewHolder.timeView.setText(DateUtils.format2(user.applyDate, "MM月dd日 HH:mm"));

        // A new listener is made on every bind, so a recycled row always opens the user of the
        // record it currently shows.
        UserClickListener listener = new UserClickListener(user.userId);
        viewHolder.avatarView.setOnClickListener(listener);
        viewHolder.nameView.setOnClickListener(listener);


        return convertView;
    }

    /**用户点击相应*/
    private final class UserClickListener implements View.OnClickListener {

        public String userId;

        public UserClickListener(String userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, UserPageActivity.class);
            intent.putExtra("userId", userId);
            // NEW_TASK lets the adapter's Context start an activity even when that Context is not
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 此类用来缓存view，仅仅是减少重复代码量
     */
    final class ViewHolder {
        public SimpleDraweeView avatarView;
        public TextView nameView;
        public TextView timeView;
    }
}
