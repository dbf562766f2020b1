/*
 * Builds the rows of a single-activity detail list from one mixed List<Object>, choosing a layout
 * for each row from its position and the class of its item. Position 0 is the ActivityInfo header
 * with a swipeable picture banner. Position 1 is the list of signed-up users, followed by an
 * optional description string, an optional list of album pictures, and a comment for each
 * remaining row. The sign-up row reads its total from item 0, so item 0 must be the ActivityInfo.
 * Nested BaseAdapters fill the user and picture grids, and three listener fields pass "more
 * users", "more album" and comment taps back to the owner.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;
import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.GridViewInScrollView;
import cn.gartezo.app.model.ActivityInfo;
import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.model.Comment;
import cn.gartezo.app.model.UserProfile;
import cn.gartezo.app.module.image.AlbumImageBrowseActivity;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.util.ArrayList;
import java.util.List;

public final class ActivityDetailAdapter extends BaseAdapter {
    /**
     * Used to inflate every row and to start the image browser and user page activities from click
     * handlers.
     */
    Context context;
    /**
     * Called without a null check when a comment row is tapped, so it has to be assigned before
     * any comment row can be tapped.
     */
    OnCommentClickListener commentListener;
    /**
     * Called without a null check from the sign-up entry's tap handler, which is attached only
     * when at least one user is listed.
     */
    OnSignUpMoreListener moreUsersListener;
    /**
     * Called without a null check from the album entry's tap handler, which is attached on every
     * bind of the album row.
     */
    OnAlbumMoreListener moreAlbumListener;
    /**
     * Held by reference, not copied. Its order decides which row type each position gets (see
     * getItemViewType).
     */
    private List<Object> items;
    private int imageSize;

    public ActivityDetailAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
        // Avatar edge for comment rows: 40dp converted to pixels, used as both the width and the
        // height of the resized avatar request.
        this.imageSize = in.srain.cube.util.LocalDisplay.dp2px(40.0F);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the five values, 0 to 4, that getItemViewType returns, so recycled views are
        // handed back only to rows of the same type.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // Defaults to 3, the album-picture row, which position 2 keeps when its item is not a
        // String.
        int type = 3;
        // Example: items [info, users, "text", pics, c1, c2] give types 0,1,2,3,4,4. Without the
        // description, [info, users, pics, c1] give 0,1,3,4, because position 2 falls back to 3
        // and position 3 holds a Comment, not a List.
        switch (position) {
            case 0:
                type = 0;
                break;
            case 1:
                type = 1;
                break;
            case 2:
                if (items.get(position) instanceof String) {
                    type = 2;
                }
                break;
            case 3:
                // Position 3 is the album list only when a description took position 2; any
                // non-List item here is a comment.
                if (!(items.get(position) instanceof List)) {
                    type = 4;
                }
                break;
            default:
                type = 4;
                break;
        }
        return type;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Type 0 and type 2 rows are inflated fresh on every call and ignore the recycled view.
        // Types 1, 3 and 4 reuse it through a holder stored in the view tag.
        switch (getItemViewType(i)) {
            case 0:
                final ActivityInfo activity = (ActivityInfo) items.get(i);
                // The banner and every banner image are full screen width and half that height,
                // e.g. 1080 x 540 pixels on a 1080-pixel-wide screen.
                LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 2);
                view = View.inflate(context, R.layout.activity_detail_activity_info, null);
                BGABanner banner = (BGABanner) view.findViewById(R.id.banner_cover);
                TextView activityTitleView = (TextView) view.findViewById(R.id.tv_activity_title);
                TextView sportTypeView = (TextView) view.findViewById(R.id.tv_sport_type);
                LinearLayout opponentPanel = (LinearLayout) view.findViewById(R.id.ll_activity_opponent_panel);
                TextView guestTeamView = (TextView) view.findViewById(R.id.tv_guest_team);
                LinearLayout homeTeamStripPanel = (LinearLayout) view.findViewById(R.id.ll_home_team_strip_panel);
                TextView homeStripView = (TextView) view.findViewById(R.id.tv_home_strip);
                LinearLayout guestTeamStripPanel = (LinearLayout) view.findViewById(R.id.ll_guest_team_strip_panel);
                TextView guestStripView = (TextView) view.findViewById(R.id.tv_guest_strip);
                TextView activityAddressView = (TextView) view.findViewById(R.id.tv_activity_address);
                TextView activityStartTimeView = (TextView) view.findViewById(R.id.tv_activity_start_time);
                TextView activityEndTimeView = (TextView) view.findViewById(R.id.tv_activity_end_time);
                LinearLayout gameTypePanel = (LinearLayout) view.findViewById(R.id.ll_game_type_panel);
                TextView gameType = (TextView) view.findViewById(R.id.tv_game_type);
                TextView activityChargePatternView = (TextView) view.findViewById(R.id.tv_activity_charge_pattern);
                LinearLayout chargeMoneyPanel = (LinearLayout) view.findViewById(R.id.ll_activity_charge_money_panel);
                TextView activityChargeMoneyView = (TextView) view.findViewById(R.id.tv_activity_charge_money);
                LinearLayout applyAuthPanel = (LinearLayout) view.findViewById(R.id.ll_apply_auth_panel);
                TextView applyAuthView = (TextView) view.findViewById(R.id.tv_apply_auth);
                TextView activityLimitNumView = (TextView) view.findViewById(R.id.tv_activity_limit_num);
                LinearLayout createTeamPanel = (LinearLayout) view.findViewById(R.id.ll_create_team_panel);
                TextView activityCreateTeamView = (TextView) view.findViewById(R.id.tv_activity_create_team);
                TextView activityCreatorView = (TextView) view.findViewById(R.id.tv_activity_creator);
                TextView activityContactView = (TextView) view.findViewById(R.id.tv_activity_contact);
                TextView activityContactPhoneView = (TextView) view.findViewById(R.id.tv_activity_contact_phone);
                banner.setLayoutParams(imageLayoutParams);
                // Full-size URLs (domain plus picture name) are collected for the image browser,
                // while each banner image loads a crop at the banner's size.
                final ArrayList<String> imageUrls = new ArrayList<>();
                List<View> views = new ArrayList<>();
                // An empty pictures list leaves the banner with no pages.
                for (int j = 0; j < activity.pictures.size(); j++) {
                    // Copied into a final local so that each click handler opens the browser at
                    // its own picture's index.
                    final int index = j;
                    AlbumPic pic = activity.pictures.get(j);
                    imageUrls.add(pic.imagesDomain + pic.picName);
                    SimpleDraweeView imageView = new SimpleDraweeView(context);
                    imageView.setLayoutParams(imageLayoutParams);
                    imageView.setImageURI(Uri.parse(ImageUrl.cropImage(pic.imagesDomain, pic.picName, in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS, in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 2)));
                    views.add(imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, AlbumImageBrowseActivity.class);
                            // Every image's listener passes the same complete URL list, so the
                            // browser can page through all pictures starting from the tapped one.
                            intent.putExtra("extra_images", imageUrls);
                            intent.putExtra("extra_index", index);
                            context.startActivity(intent);
                        }
                    });
                }

                banner.setData(views);
                activityTitleView.setText(activity.title);
                sportTypeView.setText(activity.sport.sportName);
                activityAddressView.setText(activity.coordinate.address);
                activityStartTimeView.setText(DateUtils.format2(activity.startDate, "yyyy-MM-dd HH:mm") + "  " + activity.startWeek);
                activityEndTimeView.setText(DateUtils.format2(activity.endDate, "yyyy-MM-dd HH:mm") + "  " + activity.endWeek);

                // Hidden when there is no apply-auth value. Activity type 1 below hides this panel
                // regardless.
                if (activity.applyAuth != null) {
                    applyAuthView.setText(activity.applyAuth.name);
                } else {
                    applyAuthPanel.setVisibility(View.GONE);
                }

                // A limit of 0 means no limit and shows a fixed label instead of the number.
                activityLimitNumView.setText(activity.limitNum == 0 ? "无限制" : activity.limitNum + "");
                activityChargePatternView.setText(activity.chargePattern.name);
                // Only charge pattern id 2 shows the amount with a currency suffix; id 1 and any
                // other id hide the money panel.
                switch (activity.chargePattern.id) {
                    case 1:
                        chargeMoneyPanel.setVisibility(View.GONE);
                        break;
                    case 2:
                        chargeMoneyPanel.setVisibility(View.VISIBLE);
                        activityChargeMoneyView.setText(activity.money + " 元");
                        break;
                    default:
                        chargeMoneyPanel.setVisibility(View.GONE);
                        break;
                }
                activityCreatorView.setText(activity.creator.nickName);
                activityContactView.setText(activity.contacts);
                activityContactPhoneView.setText(activity.contactNumber);

                // Type 1 hides every team, opponent, game-type and apply-auth panel. Type 2 shows
                // the creating team but hides the opponent, the strips and the game type. Type 3
                // fills in the opponent, both strips and the creating team. Any other type id
                // leaves every panel as the layout inflated it.
                switch (activity.activityType.id) {
                    case 1:
                        opponentPanel.setVisibility(View.GONE);
                        homeTeamStripPanel.setVisibility(View.GONE);
                        guestTeamStripPanel.setVisibility(View.GONE);
                        createTeamPanel.setVisibility(View.GONE);
                        gameTypePanel.setVisibility(View.GONE);
                        applyAuthPanel.setVisibility(View.GONE);
                        break;
                    case 2:
                        activityCreateTeamView.setText(activity.team.nameZh);
                        opponentPanel.setVisibility(View.GONE);
                        homeTeamStripPanel.setVisibility(View.GONE);
                        guestTeamStripPanel.setVisibility(View.GONE);
                        gameTypePanel.setVisibility(View.GONE);
                        break;
                    case 3:
                        guestTeamView.setText(activity.guestTeamName);
                        homeStripView.setText(activity.homeStrip);
                        guestStripView.setText(activity.guestStrip);
                        activityCreateTeamView.setText(activity.team.nameZh);
                        // Game type is shown only when the sport id is 1. For other sports in a
                        // type-3 activity its panel is hidden.
                        if (activity.sport.sportId == 1) {
                            gameType.setText(activity.type);
                            break;
                        }
                        gameTypePanel.setVisibility(View.GONE);
                        break;
                }
                break;
            case 1:
                final List<UserProfile> users = (List<UserProfile>) items.get(i);
                SignUpSectionHolder signUpSectionHolder = null;
                // Reuses the recycled view when one is given. The holder is cached in the view
                // tag, so findViewById runs once per inflated view.
                if (view == null) {
                    view = View.inflate(context, R.layout.activity_detail_applied_users, null);
                    signUpSectionHolder = new SignUpSectionHolder();
                    signUpSectionHolder.signUpPanel = (LinearLayout) view.findViewById(R.id.ll_btn_sign_up_users);
                    signUpSectionHolder.countView = (TextView) view.findViewById(R.id.tv_applied_user_count);
                    signUpSectionHolder.usersPanel = (LinearLayout) view.findViewById(R.id.ll_latest_applied_users_panel);
                    signUpSectionHolder.usersGrid = (GridViewInScrollView) view.findViewById(R.id.gv_applied_users);
                    signUpSectionHolder.emptyTip = (TextView) view.findViewById(R.id.tv_no_sign_tip);
                    view.setTag(signUpSectionHolder);
                } else {
                    signUpSectionHolder = (SignUpSectionHolder) view.getTag();
                }
                // The applied-user total comes from the header item, not from users.size(), so the
                // number shown does not depend on how many users the grid holds.
                ActivityInfo info = (ActivityInfo) items.get(0);
                signUpSectionHolder.countView.setText(info.appliedUserCount + "");
                if (users.size() > 0) {
                    signUpSectionHolder.usersPanel.setVisibility(View.VISIBLE);
                    signUpSectionHolder.emptyTip.setVisibility(View.GONE);
                    // A new grid adapter is built on every bind, so the grid always shows this
                    // item's users.
                    AppliedUsersAdapter uAdapter = new AppliedUsersAdapter(users);
                    signUpSectionHolder.usersGrid.setAdapter(uAdapter);
                    // The "more users" tap handler is set only in this non-empty branch.
                    signUpSectionHolder.signUpPanel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            moreUsersListener.onMoreUsers();
                        }
                    });
                } else {
                    signUpSectionHolder.usersPanel.setVisibility(View.GONE);
                    signUpSectionHolder.emptyTip.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                // Rendered through toString(); getItemViewType gives type 2 only when the item is
                // a String.
                String desc = items.get(i).toString();
                view = View.inflate(context, R.layout.activity_detail_activity_desc, null);
                ExpandableTextView descriptionTV = (ExpandableTextView) view.findViewById(R.id.etv_activity_description);
                descriptionTV.setText(desc);
                break;
            case 3:
                List<AlbumPic> pics = (List<AlbumPic>) items.get(i);
                AlbumSectionHolder albumSectionHolder = null;
                if (view == null) {
                    view = View.inflate(context, R.layout.activity_detail_activity_latest_album_pics, null);
                    albumSectionHolder = new AlbumSectionHolder();
                    albumSectionHolder.albumEntry = (LinearLayout) view.findViewById(R.id.ll_btn_activity_album);
                    albumSectionHolder.picPanel = (LinearLayout) view.findViewById(R.id.ll_latest_album_pic_panel);
                    albumSectionHolder.picGrid = (GridViewInScrollView) view.findViewById(R.id.gv_latest_album_pic);
                    albumSectionHolder.emptyTip = (TextView) view.findViewById(R.id.tv_no_pics);
                    view.setTag(albumSectionHolder);
                } else {
                    albumSectionHolder = (AlbumSectionHolder) view.getTag();
                }
                // An empty picture list hides the grid and shows the empty tip instead. The album
                // entry below stays tappable in both cases.
                if (pics.size() > 0) {
                    albumSectionHolder.picPanel.setVisibility(View.VISIBLE);
                    albumSectionHolder.emptyTip.setVisibility(View.GONE);
                    AlbumPicsAdapter picsAdapter = new AlbumPicsAdapter(pics);
                    albumSectionHolder.picGrid.setAdapter(picsAdapter);
                } else {
                    albumSectionHolder.picPanel.setVisibility(View.GONE);
                    albumSectionHolder.emptyTip.setVisibility(View.VISIBLE);
                }
                albumSectionHolder.albumEntry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        moreAlbumListener.onMoreAlbum();
                    }
                });
                break;
            case 4:
                final Comment comment = (Comment) items.get(i);
                CommentHolder holder = null;
                if (view == null) {
                    view = View.inflate(context, R.layout.activity_comment_list_item, null);
                    holder = new CommentHolder();
                    holder.avatarView = (SimpleDraweeView) view.findViewById(R.id.riv_avatar);
                    holder.nameView = (TextView) view.findViewById(R.id.tv_name);
                    holder.timeView = (TextView) view.findViewById(R.id.tv_time);
                    holder.replyPanel = (LinearLayout) view.findViewById(R.id.ll_reply_panel);
                    holder.replyToName = (TextView) view.findViewById(R.id.tv_reply_to_name);
                    holder.contentView = (TextView) view.findViewById(R.id.tv_content);
                    view.setTag(holder);
                } else {
                    holder = (CommentHolder) view.getTag();
                }
                // The avatar URL is requested resized to the 40dp square computed in the
                // constructor, with a quality argument of 100.
                holder.avatarView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(comment.avatarUrl, imageSize, imageSize, 100)));
                holder.nameView.setText(comment.creatorName);
                // The comment time shows month, day, hour and minute, without the year.
                holder.timeView.setText(DateUtils.format2(comment.createTime, "MM月dd日 HH:mm"));
                // The reply line appears only when replyTo is non-empty; the name it shows comes
                // from replyToName.
                if (StringUtils.isNotEmpty(comment.replyTo)) {
                    holder.replyPanel.setVisibility(View.VISIBLE);
                    holder.replyToName.setText(comment.replyToName);
                } else {
                    holder.replyPanel.setVisibility(View.GONE);
                }
                holder.contentView.setText(comment.content);
                // Listeners are reassigned on each bind, so a recycled row reports the comment it
                // now shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        commentListener.onCommentClick(view, comment);
                    }
                });
                // The avatar and the name each get their own listener instance, and both open the
                // creator's user page.
                holder.avatarView.setOnClickListener(new UserPageClickListener(comment.creatorId));
                holder.nameView.setOnClickListener(new UserPageClickListener(comment.creatorId));
                break;
        }
        return view;
    }

    /**
     * Implemented by the owner and assigned to commentListener. It receives the tapped row view
     * together with its comment.
     */
    public interface OnCommentClickListener {
        void onCommentClick(View view, Comment comment);
    }

    public interface OnSignUpMoreListener {
        void onMoreUsers();
    }

    public interface OnAlbumMoreListener {
        void onMoreAlbum();
    }

    /**
     * Opens the user page for one fixed user id. FLAG_ACTIVITY_NEW_TASK lets startActivity work
     * even when context is not an Activity.
     */
    private final class UserPageClickListener implements View.OnClickListener {
        private String userId;

        public UserPageClickListener(String userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, UserPageActivity.class);
            intent.putExtra("userId", userId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Caches the sign-up section's views in the row tag, so recycled rows skip the lookups.
     */
    private static final class SignUpSectionHolder {
        LinearLayout signUpPanel = null;
        TextView countView = null;
        LinearLayout usersPanel = null;
        GridViewInScrollView usersGrid = null;
        TextView emptyTip = null;
    }

    private static final class CommentHolder {
        SimpleDraweeView avatarView = null;
        TextView nameView = null;
        TextView timeView = null;
        LinearLayout replyPanel = null;
        TextView replyToName = null;
        TextView contentView = null;
    }

    /**
     * Grid adapter for the signed-up users. One instance is built on each bind of the sign-up row.
     */
    private final class AppliedUsersAdapter extends BaseAdapter {
        private List<UserProfile> users;
        private int itemSize;

        public AppliedUsersAdapter(List<UserProfile> users) {
            this.users = users;
            // Five cells across the screen after three 10dp gaps, using integer division, e.g.
            // (1080 - 3*30) / 5 = 198 pixels at 3 pixels per dp.
            this.itemSize = (in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS - in.srain.cube.util.LocalDisplay.dp2px(10.0F) * 3) / 5;
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int i) {
            return users.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            AppliedUserHolder holder;
            if (view == null) {
                view = View.inflate(context, R.layout.activity_applied_user_gridview_item, null);
                holder = new AppliedUserHolder();
                holder.avatar = (SimpleDraweeView) view.findViewById(R.id.iv_avatar);
                holder.nameView = (TextView) view.findViewById(R.id.tv_name);
                // An aspect ratio of 1 keeps the avatar square at whatever width the grid gives
                // the cell.
                holder.avatar.setAspectRatio(1);
                view.setTag(holder);
            } else {
                holder = (AppliedUserHolder) view.getTag();
            }
            UserProfile user = users.get(i);
            // Requested as an itemSize square so the image matches the cell width.
            holder.avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(user.avatarUrl, itemSize, itemSize, 100)));
            holder.nameView.setText(user.nickName);
            return view;
        }

        final class AppliedUserHolder {
            public SimpleDraweeView avatar;
            public TextView nameView;
        }
    }

    private static final class AlbumSectionHolder {
        LinearLayout albumEntry = null;
        LinearLayout picPanel = null;
        GridViewInScrollView picGrid = null;
        TextView emptyTip = null;
    }

    /**
     * Grid adapter for the latest album pictures. Its cells are fixed squares sized once in the
     * constructor.
     */
    private final class AlbumPicsAdapter extends BaseAdapter {
        private int picSize = 0;

        private List<AlbumPic> pics;

        public AlbumPicsAdapter(List<AlbumPic> pics) {
            this.pics = pics;
            // Four columns after subtracting 80 raw pixels (not dp) of margins, e.g. (1080 - 80) /
            // 4 = 250 pixels.
            this.picSize = (in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS - 20 - 15 - 20 - 25) / 4;
        }

        @Override
        public int getCount() {
            return pics.size();
        }

        @Override
        public Object getItem(int i) {
            return pics.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            AlbumPicHolder holder;
            if (view == null) {
                view = View.inflate(context, R.layout.album_pics_item, null);
                holder = new AlbumPicHolder();
                holder.imageView = (SimpleDraweeView) view.findViewById(R.id.iv_image);
                // The size is applied only when the view is inflated. Recycled views keep it
                // because picSize never changes for this adapter.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(picSize, picSize);
                holder.imageView.setLayoutParams(layoutParams);
                view.setTag(holder);
            } else {
                holder = (AlbumPicHolder) view.getTag();
            }
            AlbumPic pic = pics.get(i);
            // The crop is requested at the same picSize square as the view.
            holder.imageView.setImageURI(Uri.parse(ImageUrl.cropImage(pic.imagesDomain, pic.picName, picSize, picSize)));
            return view;
        }

        private final class AlbumPicHolder {
            SimpleDraweeView imageView = null;
        }
    }
}
