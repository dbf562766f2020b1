/*
 * Binds each ApplyRecord to a row with avatar, nickname, apply time and a status text coloured by
 * applyStatus. Four package-visible flags, set by the owner, decide whether the edit button and
 * the move button show and which label the edit button carries. They are read on each getView, so
 * a change shows when rows next rebind. Button taps go to the optional OnUserActionListener with
 * the record's user id, and avatar or name taps open UserPageActivity.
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
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.ApplyRecord;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

import java.util.List;

public final class TeamApplyUserAdapter extends BaseAdapter {
	private Context context;
	private List<ApplyRecord> users;
	OnUserActionListener listener;
	/**
	 * When canEdit is true the edit button always shows and showDetailOnly picks its label.
	 * showDetailButton is read only when canEdit is false.
	 */
	boolean canEdit = false;
	boolean showDetailOnly = false;
	boolean showDetailButton = false;
	boolean showMoveButton = false;
	
	public interface OnUserActionListener {
		/**
		 * The status is passed along so the receiver can tell an edit from a detail view, matching
		 * the label chosen in getView.
		 */
		public void onEdit(String userId, int applyStatus);
		
		public void onMove(String userId);
	}

	public TeamApplyUserAdapter(Context context, List<ApplyRecord> users) {
		this.context = context;
		this.users = users;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppliedUserHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.match_applied_user_item, null);
			holder = new AppliedUserHolder();
			holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.iv_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.applyTime = (TextView) convertView.findViewById(R.id.tv_apply_time);
			holder.editButton = (TextView) convertView.findViewById(R.id.tv_btn_edit);
			holder.moveButton = (TextView) convertView.findViewById(R.id.tv_btn_move);
			holder.stateText = (TextView) convertView.findViewById(R.id.tv_state);
			convertView.setTag(holder);
		} else {
			holder = (AppliedUserHolder) convertView.getTag();
		}

		final ApplyRecord record = users.get(position);
		holder.avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(record.avatarUrl, LocalDisplay.dp2px(50), LocalDisplay.dp2px(50), 100)));
		holder.name.setText(record.nickName);
		// The pattern gives month, day and 24-hour time.
		holder.applyTime.setText(DateUtils.format2(record.applyDate, "MM月dd日 HH:mm"));
		holder.avatar.setOnClickListener(new UserClickListener(record.userId));
		holder.name.setOnClickListener(new UserClickListener(record.userId));
		holder.stateText.setText(record.statusDesc);
		// Only the colour comes from the status, while the text comes from statusDesc: 0 and 3 are
		// red, 2 and 5 are green, and 1, 6 and all other values are grey.
		switch (record.applyStatus) {
		case 0:
		case 3:
			holder.stateText.setTextColor(Color.RED);
			break;
		case 5:
		case 2:
			holder.stateText.setTextColor(Color.parseColor("#8acc7d"));
			break;
		case 1:
		case 6:
			holder.stateText.setTextColor(0xffcccccc);
			break;
		default:
			holder.stateText.setTextColor(0xffcccccc);
			break;
		}
		
		// For example, with canEdit true and showDetailOnly false, status 1 shows the edit label
		// and status 2 shows the detail label.
		if(canEdit) {
			holder.editButton.setVisibility(View.VISIBLE);
			if(showDetailOnly){
				holder.editButton.setText("详情");
			} else {
				switch(record.applyStatus) {
				case 0: case 1:
					holder.editButton.setText("编辑");
					break;
				default:
					holder.editButton.setText("详情");
					break;
				}
			}
		} else {
			if(showDetailButton) {
				holder.editButton.setVisibility(View.VISIBLE);
				holder.editButton.setText("详情");
			} else {
				holder.editButton.setVisibility(View.GONE);
			}
			// The if statement after this block sets the move button's final visibility from
			// showMoveButton alone.
			holder.moveButton.setVisibility(View.GONE);
		}
		if(showMoveButton) {
			holder.moveButton.setVisibility(View.VISIBLE);
			holder.moveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is checked at tap time, so it may be assigned after the rows
					// are bound.
					if (listener != null)
						listener.onMove(record.userId);
				}
			});
		} else
			holder.moveButton.setVisibility(View.GONE);
		// Attached on every bind, even when the button is hidden, so a recycled row always reports
		// its current record.
		holder.editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onEdit(record.userId, record.applyStatus);
			}
		});

		return convertView;
	}

	final class AppliedUserHolder {
		public SimpleDraweeView avatar;
		public TextView name;
		public TextView applyTime;
		public TextView editButton;
		public TextView moveButton;
		TextView stateText;
	}
	
	private final class UserClickListener implements View.OnClickListener {
		public String userId;
		
		public UserClickListener(String userId) {
			this.userId = userId ;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, UserPageActivity.class);
			intent.putExtra("userId", userId);
			// Needed because the context may not be an Activity, and starting an activity from a
			// non-Activity context needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		
	}
}
