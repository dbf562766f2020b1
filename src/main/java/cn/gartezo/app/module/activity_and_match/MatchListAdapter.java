/*
 * Binds a list of match records to list rows, reusing inflated rows through a holder attached as
 * each view's tag. Each bind fills in the name, state, sign-up and match date ranges, the pin tag,
 * the sign-up label, the follow icon and the cover. Clicks on the follow button, the sign-up
 * button or the whole row are forwarded with the row's match to whichever public listener field
 * the caller has set. The adapter never changes a match's follow state itself; it only plays the
 * follow animation and reports the tap.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.MatchInfo;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 赛事列表适配器
 */
public final class MatchListAdapter extends BaseAdapter {

    /**
     * Held by reference, so the caller must call notifyDataSetChanged after changing the list.
     */
    private List<MatchInfo> items;
    private Context context;
    private AnimationSet followAnimation;
    private int itemWidth;
    private int itemHeight;

    public OnSignUpClickListener signUpListener;
    public OnFollowClickListener followListener;
    public OnItemClickListener itemClickListener;

    public MatchListAdapter(Context context, List<MatchInfo> items) {

        this.context = context;
        this.items = items;

        itemWidth = in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS;
        // Covers are full screen width at a 3.2:1 ratio. For example, a width of 1080 px gives 337
        // px after the int cast drops the .5.
        itemHeight = (int) (in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 3.2);

        Animation alphaAnim = new AlphaAnimation(0.2f, 1.0f);
        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        alphaAnim.setInterpolator(interpolator);
        // Scales from 2x down to normal size around the view's center while fading in. The set's
        // 500 ms duration applies to both parts.
        Animation scaleAnim = new ScaleAnimation(2, 1, 2, 1, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        followAnimation = new AnimationSet(true);
        followAnimation.addAnimation(alphaAnim);
        followAnimation.addAnimation(scaleAnim);
        followAnimation.setDuration(500);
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
        // Position serves as the ID, so IDs are not stable when the list is reordered.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.match_list_item, null);

            holder = new MatchListAdapter.ViewHolder();

            holder.forceTopView = (ImageView) convertView.findViewById(R.id.iv_force_top);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_match_name);
            holder.stateView = (TextView) convertView.findViewById(R.id.tv_match_state);
            holder.followButton = (ImageButton) convertView.findViewById(R.id.ibtn_follow_unfollow);
            holder.applyTimeView = (TextView) convertView.findViewById(R.id.tv_apply_time);
            holder.matchTimeView = (TextView) convertView.findViewById(R.id.tv_match_time);
            holder.signUpButton = (TextView) convertView.findViewById(R.id.tv_btn_sign_up);
            holder.coverView = (SimpleDraweeView) convertView.findViewById(R.id.iv_cover);

            // The cover size is fixed when a row is inflated and matches the size requested from
            // the image cropper below.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            holder.coverView.setLayoutParams(params);

            convertView.setTag(holder);
        }
        else {
            holder = (MatchListAdapter.ViewHolder) convertView.getTag();
        }

        // Captured as final so that the click listeners below act on this row's current match,
        // even after the row view is recycled.
        final MatchInfo item = items.get(position);

        holder.nameView.setText(item.nameZh);
        holder.stateView.setText(item.flowStateName);
        holder.applyTimeView.setText(DateUtils.format2(item.applyStartDate, "MM月dd日 HH:mm") + " - " + DateUtils.format2(item.applyEndDate, "MM月dd日 HH:mm"));
        holder.matchTimeView.setText(DateUtils.format2(item.startDate, "MM月dd日 HH:mm") + " - " + DateUtils.format2(item.endDate, "MM月dd日 HH:mm"));

        //显示置顶标签
        if (item.isTop) {
            holder.forceTopView.setVisibility(View.VISIBLE);
        }
        else {
            holder.forceTopView.setVisibility(View.GONE);
        }

        //报名按钮的显示文字
        if (!item.requestUserIsApplied) { //请求用户未报名

            // Unapplied users get "报名" in states 1 and 2 and "报名详情" in states 3 to 5. Any other
            // state ID leaves the text untouched.
            switch (item.flowStateId) {
                case 1:
                case 2:

                    holder.signUpButton.setText("报名");
                    break;

                case 3:
                case 4:
                case 5:

                    holder.signUpButton.setText("报名详情");
                    break;
            }
        }
        else { //请求用户已经报名

            holder.signUpButton.setText("报名详情");
        }

        if (item.requestUserIsFollower) {
            //设置关注/取消关注按钮为“已关注”状态
            holder.followButton.setImageResource(R.drawable.ic_heart_red);
        }
        else {
            //设置关注/取消关注按钮为“未关注”状态
            holder.followButton.setImageResource(R.drawable.ic_heart);
        }

        if (item.cover != null) {

            //设置封面图片地址
            holder.coverView.setImageURI(Uri.parse(ImageUrl.cropImage(item.cover.imagesDomain, item.cover.picName, itemWidth, itemHeight)));
        }
        else {
            // Clears the image so a recycled row does not keep the previous match's cover.
            holder.coverView.setImageURI((Uri) null);
        }


        //如果是关注/取消关注按钮
        holder.followButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The animation plays only on the follow action, not when unfollowing. The
                // listener is called in both cases.
                if (!item.requestUserIsFollower) {
                    v.startAnimation(followAnimation);
                }

                if (followListener != null) {

                    followListener.onFollowClick(item);
                }
            }
        });

        //如果是报名按钮
        holder.signUpButton.setVisibility(View.VISIBLE);
        holder.signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (signUpListener != null) {

                    signUpListener.onSignUpClick(item);
                }
            }
        });


        //整体item点击事件
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item);
                }
            }
        });

        return convertView;
    }

    /**
     * Caches the row's child views so that findViewById runs only once per inflated row.
     */
    static final class ViewHolder {

        TextView nameView = null;
        SimpleDraweeView coverView = null;
        TextView stateView = null;
        ImageButton followButton = null;
        TextView applyTimeView = null;
        TextView matchTimeView = null;
        TextView signUpButton = null;
        ImageView forceTopView = null;
    }

    public interface OnSignUpClickListener {

        void onSignUpClick(MatchInfo data);
    }

    public interface OnFollowClickListener {

        void onFollowClick(MatchInfo data);
    }

    public interface OnItemClickListener {

        void onItemClick(MatchInfo data);
    }
}
