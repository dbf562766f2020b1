/*
 * Binds a list of Photo objects to a RecyclerView as two-column square cards. Each card shows a
 * server-cropped image, an optional description, praise and comment counts, and, in selection
 * mode, a choose button with a mask. Card taps go to itemClickListener and button taps go to
 * actionListener; either listener may be left null, and its taps are then ignored. A praise tap
 * also flips the photo's praised flag and count in place and redraws the card at once, playing a
 * bounce-and-fade animation only when a praise is added.
 */
package cn.gartezo.app.module.image;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.Photo;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import in.srain.cube.util.LocalDisplay;

public final class AlbumAdapter extends RecyclerView.Adapter {
    /**
     * Read on every bind, so a change shows only after the affected rows are bound again.
     */
    public boolean selectionMode = false;
    Context context;
    /**
     * Held as given; praise taps change the Photo objects inside it directly.
     */
    private List<Photo> items;
    /**
     * Side of each square image in pixels, shared by the crop request and the image's layout
     * params.
     */
    private int imageSize;
    MyApplication app;
    /**
     * Built once in the constructor and reused for every praise animation.
     */
    AnimationSet animationSet;
    public PositionClickListener itemClickListener;
    public ActionListener actionListener;

    public interface PositionClickListener {
        void onItemClick(int position);
    }

    public interface ActionListener {
        void onPraise(Photo pic);
        void onComment(Photo pic);
        void onShare(Photo pic);
        void onChoose(Photo pic);
    }

    public AlbumAdapter(Context context, List<Photo> list) {
        this.context = context;
        this.items = list;
        app = MyApplication.getInstance();
        // Two columns fill the screen width minus 12dp of spacing; for example, if dp2px(12) gives
        // 36 on a 1080-pixel screen, each tile is (1080 - 36) / 2 = 522 pixels.
        imageSize = (LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(12.0f)) / 2;

        AlphaAnimation a = new AlphaAnimation(0.2f, 1.0f);
        // Shrinks from double size to normal size around the view's center.
        Animation s = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        BounceInterpolator bounceInterpolator = new BounceInterpolator();
        s.setInterpolator(bounceInterpolator);
        // false lets each child keep its own interpolator, so only the scale bounces while the
        // fade keeps its default timing.
        animationSet = new AnimationSet(false);
        animationSet.addAnimation(a);
        animationSet.addAnimation(s);
        // The set's duration applies to both children, so the fade from 0.2 to full opacity and
        // the scale both run for 500 ms.
        animationSet.setDuration(500);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AlbumViewHolder viewHolder = new AlbumViewHolder(View.inflate(context, R.layout.album_recycler_view_item, null));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
        final Photo pic = items.get(position);

        // image
        viewHolder.image.setImageURI(Uri.parse(ImageUrl.cropImage(pic.imagesDomain, pic.picName, imageSize, imageSize)));

        // desc
        if (StringUtils.isNotEmpty(pic.picDesc)) {
            viewHolder.desc.setVisibility(View.VISIBLE);
            viewHolder.desc.setText(pic.picDesc);
        } else {
            viewHolder.desc.setVisibility(View.GONE);
        }

        // praise count
        if (pic.praiseCount == 0) {
            // A zero count shows the praise label string instead of the number 0.
            viewHolder.praiseCount.setText(R.string.praise);
        } else {
            viewHolder.praiseCount.setText("" + pic.praiseCount);
        }

        // is praised
        if (pic.praised) {
            viewHolder.praiseCount.setTextColor(context.getResources().getColor(R.color.theme_color));
            viewHolder.praiseIcon.setImageResource(R.drawable.ic_image_praise_highlight);
        } else {
            viewHolder.praiseCount.setTextColor(context.getResources().getColor(R.color.general_text_color_gray));
            viewHolder.praiseIcon.setImageResource(R.drawable.ic_image_praise);
        }

        // comment count
        if (pic.commentCount == 0) {
            viewHolder.commentCount.setText(R.string.comment);
        } else {
            viewHolder.commentCount.setText("" + pic.commentCount);
        }

        // Rows are recycled, so each visibility and icon is set in both branches; otherwise a
        // reused row would keep the previous photo's state.
        if (selectionMode) {
            viewHolder.chooseButton.setVisibility(View.VISIBLE);
            viewHolder.mask.setVisibility(View.VISIBLE);
        } else {
            viewHolder.chooseButton.setVisibility(View.GONE);
            viewHolder.mask.setVisibility(View.GONE);
        }

        if (pic.selected) {
            viewHolder.chooseIcon.setImageResource(R.drawable.ic_choose_selected);
        } else {
            viewHolder.chooseIcon.setImageResource(R.drawable.ic_choose_unselected);
        }

        // 每个元素的点击
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // Passes the position captured when this row was bound; it is refreshed only
                    // when the row is bound again.
                    itemClickListener.onItemClick(position);
                }
            }
        });

        // 点赞按钮
        viewHolder.praiseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    // The listener is told first, even when the user is not logged in.
                    actionListener.onPraise(pic);

                    // When logged out, the listener has already been called, but the card and the
                    // Photo stay unchanged.
                    if (!app.loggedIn) {
                        return;
                    }

                    if (pic.praised) {
                        pic.praised = false;
                        viewHolder.praiseCount.setTextColor(context.getResources().getColor(R.color.general_text_color_gray));
                        // Removing a praise: when the count drops to 0 the label text returns,
                        // matching the rule used at bind time.
                        pic.praiseCount--;        // 取消赞count-1
                        if (pic.praiseCount == 0) {
                            viewHolder.praiseCount.setText(R.string.praise);
                        } else {
                            viewHolder.praiseCount.setText("" + pic.praiseCount);
                        }
                        viewHolder.praiseIcon.setImageResource(R.drawable.ic_image_praise);
                    } else {
                        pic.praised = true;
                        viewHolder.praiseCount.setTextColor(context.getResources().getColor(R.color.theme_color));
                        pic.praiseCount++;        // 添加赞count+1
                        viewHolder.praiseCount.setText("" + pic.praiseCount);
                        viewHolder.praiseIcon.setImageResource(R.drawable.ic_image_praise_highlight);
                        // Animates the whole praise button, and only when a praise is added.
                        v.startAnimation(animationSet);
                    }
                }
            }
        });

        // 评论按钮
        viewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onComment(pic);
                }
            }
        });

        // 分享按钮
        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onShare(pic);
                }
            }
        });

        // 选择按钮
        viewHolder.chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onChoose(pic);
                }
            }
        });
    }

    /**
     * An inner, non-static class, so its constructor can read the adapter's imageSize.
     */
    final class AlbumViewHolder extends RecyclerView.ViewHolder {
        FrameLayout rootView;
        SimpleDraweeView image;
        TextView desc;
        LinearLayout praiseButton;
        ImageView praiseIcon;
        TextView praiseCount;
        LinearLayout commentButton;
        LinearLayout shareButton;
        LinearLayout chooseButton;
        TextView commentCount;
        View mask;
        ImageView chooseIcon;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            rootView = (FrameLayout) itemView.findViewById(R.id.fl_root_view);
            image = (SimpleDraweeView) itemView.findViewById(R.id.sdv_image);
            desc = (TextView) itemView.findViewById(R.id.tv_desc);
            praiseButton = (LinearLayout) itemView.findViewById(R.id.ll_btn_praise);
            praiseIcon = (ImageView) itemView.findViewById(R.id.iv_praise);
            praiseCount = (TextView) itemView.findViewById(R.id.tv_praise_count);
            commentButton = (LinearLayout) itemView.findViewById(R.id.ll_btn_comment);
            shareButton = (LinearLayout) itemView.findViewById(R.id.ll_btn_share);
            chooseButton = (LinearLayout) itemView.findViewById(R.id.ll_btn_choose);
            commentCount = (TextView) itemView.findViewById(R.id.tv_comment_count);
            mask = itemView.findViewById(R.id.v_mask);
            chooseIcon = (ImageView) itemView.findViewById(R.id.iv_choose_state);

            // Fixes the image to an imageSize square, whatever size the inflated layout gives it.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageSize, imageSize);
            image.setLayoutParams(params);
        }
    }
}
