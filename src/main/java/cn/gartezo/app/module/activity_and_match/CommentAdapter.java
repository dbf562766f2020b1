/*
 * Binds Comment objects into rows that show the author's name, a relative time and the text,
 * reusing rows through a ViewHolder kept in each view's tag. A tap on the author name opens that
 * user's page through a UserClickListener built for the bound comment.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.model.Comment;
import cn.gartezo.app.module.user.UserPageActivity;

import java.util.List;

public final class CommentAdapter extends BaseAdapter {
    private Context context;
    private List<Comment> comments;

    private int avatarSize;

    /**
     * Keeps the caller's list object itself; getCount and getView read it directly on every call.
     */
    public CommentAdapter(Context context, List<Comment> comments) {
        super();
        this.context = context;
        this.comments = comments;
        this.avatarSize = in.srain.cube.util.LocalDisplay.dp2px(40.0F);
    }

    @Override
    public final int getCount() {
        return comments.size();
    }

    @Override
    public final Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Child views are looked up only when a row is first inflated; a recycled row returns its
        // holder from the tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.match_album_comment_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.contentView = (TextView) convertView.findViewById(R.id.tv_content);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Comment comment = comments.get(position);

        // The name text and its click target both come from this comment and are reset on every
        // bind, so a recycled row cannot keep an earlier author.
        viewHolder.nameView.setText(comment.creatorName);
        viewHolder.timeView.setText(DateUtils.friendlyTime(comment.createTime));
        // A non-empty replyTo adds the replied-to name as a prefix, so replyToName B with content
        // ok shows 回复 B：ok.
        if (StringUtils.isNotEmpty(comment.replyTo)) {
            viewHolder.contentView.setText("回复 " + comment.replyToName + "：" + comment.content);
        } else {
            viewHolder.contentView.setText(comment.content);
        }

        // 绑定点击监听器
        viewHolder.nameView.setOnClickListener(new UserClickListener(comment.creatorId));

        return convertView;
    }

    /**
     * Holds one user id and opens UserPageActivity for it; NEW_TASK lets the start work from a
     * non-Activity context.
     */
    private final class UserClickListener implements View.OnClickListener {
        private String userId;

        public UserClickListener(String userId) {
            this.userId = userId;
        }

        @Override
        public final void onClick(View v) {
            Intent intent = new Intent(context, UserPageActivity.class);
            intent.putExtra("userId", userId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    static final class ViewHolder {// ViewHolder静态类
        TextView nameView = null;
        TextView timeView = null;
        TextView contentView = null;
    }
}
