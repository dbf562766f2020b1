/*
 * Feeds a list of comments to a list view: rows are read straight from the list given to the
 * constructor, each recycled row view is inflated once and its child views are cached in a holder
 * kept as the view's tag, and every bind fills avatar, name, friendly time and content. Tapping a
 * name opens the user page of that comment's creator through an inner listener that uses the
 * adapter's context.
 */
package cn.gartezo.app.module.image;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
 * 评论适配器
 */
public final class CommentAdapter extends BaseAdapter {

  private Context context;
  private List<Comment> comments;
  private int avatarSize;

  public CommentAdapter(Context context, List<Comment> comments) {
    this.context = context;
    this.comments = comments;
    // Computed once and passed as both width and height when building the avatar URL, so the
    // requested image matches the 30dp square.
    avatarSize = LocalDisplay.dp2px(30.0F);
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
    // The position doubles as the id, so ids shift whenever the list changes.
    return position;
  }

  private static final class ViewHolder {
    ImageView commentIcon = null;
    SimpleDraweeView avatar = null;
    TextView nameView = null;
    TextView timeView = null;
    TextView contentView = null;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    ViewHolder holder;
    // A null convertView means no row to recycle: inflate and build the holder; otherwise reuse
    // the holder saved in the tag.
    if (view == null) {
      view = View.inflate(context, R.layout.new_match_album_comment_list_item, null);

      holder = new ViewHolder();
      holder.commentIcon = (ImageView) view.findViewById(R.id.iv_comment);
      holder.avatar = (SimpleDraweeView) view.findViewById(R.id.sdv_avatar);
      holder.nameView = (TextView) view.findViewById(R.id.tv_name);
      holder.timeView = (TextView) view.findViewById(R.id.tv_time);
      holder.contentView = (TextView) view.findViewById(R.id.tv_content);

      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    // Only the first row shows the comment icon; the others use INVISIBLE so they keep its space.
    // Both branches are needed because a recycled row keeps its last visibility.
    if (position == 0) {
      holder.commentIcon.setVisibility(View.VISIBLE);
    } else {
      holder.commentIcon.setVisibility(View.INVISIBLE);
    }
    Comment comment = comments.get(position);
    holder.avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(comment.avatarUrl, avatarSize, avatarSize, 100)));
    holder.nameView.setText(comment.creatorName);
    holder.timeView.setText(DateUtils.friendlyTime(comment.createTime));
    // With a reply target the text becomes "回复 " + replyToName + "：" + content, e.g. "回复 Tom：ok".
    if (StringUtils.isNotEmpty(comment.replyTo)) {
      holder.contentView.setText("回复 " + comment.replyToName + "：" + comment.content);
    } else {
      holder.contentView.setText(comment.content);
    }

    // A new listener is set on every bind, so a recycled row never opens the previous comment's
    // creator.
    holder.nameView.setOnClickListener(new UserClickListener(comment.creatorId));

    return view;
  }


  private final class UserClickListener implements View.OnClickListener {
    private String userId;

    public UserClickListener(String userId) {
      this.userId = userId;
    }

    @Override
    public void onClick(View v) {
      Intent intent = new Intent(context, UserPageActivity.class);
      intent.putExtra("userId", userId);
      // Lets startActivity work when the stored context is not an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

}
