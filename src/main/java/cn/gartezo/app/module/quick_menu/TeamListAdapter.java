/*
 * Binds each Team of a list shared with its owner to a row with a cropped avatar, name, member and
 * activity counts and sport, and opens that team's page when the row is tapped. The list is not
 * copied, so the owner's changes appear after notifyDataSetChanged. getView reuses recycled rows
 * through a view holder kept in each row's tag.
 */
package cn.gartezo.app.module.quick_menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.Team;
import cn.gartezo.app.module.team.TeamActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

import java.util.List;

public final class TeamListAdapter extends BaseAdapter {

    private Context context;
    private List<Team> teams;
    /**
     * Avatar edge in pixels, computed once from 60 dp and used for both crop dimensions.
     */
    private int avatarSize;

    public TeamListAdapter(Context context, List<Team> teams) {
        this.context = context;
        this.teams = teams;
        this.avatarSize = LocalDisplay.dp2px(60);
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
        // Position doubles as the id, so ids change when rows are added or removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TeamViewHolder viewHolder;

        // A row is inflated and its child views are looked up only once; recycled rows get their
        // holder back from the tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.search_team_list_item, null);
            viewHolder = new TeamViewHolder();
            viewHolder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.iv_team_avatar);
            viewHolder.name = (TextView) convertView.findViewById(R.id.tv_team_name);
            viewHolder.memberNum = (TextView) convertView.findViewById(R.id.tv_team_member_num);
            viewHolder.activityNum = (TextView) convertView.findViewById(R.id.tv_team_activity_num);
            viewHolder.sportType = (TextView) convertView.findViewById(R.id.tv_team_sport_type);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TeamViewHolder) convertView.getTag();
        }

        final Team team = teams.get(position);
        // Requests a square crop of avatarSize by avatarSize pixels.
        String url = ImageUrl.cropImage(team.avatar.imagesDomain, team.avatar.picName, avatarSize, avatarSize);
        viewHolder.avatar.setImageURI(Uri.parse(url));
        viewHolder.name.setText(team.nameZh);
        // Concatenation turns the count into a String, so setText cannot take it as a resource id.
        viewHolder.memberNum.setText(team.memberCount + "");
        viewHolder.activityNum.setText(team.activityCount + "");
        viewHolder.sportType.setText(team.sportName);
        // Set on every bind because a recycled row would otherwise keep opening the previous team.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TeamActivity.class);
                // Lets the start succeed when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("teamId", team.teamId);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Caches a row's child views so reuse skips findViewById.
     */
    static final class TeamViewHolder {
        SimpleDraweeView avatar = null;
        TextView name = null;
        TextView memberNum = null;
        TextView activityNum = null;
        TextView sportType = null;

        TeamViewHolder() {
        }

    }

}
