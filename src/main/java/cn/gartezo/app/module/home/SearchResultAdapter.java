/*
 * Binds each Moment to a card of home_recommend_match_like_grid_item, showing the cover, title,
 * time, location, view count, sport name, an optional state label and a favor icon. The card size
 * is computed once in the constructor, and it is applied to the cover panel and the image only
 * when a row is inflated, so recycled rows keep it. Tapping the favor icon while logged out opens
 * the login page and changes nothing. When logged in, the tap flips moment.favored in the shared
 * list, redraws the list, and gives the new state and the matching URL to flagClickListener, which
 * makes the call. The adapter makes no request itself.
 */
package cn.gartezo.app.module.home;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.Moment;

import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

import java.util.List;

/**
 * 赛事活动搜索结果的适配器：两列的卡片，与首页推荐的赛事卡片同样的样子。Keeps the caller's
 * list by reference.
 */
public final class SearchResultAdapter extends BaseAdapter {
	
	public interface OnFlagClickListener {
		/**
		 * showing is the new favor state; str is the URL to call for it (favor or cancel).
		 */
		void onFlagClick(boolean showing, String str);
	}
	
	/**
	 * Public and may stay null; a favor tap then only flips the card's local state.
	 */
	public OnFlagClickListener flagClickListener;
	
	private Context context;
	private List<Moment> moments;
	/**
	 * Two columns within the grid's 8 dp padding and spacing; the height follows the home cards'
	 * width / 2.1 rule.
	 */
	private int itemWidth;
	private int itemHeight;
	
	public SearchResultAdapter(Context context, List<Moment> moments) {
		this.context = context;
		this.moments = moments;
		// Integer division rounds down. For example, on a 1080 px wide screen where dp2px(24) is
		// 72, the width is (1080 − 72) / 2 = 504 and the height is (int)(504 / 2.1f) = 240.
		itemWidth = (LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(24)) / 2;
		itemHeight = (int) (itemWidth / 2.1f);
	}
	
	@Override
	public int getCount() {
		return moments.size();
	}
	
	@Override
	public Object getItem(int position) {
		return moments.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.home_recommend_match_like_grid_item, null);
			holder = new ViewHolder();
			holder.coverPanel = (RelativeLayout) convertView.findViewById(R.id.rl_cover_panel);
			holder.coverView = (SimpleDraweeView) convertView.findViewById(R.id.sdv_cover);
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
			holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
			holder.locationView = (TextView) convertView.findViewById(R.id.tv_location);
			holder.viewCountView = (TextView) convertView.findViewById(R.id.tv_view_count);
			holder.stateView = (TextView) convertView.findViewById(R.id.tv_state);
			holder.sportTypeView = (TextView) convertView.findViewById(R.id.tv_sport_type);
			holder.favorButton = (ImageView) convertView.findViewById(R.id.iv_btn_favor);
			// The size is set only here, so it is not reapplied on rebinds. The resize call for
			// the cover image further down uses the same itemWidth and itemHeight.
			holder.coverPanel.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
			holder.coverView.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Final so that the click listener holds this row's Moment. A new listener is set on every
		// bind, so a recycled view never acts on the item it showed before.
		final Moment moment = moments.get(position);
		holder.coverView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(moment.imageUrl, itemWidth, itemHeight, 100)));
		holder.titleView.setText(moment.title);
		holder.timeView.setText(moment.time);
		holder.locationView.setText(moment.location);
		holder.viewCountView.setText(moment.viewCount + "");
		holder.sportTypeView.setText(moment.sportName);
		// Visibility is set in both branches, so a recycled card never keeps an earlier moment's
		// label.
		if (StringUtils.isNotEmpty(moment.state)) {
			holder.stateView.setVisibility(View.VISIBLE);
			holder.stateView.setText(moment.state);
		} else {
			holder.stateView.setVisibility(View.GONE);
		}
		// The icon is chosen on every bind from moment.favored, which is why notifyDataSetChanged
		// after a tap is enough to redraw it.
		holder.favorButton.setImageResource(moment.favored ? R.drawable.ic_home_favor_highlight : R.drawable.ic_home_favor);
		holder.favorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns before favored is touched, so a logged-out tap changes no state and does
				// not reach the listener.
				if (!MyApplication.getInstance().loggedIn) {
					IntentFactory.openLogin(context);
					return;
				}
				// The card turns to its new state at once; the listener calls the URL of that
				// state (the favor URL, or the cancel URL for a card already favored).
				String url = moment.favored ? moment.cancelFavorUrl : moment.favorUrl;
				moment.favored = !moment.favored;
				// Rebinds the visible rows, so the tapped card's icon follows the flipped value.
				notifyDataSetChanged();
				if (flagClickListener != null) {
					flagClickListener.onFlagClick(moment.favored, url);
				}
			}
		});
		return convertView;
	}
	
	private static final class ViewHolder {
		RelativeLayout coverPanel;
		SimpleDraweeView coverView;
		TextView titleView;
		TextView timeView;
		TextView locationView;
		TextView viewCountView;
		TextView stateView;
		TextView sportTypeView;
		ImageView favorButton;
	}
}
