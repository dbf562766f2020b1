/*
 * Adapts a flat list of TopicListItem rows into three view kinds: comment rows, praise rows, and a
 * section header with comment and praise tabs that PinnedSectionListView keeps pinned.
 * getItemViewType maps each item's type constant to a view type from 0 to 2, and getView binds the
 * matching holder, reusing convertView through its tag. A tab tap writes the new state into the
 * row's TopicSectionInfo and calls tabListener if one is set; the adapter does not change items
 * itself. Comment rows report taps through itemListener, and avatars and names open the user page
 * for that row's user id.
 */
package cn.gartezo.app.module.topic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.Comment;
import cn.gartezo.app.model.Praiser;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hb.views.PinnedSectionListView;

import in.srain.cube.util.LocalDisplay;

import java.util.List;

public final class TopicAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    private Context context;

    private List<TopicListItem> items;

    private int avatarSize;

    /**
     * May be null; it is checked before each call.
     */
    OnTabSwitchListener tabListener;

    /**
     * Not null-checked, so it must be set before any comment row is tapped.
     */
    OnTopicItemClickListener itemListener;

    public TopicAdapter(Context context, List<TopicListItem> items) {
        this.context = context;
        this.items = items;
        // 40 dp in pixels, used as both the width and the height of every resized avatar URL.
        avatarSize = LocalDisplay.dp2px(40);
    }

    @Override
    public boolean isItemViewTypePinned(int type) {
        // 2 is the view type that getItemViewType gives to section items.
        return type == 2;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever items shift.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns for known item types: 0, 1 and 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Item type constants differ from view types: ITEM_TYPE_SECTION (0) becomes 2,
        // ITEM_TYPE_COMMENT (1) becomes 0 and ITEM_TYPE_PRAISE (2) becomes 1.
        int type = -1;
        TopicListItem item = (TopicListItem) getItem(position);
        switch (item.type) {
            case TopicListItem.ITEM_TYPE_PRAISE:
                type = 1;
                break;
            case TopicListItem.ITEM_TYPE_COMMENT:
                type = 0;
                break;
            case TopicListItem.ITEM_TYPE_SECTION:
                type = 2;
                break;
            default:
                break;
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        switch (type) {
            case 0: {
                CommentViewHolder holder;
                // ListView recycles views only within the same view type, so a reused view's tag
                // holds a CommentViewHolder.
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.topic_comment_item, null);
                    holder = new CommentViewHolder();
                    holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.riv_avatar);
                    holder.name = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.time = (TextView) convertView.findViewById(R.id.tv_time);
                    holder.replyPanel = (LinearLayout) convertView.findViewById(R.id.ll_reply_panel);
                    holder.replyToName = (TextView) convertView.findViewById(R.id.tv_reply_to_name);
                    holder.content = (TextView) convertView.findViewById(R.id.tv_content);
                    convertView.setTag(holder);
                } else {
                    holder = (CommentViewHolder) convertView.getTag();
                }

                // A comment item's data must be a Comment, or this cast throws ClassCastException.
                Comment comment = (Comment) ((TopicListItem) getItem(position)).data;
                holder.avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(comment.avatarUrl, avatarSize, avatarSize, 100)));
                holder.name.setText(comment.creatorName);
                holder.time.setText(DateUtils.format2(comment.createTime, "MM月dd日 HH:mm"));

                // Visibility is set in both branches because a recycled row keeps whatever state
                // it had from its last bind.
                if (StringUtils.isNotEmpty(comment.replyTo)) {
                    holder.replyPanel.setVisibility(View.VISIBLE);
                    holder.replyToName.setText(comment.replyToName);
                } else {
                    holder.replyPanel.setVisibility(View.GONE);
                }
                holder.content.setText(comment.content);

                // Listeners are rebuilt on each bind so a recycled row points at its current
                // comment and user.
                convertView.setOnClickListener(new TopicItemClickListener(comment));
                holder.avatar.setOnClickListener(new UserAvatarClickListener(comment.creatorId));
                holder.name.setOnClickListener(new UserAvatarClickListener(comment.creatorId));
                break;
            }
            case 1: {
                PraiseViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.topic_praise_item, null);
                    holder = new PraiseViewHolder();
                    holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.riv_avatar);
                    holder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
                    holder.praiseTime = (TextView) convertView.findViewById(R.id.tv_praise_time);
                    convertView.setTag(holder);
                } else {
                    holder = (PraiseViewHolder) convertView.getTag();
                }

                Praiser praiser = (Praiser) ((TopicListItem) getItem(position)).data;
                holder.avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(praiser.avatarUrl, avatarSize, avatarSize, 100)));
                holder.nickname.setText(praiser.nickName);
                holder.praiseTime.setText(DateUtils.format2(praiser.praiseTime, "MM月dd日 HH:mm"));

                holder.avatar.setOnClickListener(new UserAvatarClickListener(praiser.userId));
                holder.nickname.setOnClickListener(new UserAvatarClickListener(praiser.userId));
                break;
            }
            case 2: {
                SectionViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.topic_section_item, null);
                    holder = new SectionViewHolder();
                    holder.commentTab = (RelativeLayout) convertView.findViewById(R.id.rl_btn_comment_tab);
                    holder.praiseTab = (RelativeLayout) convertView.findViewById(R.id.rl_btn_praise_tab);
                    holder.commentCount = (TextView) convertView.findViewById(R.id.tv_comment_count);
                    holder.praiseCount = (TextView) convertView.findViewById(R.id.tv_praise_count);
                    holder.commentIndicator = convertView.findViewById(R.id.v_comment_indicator);
                    holder.praiseIndicator = convertView.findViewById(R.id.v_praise_indicator);
                    convertView.setTag(holder);
                } else {
                    holder = (SectionViewHolder) convertView.getTag();
                }

                // final so that the tab click listeners below capture this row's object; the tab
                // state stored in it outlives rebinding.
                final TopicSectionInfo sectionInfo = (TopicSectionInfo) ((TopicListItem) getItem(position)).data;

                // The chosen tab gets the theme color and a visible indicator, and the other is
                // greyed with its indicator hidden; an unknown state leaves the colors the
                // recycled view already had.
                switch (sectionInfo.tabState) {
                    case TopicSectionInfo.TAB_TYPE_COMMENT:
                        holder.commentCount.setTextColor(context.getResources().getColor(R.color.theme_color));
                        holder.commentIndicator.setVisibility(View.VISIBLE);
                        holder.praiseCount.setTextColor(context.getResources().getColor(R.color.general_text_color_999999));
                        holder.praiseIndicator.setVisibility(View.INVISIBLE);
                        break;
                    case TopicSectionInfo.TAB_TYPE_PRAISE:
                        holder.commentCount.setTextColor(context.getResources().getColor(R.color.general_text_color_999999));
                        holder.commentIndicator.setVisibility(View.INVISIBLE);
                        holder.praiseCount.setTextColor(context.getResources().getColor(R.color.theme_color));
                        holder.praiseIndicator.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

                // On ACTION_UP the event is rewritten to ACTION_CANCEL and given to the view,
                // which clears its pressed state, and the click is then fired through
                // performClick. Returning false lets normal dispatch continue with the
                // now-cancelled event.
                holder.commentTab.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            v.onTouchEvent(event);
                            v.performClick();
                        }

                        return false;
                    }
                });

                holder.praiseTab.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            v.onTouchEvent(event);
                            v.performClick();
                        }

                        return false;
                    }
                });

                // The count is appended only when it is positive: 3 gives "评论3" and 0 gives "评论"
                // alone.
                holder.commentCount.setText("评论" + (sectionInfo.commentCount > 0 ? sectionInfo.commentCount : ""));
                holder.praiseCount.setText("赞" + (sectionInfo.praiseCount > 0 ? sectionInfo.praiseCount : ""));

                holder.commentTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the model and the listener change here; the highlight moves the
                        // next time getView binds this row.
                        sectionInfo.tabState = TopicSectionInfo.TAB_TYPE_COMMENT;
                        if (tabListener != null) {
                            tabListener.onCommentTabSelected();
                        }
                    }
                });

                holder.praiseTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sectionInfo.tabState = TopicSectionInfo.TAB_TYPE_PRAISE;
                        if (tabListener != null) {
                            tabListener.onPraiseTabSelected();
                        }
                    }
                });
                break;
            }
            default:
                break;
        }
        return convertView;
    }

    /**
     * One holder per inflated row, stored as the view's tag.
     */
    private static final class CommentViewHolder {
        SimpleDraweeView avatar = null;
        TextView name = null;
        TextView time = null;
        LinearLayout replyPanel = null;
        TextView replyToName = null;
        TextView content = null;
    }

    private static final class PraiseViewHolder {
        SimpleDraweeView avatar = null;
        TextView nickname = null;
        TextView praiseTime = null;
    }

    private static final class SectionViewHolder {
        RelativeLayout commentTab = null;
        TextView commentCount = null;
        View commentIndicator = null;

        RelativeLayout praiseTab = null;
        TextView praiseCount = null;
        View praiseIndicator = null;
    }

    /**
     * 点击话题 Listener
     */
    private final class TopicItemClickListener implements View.OnClickListener {

        /**
         * Holds a Comment despite its name, and passes it unchanged to itemListener.
         */
        Comment topic;

        public TopicItemClickListener(Comment topic) {
            this.topic = topic;
        }

        @Override
        public void onClick(View v) {
            itemListener.onTopicItemClick(v, topic);
        }
    }

    public interface OnTabSwitchListener {
        /**
         * 选择 "评论"
         */
        public void onCommentTabSelected();

        /**
         * 选择 “赞”
         */
        public void onPraiseTabSelected();
    }

    public interface OnTopicItemClickListener {
        /**
         * Receives the tapped row view and the comment bound to that row.
         */
        public void onTopicItemClick(View v, Comment comment);
    }

    /**
     * 用户头像点击 Listener
     */
    private final class UserAvatarClickListener implements View.OnClickListener {

        private String userId;

        public UserAvatarClickListener(String userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View v) {
            // Opens the user page for the id captured when the row was bound.
            Intent intent = new Intent(context, UserPageActivity.class);
            intent.putExtra("userId", userId);
            context.startActivity(intent);
        }
    }
}
