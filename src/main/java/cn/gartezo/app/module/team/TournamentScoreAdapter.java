/*
 * Binds a list of matches to list rows that show both team names and scores, the match date,
 * weekday and time, and an optional location. Each row is inflated once. Its child views are
 * cached in a holder attached with setTag and refilled on every getView call, so every field must
 * be reset for each position.
 */
package cn.gartezo.app.module.team;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.model.Match;

import java.util.List;

public final class TournamentScoreAdapter extends BaseAdapter {

	private Context context;
	private List<Match> items;

	public TournamentScoreAdapter(Context context, List<Match> items) {
		this.context = context;
		this.items = items;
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
		// Ids are just positions, so they move when matches are added or removed.
		return position;
	}

	static final class ViewHolder {
		TextView homeTeam = null;
		TextView guestTeam = null;
		TextView homeScore = null;
		TextView guestScore = null;
		TextView tournamentDate = null;
		TextView tournamentWeek = null;
		TextView location = null;
		TextView tournamentTime = null;
		RelativeLayout locationPanel = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = View.inflate(context, R.layout.tournament_score_list_item, null);

			holder = new ViewHolder();
			holder.homeTeam = (TextView) convertView.findViewById(R.id.tv_home_team);
			holder.guestTeam = (TextView) convertView.findViewById(R.id.tv_guest_team);
			holder.homeScore = (TextView) convertView.findViewById(R.id.tv_home_score);
			holder.guestScore = (TextView) convertView.findViewById(R.id.tv_guest_score);
			holder.tournamentDate = (TextView) convertView.findViewById(R.id.tv_tournament_date);
			holder.tournamentWeek = (TextView) convertView.findViewById(R.id.tv_tournament_week);
			holder.tournamentTime = (TextView) convertView.findViewById(R.id.tv_tournament_time);
			holder.location = (TextView) convertView.findViewById(R.id.tv_location);
			holder.locationPanel = (RelativeLayout) convertView.findViewById(R.id.rl_location_panel);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Match item = items.get(position);

		holder.homeTeam.setText(item.homeTeam);
		holder.guestTeam.setText(item.guestTeam);
		// String concatenation makes the score a CharSequence, so setText shows the number instead
		// of looking it up as a resource id.
		holder.homeScore.setText(item.hostTeamScore + "");
		holder.guestScore.setText(item.guestTeamScore + "");

		// Date and clock time both come from tournamentTime with different patterns: a day-level
		// date here, and hours and minutes such as 19:30 below.
		holder.tournamentDate.setText(DateUtils.format2(item.tournamentTime, "yyyy年MM月dd日"));
		holder.tournamentWeek.setText(item.week);
		holder.tournamentTime.setText(DateUtils.format2(item.tournamentTime, "HH:mm"));

		// Both branches set visibility because a recycled row may come from a match whose location
		// panel was in the other state; an empty location hides the whole panel.
		if (StringUtils.isNotEmpty(item.location)) {
			holder.locationPanel.setVisibility(View.VISIBLE);
			holder.location.setText(item.location);
		} else {
			holder.locationPanel.setVisibility(View.GONE);
		}

		return convertView;
	}

}
