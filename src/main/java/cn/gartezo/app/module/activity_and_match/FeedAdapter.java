/*
 * Binds a mixed list in which MomentDetail items render as a full album card and Comment items as
 * comment rows, chosen through two view types. Album cards are inflated anew on every call and
 * wired with fresh listeners for the match or activity link, the creator, the photos, the praisers
 * and the buttons. Comment rows are recycled through a CommentViewHolder. Praise, comment-button,
 * share and comment-row clicks go to the four listener fields, the first three without any item,
 * while user and image taps start their screens directly.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.view.GridViewInScrollView;
import cn.gartezo.app.model.Comment;
import cn.gartezo.app.model.MomentDetail;
import cn.gartezo.app.model.Photo;
import cn.gartezo.app.model.Praiser;
import cn.gartezo.app.module.image.AlbumImageBrowseActivity;
import cn.gartezo.app.module.user.UserPageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态的适配器
 */
public final class FeedAdapter extends BaseAdapter {
    /**
     * Package-visible callbacks with no setter in this class, so they are assigned directly.
     */
    OnPraiseClickListener praiseListener;
    OnCommentItemClickListener commentItemListener;
    OnCommentButtonClickListener commentButtonListener;
    OnShareClickListener shareListener;
    private Context context;
    private List<Object> items;// 存放的可以是“动态专辑”或者“评论”的实体

    /**
     * Keeps the caller's list object itself rather than a copy.
     */
    public FeedAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        // Anything that is not a MomentDetail gets type 1, so the comment branch casts every other
        // element to Comment.
        return items.get(position) instanceof MomentDetail ? 0 : 1;// 0代表 动态专辑，1代表 评论
    }

    @Override
    public final int getViewTypeCount() {
        // Matches the two values getItemViewType returns, so the list keeps a separate recycle
        // pool for each type.
        return 2;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0: {// 0代表 动态专辑
                // The album card ignores convertView and always inflates, so none of its views
                // carry state from an earlier item; that is why the GONE branches below need no
                // matching VISIBLE.
                convertView = View.inflate(context, R.layout.match_album_detail_album_item, null);
                final TextView titleView = (TextView) convertView.findViewById(R.id.tv_title);
                final TextView createTimeView = (TextView) convertView
                        .findViewById(R.id.tv_create_time);
                final TextView creatorView = (TextView) convertView.findViewById(R.id.tv_creator_name);
                final TextView matchView = (TextView) convertView.findViewById(R.id.tv_match);
                final GridViewInScrollView picGrid = (GridViewInScrollView) convertView.findViewById(R.id.gv_pics);
                final LinearLayout shareButton = (LinearLayout) convertView.findViewById(R.id.ll_btn_share);
                final LinearLayout praiseButton = (LinearLayout) convertView.findViewById(R.id.ll_btn_praise);
                final LinearLayout commentButton = (LinearLayout) convertView.findViewById(R.id.ll_btn_comment);
                final TextView praiseCountView = (TextView) convertView.findViewById(R.id.tv_praise_count);
                final LinearLayout praisePanel = (LinearLayout) convertView.findViewById(R.id.ll_praise_user_panel);
                final GridViewInScrollView praiseGrid = (GridViewInScrollView) convertView.findViewById(R.id.gv_praise_user);

                final MomentDetail detail = (MomentDetail) items.get(position);
                titleView.setText(detail.album.name);
                createTimeView.setText(DateUtils.format2(detail.album.createTime, "MM月dd日 HH:mm"));
                // The creator's nickname is followed by 上传, so nickname N shows as N 上传.
                creatorView.setText(detail.album.creatorNickName + " 上传");
                // A match title takes precedence over an activity title: the link opens the match
                // album list by matchId, or the activity detail by activityId, and with neither
                // title it is hidden.
                if (StringUtils.isNotEmpty(detail.matchTitle)) {
                    matchView.setText(detail.matchTitle);
                    matchView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            Intent intent = new Intent(context, NewMatchAlbumListActivity.class);
                            intent.putExtra("matchId", detail.album.matchId);
                            // With CLEAR_TOP, if that screen is already in the back stack, the
                            // screens above it are closed instead of another copy being stacked on
                            // top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        }
                    });
                } else if (StringUtils.isNotEmpty(detail.activityTitle)) {
                    matchView.setText(detail.activityTitle);
                    matchView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            Intent intent = new Intent(context, NewActivityDetailActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("id", detail.album.activityId);
                            context.startActivity(intent);
                        }
                    });
                } else {
                    matchView.setVisibility(View.GONE);
                }
                creatorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Intent intent = new Intent(context, UserPageActivity.class);
                        intent.putExtra("userId", detail.album.creatorId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
                // 设置专辑图片
                final PicGridAdapter picAdapter = new PicGridAdapter(context, detail.album.pics);
                picGrid.setAdapter(picAdapter);
                picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Builds URLs for all album photos and opens the browser at the tapped
                        // index; this position is the grid's and shadows the row's.
                        ArrayList<String> list = new ArrayList<>();
                        for (Photo photo : detail.album.pics) {
                            list.add(photo.imagesDomain + photo.picName);
                        }
                        Intent intent = new Intent(context, AlbumImageBrowseActivity.class);
                        intent.putExtra("extra_images", list);
                        intent.putExtra("extra_index", position);
                        context.startActivity(intent);
                    }
                });

                // 设置点赞中显示的用户头像
                if (detail.praises.size() > 0) {
                    praisePanel.setVisibility(View.VISIBLE);
                    PraiseAvatarAdapter praiseAdapter = new PraiseAvatarAdapter(context, detail.praises);
                    praiseGrid.setAdapter(praiseAdapter);
                    praiseGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The cast relies on the praise grid's adapter returning Praiser
                            // items.
                            Praiser praiser = (Praiser) parent.getItemAtPosition(position);//获取点击的item对象
                            Intent intent = new Intent(context, UserPageActivity.class);
                            intent.putExtra("userId", praiser.userId);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });
                } else {
                    praisePanel.setVisibility(View.GONE);
                }

                // A praised item shows its count and an unpraised one 赞, matching what the praise
                // button writes after a tap.
                if (detail.praised) {
                    praiseCountView.setText(detail.praiseCount + "");
                } else {
                    praiseCountView.setText("赞");
                }
                // 赞
                praiseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // 设置已赞和数量显示
                        if (MyApplication.getInstance().loggedIn) {
                            if (detail.praised) {
                                detail.praiseCount--;
                                praiseCountView.setText("赞");
                            } else {
                                detail.praiseCount++;
                                praiseCountView.setText(detail.praiseCount + "");
                            }
                        }

                        // 通知外层处理点赞
                        praiseListener.onPraiseClick();
                    }
                });
                // 评论按钮
                commentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        commentButtonListener.onCommentButtonClick();
                    }
                });
                // 分享按钮
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        shareListener.onShareClick();
                    }
                });

                break;
            }
            case 1: {// 1代表 评论
                // A recycled view here always came from this branch because the two types use
                // separate pools, so its tag is a CommentViewHolder.
                CommentViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.match_album_comment_list_item, null);
                    holder = new CommentViewHolder();
                    holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                    holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);

                    convertView.setTag(holder);
                } else {
                    holder = (CommentViewHolder) convertView.getTag();
                }
                final Comment comment = (Comment) items.get(position);
                holder.nameView.setText(comment.creatorName);
                holder.timeView.setText(DateUtils.friendlyTime(comment.createTime));

                // A non-empty replyTo adds the replied-to name as a prefix, so replyToName B with
                // content ok shows 回复 B：ok.
                if (StringUtils.isNotEmpty(comment.replyTo)) {
                    holder.contentView.setText("回复 " + comment.replyToName + "：" + comment.content);
                } else {
                    holder.contentView.setText(comment.content);
                }

                // Replaced on each bind so a reused row links to its current author.
                holder.nameView.setOnClickListener(new UserLinkListener(comment.creatorId));

                // 点击评论列表事件
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Passes both the tapped row view and its comment to the outer screen.
                        commentItemListener.onCommentItemClick(v, comment);
                    }
                });
                break;
            }
        }
        return convertView;
    }

    /**
     * Holds one user id and opens UserPageActivity for it; NEW_TASK lets the start work from a
     * non-Activity context.
     */
    private final class UserLinkListener implements View.OnClickListener {
        private String userId;

        public UserLinkListener(String userId) {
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

    public interface OnPraiseClickListener {
        public void onPraiseClick();
    }

    public interface OnCommentButtonClickListener {
        public void onCommentButtonClick();
    }

    public interface OnCommentItemClickListener {
        public void onCommentItemClick(View view, Comment comment);
    }

    public interface OnShareClickListener {
        public void onShareClick();
    }

    /**
     * Caches the three text views of a comment row so binding a recycled row skips findViewById.
     */
    private static final class CommentViewHolder {// 用于评论列表的View状态处理
        TextView nameView = null;
        TextView timeView = null;
        TextView contentView = null;
    }
}
