/*
 * Binds a list of Sport items to grid cells that each show an icon and a name. Views are recycled
 * through a ViewHolder kept in the view's tag. A followed sport shows its icon and any other sport
 * shows its defaultIcon. Tapping a cell hands that cell's Sport to sportListener.
 */
package cn.gartezo.app.module.user;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.model.Sport;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public final class FollowSportAdapter extends BaseAdapter {

	private Context context;
	private List<Sport> sports;
	/**
	 * Package-visible click callback. Taps are ignored while it is null.
	 */
	OnSportClickListener sportListener;

	public interface OnSportClickListener {

		void onSportClick(Sport sport);
	}

	public FollowSportAdapter(Context _context, List<Sport> _sports) {
		context = _context;
		sports = _sports;
	}

	@Override
	public final int getCount() {
		return sports.size();
	}

	@Override
	public final Object getItem(int position) {
		return sports.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// Ids are simply list positions, so an id is only meaningful against the current list
		// contents.
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {

		// A fresh cell is inflated and its child views are looked up once, then cached in the tag.
		// A recycled convertView reuses the holder and skips findViewById.
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.follow_sport_grid_item, null);
			viewHolder = new ViewHolder();
			viewHolder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.siv_sport_icon);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_sport_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The sport is final so the listener created below captures this row's item. The listener
		// is replaced on every bind, so a recycled cell never reports the sport it showed before.
		final Sport sport = sports.get(position);
		viewHolder.iconView.setImageURI(sport.followed ? Uri.parse(sport.icon) : Uri
				.parse(sport.defaultIcon));
		viewHolder.nameView.setText(sport.sportName);

		// 设置项目的点击事件
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sportListener != null) {
					sportListener.onSportClick(sport);
				}
			}
		});
		return convertView;
	}

	static final class ViewHolder {
		SimpleDraweeView iconView = null;
		TextView nameView = null;
	}
}
