/*
 * Binds a list of PointRecord entries to rows that show a nickname, a signed amount, a friendly
 * time and a description. Tapping the nickname opens UserPageActivity for that record's user. The
 * adapter keeps the caller's list reference and recycles rows through a ViewHolder in each row's
 * tag.
 */
package cn.gartezo.app.module.user;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.model.PointRecord;

import java.util.List;

public final class WalletRecordAdapter extends BaseAdapter {
	private Context context;
	private List<PointRecord> records;
	public WalletRecordAdapter(final Context context,
			final List<PointRecord> records) {
		this.context = context;
		this.records = records;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(final int i) {
		return records.get(i);
	}

	@Override
	public long getItemId(final int i) {
		return i;
	}

	@Override
	public View getView(final int i, final View view, final ViewGroup viewGroup) {
		ViewHolder holder;
		final View v;
		if (view == null) {
			v = View.inflate(context, R.layout.my_wallet_record_list_item, null);
			holder = new ViewHolder();
			holder.nickname = (TextView) v.findViewById(R.id.tv_nickname);
			holder.count = (TextView) v.findViewById(R.id.tv_count);
			holder.time = (TextView) v.findViewById(R.id.tv_time);
			holder.desc = (TextView) v.findViewById(R.id.tv_desc);
			v.setTag(holder);
		} else {
			v = view;
			holder = (ViewHolder) v.getTag();
		}
		// The row's record comes from getItem, which reads the same list that getCount measures.
		final PointRecord record = (PointRecord) getItem(i);
		holder.nickname.setText(record.nickName);
		// Only positive amounts get a "+" added, since negative numbers already print their "-": 5
		// shows "+5", -3 shows "-3" and 0 shows "0", each followed by the unit text.
		holder.count.setText((record.amount > 0 ? "+" : "") + record.amount
				+ "马蹄币");
		holder.time.setText(DateUtils.friendlyTime(record.createTime));
		holder.desc.setText(record.description);
		// A new listener is set on every bind, so a recycled row opens the user of the record it
		// now shows, not the one it showed before.
		holder.nickname.setOnClickListener(new UserClickListener(record.userId));
		return v;
	}

	private final class UserClickListener implements View.OnClickListener {
		private String userId;

		public UserClickListener(final String userId1) {
			this.userId = userId1;
		}

		@Override
		public void onClick(final View v) {
			final Intent i = new Intent(context, UserPageActivity.class);
			i.putExtra("userId", userId);
			// context may be any Context, and starting an activity from a non-Activity context
			// needs FLAG_ACTIVITY_NEW_TASK.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	private static final class ViewHolder {
		TextView nickname;
		TextView count;
		TextView time;
		TextView desc;
	}
}
