/*
 * Fills one list row for each TeamBrief in the list given to the constructor, showing avatar,
 * name, apply count and owner, and choosing the state label and the sign-up button from
 * applyStatus. Rows are recycled through a holder stored as the view's tag, so getView resets the
 * visibility of every view it changes. Taps on name or avatar open TeamActivity with the team's
 * id. Taps on the button go to the package-visible listener field, which has no setter here, so
 * rows bound while it is null get no button handler.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.TeamBrief;
import cn.gartezo.app.module.team.TeamActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

import java.util.List;

public final class AppliedTeamAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, not copied, so the adapter shows later changes to the caller's list once
	 * the caller notifies the list view.
	 */
	private List<TeamBrief> teams;
	OnSignUpClickListener listener;
	
	public interface OnSignUpClickListener {
		public void onSignUpClick(TeamBrief team);
	}
	
	public AppliedTeamAdapter(Context context, List<TeamBrief> teams) {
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
		// The position doubles as the id, so ids move when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppliedTeamHolder holder = null;
		if(convertView == null) {
			convertView = View.inflate(context, R.layout.applied_team_item, null);
			holder = new AppliedTeamHolder();
			holder.avatar = (SimpleDraweeView)convertView.findViewById(R.id.sdv_team_avatar);
			holder.name = (TextView)convertView.findViewById(R.id.tv_team_name);
			holder.applyCount = (TextView)convertView.findViewById(R.id.tv_apply_count);
			holder.signUpButton = (TextView)convertView.findViewById(R.id.tv_btn_sign_up);
			holder.stateText = (TextView)convertView.findViewById(R.id.tv_state);
			holder.creatorText = (TextView)convertView.findViewById(R.id.tv_creator);
			// The holder kept as the tag lets recycled rows skip the findViewById calls.
			convertView.setTag(holder);
		} else {
			holder = (AppliedTeamHolder)convertView.getTag();
		}
		
		final TeamBrief team = teams.get(position);
		// The width and height are both 50dp converted to pixels for this screen, with quality
		// 100.
		holder.avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(team.teamAvatar, LocalDisplay.dp2px(50), LocalDisplay.dp2px(50), 100)));
		holder.name.setText(team.teamName);
		holder.applyCount.setText(team.applyCounts);
		holder.creatorText.setText(team.owner);
		
		// Only -1, 0, 1, 2 and 3 have their own state. Any other value hides the state text and
		// the button, so a recycled row does not keep the previous row's state.
		switch (team.applyStatus) {
		/** 报名状态 0审核不通过 1正在审核 3待支付 */
		case 0: 
			holder.stateText.setVisibility(View.VISIBLE);
			holder.stateText.setText("审核不通过");
			holder.stateText.setTextColor(Color.RED);
			holder.signUpButton.setVisibility(View.GONE);
			break;
		// Both -1 and 2 hide the label and offer the button instead.
		case -1: 
		case 2:
			holder.stateText.setVisibility(View.GONE);
			holder.signUpButton.setVisibility(View.VISIBLE);
			break;
		case 3: 
			holder.stateText.setVisibility(View.VISIBLE);
			holder.stateText.setText("待支付");
			holder.stateText.setTextColor(Color.parseColor("#ff6100"));
			holder.signUpButton.setVisibility(View.GONE);
			break;
		case 1: 
			holder.stateText.setVisibility(View.VISIBLE);
			holder.stateText.setText("正在审核");
			holder.stateText.setTextColor(0xffcccccc);
			holder.signUpButton.setVisibility(View.GONE);
			break;
		default:
			holder.stateText.setVisibility(View.GONE);
			holder.signUpButton.setVisibility(View.GONE);
			break;
		}
		
		// The button text depends only on isApplied and is set even when the switch above has
		// hidden the button.
		if(team.isApplied) {
			holder.signUpButton.setText("报名详情");
		} else {
			holder.signUpButton.setText("报名");
		}
		
		if(listener != null) {
			// The handler captures this bind's team, so a recycled button reports the team now
			// shown and not an earlier one.
			holder.signUpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onSignUpClick(team);
				}
			});
		}
		// A new listener is made on every bind so that it holds the current team.
		holder.name.setOnClickListener(new TeamClickListener(team));
		holder.avatar.setOnClickListener(new TeamClickListener(team));
		
		return convertView;
	}
	
	private static final class AppliedTeamHolder {
		public SimpleDraweeView avatar;
		public TextView name;
		public TextView applyCount;
		public TextView creatorText;
		public TextView signUpButton;
		public TextView stateText;
	}
	
	private final class TeamClickListener implements View.OnClickListener{
		private TeamBrief team;
		
		public TeamClickListener(TeamBrief team) {
			this.team = team;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, TeamActivity.class);
			intent.putExtra("teamId", team.teamId);
			// The context may not be an Activity, and starting an activity from a non-Activity
			// context needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
