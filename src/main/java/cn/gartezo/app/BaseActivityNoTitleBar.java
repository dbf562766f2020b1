/*
 * Base activity without a title bar. onCreate registers it on ActivityStack, creates a
 * RequestManager and loads an empty layout whose rl_root_view RelativeLayout becomes rootLayout.
 * Subclasses put their content into rootLayout with inflateContentLayout, setContentLayout or
 * addViewToRoot. The request helpers rebuild the RequestManager if it is missing, and onDestroy
 * cancels it and sets it to null. The ResultListener callbacks are empty for subclasses to
 * override, onStart can page through one-time guide overlays, and the back key goes through
 * ActivityStack.
 */
package cn.gartezo.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.SportPreferences;
import cn.gartezo.app.common.http.RequestManager;
import cn.gartezo.app.common.http.ResultListener;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 去头Activity基类
 */
public abstract class BaseActivityNoTitleBar extends UmengActivity implements ResultListener {
	/**
	 * Loading popup owned by showPopup; it is replaced on each call and dismissed in onDestroy.
	 */
	public LoadingHelper.LoadingWindow dialog = null;
	public Context context;
	private RequestManager requestManager;

	// 是否显示引导
	private boolean showGuide = false;

	// 引导页LayoutID
	private int[] guideLayoutIds;
	/**
	 * Runtime class name, so each subclass gets its own entry when SportPreferences records that
	 * its guide was shown.
	 */
	String className = getClass().getName();

	private RelativeLayout rootLayout;

	private View contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered on the shared ActivityStack that onKeyDown later checks and finishes from.
		ActivityStack.getInstance().push(this);
		context = this;
		this.requestManager = new RequestManager(this);
		// Must run before setContentView below, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		decor.setBackgroundColor(Color.WHITE);
		setContentView(R.layout.empty_activity);
		// The content setters check rootLayout for null before adding; addViewToRoot and
		// removeViewFromRoot use it directly.
		rootLayout = (RelativeLayout) findViewById(R.id.rl_root_view);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Guide overlays appear only when showGuide is set, this class has not recorded its guide
		// as shown, and at least one guide layout id exists.
		if (showGuide) {
			View guideView = getWindow().getDecorView().findViewById(R.id.rl_root_view);

			if (guideView != null && SportPreferences.isGuideShown(className) == false
					&& guideLayoutIds != null && guideLayoutIds.length != 0) {
				ViewParent parent = guideView.getParent();
				// Guide views are stacked onto the FrameLayout that holds rl_root_view, so they
				// cover the content; if the parent is any other type, nothing is shown.
				if (parent instanceof FrameLayout) {
					final FrameLayout layout = (FrameLayout) parent;
					final List<View> list = new ArrayList<View>();
					for (int i = 0; i < guideLayoutIds.length; i++) {
						list.add(View.inflate(this, guideLayoutIds[i], null));
					}

					for (int i = 0; i < list.size(); i++) {
						final View view = list.get(i);
						// Each click removes the tapped page and drops the list head. With three
						// pages, clicks shrink the list to 2, 1, then 0, and only the last click
						// marks the guide as shown, so leaving midway shows it again next time.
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

					// Only the first page is attached up front; the click handler attaches each
					// following one.
					layout.addView(list.get(0));
				}
			}
		}
	}

	/**
	 * 加载内容布局
	 * 
	 * @param contentId
	 *            内容布局资源ID
	 */
	public final void inflateContentLayout(int contentId) {
		// Content is inflated without a parent and given match-parent params, then added on top of
		// whatever rootLayout already holds; the view is kept in contentView.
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
		// Works like inflateContentLayout but takes a view built by the caller; a null view fails
		// on setLayoutParams.
		this.contentView = contentView;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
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
	 * @param canCancle
	 *            是否可以取消
	 */
	public final void showPopup(String info, boolean canCancle) {
		// Any earlier popup is dismissed first, so it is not left showing when the field is
		// overwritten.
		LoadingHelper.dismissSafely(dialog);
		PopupWindow.OnDismissListener d = new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Reads the dialog field at dismiss time, so it acts on whichever popup the field
				// holds at that moment.
				LoadingHelper.dismiss(dialog);
			}
		};
		dialog = new LoadingHelper().createLoading(this, d, canCancle);
		LoadingHelper.showLoading(this, dialog, info);
	}

	/**
	 * 产生透明内容布局
	 * 
	 * @return 透明布局对象
	 */
	public final View createTransparentView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.empty_content_transparent, null);
	}

	/**
	 * 隐藏键盘
	 * 
	 * @param focusView
	 */
	public final void hideKeyboard(View focusView) {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden for the window that focusView belongs to.
		imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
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
		// requestManager is null after onDestroy; a late call builds a fresh one instead of
		// failing.
		if (requestManager == null)
			requestManager = new RequestManager(this);
		requestManager.requestNoParams(caller, apiName, null, RequestManager.RequestMethod.GET, false);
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
	public final void requestWithParams(String caller, String apiName,
			Map<String, String> params, Paging paging) {
		if (requestManager == null)
			requestManager = new RequestManager(this);
		// A null map goes through requestNoParams, still as POST and still carrying paging;
		// otherwise doRequest sends the map.
		if (params == null) {
			requestManager.requestNoParams(caller, apiName, paging, RequestManager.RequestMethod.POST, false);
		} else {
			requestManager.doRequest(caller, params, apiName, paging, RequestManager.RequestMethod.POST, false);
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
		// Removing the view from rootLayout first lets a view already shown there be added again
		// without the already-has-a-parent exception, and it also brings that view to the front.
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
	protected void onDestroy() {
		// Requests are cancelled and the manager is dropped; the request helpers recreate it if
		// they are called later.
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
