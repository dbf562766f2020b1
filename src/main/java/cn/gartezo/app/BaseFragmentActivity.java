/*
 * Base fragment activity with a custom title bar. onCreate loads base_activity, colors the status
 * bar, hides the title bar's extra elements and makes its left image button act like the back key;
 * content goes into the rl_content RelativeLayout. showLoading, hideLoading and showLoadingFailed
 * swap full-size loading and failure views in rootLayout, and hideLoading fades the loading view
 * out. Requests use a RequestManager that is rebuilt on demand and cancelled in onDestroy.
 * showPopup and dismissPopup manage a reused loading popup, and enableGuide arms a one-time guide
 * overlay for the next onStart.
 */
package cn.gartezo.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.SportPreferences;
import cn.gartezo.app.common.StatusBarHelper;
import cn.gartezo.app.common.http.RequestManager;
import cn.gartezo.app.common.http.ResultListener;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.LVBlock;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseFragmentActivity extends UmengFragmentActivity implements ResultListener {

	public Context context;
	/**
	 * Public so subclasses can reconfigure it after onCreate hides its right, left-text and
	 * corner-tag elements.
	 */
	public CustomTitleBar titleBar;
	private RequestManager requestManager;
	/**
	 * Created once by showPopup and reused for later calls.
	 */
	private LoadingHelper.LoadingWindow dialog = null;

	// 加载提示
	private View loadingView;

	// 加载失败
	private View loadingFailedView;

	private RelativeLayout rootLayout;

	// 是否显示引导
	private boolean showGuide = false;

	// 引导页LayoutID
	private int[] guideLayoutIds;

	/**
	 * Runtime class name, so the guide-shown record is kept per subclass.
	 */
	String className = this.getClass().getName();

	private View contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().push(this);
		// Requested after super.onCreate and before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		context = this;
		requestManager = new RequestManager(this);
		setContentView(R.layout.base_activity);
		StatusBarHelper.setStatusBarColor(this, Color.parseColor("#fc8902"));
		titleBar = (CustomTitleBar) findViewById(R.id.title_bar);
		rootLayout = (RelativeLayout) findViewById(R.id.rl_content);

		titleBar.setRightTextBtnVisible(false);
		titleBar.setRightImageBtnVisible(false);
		titleBar.setLeftTextBtnVisible(false);
		titleBar.setCornerTagVisible(false);
		// The left button mirrors onKeyDown's back handling. It reopens MainActivity in a new task
		// when ActivityStack reports isLastOtherActivity, then finishes the top stacked activity.
		titleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {

			@Override
			public void onLeftImageBtnClicked() {
				if (ActivityStack.getInstance().isLastOtherActivity()) {
					Intent intent = new Intent(BaseFragmentActivity.this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}

				ActivityStack.getInstance().finishActivity(ActivityStack.peek());
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (showGuide) {
			// Looks for rl_root_view anywhere in the decor view and stacks guide pages on its
			// FrameLayout parent; without that view or parent, nothing is shown.
			View guideView = getWindow().getDecorView().findViewById(R.id.rl_root_view);

			if (guideView != null && SportPreferences.isGuideShown(className) == false
					&& guideLayoutIds != null && guideLayoutIds.length != 0) {
				ViewParent parent = guideView.getParent();
				if (parent instanceof FrameLayout) {
					final FrameLayout layout = (FrameLayout) parent;
					final List<View> list = new ArrayList<View>();
					for (int i = 0; i < guideLayoutIds.length; i++) {
						list.add(View.inflate(this, guideLayoutIds[i], null));
					}

					for (int i = 0; i < list.size(); i++) {
						final View view = list.get(i);
						// Clicking a page removes it and shows the next one; only dismissing the
						// last page records the guide as shown for className.
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								layout.removeView(view);
								list.remove(0);
								if (list.size() > 0) {
									layout.addView(list.get(0));
								} else {
									SportPreferences.addGuideActivity(className);
								}
							}
						});
					}

					layout.addView(list.get(0));
					// Cleared after the first page is attached, so a later onStart, such as after
					// returning from another screen, does not stack the guide again.
					showGuide = false;
				}
			}
		}
	}

	/**
	 * 启动引导页面功能
	 */
	public final void enableGuide() {
		// Must be called before onStart runs, for example from a subclass's onCreate, for the
		// guide to appear; it always uses the single team_activity_guide_view layout.
		showGuide = true;
		int[] ids = {R.layout.team_activity_guide_view};
		guideLayoutIds = ids;
	}

	/**
	 * 内容已删除时显示提示
	 */
	public final void showContentDeletedView() {
		// A new view is inflated and added on each call, so two calls stack two copies over the
		// content.
		View contentDeleted = View.inflate(this, R.layout.content_deleted_view, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rootLayout.addView(contentDeleted, params);
	}

	/**
	 * 添加内容到根布局
	 * 
	 * @param view
	 */
	public void addViewToRoot(View view) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Removing the view from rootLayout first lets a view already shown there be re-added
		// without the already-has-a-parent exception, and it brings that view to the front.
		rootLayout.removeView(view);
		rootLayout.addView(view, params);
	}

	/**
	 * 从根布局删除内容
	 * 
	 * @param view
	 */
	public void removeViewFromRoot(View view) {
		rootLayout.removeView(view);
	}

	/**
	 * 加载页面展示
	 */
	public final void showLoading() {
		// The view is inflated once and reused until hideLoading sets it back to null.
		if (loadingView == null) {
			loadingView = View.inflate(this, R.layout.loading_view, null);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// remove it if it is shown
		if (loadingView != null) {
			rootLayout.removeView(loadingView);
		}

		// Because the view is removed first, repeated showLoading calls leave one copy, placed in
		// front of the content.
		rootLayout.addView(loadingView, params);
	}

	@Override
	public void onData(String caller, ApiResult ar, JSONArray result, Paging paging)
			throws JSONException {
	}

	@Override
	public void onNoNetwork(String caller) {
	}

	@Override
	public void onCacheLoaded(String caller, boolean isSuccess) {

	}

	/**
	 * 不带参数请求
	 * 
	 * @param caller
	 *            请求Activity标识
	 * @param apiName
	 *            API接口
	 */
	public final void requestData(String caller, String apiName) {
		if (requestManager == null)
			requestManager = new RequestManager(this);
		// Sends a GET through doRequest with no params or paging; requestManager is rebuilt if
		// onDestroy already cleared it.
		requestManager.doRequest(caller, null, apiName, null, RequestManager.RequestMethod.GET, false);
	}

	/**
	 * 带参数请求
	 * 
	 * @param caller
	 *            请求Activity标识
	 * @param apiName
	 *            API接口
	 * @param params
	 *            请求参数
	 */
	public final void requestWithParams(String caller, String apiName, Map<String, String> params) {
		if (requestManager == null)
			requestManager = new RequestManager(this);
		// Always sends a POST with null paging; a null map is passed to doRequest as is.
		requestManager.doRequest(caller, params, apiName, null, RequestManager.RequestMethod.POST, false);
	}

	/**
	 * 加载内容布局
	 * 
	 * @param contentId
	 *            内容布局资源ID
	 */
	public final void inflateContentLayout(int contentId) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(contentId, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(params);

		if (rootLayout != null) {
			rootLayout.addView(contentView);
		}
	}

	/**
	 * 设置内容布局
	 * 
	 * @param contentView
	 */
	public void setContentLayout(View contentView) {
		this.contentView = contentView;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.contentView.setLayoutParams(params);

		if (rootLayout != null) {
			rootLayout.addView(this.contentView);
		}
	}

	/**
	 * 隐藏加载页面
	 */
	public final void hideLoading() {
		// A failure view from showLoadingFailed is removed at once, without fading.
		if (loadingFailedView != null) {
			removeViewFromRoot(loadingFailedView);
		}

		if (loadingView != null) {
			final View fadingView = loadingView;
			// The field is cleared before the fade, so a showLoading during the roughly 800 ms
			// animation inflates a fresh view instead of reusing the one being removed.
			loadingView = null;
			// Alpha goes from 1 to 0 over 300 ms after a 500 ms delay, so the view is gone about
			// 800 ms after the call. The end listener then calls stopAnim on the lv_block view and
			// detaches the view.
			ObjectAnimator anim = ObjectAnimator.ofFloat(fadingView, "alpha", 1.0f, 0.0f);
			anim.setDuration(300L);
			anim.setStartDelay(500L);
			anim.setInterpolator(new AccelerateInterpolator());
			anim.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					LVBlock blockView = (LVBlock) fadingView.findViewById(R.id.lv_block);
					blockView.stopAnim();
					rootLayout.removeView(fadingView);
				}
			});
			anim.start();
		}
	}

	/**
	 * 显示加载失败的时候
	 */
	public final View showLoadingFailed() {
		// Starts the loading fade first. The failure view is added 500 ms later, while the loading
		// view is still fading until about 800 ms, and addViewToRoot puts the failure view in
		// front.
		hideLoading();

		if (loadingFailedView == null) {
			loadingFailedView = View.inflate(this, R.layout.loading_failed_view, null);
		}

		rootLayout.postDelayed(new Runnable() {

			@Override
			public void run() {
				addViewToRoot(loadingFailedView);
			}
		}, 500);

		// 返回重新加载按钮
		return loadingFailedView.findViewById(R.id.ibtn_reload);
	}

	/**
	 * 产生弹窗
	 * 
	 * @param info
	 *            等待提示内容
	 */
	public final void showPopup(String info) {
		// The popup is built once; later calls pass new text to LoadingHelper.showLoading with the
		// same popup.
		if (dialog == null) {
			PopupWindow.OnDismissListener d = new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					dismissPopup();
				}
			};
			dialog = new LoadingHelper().createLoading(this, d, false);
		}

		LoadingHelper.showLoading(this, dialog, info);
	}

	/**
	 * 取消弹窗
	 */
	public final void dismissPopup() {
		if (dialog != null) {
			LoadingHelper.dismissSafely(dialog);
		}
	}

	@Override
	protected void onDestroy() {
		// Requests are cancelled and the manager is set to null; the popup is then dismissed and
		// context cleared before super.onDestroy.
		requestManager.cancel();
		requestManager = null;
		LoadingHelper.dismiss(dialog);

		context = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back, if ActivityStack reports isLastOtherActivity, MainActivity is started in a new
		// task. The top stacked activity is then finished, and the event still reaches
		// super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ActivityStack.getInstance().isLastOtherActivity()) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			ActivityStack.getInstance().finishActivity(ActivityStack.peek());
		}
		return super.onKeyDown(keyCode, event);
	}
}
