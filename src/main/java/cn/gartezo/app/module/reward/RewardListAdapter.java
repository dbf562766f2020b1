/*
 * Adapts a list of PointRecord entries for an AdapterView, one inflated row per record with an
 * avatar, a date and a text line. getView reuses a recycled row through the ViewHolder stored in
 * its tag, then rebinds every field from the record at that position. Tapping an avatar opens
 * UserPageActivity with that record's userId.
 */
package cn.gartezo.app.module.reward;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.model.PointRecord;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

import java.util.List;

public final class RewardListAdapter extends BaseAdapter {
    private Context context;
    private List<PointRecord> rewardItems;

    public RewardListAdapter(Context context, List<PointRecord> list) {
        this.context = context;
        this.rewardItems = list;
        // Pixel size for the avatar request, from 50 dp through LocalDisplay.dp2px; it is used as
        // both width and height.
        imageSize = LocalDisplay.dp2px(50.0F);
    }

    private int imageSize;

    @Override
    public final int getCount() {
        return rewardItems.size();
    }

    @Override
    public final Object getItem(int i) {
        return rewardItems.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // The position doubles as the id, so ids shift when the list changes.
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewgroup) {
        // Only a fresh row is inflated and given a holder; a recycled row already carries one in
        // its tag.
        if (view == null) {
            view = View.inflate(context, R.layout.unreceived_reward_list_item, null);
            ViewHolder holder = new ViewHolder();
            holder.avatar = (SimpleDraweeView) view.findViewById(R.id.sdv_avatar);
            holder.date = (TextView) view.findViewById(R.id.tv_date);
            holder.content = (TextView) view.findViewById(R.id.tv_content);
            view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        PointRecord item = (PointRecord) getItem(i);
        holder.avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(item.avatarUrl, imageSize, imageSize, 100)));
        holder.date.setText(DateUtils.friendlyTime(item.createTime));
        // Nickname and description are joined with no separator; a null field is appended as the
        // text null.
        holder.content.setText((new StringBuilder()).append(item.nickName).append(item.description).toString());
        // A new listener is set on every bind, so a recycled row never opens the previous record's
        // user.
        holder.avatar.setOnClickListener(new AvatarClickListener(item.userId));
        return view;
    }

    private static final class ViewHolder {
        SimpleDraweeView avatar;
        TextView date;
        TextView content;

        private ViewHolder() {
        }
    }
    private final class AvatarClickListener implements View.OnClickListener {

        public AvatarClickListener(String userId) {
            this.userId = userId;
        }

        @Override
        public final void onClick(View view) {
            Intent intent = new Intent(context, UserPageActivity.class);
            intent.putExtra("userId", userId);
            // NEW_TASK lets the launch succeed when the adapter's context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        private String userId;
    }
}
