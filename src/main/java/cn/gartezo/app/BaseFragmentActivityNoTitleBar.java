/*
 * Base fragment activity without a title bar. onCreate loads empty_activity, colors the status bar
 * and keeps the rl_root_view RelativeLayout as rootLayout for content added through
 * setContentLayout or addViewToRoot. Data comes through a RequestManager that is rebuilt on
 * demand, either as a cached load by type or as GET requests with a fixed or caller-chosen refresh
 * flag; the ResultListener callbacks stay empty for subclasses. A reused loading popup, a one-time
 * guide overlay in onStart and ActivityStack-driven back handling complete the class, and
 * onDestroy dismisses the popup and cancels requests.
 */
package cn.gartezo.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.SportPreferences;
import cn.gartezo.app.common.StatusBarHelper;
import cn.gartezo.app.common.http.RequestManager;
import cn.gartezo.app.common.http.ResultListener;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseFragmentActivityNoTitleBar extends UmengFragmentActivity implements ResultListener {

	protected Context context;
	private RequestManager requestManager;
	// 是否显示引导
	private boolean showGuide = false;
	// 引导页LayoutID
	private int[] guideLayoutIds;
	/**
	 * Runtime class name, so the guide-shown record is kept per subclass.
	 */
	String className = this.getClass().getName();
	/**
	 * Package-private, so subclasses in the same package can use the root layout directly.
	 */
	RelativeLayout rootLayout;

	private LoadingHelper.LoadingWindow dialog = null;
	View contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().push(this);
		// Requested after super.onCreate and before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		context = this;
		requestManager = new RequestManager(this);
		setContentView(R.layout.empty_activity);
		StatusBarHelper.setStatusBarColor(this, Color.parseColor("#fc8902"));
		rootLayout = (RelativeLayout) findViewById(R.id.rl_root_view);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (showGuide) {
			View guideView = getWindow().getDecorView().findViewById(R.id.rl_root_view);

			// Guide pages stack on the FrameLayout parent of rl_root_view one at a time, and only
			// dismissing the last page records the guide as shown.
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
						// With two pages, the first click shows page two, and the second click
						// removes it and records className in SportPreferences.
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
				}
			}
		}
	}

	/**
	 * 添加内容到根布局
	 * 
	 * @param view
	 */
	public void addViewToRoot(View view) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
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

	@Override
	public void onData(String caller, ApiResult ar, JSONArray result, Paging paging)
			throws JSONException {
	}

	@Override
	public void onNoNetwork(String caller) {
	}

	/**
	 * 按类型请求
	 * 
	 * @param caller
	 *            请求Activity标识
	 * @param type
	 *            请求类型
	 */
	public final void requestWithType(String caller, int type) {
		if (requestManager == null)
			requestManager = new RequestManager(this);
		// Reads cached data for the given type through loadCached, passing null for the two middle
		// arguments.
		requestManager.loadCached(caller, null, null, type);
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
		// Equivalent to requestWithFlag(caller, apiName, true).
		requestManager.doRequest(caller, null, apiName, null, RequestManager.RequestMethod.GET, true);
	}

	/**
	 * Sends a GET with no params or paging, and refresh is passed straight to doRequest;
	 * requestManager is rebuilt if onDestroy already cleared it.
	 */
	public final void requestWithFlag(String caller, String apiName, boolean refresh) {
		if (requestManager == null)
			requestManager = new RequestManager(this);
		requestManager.doRequest(caller, null, apiName, null, RequestManager.RequestMethod.GET, refresh);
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
		// A null view throws here, before rootLayout is touched.
		this.contentView.setLayoutParams(params);

		if (rootLayout != null) {
			rootLayout.addView(this.contentView);
		}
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
		// The popup is dismissed before requests are cancelled, and requestManager is set to null
		// so later request calls rebuild it.
		LoadingHelper.dismiss(dialog);
		requestManager.cancel();
		requestManager = null;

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
