/*
 * Binds a list of activity records to rows of one inflated layout, reusing recycled rows through a
 * cached holder of child views. getView reads each shown field from the record at the given
 * position, loads a cropped cover image and a sport icon by URL, toggles the optional parts of the
 * row, and picks state and access badges from numeric ids. The adapter stores the caller's list
 * reference, so the caller must call notifyDataSetChanged after changing that list.
 * getItemViewType splits rows into two recycling pools by flow state.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.ActivityInfo;
import cn.gartezo.app.model.AlbumPic;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public final class ActivityListAdapter extends BaseAdapter {

    private Context context;

    private List<ActivityInfo> activities;

    private int imageSize;

    public ActivityListAdapter(Context context, List<ActivityInfo> activities) {
        this.context = context;
        this.activities = activities;
        // Cover images are requested at 100 dp converted to pixels for the current screen density,
        // and that one value serves as both width and height of the crop.
        imageSize = in.srain.cube.util.LocalDisplay.dp2px(100);
    }

    @Override
    public int getCount() {
        return activities.size();
    }

    @Override
    public Object getItem(int position) {
        return activities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * This must exceed the largest value getItemViewType returns, because the list keeps one pool
     * of recycled rows per type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // State 2 maps to type 0, and every other state, including 4, 5 and unknown ids, maps to
        // type 1. For example, a row in state 4 is only handed a recycled row that last showed a
        // state other than 2.
        int type = 0;
        int flowStateId = activities.get(position).flowStateId;
        switch (flowStateId) {
            case 2:
                type = 0;
                break;
            case 4:
            case 5:
            default:
                type = 1;
                break;
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parant) {
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available, so the layout is inflated, its
        // child views are looked up once and the holder is stored as the tag for later calls to
        // reuse.
        if (null == convertView) {
            convertView = View.inflate(context, R.layout.activity_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.coverImage = (SimpleDraweeView) convertView.findViewById(R.id.iv_cover);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_activity_title);
            viewHolder.stateText = (TextView) convertView.findViewById(R.id.tv_activity_state);
            viewHolder.authText = (TextView) convertView.findViewById(R.id.tv_activity_auth);
            viewHolder.descriptionText = (TextView) convertView.findViewById(R.id.tv_activity_description);
            viewHolder.startTimeText = (TextView) convertView.findViewById(R.id.tv_start_time);
            viewHolder.startWeekText = (TextView) convertView.findViewById(R.id.tv_start_week);
            viewHolder.addressText = (TextView) convertView.findViewById(R.id.tv_activity_address);
            viewHolder.topImage = (ImageView) convertView.findViewById(R.id.iv_top);
            viewHolder.appliedCountText = (TextView) convertView.findViewById(R.id.tv_applied_user_count);
            viewHolder.creatorNameText = (TextView) convertView.findViewById(R.id.tv_creator_name);
            viewHolder.sportTypeIcon = (SimpleDraweeView) convertView.findViewById(R.id.iv_sport_type);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ActivityInfo activity = activities.get(position);
        // Only the first picture is shown. With no pictures the image URI is set to null, so a
        // recycled row does not keep the previous activity's cover.
        if (activity.pictures.size() > 0) {
            AlbumPic picture = activity.pictures.get(0);
            String url = ImageUrl.cropImage(picture.imagesDomain, picture.picName, imageSize, imageSize);
            viewHolder.coverImage.setImageURI(Uri.parse(url));
        } else {
            viewHolder.coverImage.setImageURI((Uri) null);
        }
        viewHolder.titleText.setText(activity.title);
        // Each optional view gets an explicit visibility in both branches, because a recycled row
        // may still carry the visibility set for another item.
        if (StringUtils.isNotEmpty(activity.description)) {
            viewHolder.descriptionText.setVisibility(View.VISIBLE);
            viewHolder.descriptionText.setText(activity.description);
        } else {
            viewHolder.descriptionText.setVisibility(View.GONE);
        }
        viewHolder.startTimeText.setText(DateUtils.format2(activity.startDate, "MM月dd日 HH:mm"));
        viewHolder.startWeekText.setText(activity.startWeek);
        if (activity.coordinate != null) {
            viewHolder.addressText.setVisibility(View.VISIBLE);
            viewHolder.addressText.setText(activity.coordinate.address);
        } else {
            viewHolder.addressText.setVisibility(View.GONE);
        }
        // A team-published activity shows the team's name and any other shows the creator's
        // nickname, each after its own label prefix.
        if (activity.team == null) {
            viewHolder.creatorNameText.setText("发布者：" + activity.creator.nickName);
        } else {
            viewHolder.creatorNameText.setText("发布团队：" + activity.team.nameZh);
        }
        viewHolder.stateText.setText(activity.flowStateName);
        viewHolder.authText.setText(activity.applyAuth.name);
        // Concatenating with an empty string hands setText text rather than an int, which setText
        // would read as a string resource id.
        viewHolder.appliedCountText.setText(activity.appliedUserCount + "");
        // The badge background uses the same state ids as getItemViewType: 2, 4 and 5 each have a
        // drawable, and any other id sets nothing here.
        switch (activity.flowStateId) {
            case 2:
                viewHolder.stateText.setBackgroundResource(R.drawable.activity_state_tip_available);
                break;
            case 4:
                viewHolder.stateText.setBackgroundResource(R.drawable.activity_state_tip_going);
                break;
            case 5:
                viewHolder.stateText.setBackgroundResource(R.drawable.activity_state_tip_unavaliable);
            default:
                break;
        }
        // Access-rule ids 1 and 2 select their badge drawables; other ids set nothing.
        if (activity.applyAuth.id == 1) {
            viewHolder.authText.setBackgroundResource(R.drawable.activity_auth_tip_all);
        } else if (activity.applyAuth.id == 2) {
            viewHolder.authText.setBackgroundResource(R.drawable.activity_auth_tip_member);
        }
        if (activity.top) {
            viewHolder.topImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.topImage.setVisibility(View.GONE);
        }
        viewHolder.sportTypeIcon.setImageURI(Uri.parse(activity.sport.icon));
        return convertView;
    }

    /**
     * Holds the row's child views so that rebinding a recycled row skips repeated findViewById
     * lookups.
     */
    private static final class ViewHolder {

        public SimpleDraweeView coverImage;

        public TextView titleText;

        public TextView stateText;

        public TextView authText;

        public TextView descriptionText;

        public TextView startTimeText;

        public TextView startWeekText;

        public TextView addressText;

        public TextView appliedCountText;

        public ImageView topImage;

        public TextView creatorNameText;

        public SimpleDraweeView sportTypeIcon;

    }
}
