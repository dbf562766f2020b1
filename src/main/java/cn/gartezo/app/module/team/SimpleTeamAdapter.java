/*
 * Lists team names with a check mark on the single row whose position equals selectedIndex,
 * recycling rows through a ViewHolder kept in the view tag.
 */
package cn.gartezo.app.module.team;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.model.Team;

import java.util.List;

@SuppressWarnings("ALL")
public final class SimpleTeamAdapter extends BaseAdapter {
    /**
     * Starts at 0, so the first row is checked by default. A new value shows once rows are
     * rebound, for example after notifyDataSetChanged. A negative or out-of-range value checks no
     * row.
     */
    public int selectedIndex = 0;
    private List<Team> teams;
    private Context context;

    // Constructor
    public SimpleTeamAdapter(Context context, List<Team> teams) {
        this.context = context;
        this.teams = teams;
    }

    @Override
    public int getCount() {
        return teams.size();
    }

    @Override
    public Object getItem(int position) {
        return teams.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow row slots, not teams.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.simple_team_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_team_name);
            holder.checkView = (ImageView) convertView.findViewById(R.id.iv_choose);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Team team = teams.get(position);

        holder.nameView.setText(team.nameZh);

        // Visibility is set in both branches so a recycled row does not keep a stale check.
        // INVISIBLE keeps the icon's space, so names stay aligned.
        if (position == selectedIndex) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    // ViewHolder
    static final class ViewHolder {
        TextView nameView = null;
        ImageView checkView = null;
    }
}
