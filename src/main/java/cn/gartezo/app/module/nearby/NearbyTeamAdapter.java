/*
 * Binds a list of Team objects to rows of the nearby-team list. Row views are reused through a
 * holder kept in each row's tag, each row loads a square cropped avatar, and a tap opens
 * TeamActivity with that team's id. The list is held by reference, so its owner changes it in
 * place and then calls notifyDataSetChanged to redraw the rows.
 */
package cn.gartezo.app.module.nearby;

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

public class NearbyTeamAdapter extends BaseAdapter{

    /**
     * Avatar edge in pixels: 65 dp, converted once at construction and used as both the width and
     * the height of the cropped image URL.
     */
    private int avatarSize ;
	private Context context ;
	private List<Team> teams ;
	
	public NearbyTeamAdapter(Context context, List<Team> teams){
		this.context = context ;
		this.teams = teams ;
        avatarSize = LocalDisplay.dp2px(65.0F);
	}
	
	@Override
	public int getCount() {
		return teams.size();
	}

	@Override
	public Object getItem(int index) {
		return teams.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The row id is just the position, so ids do not stay with a team when the list changes.
		return index;
	}

	@Override  
    public View getView(int index, View convertView, ViewGroup parent) {  
		TeamViewHolder teamViewHolder ;
		
		// Only a fresh row inflates the layout and looks up its child views. A recycled row gets
		// its holder back from the tag set below, so each row pays the findViewById cost once.
		if(convertView == null){
			convertView = View.inflate(context, R.layout.nearby_team_list_item, null);
			teamViewHolder = new TeamViewHolder();
            teamViewHolder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.iv_team_avatar);
			teamViewHolder.name = (TextView) convertView.findViewById(R.id.tv_team_name);
			teamViewHolder.memberCount = (TextView) convertView.findViewById(R.id.tv_team_member_num);
			teamViewHolder.activityCount = (TextView) convertView.findViewById(R.id.tv_team_activity_num);
			teamViewHolder.sportType = (TextView) convertView.findViewById(R.id.tv_team_sport_type);
			teamViewHolder.location = (TextView) convertView.findViewById(R.id.tv_team_location);
			convertView.setTag(teamViewHolder);
		}else{
			teamViewHolder = (TeamViewHolder) convertView.getTag();
		}
		
		final Team team = teams.get(index);

        String thumbUrl = ImageUrl.cropImage(team.avatar.imagesDomain, team.avatar.picName, avatarSize, avatarSize);
		teamViewHolder.avatar.setImageURI(Uri.parse(thumbUrl));
        teamViewHolder.name.setText(team.nameZh);
		teamViewHolder.memberCount.setText(team.memberCount+"");
		teamViewHolder.memberCount.setText(team.memberCount+"");
		teamViewHolder.activityCount.setText(team.activityCount+"");
		teamViewHolder.sportType.setText(team.sportName);
		teamViewHolder.location.setText(team.distance);
		
    	// The listener is set on every bind, not only at inflation, because a recycled row must
    	// open the team it shows now and not the one captured when the row was first bound.
    	convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, TeamActivity.class);
				// NEW_TASK lets startActivity work when the context passed in is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("teamId", team.teamId);
				context.startActivity(intent);
			}
		});

  
        return convertView;  
    }  
	  
	/**
	 * Child views of one row, stored as that row's tag so getView can rebind without looking them
	 * up again.
	 */
	static final class TeamViewHolder{  
	    SimpleDraweeView avatar = null;
	    TextView name = null;
	    TextView memberCount = null;
	    TextView activityCount = null;
	    TextView sportType = null;
	    TextView location = null;
	}
}
