/*
 * Base activity that builds a shared screen of a CustomTitleBar over a RelativeLayout content
 * root, registers itself on ActivityStack and owns a RequestManager whose results come back
 * through the ResultListener callbacks that subclasses override. Content, overlay, loading and
 * load-failed views are all added to that root, so every view helper needs onCreate to have run
 * first. The loading and failed views are kept in fields and reused: showLoading adds one,
 * fadeOutLoading fades it out, and showLoadingFailed swaps in the failed view after a delay. A
 * one-page guide queued by enableGuideOverlay is shown in onStart.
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
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.SportPreferences;
import cn.gartezo.app.common.StatusBarHelper;
import cn.gartezo.app.common.StringUtils;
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

public abstract class BaseActivity extends UmengActivity implements ResultListener {

	public CustomTitleBar titleBar;
	/** the same as titleBar */
	public CustomTitleBar customTitleBar;
    public Context context;
	public RequestManager requestHelper;
    public View contentView;
    private boolean hasGuide = false;
    /**
     * Key passed to SportPreferences to check and record the guide per concrete activity class.
     */
    String className = getClass().getName();
    private int[] guideLayouts;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityStack.getInstance();
        // Pushed on creation; the back handlers later finish whatever ActivityStack.peek()
        // returns.
        ActivityStack.push(this);

		// Window features must be requested before content is set, so this call precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        requestHelper = new RequestManager(this);
        setContentView(R.layout.base_activity);
        StatusBarHelper.setStatusBarColor(this, Color.parseColor("#fc8902"));
        titleBar = (CustomTitleBar) findViewById(R.id.title_bar);
        customTitleBar = titleBar;
        // rootLayout must be assigned here, before any content, overlay or loading helper adds
        // views to it.
        rootLayout = (RelativeLayout) findViewById(R.id.rl_content);
        // Only the left image button is left in use by default; subclasses enable the others.
        titleBar.setLeftTextBtnVisible(false);
        titleBar.setRightTextBtnVisible(false);
        titleBar.setRightImageBtnVisible(false);
        titleBar.setPillPanelMode(false);
        titleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                ActivityStack.getInstance();
                // When ActivityStack.isLastOtherActivity() is true, MainActivity is started in a
                // new task before the top entry is finished.
                if (ActivityStack.isLastOtherActivity()) {
                    Intent intent = new Intent(BaseActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                ActivityStack.getInstance();
                ActivityStack.finishActivity(ActivityStack.peek());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (hasGuide) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            View rlRootView = decorView.findViewById(R.id.rl_root_view);

            // Nothing is shown, and hasGuide stays true, when the decor has no rl_root_view,
            // SportPreferences already records this class, or no layouts were set.
            if (rlRootView == null || SportPreferences.isGuideShown(className) || guideLayouts == null || guideLayouts.length == 0)
                return;

            ViewParent parent = rlRootView.getParent();
            // Pages are stacked on the FrameLayout parent of rl_root_view; any other parent type
            // is skipped.
            if (parent instanceof FrameLayout) {
                final FrameLayout layout = (FrameLayout) parent;

                final List<View> list = new ArrayList<>();
                // Every page is inflated up front, but only the first is attached below.
                for (int i = 0; i < guideLayouts.length; i++) {
                    list.add(View.inflate(this, guideLayouts[i], null));
                }

                for (int i = 0; i < list.size(); i++) {
                    final View view = list.get(i);
                    // The attached page is always list[0], so a tap removes it and shows the next;
                    // with two layouts, the first tap shows page two and the second empties the
                    // list and records the class in SportPreferences.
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
                // Cleared so a later onStart, such as after returning from another screen, does
                // not attach the guide again.
                hasGuide = false;
            }
        }
    }

    /**
     * 指导页面
     */
    public final void enableGuideOverlay() {
        // Queues a single guide page, which is shown at the next onStart.
        int[] layouts = {R.layout.team_activity_guide_view};
        this.hasGuide = true;
        this.guideLayouts = layouts;
    }

    /**
     * Empty ResultListener defaults; subclasses override the callbacks they need.
     */
    @Override
    public void onData(String url, ApiResult result, JSONArray data, Paging paging) throws JSONException {
    }

    @Override
    public void onNoNetwork(String url) {
    }

    public final void sendRequest(String url, Map<String, String> params, Paging paging, int method) {
        // Each send helper rebuilds requestHelper if onDestroy has set it to null; this one goes
        // through loadCached with the caller's method.
        if (requestHelper == null) requestHelper = new RequestManager(this);
        requestHelper.loadCached(url, params, paging, method);
    }

    @Override
    public void onCacheLoaded(String url, boolean isEmpty) {

    }

    public final void sendGetRequest(String category, String url, Paging paging, boolean isLogon) {
        if (requestHelper == null) requestHelper = new RequestManager(this);
        requestHelper.requestNoParams(category, url, paging, RequestManager.RequestMethod.GET, isLogon);
    }

    public final void sendPostRequest(String category, String url, Map<String, String> params, Paging paging, boolean isLogon) {
        if (requestHelper == null) requestHelper = new RequestManager(this);
        requestHelper.doRequest(category, params, url, paging, RequestManager.RequestMethod.POST, isLogon);
    }

    public final void sendFallbackRequest(String category, String url, Map<String, String> params, Paging paging, boolean isLogon) {
        if (requestHelper == null) requestHelper = new RequestManager(this);
        // Null params go through requestNoParams, otherwise doRequest; both use POST.
        if (params == null) {
            requestHelper.requestNoParams(category, url, paging, RequestManager.RequestMethod.POST, isLogon);
        } else {
            requestHelper.doRequest(category, params, url, paging, RequestManager.RequestMethod.POST, isLogon);
        }
    }

    public final View inflateEmptyContent() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.empty_content, null);
    }

    public final void setContentFromLayout(int layoutResId) {
        contentView = View.inflate(this, layoutResId, null);
        addViewToRoot(contentView);
    }

    public void setContentLayout(View view) {
        contentView = view;
        addViewToRoot(contentView);
    }

    // 添加一个浮层
    public final void addLayoutOverlay(int layoutResId) {
        View view = View.inflate(this, layoutResId, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The overlay fills the root and sits above earlier children; no reference to it is kept.
        rootLayout.addView(view, params);
    }

    // 添加一个view
    public void addViewToRoot(View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // 容器中已经包含了直接移除
        rootLayout.removeView(view);
        // Added last, the view is drawn above earlier children; without the removal above,
        // re-adding a view already in rootLayout would throw IllegalStateException.
        rootLayout.addView(view, params);
    }

    public void removeViewFromRoot(View view) {
        rootLayout.removeView(view);
    }

    private RelativeLayout rootLayout;
    private View loadingView;
    public final void showLoading() {
        // One loading view is reused until fadeOutLoading clears the field; removing it before
        // adding keeps a single copy and brings it to the front.
        if (loadingView == null) {
            loadingView = View.inflate(this, R.layout.loading_view, null);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (loadingView != null) {
            rootLayout.removeView(loadingView);
        }
        rootLayout.addView(loadingView, params);
    }

    private View loadingFailedView;
    public final void fadeOutLoading() {
        // The failed view is removed first; the loading view then waits 500 ms and fades over 300
        // ms, so it is gone about 800 ms after the call.
        hideLoadingFailed();
        if (loadingView != null) {
            final View fadingView = loadingView;
            loadingView = null;
            ObjectAnimator animator = ObjectAnimator.ofFloat(fadingView, "alpha", 1f, 0f);
            animator.setDuration(300);
            animator.setStartDelay(500);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Each fade removes only the view it faded; a later showLoading inflates a
                    // fresh one.
                    if (fadingView != null) {
                        // The loading layout is expected to hold an LVBlock under lv_block, whose
                        // animation is stopped before the view is removed.
                        LVBlock block = (LVBlock) fadingView.findViewById(R.id.lv_block);
                        block.stopAnim();
                    }
                    rootLayout.removeView(fadingView);
                }
            });
            animator.start();
        }
    }

    public final View showLoadingFailed() {
        // fadeOutLoading also removes an earlier failed view; the new one is added 500 ms later,
        // as the fade begins, and the reload button is returned at once so callers can set its
        // listener before it appears.
        fadeOutLoading();
        if (loadingFailedView == null) {
            loadingFailedView = View.inflate(this, R.layout.loading_failed_view, null);
        }
        rootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                addViewToRoot(loadingFailedView);
            }
        }, 500);
        return loadingFailedView.findViewById(R.id.ibtn_reload);
    }

    public final void hideLoadingFailed() {
        if (loadingFailedView != null) removeViewFromRoot(loadingFailedView);
    }

    public LoadingHelper.LoadingWindow loadingPopup = null;

    public final void showLoadingPopup(String title, boolean cancelable) {
        LoadingHelper.dismissSafely(loadingPopup);

        PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Reads the field when dismissed, so it acts on whichever popup the field holds at
                // that moment.
                LoadingHelper.dismiss(loadingPopup);
            }
        };
        loadingPopup = new LoadingHelper().createLoading(this, dismissListener, cancelable);
        LoadingHelper.showLoading(this, loadingPopup, title);
    }

    public final void setTitleText(String text) {
        // Changes the loading popup's title, not the title bar, so showLoadingPopup must have run;
        // empty text keeps the current title.
        View customView = loadingPopup.getContentView();
        if (customView != null) {
            TextView tvTitle = (TextView) customView.findViewById(R.id.tv_title_name);
            if (tvTitle != null) {
                if (StringUtils.isNotEmpty(text)) {
                    tvTitle.setText(text);
                }
            }
        }
    }

    public final void hideKeyboard(View token) {
        InputMethodManager ims = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in the window works as token, since only its window token is passed to the
        // input method manager.
        ims.hideSoftInputFromWindow(token.getWindowToken(), 0);
    }

	@Override
	protected void onDestroy() {
		// After this, a send helper would create a new RequestManager; the popup is dismissed and
		// context dropped before super runs.
		requestHelper.cancel();
		requestHelper = null;
		LoadingHelper.dismiss(loadingPopup);
        context = null;
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back mirrors the title bar's left button, then still passes the event to
            // super.onKeyDown.
            case KeyEvent.KEYCODE_BACK:
                ActivityStack.getInstance();
                if (ActivityStack.isLastOtherActivity()) {
                    Intent intent = new Intent(BaseActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                ActivityStack.getInstance();
                ActivityStack.finishActivity(ActivityStack.peek());
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
