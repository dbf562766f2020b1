/*
 * Animates a set of avatar images from where they sit to one centre point while fading them out,
 * then clears itself. The screen size is read once, at construction. startFloatAnimation gives
 * each avatar in avatarViews its own AnimatorSet, with a start delay that grows with its index.
 * Only the last set carries an end listener: it removes all child views, empties avatarViews and
 * pendingAreas, and then calls the FloatViewListener if one is set.
 */
package cn.gartezo.app.module.activity_and_match.sign_in;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * 头像浮动动画
 *
 */
public class FloatAvatarView extends FrameLayout {

	/**
	 * Optional; when it is null, the end of the animation is simply not reported.
	 */
	private FloatViewListener floatViewListener;

	/**
	 * Filled by addTapArea and kept when the animation ends, unlike pendingAreas, which the end
	 * listener empties.
	 */
	List<Rect> tapAreas = new ArrayList<>();
	List<Rect> pendingAreas = new ArrayList<>();

	List<SimpleDraweeView> avatarViews = new ArrayList<>();

	/**
	 * Point the avatars converge on; each avatar's left and top are set so that its own centre
	 * lands here.
	 */
	int centerX;
	int centerY;
	int screenWidth;
	int screenHeight;

	int avatarSize = 100;
	int maxAvatarSize = 150;
	// How far a tap area is widened on each side, in pixels.
	int areaPadding = 20;

	public FloatAvatarView(Context context) {
		super(context);
		initScreenSize();
	}

	public FloatAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScreenSize();
	}

	public FloatAvatarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScreenSize();
	}

	public void setFloatViewListener(FloatViewListener floatViewListener) {
		this.floatViewListener = floatViewListener;
	}

	// 获取屏幕大小
	private void initScreenSize() {
		// Width and height come from the default display and are in physical pixels.
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		this.screenWidth = metrics.widthPixels;
		this.screenHeight = metrics.heightPixels;
	}

	public final void addTapArea(int left, int top, int right, int bottom) {
		this.tapAreas.add(new Rect(left, top, right, bottom));
	}

	public final void startFloatAnimation() {
		for (int i = 0; i < avatarViews.size(); i++) {
			final ImageView avatarView = avatarViews.get(i);

			// With centerX 540 and a measured width of 100, the target x is 540 - 50 = 490; for
			// odd widths the integer division drops the half pixel.
			final ObjectAnimator animatorX = ObjectAnimator.ofFloat(avatarView, "x", new float[] { centerX - avatarView.getMeasuredWidth() / 2 });
			final ObjectAnimator animatorY = ObjectAnimator.ofFloat(avatarView, "y", new float[] { centerY - avatarView.getMeasuredHeight() / 2 }); 
			final ObjectAnimator animatorA = ObjectAnimator.ofFloat(avatarView, "alpha", new float[] { 1f, 0f });

			animatorX.setInterpolator(new AccelerateDecelerateInterpolator());
			animatorY.setInterpolator(new AccelerateDecelerateInterpolator());
			animatorA.setInterpolator(new DecelerateInterpolator());

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(1500);
			animatorSet.playTogether(animatorX, animatorY, animatorA);
			// Each set waits 1500 ms plus 50 ms per index, so four avatars start at 1500, 1550,
			// 1600 and 1650 ms, and the last one ends at 3150 ms.
			animatorSet.setStartDelay(1500 + i * 50);
			// All sets share one duration, so the set with the largest delay ends last; when
			// avatarViews is empty, no listener is added and the callback never fires.
			if (i == avatarViews.size() - 1) {
				animatorSet.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Runs only after the last set ends, when the earlier sets, which started
						// sooner and run just as long, have already finished.
						removeAllViews();
						avatarViews.clear();
						pendingAreas.clear();

                        if(floatViewListener != null){
                            floatViewListener.onAnimationsFinished();
                        }
					}
				});
			}

			animatorSet.start();
		}
	}

    interface FloatViewListener{
        public void onAnimationsFinished();
    }
}
