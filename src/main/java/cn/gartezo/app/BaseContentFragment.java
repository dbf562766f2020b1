/*
 * Base fragment that stacks a subclass's content, a loading overlay and a load-failed view inside
 * the fl_content FrameLayout of base_fragment. Network calls go through a RequestManager that
 * reports back to this fragment as its ResultListener; subclasses override the empty listener
 * callbacks to use the results. onCreateView must run before any show or hide method, since they
 * all add to or remove from contentLayout. One popup window is kept for the fragment's lifetime,
 * and onDestroy cancels the requester, dismisses the popup and clears the context fields.
 */
package cn.gartezo.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.http.RequestManager;
import cn.gartezo.app.common.http.ResultListener;
import cn.gartezo.app.common.view.LVBlock;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseContentFragment extends PageTrackFragment implements ResultListener{

	/**
	 * Created in onCreate, cancelled and nulled in onDestroy; each request helper creates it again
	 * when it is null.
	 */
	private RequestManager requester;
	/**
	 * Set to getActivity() in onCreate and cleared in onDestroy, so it is null outside that span.
	 */
	public Context activity;
	/** the same as activity */
	public Context context;
	/**
	 * Parent of every view the show methods add; a FrameLayout draws later children over earlier
	 * ones, so the last view added is the one on top.
	 */
	private FrameLayout contentLayout;

	/**
	 * Current loading overlay; hideLoading nulls it while the old view is still fading out.
	 */
	private View loadingView;
	private View failedView;
	/**
	 * Built by the first showSharePopup and reused by later calls.
	 */
	private LoadingHelper.LoadingWindow sharePopup = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		context = activity;
		requester = new RequestManager(this);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = View.inflate(getActivity(), R.layout.base_fragment, null);
		contentLayout = (FrameLayout) root.findViewById(R.id.fl_content);
		return root;
	}
	
	public final void showContent(View view){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Removing first lets a view that is already a child here be added again, which moves it
		// to the top; addView on a view that still has a parent throws IllegalStateException.
		contentLayout.removeView(view);
		contentLayout.addView(view, params);
	}
	
	public final void showLoading(){

		// Re-adding the existing overlay puts it back above any content added since it was first
		// shown.
		if (loadingView != null) {
			contentLayout.removeView(loadingView);
		}
		if (loadingView == null) {
			loadingView = View.inflate(getActivity(), R.layout.loading_view, null);
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		contentLayout.addView(loadingView, params);
		
	}
	/**
	 * Also hides the failure view, then fades the loading view out over 300 ms. The field is set
	 * to null at once, so the next showLoading inflates a new one; the faded view is removed when
	 * the fade ends.
	 */
	public final void hideLoading(){
		hideLoadFailed();
		if (loadingView != null) {
			final View fadingView = loadingView;
			loadingView = null;
			ObjectAnimator hideAnim = ObjectAnimator.ofFloat(fadingView, "alpha", 1f, 0f);
			hideAnim.setDuration(300);
			hideAnim.setInterpolator(new AccelerateInterpolator());
			hideAnim.addListener(new AnimatorListenerAdapter() {
				
				@Override
				public void onAnimationEnd(Animator animation) {
					((LVBlock) fadingView.findViewById(R.id.lv_block)).stopAnim();
					
					contentLayout.removeView(fadingView);
				}
			
			});
			hideAnim.start();
		}		
	}
	/**
	 * The failure view is inflated once and reused; hideLoading removes both overlays first, then
	 * showContent puts this view on top. The reload button is returned so the caller can attach
	 * its retry action.
	 */
	public final View showLoadFailed(){
		hideLoading();
		if (failedView == null) {
			failedView = View.inflate(getActivity(), R.layout.loading_failed_view, null);
		}
		showContent(failedView);
		return failedView.findViewById(R.id.ibtn_reload);
	}
	/**
	 * Adds the empty_content view, hidden, to the container of a list and returns it, for the
	 * list's setEmptyView (which shows only a view that is in the layout).
	 */
	public static View addEmptyContent(LayoutInflater inflater, ViewGroup container) {
		// attachToRoot is false so inflate returns the empty view rather than the container, while
		// its layout params still come from the container.
		View emptyView = inflater.inflate(R.layout.empty_content, container, false);
		emptyView.setVisibility(View.GONE);
		container.addView(emptyView);
		return emptyView;
	}
	public final void hideLoadFailed(){
		if (failedView != null) {
			contentLayout.removeView(failedView);
		}
	}
	
	@Override
	public void onData(String url, ApiResult data, JSONArray dataList,
			Paging paging) throws JSONException {
		
	}

	@Override
	public void onNoNetwork(String url) {
		
	}
	
	public final void request(final String url, final Map<String, String> params,
			final Paging paging, final int requestTag) {
		// Creating the manager here covers calls made before onCreate or after onDestroy has
		// nulled it.
		if (requester == null) {
			requester = new RequestManager(this);
		}
		
		requester.loadCached(url, params, paging, requestTag);
	}

	@Override
	public void onCacheLoaded(String url, boolean success) {
		
	}
	
	public final void requestGet(final String url, final String key,
			final Paging paging, final boolean hasPager) {
		if (requester == null) {
			requester = new RequestManager(this);
		}
		
		requester.requestNoParams(url, key, paging, RequestManager.RequestMethod.GET, hasPager);
	}
	
	public final void requestGetWithParams(String url, String key, Map<String, String> params,
			Paging paging, boolean hasPager) {
		if (requester == null) {
			requester = new RequestManager(this);
		}
		
		requester.doRequest(url, params, key, paging, RequestManager.RequestMethod.GET, hasPager);
	}
	
	public final void requestPost(String url, String key, Map<String, String> params,
			Paging paging, boolean hasPager) {
		if (requester == null) {
			requester = new RequestManager(this);
		}
		
		// A null map goes through requestNoParams; any map, even an empty one, goes through
		// doRequest.
		if (params == null){
			requester.requestNoParams(url, key, paging, RequestManager.RequestMethod.POST, hasPager);
		} else {
			requester.doRequest(url, params, key, paging, RequestManager.RequestMethod.POST, hasPager);
		}
	}
	public final void showSharePopup(String message, boolean cancelable) {
		// The popup and its cancelable flag are fixed by the first call; later calls only show it
		// again with a new message.
		if (sharePopup == null) {
			// When the window is dismissed, this listener calls back into dismissSharePopup.
			PopupDismissListener listener = new PopupDismissListener(this);
			sharePopup = new LoadingHelper().createLoading(getActivity(), listener,cancelable);
		}
		LoadingHelper.showLoading(getActivity(), sharePopup, message);
	}
	public final void dismissSharePopup() {
		if (sharePopup != null) {
			LoadingHelper.dismissSafely(sharePopup);
		}
	}
	
	@Override
	public void onDestroy() {
		// Pending requests are cancelled and the manager dropped; a later request call would
		// create a new one.
		requester.cancel();
		requester = null;
		LoadingHelper.dismiss(sharePopup);
		activity = null;
		context = null;
		super.onDestroy();
	}
	
}
