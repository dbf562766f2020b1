/*
 * Binds the shared comments list into rows of avatar, name, time, optional reply-to name and
 * content, reusing row views through a ViewHolder stored as the row's tag. A row tap is forwarded
 * to listener with its comment, and an avatar or name tap opens UserPageActivity for the comment's
 * creator.
 */
package cn.gartezo.app.module.comment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.Comment;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

import java.util.List;

/**
 * 评论列表适配器
 */
public final class CommentListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, not copied; the owner changes it and must call notifyDataSetChanged.
	 */
	private List<Comment> comments;
	/**
	 * 40 dp in pixels, used as both the width and height requested for avatar images.
	 */
	private int avatarSize;
	/**
	 * Must be set before any row is tapped; CommentItemClickListener calls it without a null
	 * check.
	 */
	public OnCommentClickListener listener;


	public interface OnCommentClickListener {
		void onCommentClick(View view, Comment comment);
	}


	public CommentListAdapter(Context context, List<Comment> comments) {
		this.context = context;
		this.comments = comments;
		avatarSize = LocalDisplay.dp2px(40);
	}


	@Override
	public int getCount() {
		return comments.size();
	}


	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}


	@Override
	public long getItemId(int position) {
		// Position doubles as the id, so ids shift when items are removed.
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means a new row: inflate it and cache its child views in the tag. A
		// recycled row reuses its tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.comment_list_item, null);
			holder = new ViewHolder();
			holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.riv_avatar);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
			holder.replyPanel = (LinearLayout) convertView.findViewById(R.id.ll_reply_panel);
			holder.replyToName = (TextView) convertView.findViewById(R.id.tv_reply_to_name);
			holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Comment comment = comments.get(position); // 注入数据

		holder.avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(comment.avatarUrl, avatarSize, avatarSize, 100)));
		holder.nameText.setText(comment.creatorName);
		holder.timeText.setText(DateUtils.format2(comment.createTime, "MM月dd日 HH:mm"));
		// Both branches set visibility, since a recycled row may still show the panel from its
		// previous comment.
		if (StringUtils.isNotEmpty(comment.replyTo)) { // 被回复者
			holder.replyPanel.setVisibility(View.VISIBLE);
			holder.replyToName.setText(comment.replyToName);
		} else {
			holder.replyPanel.setVisibility(View.GONE);
		}
		holder.contentText.setText(comment.content);

		// Listeners are rebuilt on every bind so a recycled row acts on its current comment, not
		// the one it was first created for.
		convertView.setOnClickListener(new CommentItemClickListener(comment));
		holder.avatar.setOnClickListener(new UserPageClickListener(comment.creatorId));
		holder.nameText.setOnClickListener(new UserPageClickListener(comment.creatorId));

		return convertView;
	}


	final static class ViewHolder {
		SimpleDraweeView avatar = null;
		TextView nameText = null;
		TextView timeText = null;
		LinearLayout replyPanel = null;
		TextView replyToName = null;
		TextView contentText = null;
	}

	/**
	 * 评论点击监听器
	 */
	private final class CommentItemClickListener implements View.OnClickListener {
		Comment comment;

		public CommentItemClickListener(Comment comment) {
			this.comment = comment;
		}


		@Override
		public void onClick(View v) {
			listener.onCommentClick(v, comment);
		}

	}

	/**
	 * 用户页跳转监听器
	 */
	private final class UserPageClickListener implements View.OnClickListener {
		private String userId;


		public UserPageClickListener(String userId) {
			this.userId = userId;
		}


		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, UserPageActivity.class);
			intent.putExtra("userId", userId);
			// Needed for startActivity when context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}

	}

}
