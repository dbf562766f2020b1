/*
 * Builds a title bar by inflating one layout and keeping handles to its parts: left and right
 * slots that each show an image button or a text button, plus a second image button on each side;
 * a title that can give way to a two-pill switch; a three-tab strip with indicators and a new-item
 * tip; and search and share panels that slide in and out. Setters change text, images and
 * visibility, and several of them switch related parts together. Each setOn...Listener method
 * stores a callback in a field and installs click handlers that call it, for most buttons after a
 * 200 ms Handler delay governed by per-button flags. Animations and delayed calls create Handlers
 * on the calling thread, so calls belong on the UI thread that owns the views.
 */
package cn.gartezo.app.common.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.R;

import com.andexert.library.RippleView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

public class CustomTitleBar extends FrameLayout {
	private FrameLayout rootView;

	private ImageButton leftImageBtn;
	private ImageButton secondLeftImageBtn;
	private Button leftTextBtn;

	private ImageButton rightImageBtn;
	private ImageButton secondRightImageBtn;
	private Button rightTextBtn;

	private TextView titleView;

	/**
	 * Wrapper around the title text: its visibility, enabled state and click listener act for the
	 * title.
	 */
	private RippleView titleRipple;

	private LinearLayout pillPanel;
	private TextView leftPillBtn;
	private TextView rightPillBtn;

	private ImageView cornerTag;

	LinearLayout searchPanel;
	private ImageButton closeSearchBtn;
	private ImageButton searchBtn;
	EditText searchEditText;

	private LinearLayout mainTab;

	private LinearLayout recommendTabBtn;
	public View recommendIndicator;

	private LinearLayout infoTabBtn;
	public View infoIndicator;

	private LinearLayout favorTabBtn;
	public View favorIndicator;

	/**
	 * Tip shown and hidden through setNewTipVisible, and also cleared when the recommend or favor
	 * indicator finishes fading in.
	 */
	TextView newTipView;

	private LinearLayout sharePanel;
	private TextView cancelShareBtn;
	private TextView shareTitleView;
	private TextView shareBtn;

	public CustomTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Inflated with a null parent, so the XML root's own layout attributes are not applied;
		// the view gets this FrameLayout's default parameters when it is added at the end of the
		// constructor.
		View view = View.inflate(context, R.layout.custom_title_bar, null);

		rootView = (FrameLayout) view.findViewById(R.id.fl_root_view);

		leftImageBtn = (ImageButton) view
				.findViewById(R.id.ibtn_title_bar_left);
		secondLeftImageBtn = (ImageButton) view
				.findViewById(R.id.ibtn_title_bar_left_second);
		rightImageBtn = (ImageButton) view
				.findViewById(R.id.ibtn_title_bar_right);
		secondRightImageBtn = (ImageButton) view
				.findViewById(R.id.ibtn_title_bar_right_second);

		leftTextBtn = (Button) view.findViewById(R.id.btn_title_bar_left);
		rightTextBtn = (Button) view.findViewById(R.id.btn_title_bar_right);

		titleView = (TextView) view.findViewById(R.id.tv_title_bar_title);
		titleRipple = (RippleView) view.findViewById(R.id.rv_title_bar_title);

		pillPanel = (LinearLayout) view.findViewById(R.id.ll_pill_panel);
		leftPillBtn = (TextView) view.findViewById(R.id.tv_pill_left);
		rightPillBtn = (TextView) view.findViewById(R.id.tv_pill_right);

		cornerTag = (ImageView) view.findViewById(R.id.iv_corner_tag);

		searchPanel = (LinearLayout) view
				.findViewById(R.id.ll_title_bar_search_panel);
		closeSearchBtn = (ImageButton) view
				.findViewById(R.id.ibtn_close_title_bar_search);
		searchEditText = (EditText) view
				.findViewById(R.id.et_title_bar_keyword);
		searchBtn = (ImageButton) view.findViewById(R.id.ibtn_title_bar_search);

		mainTab = (LinearLayout) view.findViewById(R.id.ll_main_tab);

		recommendTabBtn = (LinearLayout) view
				.findViewById(R.id.ll_btn_recommend);
		recommendIndicator = view
				.findViewById(R.id.v_recommend_indicator);

		infoTabBtn = (LinearLayout) view.findViewById(R.id.ll_btn_info);
		infoIndicator = view
				.findViewById(R.id.v_info_indicator);

		favorTabBtn = (LinearLayout) view.findViewById(R.id.ll_btn_favor);
		favorIndicator = view
				.findViewById(R.id.v_favor_indicator);

		newTipView = (TextView) view.findViewById(R.id.tv_new_tip);

		sharePanel = (LinearLayout) view
				.findViewById(R.id.ll_select_to_share_panel);
		cancelShareBtn = (TextView) view.findViewById(R.id.tv_btn_cancel_share);
		shareTitleView = (TextView) view.findViewById(R.id.tv_share_title);
		shareBtn = (TextView) view.findViewById(R.id.tv_btn_share);

		// The title ripple starts disabled; setTitleEnabled(true) turns it back on.
		setTitleEnabled(false);

		// The pill colour and background fields are declared further down, but as instance
		// initializers they are assigned before this constructor body runs, so the left pill
		// starts highlighted with the selected text colour.
		setPillSelected(true);

		this.addView(view);
	}

	/**
	 * Delegates with a default style of 0; no one-argument constructor exists.
	 */
	public CustomTitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Measures only the inflated child and lets it be at most 300 px tall. A child that asks for
	 * 140 px makes the bar 140 px tall; one that asks for 400 px is held to 300. The width is the
	 * parent's spec size whatever the mode, and FrameLayout's own measuring is skipped.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View childView = getChildAt(0);
		measureChild(childView,
				widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(
						300,
						MeasureSpec.AT_MOST));

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				childView.getMeasuredHeight());
	}

	/**
	 * Showing the tab strip clears the other title content. Order matters: setPillPanelMode(false)
	 * makes the title ripple visible, so setTitleRippleVisible(false) has to come after it. Hiding
	 * only makes the strip INVISIBLE, so it still takes space, and nothing that showing hid is
	 * restored.
	 */
	public final void setMainTabVisible(boolean isVisible) {
		if (isVisible) {
			mainTab.setVisibility(View.VISIBLE);

			setPillPanelMode(false);

			setLeftImageBtnVisible(false);
			setRightImageBtnVisible(false);

			setTitleRippleVisible(false);
			setTitleEnabled(false);

			setCornerTagVisible(false);
		} else
			mainTab.setVisibility(View.INVISIBLE);
	}

	public final void setNewTipVisible(final boolean isVisible) {
		// Acts only when the request differs from the current visibility. It animates only while
		// the main tab strip is visible; otherwise it switches at once.
		if (newTipView.getVisibility() == View.VISIBLE) {
			if (!isVisible) {
				if (mainTab.getVisibility() != View.VISIBLE)
					newTipView.setVisibility(View.GONE);
				else {
					// Fades and shrinks toward the centre over 300 ms. The view becomes GONE only
					// in onAnimationEnd, so until then it still counts as VISIBLE in the check
					// above.
					newTipView.clearAnimation();

					AnimationSet animate = new AnimationSet(true);
					animate.setDuration(300);
					AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
					ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f,
							1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					animate.addAnimation(alphaAnimation);
					animate.addAnimation(scaleAnimation);

					animate.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							newTipView.setVisibility(View.GONE);
						}
					});

					newTipView.startAnimation(animate);
				}
			}
		} else {
			if (isVisible) {
				if (mainTab.getVisibility() != View.VISIBLE)
					newTipView.setVisibility(View.VISIBLE);
				else {
					// Grows from zero size while turning one full circle; the overshoot tension of
					// 3 carries the scale past 1 before it settles.
					newTipView.clearAnimation();

					AnimationSet animate = new AnimationSet(true);
					animate.setDuration(300);
					animate.setInterpolator(new OvershootInterpolator(3f));

					ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f,
							0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					RotateAnimation rateAnimation = new RotateAnimation(0f,
							360f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					animate.addAnimation(scaleAnimation);
					animate.addAnimation(rateAnimation);
					// Visibility is set from the scale's start callback, so the tip becomes
					// VISIBLE only once the set begins running.
					scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							newTipView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});

					newTipView.startAnimation(animate);
				}
			}
		}
	}

	/**
	 * Fades in the indicator under the home tab at index (0 recommend, 1 info, 2 favor) and hides
	 * the other two. Switching to recommend drops the new tip at once; to favor, through
	 * setNewTipVisible.
	 */
	public final void showTabIndicator(int index) {
		// All three go INVISIBLE first, so only the chosen indicator is visible once its fade
		// starts.
		recommendIndicator.setVisibility(View.INVISIBLE);
		infoIndicator.setVisibility(View.INVISIBLE);
		favorIndicator.setVisibility(View.INVISIBLE);
		// Each branch makes its view VISIBLE in onAnimationStart. Any index other than 0 or 1,
		// such as 3 or -1, falls to the favor indicator.
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(300);
		View indicator;
		if (index == 0) {
			indicator = recommendIndicator;
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					recommendIndicator.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					newTipView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		} else if (index == 1) {
			indicator = infoIndicator;
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					infoIndicator
							.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
		} else {
			indicator = favorIndicator;
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					favorIndicator.setVisibility(
							View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					setNewTipVisible(false);
				}
			});
		}
		indicator.startAnimation(animation);
	}

	/**
	 * Toggles only the ripple wrapper around the title, not the title text.
	 */
	public final void setTitleEnabled(boolean isEnabled) {
		if (isEnabled) {
			titleRipple.setEnabled(true);
		} else {
			titleRipple.setEnabled(false);
		}
	}

	/**
	 * Slides the panel in from the right by its own width over 300 ms, making it VISIBLE when the
	 * slide starts. A panel that was never laid out has width 0, so it simply appears.
	 */
	public final void showSearchPanel() {
		ObjectAnimator temp = ObjectAnimator.ofFloat(searchPanel,
				"translationX", new float[] {searchPanel.getWidth(), 0});
		temp.setDuration(300);
		temp.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				searchPanel.setVisibility(View.VISIBLE);
			}
		});
		temp.start();

		// Runs after 300 ms, when the slide has finished: the field is made focusable, focused,
		// and given the soft keyboard.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				searchEditText.setFocusable(true);
				searchEditText.setFocusableInTouchMode(true);
				searchEditText.requestFocus();
				InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				im.showSoftInput(searchEditText, 0);
			}
		}, 300);
	}

	/**
	 * Hides with GONE, whereas the close button leaves the panel INVISIBLE.
	 */
	public final void setSearchPanelVisible(boolean isVisible) {
		if (isVisible)
			searchPanel.setVisibility(View.VISIBLE);
		else
			searchPanel.setVisibility(View.GONE);
	}

	/**
	 * Trimmed, so "  tea " gives "tea" and text of only spaces gives "".
	 */
	public String getSearchKeyword() {
		return searchEditText.getText().toString().trim();
	}

	public final void clearSearchKeyword() {
		searchEditText.setText("");
	}

	/**
	 * Acts only from INVISIBLE, which is the state hideSharePanel leaves; a GONE panel is not
	 * shown. Slides down from one panel height above its place to 0 over 300 ms, becoming VISIBLE
	 * when the slide starts.
	 */
	public final void showSharePanel() {
		if (sharePanel.getVisibility() == View.INVISIBLE) {
			ObjectAnimator temp = ObjectAnimator.ofFloat(sharePanel,
					"translationY", new float[] {
							-sharePanel.getHeight(), 0 });
			temp.setDuration(300);
			temp.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					sharePanel.setVisibility(View.VISIBLE);
				}
			});
			temp.start();
		}
	}

	/**
	 * Slides back up by the panel's height and sets INVISIBLE only when the slide ends, which is
	 * the state showSharePanel checks for.
	 */
	public final void hideSharePanel() {
		if (sharePanel.getVisibility() == View.VISIBLE) {
			ObjectAnimator temp = ObjectAnimator.ofFloat(sharePanel,
					"translationY", new float[] { 0,
							-sharePanel.getHeight() });
			temp.setDuration(300);
			temp.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					sharePanel.setVisibility(View.INVISIBLE);
				}
			});
			temp.start();
		}
	}

	public void setShareTitle(String title) {
		shareTitleView.setText(title);
	}

	/**
	 * Title ripple and pill panel are exclusive: true shows the pills and removes the title with
	 * GONE, false does the reverse.
	 */
	public final void setPillPanelMode(boolean mode) {
		pillPanelShown = mode;

		if (pillPanelShown) {
			setTitleRippleVisible(false);
			setPillPanelVisible(true);
		} else {
			setTitleRippleVisible(true);
			setPillPanelVisible(false);
		}
	}

	public Button getLeftTextBtn() {
		return leftTextBtn;
	}

	public Button getRightTextBtn() {
		return rightTextBtn;
	}

	public void setLeftPillBtnText(String text) {
		leftPillBtn.setText(text);
	}

	public void setLeftPillBtnText(int resId) {
		leftPillBtn.setText(getResources().getString(resId));
	}

	public void setRightPillBtnText(String text) {
		rightPillBtn.setText(text);
	}

	public void setRightPillBtnText(int resId) {
		rightPillBtn.setText(getResources().getString(resId));
	}

	private boolean pillPanelShown = false;

	private void setTitleRippleVisible(boolean isVisible) {
		if (isVisible) {
			titleRipple.setVisibility(View.VISIBLE);
		} else {
			titleRipple.setVisibility(View.GONE);
		}
	}

	private void setPillPanelVisible(boolean isVisible) {
		if (isVisible) {
			pillPanel.setVisibility(View.VISIBLE);
		} else {
			pillPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Which pill was clicked last: 0 for none yet, 1 for left, 2 for right. Because it starts at
	 * 0, the first click on either pill reaches the listener, even a click on the left pill that
	 * the constructor highlighted.
	 */
	private int lastPillClicked = 0;

	/**
	 * Only swaps drawables and text colours; it neither updates lastPillClicked nor calls the
	 * listener.
	 */
	public final void setPillSelected(boolean isLeftSelected) {
		if (isLeftSelected) {
			leftPillBtn.setBackgroundResource(leftPillHighlightBg);
			rightPillBtn.setBackgroundResource(rightPillBg);

			leftPillBtn.setTextColor(selectedTextColor);
			rightPillBtn.setTextColor(unselectedTextColor);
		} else {
			leftPillBtn.setBackgroundResource(leftPillBg);
			rightPillBtn.setBackgroundResource(rightPillHighlightBg);

			leftPillBtn.setTextColor(unselectedTextColor);
			rightPillBtn.setTextColor(selectedTextColor);
		}
	}

	public final void setLeftImageBtnVisible(boolean isVisible) {
		if (isVisible) {
			leftImageBtn.setVisibility(View.VISIBLE);
		} else {
			leftImageBtn.setVisibility(View.GONE);
		}
	}

	public final void setSecondLeftImageBtnVisible(boolean isVisible) {
		if (isVisible) {
			secondLeftImageBtn.setVisibility(View.VISIBLE);
		} else {
			secondLeftImageBtn.setVisibility(View.GONE);
		}
	}

	public final void setRightImageBtnVisible(boolean isVisible) {
		if (isVisible) {
			rightImageBtn.setVisibility(View.VISIBLE);
		} else {
			rightImageBtn.setVisibility(View.GONE);
		}
	}

	public final void setSecondRightImageBtnVisible(boolean isVisible) {
		if (isVisible) {
			secondRightImageBtn.setVisibility(View.VISIBLE);
		} else {
			secondRightImageBtn.setVisibility(View.GONE);
		}
	}

	public final void setLeftTextBtnVisible(boolean isVisible) {
		if (isVisible) {
			leftTextBtn.setVisibility(View.VISIBLE);
		} else {
			leftTextBtn.setVisibility(View.GONE);
		}
	}

	public final void setRightTextBtnVisible(boolean isVisible) {
		if (isVisible) {
			rightTextBtn.setVisibility(View.VISIBLE);
		} else {
			rightTextBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Changes only the enabled state, not the visibility, of the right text button.
	 */
	public final void setRightTextBtnEnabled(boolean enabled) {
		rightTextBtn.setEnabled(enabled);
	}

	public final void setCornerTagVisible(boolean isVisible) {
		if (isVisible) {
			cornerTag.setVisibility(View.VISIBLE);
		} else {
			cornerTag.setVisibility(View.GONE);
		}
	}

	/**
	 * Instance initializers, assigned before any constructor body runs; setPillSelected in the
	 * constructor depends on this.
	 */
	private int unselectedTextColor = Color.WHITE;
	private int selectedTextColor = 0xFFFC8902;

	public int mode = 0;

	private int leftPillHighlightBg = R.drawable.bg_pill_btn_left_highlight;
	private int leftPillBg = R.drawable.bg_pill_btn_left;

	private int rightPillHighlightBg = R.drawable.bg_pill_btn_right_highlight;
	private int rightPillBg = R.drawable.bg_pill_btn_right;

	/**
	 * The left slot shows either the image button or the text button, not both: setting an image
	 * hides the text button, and setLeftBtnText does the reverse. The second image buttons are not
	 * affected.
	 */
	public void setLeftImageBtn(int resId) {
		leftImageBtn.setImageResource(resId);

		setLeftTextBtnVisible(false);
		setLeftImageBtnVisible(true);
	}

	/**
	 * Changes only the image; visibility is set separately through setSecondLeftImageBtnVisible.
	 */
	public void setSecondLeftImageBtn(int resId) {
		secondLeftImageBtn.setImageResource(resId);
	}

	/**
	 * Same swap as on the left: the right text button is hidden and the image button shown.
	 */
	public void setRightImageBtn(int resId) {
		rightImageBtn.setImageResource(resId);

		setRightTextBtnVisible(false);
		setRightImageBtnVisible(true);
	}

	public void setSecondRightImageBtn(int resId) {
		secondRightImageBtn.setImageResource(resId);
	}

	public void setLeftBtnText(String text) {
		leftTextBtn.setText(text);

		setLeftImageBtnVisible(false);
		setLeftTextBtnVisible(true);
	}

	/**
	 * Resolves the string resource and then makes the same swap as the String overload.
	 */
	public void setLeftBtnText(int resId) {
		leftTextBtn.setText(getResources().getString(resId));

		setLeftImageBtnVisible(false);
		setLeftTextBtnVisible(true);
	}

	public void setRightBtnText(String text) {
		rightTextBtn.setText(text);

		setRightImageBtnVisible(false);
		setRightTextBtnVisible(true);
	}

	public void setRightBtnText(int resId) {
		rightTextBtn.setText(getResources().getString(resId));

		setRightImageBtnVisible(false);
		setRightTextBtnVisible(true);
	}

	/**
	 * Each flag defaults to true. When it is true, the matching click reaches its listener 200 ms
	 * after the tap through a Handler; when false, the listener is called during the click.
	 */
	private boolean leftImageBtnPressDelay = true;
	private boolean leftTextBtnPressDelay = true;
	private boolean rightImageBtnPressDelay = true;
	private boolean rightTextBtnPressDelay = true;
	private boolean leftSecondImageBtnPressDelay = true;
	private boolean rightSecondImageBtnPressDelay = true;

	public void setLeftImageBtnPressDelay(boolean pressDelay) {
		leftImageBtnPressDelay = pressDelay;
	}

	public void setLeftSecondImageBtnPressDelay(boolean pressDelay) {
		leftSecondImageBtnPressDelay = pressDelay;
	}

	public void setLeftTextBtnPressDelay(boolean pressDelay) {
		leftTextBtnPressDelay = pressDelay;
	}

	public void setRightImageBtnPressDelay(boolean pressDelay) {
		rightImageBtnPressDelay = pressDelay;
	}

	public void setRightSecondImageBtnPressDelay(boolean pressDelay) {
		rightSecondImageBtnPressDelay = pressDelay;
	}

	public void setRightTextBtnPressDelay(boolean pressDelay) {
		rightTextBtnPressDelay = pressDelay;
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * TextView.setTextSize(float) takes scaled pixels, so 18 means 18 sp.
	 */
	public void setTitleTextSize(int sp) {
		titleView.setTextSize(sp);
	}

	public void setTitle(int resId) {
		titleView.setText(getResources().getString(resId));
	}

	private LeftBtnClickedListener leftBtnListener;

	public interface LeftBtnClickedListener {
	}

	public void setOnLeftBtnClickedListener(
			LeftBtnClickedListener leftBtnListener) {
		this.leftBtnListener = leftBtnListener;

		leftTextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// the listener declares no callback, so a click delivers nothing
				if (leftTextBtnPressDelay) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
						}
					}, 200);
				}
			}
		});
	}

	private LeftImageBtnClickedListener leftImageBtnListener;

	public interface LeftImageBtnClickedListener {
		void onLeftImageBtnClicked();
	}

	/**
	 * When the handler fires, it reads the leftImageBtnListener field rather than the parameter,
	 * so a delayed call goes to whichever listener is stored at that moment. Each call to this
	 * setter installs a new click handler.
	 */
	public void setOnLeftImageBtnClickedListener(
			LeftImageBtnClickedListener leftBtnListener) {
		this.leftImageBtnListener = leftBtnListener;
		leftImageBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (leftImageBtnPressDelay) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							leftImageBtnListener.onLeftImageBtnClicked();
						}
					}, 200);
				} else {
					leftImageBtnListener.onLeftImageBtnClicked();
				}
			}
		});
	}

	private LeftSecondImageBtnClickedListener leftSecondImageBtnListener;

	public interface LeftSecondImageBtnClickedListener {
		void onLeftSecondImageBtnClicked();
	}

	/**
	 * Same pattern as the left image button, driven by leftSecondImageBtnPressDelay.
	 */
	public void setOnLeftSecondImageBtnClickedListener(
			LeftSecondImageBtnClickedListener leftSecondImageBtnListener) {
		this.leftSecondImageBtnListener = leftSecondImageBtnListener;
		secondLeftImageBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (leftSecondImageBtnPressDelay) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							leftSecondImageBtnListener.onLeftSecondImageBtnClicked();
						}
					}, 200);
				} else {
					leftSecondImageBtnListener.onLeftSecondImageBtnClicked();
				}
			}
		});
	}

	private RightBtnClickedListener rightBtnListener;

	public interface RightBtnClickedListener {
		void onRightBtnClicked(View v);
	}

	/**
	 * The clicked view is declared final so the delayed Runnable can pass it to onRightBtnClicked.
	 */
	public void setOnRightBtnClickedListener(
			RightBtnClickedListener rightBtnListener) {
		this.rightBtnListener = rightBtnListener;

		rightTextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (rightTextBtnPressDelay) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							rightBtnListener.onRightBtnClicked(v);
						}
					}, 200);
				} else {
					rightBtnListener.onRightBtnClicked(v);
				}
			}
		});
	}

	private RightImageBtnClickedListener rightImageBtnListener;

	public interface RightImageBtnClickedListener {
		void onRightImageBtnClicked(View v);
	}

	public void setOnRightImageBtnClickedListener(
			RightImageBtnClickedListener rightBtnListener) {
		this.rightImageBtnListener = rightBtnListener;
		rightImageBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (rightImageBtnPressDelay) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							rightImageBtnListener.onRightImageBtnClicked(v);
						}
					}, 200);
				} else {
					rightImageBtnListener.onRightImageBtnClicked(v);
				}
			}
		});
	}

	private RightSecondImageBtnClickedListener rightSecondImageBtnListener;

	public interface RightSecondImageBtnClickedListener {
		void onRightSecondImageBtnClicked();
	}

	public void setOnRightSecondImageBtnClickedListener(
			RightSecondImageBtnClickedListener rightSecondImageBtnListener) {
		this.rightSecondImageBtnListener = rightSecondImageBtnListener;
		// Reads rightSecondImageBtnPressDelay at click time, so changing the flag after this
		// setter still takes effect.
		secondRightImageBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (rightSecondImageBtnPressDelay) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							rightSecondImageBtnListener.onRightSecondImageBtnClicked();
						}
					}, 200);
				} else {
					rightSecondImageBtnListener.onRightSecondImageBtnClicked();
				}
			}
		});
	}

	private PillBtnsClickedListener pillBtnsListener;

	public interface PillBtnsClickedListener {
		void onPillLeftClicked();

		void onPillRightClicked();
	}

	public void setOnPillBtnsClickedListener(
			PillBtnsClickedListener pillBtnsListener) {
		this.pillBtnsListener = pillBtnsListener;

		// The highlight moves on every click; only forwarding depends on lastPillClicked. For
		// example, clicks on left, left, then right call onPillLeftClicked, then nothing, then
		// onPillRightClicked.
		leftPillBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPillSelected(true);

				// a repeated click on the selected pill is not forwarded
				if (lastPillClicked == 1) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
						}
					}, 200);
				} else {
					pillBtnsListener.onPillLeftClicked();
				}

				lastPillClicked = 1;
			}
		});

		rightPillBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPillSelected(false);

				if (lastPillClicked == 2) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
						}
					}, 200);
				} else {
					pillBtnsListener.onPillRightClicked();
				}

				lastPillClicked = 2;
			}
		});
	}

	private TitleClickedListener titleClickListener;

	public interface TitleClickedListener {
		void onTitleClicked(View v);
	}

	public void setOnTitleClickedListener(
			TitleClickedListener titleClickListener) {
		this.titleClickListener = titleClickListener;

		// Title clicks are always delayed 200 ms, with no flag to turn the delay off.
		titleRipple.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						titleClickListener.onTitleClicked(v);
					}
				}, 200);
			}
		});
	}

	private SearchBarBtnsClickedListener searchBarListener;

	/** 搜索框内的“搜索”及“取消”被点击事件接口 */
	public interface SearchBarBtnsClickedListener {
		void onSearch(String keyword);

		void onSearchClosed();
	}

	public void setOnSearchBarBtnsClickedListener(
			SearchBarBtnsClickedListener searchBarBtnsListener) {
		this.searchBarListener = searchBarBtnsListener;

		// Passes the trimmed keyword, possibly empty, and does not hide the panel or the keyboard.
		searchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchBarListener.onSearch(getSearchKeyword());
			}
		});

		// Slides the panel back out to the right over 300 ms and makes it INVISIBLE at the end. It
		// also hides the keyboard through the field's window token and calls onSearchClosed at
		// once, before the slide ends.
		closeSearchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				ObjectAnimator temp = ObjectAnimator.ofFloat(searchPanel,
						"translationX", new float[] { 0, searchPanel.getWidth() });
				temp.setDuration(300);
				temp.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						searchPanel.setVisibility(View.INVISIBLE);
					}
				});
				temp.start();
				
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);  
				
				searchBarListener.onSearchClosed();
			}
		});
	}

	private ShareBarBtnsClickedListener shareBarListener;

	public interface ShareBarBtnsClickedListener {
		void onShareConfirmed();

		void onShareCancelled();
	}

	public void setOnShareBarBtnsClickedListener(
			ShareBarBtnsClickedListener shareBarBtnsListener) {
		this.shareBarListener = shareBarBtnsListener;

		// Both share buttons only forward the click; hiding the panel is left to the caller
		// through hideSharePanel.
		shareBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareBarListener.onShareConfirmed();
			}
		});

		cancelShareBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareBarListener.onShareCancelled();
			}
		});
	}

	private TabBtnClickedListener tabBtnListener;

	public interface TabBtnClickedListener {
		void onTabRecommendClicked();

		void onTabInfoClicked();

		void onTabFavorClicked();
	}

	/**
	 * Tab clicks are forwarded at once. The bar does not move the indicator itself, so the caller
	 * has to call showTabIndicator.
	 */
	public void setOnTabBtnClickedListener(
			TabBtnClickedListener tabBtnListener) {
		this.tabBtnListener = tabBtnListener;

		recommendTabBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabBtnListener.onTabRecommendClicked();
			}
		});

		infoTabBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabBtnListener.onTabInfoClicked();
			}
		});

		favorTabBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabBtnListener.onTabFavorClicked();
			}
		});
	}
}
