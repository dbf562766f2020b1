/*
 * Binds a list of comments to rows that show the comment text and its creation time. getView
 * reuses recycled rows through a view holder stored in the row's tag, so each row's child views
 * are looked up only once.
 */
package cn.gartezo.app.module.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.model.Comment;

import java.util.List;

public final class CommentAdapter extends BaseAdapter {

    private Context context = null;
    /**
     * The constructor stores the caller's list as given, so the caller's changes show once it
     * calls notifyDataSetChanged.
     */
    private List<Comment> comments = null;

    static final class CommentViewHolder {
        TextView contentView = null;
        TextView timeView = null;
    }

    public CommentAdapter(Context context, List<Comment> comments) {
        this.comments = comments;
        this.context = context;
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
        // The id is just the position, so ids are not stable when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CommentViewHolder holder;
        // A new row is inflated only when none is recycled; its holder is kept in the tag so
        // recycled rows can skip findViewById.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.my_comment_item, null);
            holder = new CommentViewHolder();
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_comment_content);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_publish_time);

            convertView.setTag(holder);
        } else {
            holder = (CommentViewHolder) convertView.getTag();
        }

        Comment comment = comments.get(position);

        holder.contentView.setText(comment.content);
        // Formatted with the pattern MM月dd日 HH:mm, so the year is not shown.
        holder.timeView.setText(DateUtils.format2(comment.createTime, "MM月dd日 HH:mm"));

        return convertView;

    }
}
