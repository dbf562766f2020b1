/*
 * Shows a full-screen popup with a grid of sports, each cell showing an icon loaded from its icon
 * URI and the sport's name. The grid's adapter reads the sports list passed to the constructor,
 * which is held by reference rather than copied. The item-click listener comes from
 * setItemClickListener, and its position argument matches an index into that list. A tap on the
 * background view dismisses the popup, while the content panel takes its own clicks.
 */
package cn.gartezo.app.common.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.model.Sport;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public final class SportChooserPopup {

	public PopupWindow popup;
	Context context;

	List<Sport> sports = new ArrayList<Sport>();
	private GridView sportGrid;

	public SportChooserPopup(Context context, List<Sport> sports) {
		this.context = context;
		// Replaces the empty default list; a null list throws once the adapter's getCount runs.
		this.sports = sports;
		View v = LayoutInflater.from(context).inflate(
				R.layout.general_choose_sport_menu, null);
		RelativeLayout rlBg = (RelativeLayout) v.findViewById(R.id.rl_menu_bg);
		LinearLayout llContent = (LinearLayout) v
				.findViewById(R.id.ll_menu_content);

		this.sportGrid = (GridView) v.findViewById(R.id.gv_all_sports);
		this.sportGrid.setAdapter(new SportGridAdapter());

		rlBg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SportChooserPopup.this.popup.dismiss();
			}
		});
		// Consume clicks on the content so they don't reach the dismissing background
		llContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}
		});

		// MATCH_PARENT in both directions, so the background fills the screen and
		// catches every outside tap.
		this.popup = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.popup.setAnimationStyle(R.style.pop_window_animation);
		this.popup.setBackgroundDrawable(new BitmapDrawable());

	}

	public final void show(View preView) {
		// Centred in the window of preView, with no offset.
		this.popup.showAtLocation(preView, Gravity.CENTER, 0, 0);
		// Focusable and outside-touchable are set after showing, so update() is needed to apply
		// them to the window already on screen.
		this.popup.setFocusable(true);
		this.popup.setOutsideTouchable(true);
		this.popup.update();
	}

	public final void setItemClickListener(
			AdapterView.OnItemClickListener listener) {
		this.sportGrid.setOnItemClickListener(listener);
	}

	private final class SportGridAdapter extends BaseAdapter {
		private SportGridAdapter() {
		}

		public final int getCount() {
			return SportChooserPopup.this.sports.size();
		}

		public final Object getItem(int position) {
			return SportChooserPopup.this.sports.get(position);
		}

		public final long getItemId(int position) {
			return position;
		}

		public final View getView(int position, View convertView,
				ViewGroup parent) {
			SportGridAdapter.SportViewHolder holder;
			// Inflates a cell only when none is recycled; the holder finds its views once and is
			// stored in the tag.
			if (convertView == null) {
				convertView = View.inflate(SportChooserPopup.this.context,
						R.layout.follow_sport_grid_item, null);

				holder = new SportViewHolder();
				holder.image = ((SimpleDraweeView) convertView
						.findViewById(R.id.siv_sport_icon));
				holder.name = ((TextView) convertView
						.findViewById(R.id.tv_sport_name));
				convertView.setTag(holder);
			} else {
				holder = (SportGridAdapter.SportViewHolder) convertView.getTag();
			}
			Sport sport = SportChooserPopup.this.sports.get(position);
			// Uri.parse throws on a null string, so each Sport needs a non-null icon.
			holder.image.setImageURI(Uri.parse(sport.icon));
			holder.name.setText(sport.sportName);
			return convertView;
		}

		final class SportViewHolder {
			SimpleDraweeView image = null;
			TextView name = null;
		}
	}

}
