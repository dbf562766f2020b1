/*
 * Binds a mixed feed list to a list widget: each element of items is either a BannerData, shown as
 * a swipeable image banner, or any other object, which is cast to Post and shown in a recycled row
 * whose child views are cached in a ViewHolder. getView first obtains a view for the row's type,
 * then fills it from the model. Post rows wire the avatar, name, mention spans and share, comment,
 * praise and delete controls to the inner click listeners or to the public itemListener and
 * mentionListener callbacks. Those callbacks are read at click time and skipped when null.
 * PraiseClickListener edits the shared Post in place and replays the single AnimationSet built in
 * the constructor.
 */
package cn.gartezo.app.module.dynamic_state;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.iwgang.simplifyspan.touch.SpanTouchHandler;
import cn.gartezo.app.common.view.image_group.ImageGroup;
import cn.gartezo.app.model.BannerSlide;
import cn.gartezo.app.model.BannerData;
import cn.gartezo.app.model.Post;
import cn.gartezo.app.model.DsTarget;
import cn.gartezo.app.module.activity_and_match.MatchIndexActivity;
import cn.gartezo.app.module.team.TeamActivity;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态列表的 Adapter
 */
public final class DynamicStateAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, start activities and read resources, so it has to stay valid for as
     * long as the adapter does.
     */
    private final Context context;

    /**
     * Supplies userId, which decides whether the delete button shows, and loggedIn, which gates
     * the local praise toggle.
     */
    private final MyApplication app;

    /**
     * Holds the caller's list reference as given. getCount and getView read it on every call, so
     * changes to that list appear once the host list refreshes.
     */
    private List<Object> items;

    /**
     * One set shared by every praise tap: a fade from 20% to full opacity plus a bounce-scale from
     * 2.5x down to 1x.
     */
    private AnimationSet            animations;

    public DynamicStateAdapter(final Context context, final List<Object> items) {
        this.context = context;
        this.app = MyApplication.getInstance();
        this.items = items;

        // 点赞时的动画效果
        final AlphaAnimation alphaanimation = new AlphaAnimation(0.2f, 1.0f);

        // Both pivots are 0.5 of the view's own size, so the shrink is centred on the tapped view
        // rather than its top-left corner.
        final ScaleAnimation animation = new ScaleAnimation(2.5f, 1.0f, 2.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        // Because the set is built with shareInterpolator false, the bounce applies only to the
        // scale and the fade keeps its own interpolator.
        animation.setInterpolator(new BounceInterpolator());

        this.animations = new AnimationSet(false);

        this.animations.addAnimation(alphaanimation);
        this.animations.addAnimation(animation);
        // The duration is set on the set after both children are added, so both run for 500 ms.
        this.animations.setDuration(500);
    }

    /**
     * 各样式的 type 的定义
     */
    private static final int TYPE_SLIDE_BANNER = 0;

    /**
     * A list widget requires getItemViewType to return values from 0 to getViewTypeCount() - 1, so
     * these two values must stay below TYPE_COUNT.
     */
    private static final int TYPE_NORMAL_POST = 1;

    /**
     * Must equal the number of distinct types; adding a row kind means raising this and mapping
     * the new kind in getItemViewType.
     */
    private static final int TYPE_COUNT = 2;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return null;
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id, so ids are not stable when items are inserted or
        // removed.
        return position;
    }

    @Override
    public int getItemViewType(final int position) {
        // Only BannerData is checked; every other element is treated as a post and later cast to
        // Post, so an element of any other class throws ClassCastException in getView.
        return items.get(position) instanceof BannerData ? TYPE_SLIDE_BANNER : TYPE_NORMAL_POST;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        int type = getItemViewType(position);
        // view, holder and slideBanner are filled only for the branch taken; the second switch
        // relies on the first switch having set them for the same type.
        View view = null;

        ViewHolder holder = null;

        BGABanner slideBanner = null;
        switch (type) {
            case TYPE_NORMAL_POST:
                // The list widget only hands back a convertView of the same view type, so a
                // recycled view here always carries a ViewHolder tag.
                if (convertView == null) {
                    view = View.inflate(context, R.layout.dynamic_states_list_item, null);
                    holder = new ViewHolder();
                    holder.avatar = (SimpleDraweeView) view.findViewById(R.id.iv_avatar);
                    holder.name = (TextView) view.findViewById(R.id.tv_name);
                    holder.addressPanel = (LinearLayout) view.findViewById(R.id.ll_address_panel);
                    holder.addressName = (TextView) view.findViewById(R.id.tv_address_name);
                    holder.publishTime = (TextView) view.findViewById(R.id.tv_publish_time);
                    holder.content = (TextView) view.findViewById(R.id.tv_content);
                    holder.shareButton = (LinearLayout) view.findViewById(R.id.ll_btn_share);
                    holder.commentButton = (LinearLayout) view.findViewById(R.id.ll_btn_comment);
                    holder.praiseButton = (LinearLayout) view.findViewById(R.id.ll_btn_praise);
                    holder.praiseIcon = (ImageView) view.findViewById(R.id.iv_praise);
                    holder.commentNum = (TextView) view.findViewById(R.id.tv_comment_num);
                    holder.praiseNum = (TextView) view.findViewById(R.id.tv_praise_num);
                    holder.functionButtonPanel = (LinearLayout) view.findViewById(R.id.ll_function_btn_panel);
                    holder.sportTypeIcon = (ImageView) view.findViewById(R.id.iv_sport_type);
                    holder.deleteButton = (ImageButton) view.findViewById(R.id.ibtn_delete);
                    holder.imageGroup = (ImageGroup) view.findViewById(R.id.ig_image_group);
                    holder.teamTagIcon = (ImageView) view.findViewById(R.id.iv_team_tag);
                    holder.vipIcon = (ImageView) view.findViewById(R.id.iv_vip);
                    holder.topIcon = (ImageView) view.findViewById(R.id.iv_top);
                    // The holder is stored on the view so later binds reuse it instead of
                    // repeating every findViewById.
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }
                break;
            case TYPE_SLIDE_BANNER:
                // The banner branch ignores convertView and inflates a new layout on every call,
                // so its slides are rebuilt each time the row is bound.
                view = View.inflate(context, R.layout.index_slide_banner, null);
                slideBanner = (BGABanner) view.findViewById(R.id.banner_cover);
                // Height is screen width divided by 3.2; on a 1080-pixel-wide screen that gives
                // (int) 337.5 = 337 pixels.
                slideBanner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (LocalDisplay.SCREEN_WIDTH_PIXELS / 3.2)));
                break;
        }

        switch (type) {
            case TYPE_NORMAL_POST:
                // A recycled row still holds the previous post's text, listeners and visibilities,
                // so every field below is written on each bind, including the hidden or default
                // case.
                final Post post = (Post) items.get(position);
                holder.name.setText(post.name);

                // 如果有活动地点，显示活动地点面板，并填入活动地点的名字，否则隐藏此面板
                if (StringUtils.isNotEmpty(post.addressName)) {
                    holder.addressPanel.setVisibility(View.VISIBLE);
                    holder.addressName.setText(post.addressName);
                } else {
                    holder.addressPanel.setVisibility(View.GONE);
                }

                // 格式化日期
                holder.publishTime.setText(DateUtils.friendlyTime(post.publishTime));

                // 根据动态类型设置头像和名字的点击跳转
                switch (post.type) {
                // 如果是比赛，头像和名字可以点击，跳转到赛程页
                    case 10:
                        // Each listener captures this bind's post, so a recycled row never opens
                        // the earlier post's target.
                        holder.avatar.setOnClickListener(new MatchClickListener(post));
                        holder.name.setOnClickListener(new MatchClickListener(post));
                        holder.teamTagIcon.setVisibility(View.GONE);
                        break;
                    default:
                        // 设置为球队动态，头像和名称可以点击，跳转到球队主页
                        if (StringUtils.isNotEmpty(post.teamId)) {
                            // 球队动态：添加球队主页的跳转
                            holder.avatar.setOnClickListener(new TeamOrUserClickListener(true, post));
                            holder.name.setOnClickListener(new TeamOrUserClickListener(true, post));

                            // 显示球队标记
                            holder.teamTagIcon.setVisibility(View.VISIBLE);
                        } else {
                            // 个人动态：添加个人主页的跳转
                            holder.avatar.setOnClickListener(new TeamOrUserClickListener(false, post));
                            holder.name.setOnClickListener(new TeamOrUserClickListener(false, post));

                            // 隐藏球队标记
                            holder.teamTagIcon.setVisibility(View.GONE);
                        }
                        break;
                }

                // Requests the avatar resized to a 50 dp square at quality 100, matching its
                // on-screen size.
                holder.avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(post.avatarUrl,
                        LocalDisplay.dp2px(50.0f), LocalDisplay.dp2px(50.0f), 100)));

                // 显示/隐藏置顶标签
                if (post.isTop) {
                    holder.topIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.topIcon.setVisibility(View.GONE);
                }

                // 去掉文本中首尾两个 $$ 标记
                String content = post.content;
                // Removes only the first and the last "$$". For "a$$b$$c" the indexes are 1 and 4,
                // giving "a" + "b" + "c" = "abc". For "x$$y$$z$$w" the result is "xy$$zw". With
                // one marker or none, both indexes are equal and the text is unchanged.
                int index1 = content.indexOf("$$");
                int index2 = content.lastIndexOf("$$");
                if (index1 != index2) {
                    String before = content.substring(0, index1);
                    String middle = content.substring(index1 + 2, index2);
                    String behind = content.substring(index2 + 2, content.length());
                    // Wrapping in SpannableString and calling toString yields the same characters
                    // as a plain String.
                    content = new SpannableString(before + middle + behind).toString();
                }
                // 动态中 @ 的对象
                List<DsTarget> spanStructDatas = post.dsTargets;
                // 如果有显示样式，使用特定样式格式化显示
                if ((spanStructDatas.size() > 0) || (post.commentScore >= 0)) {
                    // The builder is tied to the content TextView, which the library uses when it
                    // lays out the spans.
                    final cn.iwgang.simplifyspan.SimplifySpanBuild spanBuilder = new cn.iwgang.simplifyspan.SimplifySpanBuild(context,
                            holder.content);

                    // ＠人的部分
                    if (spanStructDatas.size() > 0) {
                        // Joins mentions with a full-width comma and ends them with a space, so
                        // targets A and B give "A，B " before the stars and text.
                        for (int i = 0; i < spanStructDatas.size(); i++) {
                            final DsTarget data = spanStructDatas.get(i);
                            final cn.iwgang.simplifyspan.span.ColorTextSpan colorSpan = new cn.iwgang.simplifyspan.span.ColorTextSpan(data.toContent,
                                    (byte) 0);
                            final cn.iwgang.simplifyspan.span.ClickableTextSpan clickableSpan = new cn.iwgang.simplifyspan.span.ClickableTextSpan(
                                    new cn.iwgang.simplifyspan.touch.SpanClickListener() {
                                        @Override
                                        public final void onClick() {
                                            // The field is read when the span is tapped, not when
                                            // it is built, so a listener assigned after binding
                                            // still receives clicks.
                                            if (mentionListener != null) {
                                                mentionListener.onMentionClick(data.toId, data.toType, data.toUrl);
                                            }
                                        }
                                    });
                            clickableSpan.pressBgColor = -7099185;
                            colorSpan.clickSpan = clickableSpan;
                            // Attaching the clickable span to the colour span and appending it as
                            // a link is what makes the mention text respond to touch.
                            spanBuilder.append(colorSpan.asLink());
                            if (i != spanStructDatas.size() - 1) {
                                spanBuilder.append("，");
                            } else {
                                spanBuilder.append(" ");
                            }
                        }
                    }

                    // 做评论星级布局的部分
                    if (post.commentScore >= 0) {
                        // Stars are sized from the text's line height. For a line height of 40,
                        // pictureHeight is 40 / 5.0 * 4 = 32 and the width is 32 / 4 * 5 = 40, so
                        // the star is as wide as a line is tall.
                        int lineHeight = holder.content.getLineHeight();
                        int pictureHeight = (int) (lineHeight / 5.0 * 4);
                        // Appends one star image per score point and decodes the bitmap again for
                        // each one. A score of 0 adds no stars but still takes the styled path.
                        for (int i = 0; i < post.commentScore; i++) {
                            cn.iwgang.simplifyspan.span.ImageSpan imgSpan = new cn.iwgang.simplifyspan.span.ImageSpan(
                                    BitmapFactory.decodeResource(context.getResources(),
                                            R.drawable.ic_rating_small_highlight), pictureHeight / 4 * 5,
                                    pictureHeight);
                            spanBuilder.append(imgSpan);
                        }
                    }

                    // 添加内容信息
                    spanBuilder.append(content);
                    holder.content.setText(spanBuilder.build());

                } else {
                    // 无样式内容
                    holder.content.setText(content);
                }
                // 给内容文本设置点击事件响应判断是否点击到了特殊格式的文本
                holder.content.setMovementMethod(SpanTouchHandler.obtain());

                // 显示配图（没有的话就隐藏）
                if (post.pics.size() > 0) {
                    holder.imageGroup.setVisibility(View.VISIBLE);
                    holder.imageGroup.setImageList(post.pics);
                } else {
                    holder.imageGroup.setVisibility(View.GONE);
                }

                // 设置底栏功能按钮部分
                final ViewHolder finalHolder = holder;
                // The Runnable is created and run at once on the calling thread, so the listeners
                // are set before getView returns, exactly as inline code would be.
                new Runnable() {
                    @Override
                    public void run() {
                        // 给三个按钮设置逻辑
                        finalHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 处理点击后分享
                                if (itemListener != null) {
                                    itemListener.onShare(post);
                                }
                            }
                        });

                        finalHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 处理点击后评论
                                if (itemListener != null) {
                                    itemListener.onComment(post);
                                }
                            }
                        });

                        // Passes the count and icon views of this row so the listener can update
                        // them in place without rebinding the row.
                        finalHolder.praiseButton.setOnClickListener(new PraiseClickListener(post,
                                finalHolder.praiseNum, finalHolder.praiseIcon));
                    }
                }.run();

                // 设置评论数
                holder.commentNum.setText(R.string.comment);
                if (post.commentCount > 0) {
                    holder.commentNum.setText("" + post.commentCount);
                }
                // 设置赞数
                holder.praiseNum.setText(R.string.praise);
                if (post.praiseCount > 0) {
                    holder.praiseNum.setText("" + post.praiseCount);
                }

                // 设置是否点赞
                if (post.isPraised) {
                    holder.praiseIcon.setImageResource(R.drawable.ic_praise_highlight);
                    holder.praiseNum.setTextColor(context.getResources().getColor(R.color.theme_color));
                } else {
                    holder.praiseIcon.setImageResource(R.drawable.ic_praise);
                    holder.praiseNum.setTextColor(context.getResources().getColor(R.color.general_text_color_gray));
                }

                // 显示运动类型角标
                switch (post.sportId) {
                    case 0:
                        holder.sportTypeIcon.setImageResource(R.color.all_transparent);
                        break;
                    case 1:
                        holder.sportTypeIcon.setImageResource(R.drawable.ic_sport_football_corner);
                        break;
                    case 2:
                        holder.sportTypeIcon.setImageResource(R.drawable.ic_sport_basketball_corner);
                        break;
                    case 3:
                        holder.sportTypeIcon.setImageResource(R.drawable.ic_sport_table_tennis_corner);
                        break;
                    case 4:
                        holder.sportTypeIcon.setImageResource(R.drawable.ic_sport_badminton_corner);
                        break;
                    case 5:
                        holder.sportTypeIcon.setImageResource(R.drawable.ic_sport_billiards_corner);
                        break;
                    case 6:
                        holder.sportTypeIcon.setImageResource(R.drawable.ic_sport_bicycle_corner);
                        break;
                    case 7:
                        holder.sportTypeIcon.setImageResource(R.drawable.ic_sport_fishing_corner);
                        break;
                    case 8:
                        holder.sportTypeIcon.setImageResource(R.drawable.ic_sport_walking_corner);
                        break;
                    case 9:
                        holder.sportTypeIcon.setImageResource(R.drawable.ic_sport_tennis_corner);
                        break;
                    case 10:
                        holder.sportTypeIcon.setImageResource(R.drawable.ic_sport_marathon_corner);
                        break;
                    default:
                        holder.sportTypeIcon.setImageResource(R.color.all_transparent);
                        break;
                }

                // 设置删除按钮是否显示
                if (post.userId.equals(app.userId)) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemListener != null) {
                                itemListener.onDelete(post);
                            }
                        }
                    });
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                }

                break;
            case TYPE_SLIDE_BANNER:
                // titles and slideViews are filled in step, so the title at index i belongs to the
                // slide at index i.
                final BannerData slideBannerData = (BannerData) items.get(position);
                final ArrayList<String> titles = new ArrayList<String>();
                final ArrayList<View> slideViews = new ArrayList<View>();
                for (BannerSlide slide : slideBannerData.banners) {
                    SimpleDraweeView imageView = new SimpleDraweeView(context);
                    // Each slide image uses the same screen-width/3.2 size as the banner, and the
                    // image is requested at that size.
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) (LocalDisplay.SCREEN_WIDTH_PIXELS / 3.2)));
                    imageView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(slide.imageUrl, LocalDisplay.SCREEN_WIDTH_PIXELS,
                            (int) (LocalDisplay.SCREEN_WIDTH_PIXELS / 3.2), 100)));
                    slideViews.add(imageView);
                    titles.add(slide.title);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // IntentFactory turns the slide's openUrl into an intent; when it
                            // returns null the tap does nothing.
                            Intent intent = IntentFactory.buildIntentFromUri(context, Uri.parse(slide.openUrl));
                            if (intent != null) {
                                context.startActivity(intent);
                            }
                        }
                    });
                }
                // Views and titles are passed as parallel lists; the middle argument is null.
                slideBanner.setData(slideViews, null, titles);
                break;
        }

        return view;
    }

    /**
     * Receives the id, type and url of a tapped mention. Public so the host can assign it at any
     * time.
     */
    public OnMentionClickListener mentionListener;

    /**
     * 帖子中评论、赞、分享、删除操作的监听器
     */
    public interface OnItemActionListener {
        void onComment(Post post);

        void onPraise(Post post);

        void onShare(Post post);

        void onDelete(Post post);
    }

    /**
     * Receives share, comment, praise and delete taps. When it is null, share, comment and delete
     * do nothing and praise only toggles locally.
     */
    public OnItemActionListener itemListener;

    public interface OnMentionClickListener {
        /**
         * The third argument is filled from the mention's toUrl, despite its parameter name.
         */
        void onMentionClick(String id, int type, String imageUrl);
    }

    /**
     * Toggles praise on the shared Post and its row views right away, then notifies itemListener.
     */
    private final class PraiseClickListener implements View.OnClickListener {

        public PraiseClickListener(final Post item, final TextView praiseCountView, final ImageView praisesIcon) {
            this.item = item;
            this.praiseCountView = praiseCountView;
            this.praiseIcon = praisesIcon;
        }

        TextView  praiseCountView;
        Post item;
        ImageView praiseIcon;

        @Override
        public final void onClick(final View view) {
            // Without a login the icon, count and isPraised stay as they are.
            if (app.loggedIn) {
                // 设置是否点赞
                if (item.isPraised) {
                    praiseIcon.setImageResource(R.drawable.ic_praise);
                    // 顺手修改赞数目
                    item.praiseCount--;
                    if (item.praiseCount > 0) {
                        praiseCountView.setText("" + item.praiseCount);
                    } else {
                        praiseCountView.setText(R.string.praise);
                    }
                    praiseCountView.setTextColor(context.getResources().getColor(R.color.general_text_color_gray));
                    item.isPraised = false;
                } else {
                    praiseIcon.setImageResource(R.drawable.ic_praise_highlight);
                    // 顺手修改赞数目
                    item.praiseCount++;
                    // After an increment from zero or more the count is at least 1, so the number
                    // is always shown.
                    praiseCountView.setText("" + item.praiseCount);
                    praiseCountView.setTextColor(context.getResources().getColor(R.color.theme_color));
                    item.isPraised = true;

                    // 点赞动画
                    view.startAnimation(animations);
                }
            }
            // onPraise is called on every tap when a listener is set, even when the user is not
            // logged in. The icon, the count and isPraised change only for a logged-in user.
            if (itemListener != null) {
                itemListener.onPraise(item);
            }
        }

    }

    /**
     * Opens the match page for a post, sending the post's teamId under the extra key "matchId".
     */
    private final class MatchClickListener implements View.OnClickListener {

        public MatchClickListener(final Post item) {
            this.item = item;
        }

        private Post item;

        @Override
        public final void onClick(final View view) {
            // 跳转到比赛主页
            Intent intent = new Intent(context, MatchIndexActivity.class);
            intent.putExtra("matchId", item.teamId);
            context.startActivity(intent);
        }

    }

    /**
     * Opens the team page when isTeam is true, using teamId, and the user page otherwise, using
     * userId.
     */
    private final class TeamOrUserClickListener implements View.OnClickListener {

        private TeamOrUserClickListener(final boolean isTeam, final Post item) {
            this.isTeam = isTeam;
            this.item = item;
        }

        private boolean isTeam;

        private Post    item;

        @Override
        public final void onClick(final View view) {
            if (isTeam) {
                // 是球队，跳转到球队详情
                Intent intent = new Intent(context, TeamActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("teamId", item.teamId);
                context.startActivity(intent);
            } else {
                // 个人用户，跳转到个人主页
                Intent intent = new Intent(context, UserPageActivity.class);
                intent.putExtra("userId", item.userId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }

    }

    /**
     * Caches the child views of a post row so recycled rows skip view lookups. Every field is set
     * once, when the row is inflated in getView.
     */
    static final class ViewHolder {
        SimpleDraweeView avatar         = null;
        TextView         name           = null;
        LinearLayout     addressPanel   = null;
        TextView         addressName    = null;
        TextView         publishTime    = null;
        TextView content      = null;
        LinearLayout shareButton = null;
        LinearLayout commentButton = null;
        LinearLayout praiseButton = null;
        ImageView        praiseIcon     = null;
        TextView         commentNum     = null;
        TextView         praiseNum      = null;
        ImageView        sportTypeIcon  = null;
        LinearLayout     functionButtonPanel     = null;
        ImageButton      deleteButton   = null;
        ImageGroup       imageGroup     = null;
        ImageView        teamTagIcon    = null;
        ImageView        vipIcon        = null;
        ImageView        topIcon        = null;
    }

}
