/*
 * Binds AlbumPublisher entries into ranking rows, reusing recycled rows through a holder kept in
 * the row's tag. Each bind applies the rank-based styling to the index and picture-count texts,
 * loads the avatar at a fixed square size, and fills nickname, gender, description and picture
 * count. When a birthday is present the row also shows an age in whole years, worked out from
 * today's calendar date against the birth date; otherwise the age view is hidden.
 */
package cn.gartezo.app.module.image;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.AlbumPublisher;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Same rank styling as the praise ranking, plus gender, age and description for AlbumPublisher
 * entries.
 */
public final class AlbumPublisherRankingAdapter extends BaseAdapter {
	private Context context;
	private List<AlbumPublisher> publishers = new ArrayList<>();
	private int imageSize;

	public AlbumPublisherRankingAdapter(Context context, List<AlbumPublisher> list) {
		this.context = context;
		// The list is kept by reference, so the owner adds rows to it and then calls
		// notifyDataSetChanged.
		this.publishers = list;
		// Square avatar edge, used for both width and height in the resize request.
		this.imageSize = in.srain.cube.util.LocalDisplay.designedDP2px(55.0F);
	}

	public final int getCount() {
		return this.publishers.size();
	}

	public final Object getItem(int i) {
		return this.publishers.get(i);
	}

	public final long getItemId(int i) {
		return (long) i;
	}

	public final View getView(int i, View convertView, ViewGroup parent) {
		AlbumPublisherRankingViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent; the holder caches the eight child views for reuse.
			convertView = View.inflate(this.context, R.layout.album_publisher_ranking_item, (ViewGroup) null);
			holder = new AlbumPublisherRankingViewHolder();
			holder.indexText = (TextView) convertView.findViewById(R.id.tv_index);
			holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.sdv_avatar);
			holder.nicknameText = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.genderText = (TextView) convertView.findViewById(R.id.tv_gender);
			holder.ageText = (TextView) convertView.findViewById(R.id.tv_age);
			holder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);
			holder.picCountText = (TextView) convertView.findViewById(R.id.tv_pic_count);
			holder.rankBackground = (FrameLayout) convertView.findViewById(R.id.fl_rank);
			convertView.setTag(holder);
		} else {
			holder = (AlbumPublisherRankingAdapter.AlbumPublisherRankingViewHolder) convertView.getTag();
		}

		AlbumPublisher item = this.publishers.get(i);
		holder.indexText.setText(item.index + "");
		// Ranks 4 to 99 are tested first, then 100 and above, then 1, 2 and 3 singly; a rank of 0
		// or below matches none and keeps the recycled row's previous colours.
		if (item.index > 3 && item.index < 100) {
			holder.rankBackground.setBackgroundResource(R.drawable.bg_rank_other);
			holder.picCountText.setTextColor(Color.parseColor("#bfbfbf"));
			holder.indexText.setTextColor(-1);
		} else if (item.index >= 100) {
			holder.rankBackground.setBackgroundResource(R.color.all_transparent);
			holder.picCountText.setTextColor(Color.parseColor("#bfbfbf"));
			holder.indexText.setTextColor(Color.parseColor("#bfbfbf"));
		} else if (item.index == 1) {
			holder.rankBackground.setBackgroundResource(R.drawable.bg_rank_one);
			holder.picCountText.setTextColor(Color.parseColor("#F03636"));
			holder.indexText.setTextColor(-1);
		} else if (item.index == 2) {
			holder.rankBackground.setBackgroundResource(R.drawable.bg_rank_two);
			holder.picCountText.setTextColor(Color.parseColor("#FC8902"));
			holder.indexText.setTextColor(-1);
		} else if (item.index == 3) {
			holder.rankBackground.setBackgroundResource(R.drawable.bg_rank_three);
			holder.picCountText.setTextColor(Color.parseColor("#FCD002"));
			holder.indexText.setTextColor(-1);
		}

		holder.avatarView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(item.avatarUrl, this.imageSize, this.imageSize, 100)));
		holder.nicknameText.setText(item.nickName);
		// Gender 0 shows 男 and any other value shows 女.
		holder.genderText.setText(item.gender == 0 ? "男" : "女");
		// Visibility is set on both paths because the row may be recycled from one in the other
		// state.
		if (item.birthday != null) {
			holder.ageText.setVisibility(View.VISIBLE);
			TextView ageView = holder.ageText;
			StringBuilder builder = new StringBuilder();
			Date birthDate = item.birthday;
			// Calendar.getInstance starts at the current moment in the default time zone.
			Calendar calendar = Calendar.getInstance();
			if (calendar.before(birthDate)) {
				throw new IllegalArgumentException("The birthDay is before Now.It\'s unbelievable!");
			}

			// Today's values must be read before setTime overwrites the calendar with the birth
			// date.
			int nowYear = calendar.get(Calendar.YEAR);
			int nowMonth = calendar.get(Calendar.MONTH);
			int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
			calendar.setTime(birthDate);
			int birthYear = calendar.get(Calendar.YEAR);
			int birthMonth = calendar.get(Calendar.MONTH);
			int birthDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			// Raw difference of calendar years, corrected below when this year's birthday has not
			// yet come.
			int age = nowYear - birthYear;
			StringBuilder ageBuilder;
			// one year less while this year's birthday is still ahead
			if (nowMonth <= birthMonth && (nowMonth != birthMonth || nowDay < birthDayOfMonth)) {
				// Months are zero-based but only compared. With birth month 4 day 20 and today
				// month 4 day 10, the day test holds and a difference of 30 shows 29; today in
				// month 2 also gives 29, while today in month 6, or on day 20 itself, gives 30.
				ageBuilder = builder.append(age - 1);
			} else {
				ageBuilder = builder.append(age);
			}

			ageView.setText(ageBuilder.toString());
		} else {
			holder.ageText.setVisibility(View.GONE);
		}

		holder.descriptionText.setText(item.description);
		holder.picCountText.setText(item.picCount + "");
		return convertView;
	}

	private static final class AlbumPublisherRankingViewHolder {
		TextView indexText;
		SimpleDraweeView avatarView;
		TextView nicknameText;
		TextView genderText;
		TextView ageText;
		TextView descriptionText;
		TextView picCountText;
		FrameLayout rankBackground;
	}
}
