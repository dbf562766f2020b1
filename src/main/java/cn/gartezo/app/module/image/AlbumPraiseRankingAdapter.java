/*
 * Binds a list of PicInfo entries into ranking rows, each showing the entry's rank, avatar,
 * nickname and praise count, with background and text colours chosen by rank. getView reuses
 * recycled rows through a view holder kept in the row's tag and reads the entry at the position
 * from the shared list. It also wires two click actions: the avatar opens AlbumImageBrowseActivity
 * on that single picture, and the nickname opens UserPageActivity for the entry's creator.
 */
package cn.gartezo.app.module.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.PicInfo;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public final class AlbumPraiseRankingAdapter extends BaseAdapter {
	private Context context;
	private List<PicInfo> items = new ArrayList<>();
	private int imageSize;

	public AlbumPraiseRankingAdapter(Context context, List<PicInfo> list) {
		this.context = context;
		// The caller's list is kept by reference, not copied, so rows change only after the owner
		// edits that list and calls notifyDataSetChanged.
		this.items = list;
		// Computed once here and used as both width and height of the resized avatar request, at
		// quality 100.
		this.imageSize = in.srain.cube.util.LocalDisplay.designedDP2px(80.0F);
	}

	public final int getCount() {
		return this.items.size();
	}

	public final Object getItem(int position) {
		return this.items.get(position);
	}

	public final long getItemId(int position) {
		return (long) position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		AlbumPraiseRankingAdapter.AlbumPraiseRankingViewHolder holder;
		if (convertView == null) {
			// Inflated with no parent; the holder below caches the five child views so later binds
			// of a recycled row skip findViewById.
			convertView = View.inflate(this.context, R.layout.album_prasie_ranking_item, (ViewGroup) null);
			holder = new AlbumPraiseRankingAdapter.AlbumPraiseRankingViewHolder();
			holder.indexText = (TextView) convertView.findViewById(R.id.tv_index);
			holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.sdv_avatar);
			holder.nicknameText = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.praiseCountText = (TextView) convertView.findViewById(R.id.tv_praise_count);
			holder.rankBackground = (FrameLayout) convertView.findViewById(R.id.fl_rank);
			convertView.setTag(holder);
		} else {
			holder = (AlbumPraiseRankingAdapter.AlbumPraiseRankingViewHolder) convertView.getTag();
		}

		final PicInfo item = this.items.get(position);
		holder.indexText.setText(item.index + "");
		// Branch order matters: ranks 4 to 99 share one style, 100 and above get a transparent
		// background with grey index text, and only then are 1, 2 and 3 styled one by one; for
		// example rank 150 fails the first test and takes the second. A rank of 0 or below matches
		// no branch and keeps the styling the row last had.
		if (item.index > 3 && item.index < 100) {
			holder.rankBackground.setBackgroundResource(R.drawable.bg_rank_other);
			holder.praiseCountText.setTextColor(Color.parseColor("#bfbfbf"));
			// -1 is the int for opaque white (0xFFFFFFFF).
			holder.indexText.setTextColor(-1);
		} else if (item.index >= 100) {
			holder.rankBackground.setBackgroundResource(R.color.all_transparent);
			holder.praiseCountText.setTextColor(Color.parseColor("#bfbfbf"));
			holder.indexText.setTextColor(Color.parseColor("#bfbfbf"));
		} else if (item.index == 1) {
			holder.rankBackground.setBackgroundResource(R.drawable.bg_rank_one);
			holder.praiseCountText.setTextColor(Color.parseColor("#F03636"));
			holder.indexText.setTextColor(-1);
		} else if (item.index == 2) {
			holder.rankBackground.setBackgroundResource(R.drawable.bg_rank_two);
			holder.praiseCountText.setTextColor(Color.parseColor("#FC8902"));
			holder.indexText.setTextColor(-1);
		} else if (item.index == 3) {
			holder.rankBackground.setBackgroundResource(R.drawable.bg_rank_three);
			holder.praiseCountText.setTextColor(Color.parseColor("#FCD002"));
			holder.indexText.setTextColor(-1);
		}

		holder.avatarView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(item.picName, this.imageSize, this.imageSize, 100)));
		holder.nicknameText.setText(item.nickName);
		holder.praiseCountText.setText(item.mpc + "");
		// Listeners are set on every bind and replace the previous ones, so a recycled row opens
		// the entry now at this position through the captured item.
		holder.avatarView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				ArrayList images = new ArrayList();
				images.add(item.picName);
				Intent intent = new Intent(AlbumPraiseRankingAdapter.this.context, AlbumImageBrowseActivity.class);
				intent.putExtra("extra_images", images);
				intent.putExtra("extra_index", 0);
				AlbumPraiseRankingAdapter.this.context.startActivity(intent);
			}
		});
		holder.nicknameText.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				Intent intent = new Intent(AlbumPraiseRankingAdapter.this.context, UserPageActivity.class);
				intent.putExtra("userId", item.creator);
				AlbumPraiseRankingAdapter.this.context.startActivity(intent);
			}
		});
		return convertView;
	}

	private static final class AlbumPraiseRankingViewHolder {
		TextView indexText;
		SimpleDraweeView avatarView;
		TextView nicknameText;
		TextView praiseCountText;
		FrameLayout rankBackground;
	}
}
