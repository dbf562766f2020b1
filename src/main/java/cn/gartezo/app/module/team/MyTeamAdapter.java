/*
 * Renders Team rows with an avatar loaded from a cropped image URL, the name, the member and
 * activity counts, the sport name, and a coloured category tag picked from pendingCount. Rows are
 * recycled through a ViewHolder kept in the view tag. Every row gets a click handler that reads
 * listener only when clicked, so a listener assigned after binding still receives clicks.
 */
package cn.gartezo.app.module.team;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.Team;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

@SuppressWarnings("ALL")
public final class MyTeamAdapter extends BaseAdapter {
    /**
     * Assigned directly by MyTeamFragment after construction. While it is null, clicks on rows do
     * nothing.
     */
    TeamClickListener listener;

    public interface TeamClickListener {
        void onTeamClick(Team team);
    }

    /**
     * The list is stored by reference. MyTeamFragment passes its allTeams list, refills it in
     * place, and then calls notifyDataSetChanged.
     */
    private List<Team> teams;
    private Context context;

    // Constructor
    public MyTeamAdapter(Context context, List<Team> teams) {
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
        // The position is used as the id, so ids are tied to row slots and not to teams.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.my_team_list_item, null);
            holder = new ViewHolder();
            holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.iv_team_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_team_name);
            holder.memberNumView = (TextView) convertView.findViewById(R.id.tv_team_member_num);
            holder.activityNumView = (TextView) convertView.findViewById(R.id.tv_team_activity_num);
            holder.sportTypeView = (TextView) convertView.findViewById(R.id.tv_team_sport_type);
            holder.tagView = (TextView) convertView.findViewById(R.id.tv_type);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Team team = teams.get(position);

        // ImageUrl.cropImage builds the avatar URL from the image domain and picture name, with a
        // 60 dp square converted to pixels. team.avatar is dereferenced, so it must be non-null.
        holder.avatarView.setImageURI(Uri.parse(ImageUrl.cropImage(team.avatar.imagesDomain, team.avatar.picName,
                in.srain.cube.util.LocalDisplay.dp2px(60.0F), in.srain.cube.util.LocalDisplay.dp2px(60.0F))));
        holder.nameView.setText(team.nameZh);
        // Appending "" turns the int counts into strings. An int passed directly to setText would
        // be read as a string resource id.
        holder.memberNumView.setText(team.memberCount + "");
        holder.activityNumView.setText(team.activityCount + "");
        holder.sportTypeView.setText(team.sportName);

        // MyTeamFragment sets 1 for created, 2 for joined and 3 for followed teams. Any other
        // value changes neither the text nor the background, so the row keeps whatever tag it last
        // showed.
        switch (team.pendingCount) {
            case 1:
                holder.tagView.setText("创建的");
                holder.tagView.setBackgroundResource(R.drawable.bg_team_tag_right_create);
                break;
            case 2:
                holder.tagView.setText("加入的");
                holder.tagView.setBackgroundResource(R.drawable.bg_team_tag_right_join);
                break;
            case 3:
                holder.tagView.setText("关注的");
                holder.tagView.setBackgroundResource(R.drawable.bg_team_tag_right_follow);
                break;
        }

        // The handler is replaced on every bind, so a recycled row always reports the team it
        // currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTeamClick(team);
                }
            }
        });

        return convertView;
    }

    // ViewHolder
    static final class ViewHolder {
        SimpleDraweeView avatarView = null;
        TextView nameView = null;
        TextView memberNumView = null;
        TextView activityNumView = null;
        TextView sportTypeView = null;
        TextView tagView = null;
    }
}
