/*
 * Binds a list of Match objects to ListView rows. Each row shows the home and guest teams, the
 * location, the formatted tournament time with the week, and a tag image chosen by the expiration
 * flag. getView reuses recycled rows through a ViewHolder stored in the row's tag, so the views
 * are looked up once for each inflated row. The click callback is read from the listener field on
 * every getView call, so it only takes effect for rows bound after it is set.
 */
package cn.gartezo.app.module.team;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.model.Match;

import java.util.List;

@SuppressWarnings("ALL")
public final class FootballActivityAdapter extends BaseAdapter {
    /**
     * Package-private and not set by the constructor, so code in this package assigns it directly.
     * Rows bound while it is null get no click handler from getView.
     */
    ActivityClickListener listener;
    Context context;
    List<Match> items;

    public interface ActivityClickListener {
        void onItemClick(Match activity);
    }

    // Constructor
    FootballActivityAdapter(Context context, List<Match> items) {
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
        // The position doubles as the id, so an id follows the slot and not the match when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is available, so a row is inflated and its
        // child views are cached once in a new holder.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.football_activity_item, null);

            holder = new ViewHolder();
            holder.homeTeamView = (TextView) convertView.findViewById(R.id.tv_home_team);
            holder.guestTeamView = (TextView) convertView.findViewById(R.id.tv_guest_team);
            holder.locationView = (TextView) convertView.findViewById(R.id.tv_location);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_tournament_time);
            holder.tagImage = (ImageView) convertView.findViewById(R.id.iv_tag);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Declared final so the anonymous click listener below can capture the match for this
        // position.
        final Match match = items.get(position);
        holder.homeTeamView.setText(match.homeTeam);
        holder.guestTeamView.setText(match.guestTeam);
        holder.locationView.setText(match.location);
        // The tournament time goes through DateUtils.format2 with the given month, day, hour and
        // minute pattern, followed by a space and the week string.
        holder.timeView.setText(DateUtils.format2(match.tournamentTime, "MM月dd日 HH:mm") + " " + match.week);

        // An image is set in both branches because a recycled row would otherwise keep the tag of
        // the match it showed before.
        if (match.expiration) {
            holder.tagImage.setImageResource(R.drawable.ic_activity_overdue);
        } else {
            holder.tagImage.setImageResource(R.drawable.ic_activity_available);
        }

        if (listener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(match);
                }
            });
        }

        return convertView;
    }

    // ViewHolder
    static final class ViewHolder {
        ImageView tagImage = null;
        TextView homeTeamView = null;
        TextView guestTeamView = null;
        TextView locationView = null;
        TextView timeView = null;
    }
}
