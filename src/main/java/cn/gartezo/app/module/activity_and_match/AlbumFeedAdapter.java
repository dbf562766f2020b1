/*
 * Binds a list of album moments into feed rows. Each row shows the album's title, time and
 * creator, a photo grid, the avatars of praisers, recent comments, and share, praise and comment
 * buttons. Rows are recycled through a ViewHolder stored in the view's tag. On every bind the
 * nested grid and list adapters and every click listener are created afresh around the current
 * MomentDetail, so a reused row never acts on an earlier item. Photo and praiser taps open image
 * browsing and user pages directly, and comment taps open the album detail screen. Share, comment,
 * praise and whole-row clicks are handed to the four listener fields.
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
import cn.gartezo.app.common.view.ListViewForScrollView;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.MomentDetail;
import cn.gartezo.app.model.Photo;
import cn.gartezo.app.model.Praiser;
import cn.gartezo.app.module.image.AlbumImageBrowseActivity;
import cn.gartezo.app.module.user.UserPageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动/比赛专辑的适配器
 */
public final class AlbumFeedAdapter extends BaseAdapter {
    /**
     * Callbacks handled by the outer screen; they are package-visible fields with no setter in
     * this class, so they are assigned directly.
     */
    OnPraiseClickListener praiseListener;
    OnItemClickListener itemListener;
    OnCommentClickListener commentListener;
    OnShareClickListener shareListener;
    private Context context;
    private List<MomentDetail> items;// 存放的类型都是“动态专辑”

    /**
     * Keeps the caller's list object itself, so later changes to it appear once the list is
     * refreshed.
     */
    public AlbumFeedAdapter(Context context, List<MomentDetail> items) {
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
    public final View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflation and the findViewById lookups happen only for a new row; a recycled row gets
        // its holder back from the tag set below.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.match_album_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_create_time);
            viewHolder.creatorView = (TextView) convertView.findViewById(R.id.tv_creator_name);
            viewHolder.picGrid = (GridViewInScrollView) convertView.findViewById(R.id.gv_pics);
            viewHolder.praiseGrid = (GridViewInScrollView) convertView.findViewById(R.id.gv_praise_user);
            viewHolder.commentList = (ListViewForScrollView) convertView.findViewById(R.id.lv_comments);

            viewHolder.praisePanel = (LinearLayout) convertView.findViewById(R.id.ll_praise_user_panel);
            viewHolder.commentPanel = (LinearLayout) convertView.findViewById(R.id.ll_comment_panel);
            viewHolder.viewAllCommentsView = (TextView) convertView.findViewById(R.id.tv_btn_comments);

            viewHolder.shareButton = (LinearLayout) convertView.findViewById(R.id.ll_btn_share);
            viewHolder.praiseButton = (LinearLayout) convertView.findViewById(R.id.ll_btn_praise);
            viewHolder.commentButton = (LinearLayout) convertView.findViewById(R.id.ll_btn_comment);
            viewHolder.praiseCountView = (TextView) convertView.findViewById(R.id.tv_praise_count);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Everything from here runs on every bind, new or recycled, so each child view must be
        // fully reset from detail.
        final MomentDetail detail = items.get(position);
        viewHolder.titleView.setText(detail.album.name);
        viewHolder.timeView.setText(DateUtils.format2(detail.album.createTime, "MM月dd日 HH:mm"));
        viewHolder.creatorView.setText(detail.album.creatorNickName);
        // 设置专辑图片
        final PicGridAdapter picAdapter = new PicGridAdapter(context, detail.album.pics);
        viewHolder.picGrid.setAdapter(picAdapter);
        // Builds the URL of every album photo as domain plus file name and opens the browser at
        // the tapped index; this position is the grid's and shadows the row's, so tapping the
        // third photo passes 2.
        viewHolder.picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
            // Both branches set visibility because a recycled row may still carry the panel state
            // of a different item.
            viewHolder.praisePanel.setVisibility(View.VISIBLE);
            PraiseAvatarAdapter praiseAdapter = new PraiseAvatarAdapter(context, detail.praises);
            viewHolder.praiseGrid.setAdapter(praiseAdapter);
            viewHolder.praiseGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The cast relies on the praise grid's adapter returning Praiser items.
                    Praiser praiser = (Praiser) parent.getItemAtPosition(position);//获取点击的item对象
                    Intent intent = new Intent(context, UserPageActivity.class);
                    intent.putExtra("userId", praiser.userId);
                    // NEW_TASK lets startActivity work even when context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        } else {
            viewHolder.praisePanel.setVisibility(View.GONE);
        }

        // 设置评论显示的信息
        CommentAdapter commentAdapter = new CommentAdapter(context, detail.comments);
        viewHolder.commentList.setAdapter(commentAdapter);
        viewHolder.commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 点击评论列表跳转到详情
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same destination and extras as the view-all link below: type 2 when the album
                // has an activityId, otherwise type 1 when it has a matchId, and no type extra
                // when neither is set.
                Intent intent = new Intent(context, ActivityMatchAlbumDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("albumId", detail.album.id);
                if (StringUtils.isNotEmpty(detail.album.activityId)) {
                    intent.putExtra("type", 2);
                } else if (StringUtils.isNotEmpty(detail.album.matchId)) {
                    intent.putExtra("type", 1);
                }
                context.startActivity(intent);
            }
        });

        // 设置评论栏
        if (detail.commentCount > 0) {
            viewHolder.commentPanel.setVisibility(View.VISIBLE);
            // For example, a commentCount of 12 shows 查看全部12条评论.
            viewHolder.viewAllCommentsView.setText("查看全部" + detail.commentCount + "条评论");
            viewHolder.viewAllCommentsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Intent intent = new Intent(context, ActivityMatchAlbumDetailActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("albumId", detail.album.id);
                    if (StringUtils.isNotEmpty(detail.album.activityId)) {
                        intent.putExtra("type", 2);
                    } else if (StringUtils.isNotEmpty(detail.album.matchId)) {
                        intent.putExtra("type", 1);
                    }
                    context.startActivity(intent);
                }
            });
        } else {
            viewHolder.commentPanel.setVisibility(View.GONE);
        }

        // 设置已赞和数量显示
        if (detail.praised) {
            // A praised item shows its count and an unpraised one the word 赞; PraiseClickListener
            // applies the same rule after a tap.
            viewHolder.praiseCountView.setText(detail.praiseCount + "");
        } else {
            viewHolder.praiseCountView.setText("赞");
        }

        // 赞
        viewHolder.praiseButton.setOnClickListener(new PraiseClickListener(detail, viewHolder.praiseCountView));
        // 评论按钮
        viewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // 通知外层处理评论
                commentListener.onCommentClick(detail);
            }
        });
        // 分享按钮
        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Only the Album goes to the share callback, while the praise, comment and row
                // callbacks receive the whole MomentDetail.
                shareListener.onShareClick(detail.album);
            }
        });

        // 点击动态布局
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on the row itself, outside child views that handle their own clicks, go
                // to itemListener.
                itemListener.onItemClick(detail);
            }
        });

        return convertView;
    }

    /**
     * Created on each bind with the row's MomentDetail and count label. While a user is logged in,
     * the count is changed locally before the outer listener is told: a praised item drops by one
     * and shows 赞, otherwise it rises by one and shows the number, so 4 becomes 5 and 5 is
     * displayed. The outer listener is called whether or not anyone is logged in.
     */
    private final class PraiseClickListener implements View.OnClickListener {// 点赞的监听器
        private MomentDetail feedItem;
        private TextView praiseCountView;

        public PraiseClickListener(MomentDetail feedItem, TextView praiseCountView) {
            this.feedItem = feedItem;
            this.praiseCountView = praiseCountView;
        }

        @Override
        public final void onClick(View v) {
            // 设置已赞和数量显示
            if (MyApplication.getInstance().loggedIn) {
                if (feedItem.praised) {
                    feedItem.praiseCount--;
                    praiseCountView.setText("赞");
                } else {
                    feedItem.praiseCount++;
                    praiseCountView.setText(feedItem.praiseCount + "");
                }
            }
            // 通知外层处理点赞
            praiseListener.onPraiseClick(feedItem);
        }
    }

    /**
     * Contracts the outer screen implements to receive the clicks this adapter does not handle
     * itself.
     */
    public interface OnPraiseClickListener {
    public void onPraiseClick(MomentDetail item);
}

public interface OnCommentClickListener {
    public void onCommentClick(MomentDetail item);
}

public interface OnShareClickListener {
    public void onShareClick(Album album);
}

/**
 * This is the adapter's own interface, distinct from the AdapterView.OnItemClickListener used for
 * the nested grids and comment list.
 */
public interface OnItemClickListener {
    public void onItemClick(MomentDetail item);
}

    /**
     * Caches a row's child views so binding a recycled row skips findViewById; it is stored as the
     * view's tag.
     */
    private static final class ViewHolder {
        public TextView titleView;
        public TextView timeView;
        public TextView creatorView;
        public GridViewInScrollView picGrid;
        public GridViewInScrollView praiseGrid;
        public ListViewForScrollView commentList;
        public LinearLayout praisePanel;
        public LinearLayout commentPanel;
        public TextView viewAllCommentsView;
        public LinearLayout shareButton;
        public LinearLayout praiseButton;
        public LinearLayout commentButton;
        public TextView praiseCountView;
    }
}
