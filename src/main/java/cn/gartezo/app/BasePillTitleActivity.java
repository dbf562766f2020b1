/*
 * Builds a shared screen frame: onCreate inflates a layout with a title bar, a pill panel and a
 * content area, caches those widgets in fields and makes the left image button finish the screen.
 * Subclasses then fill the content area through inflateContent, setContentLayout or addViewToRoot,
 * set the title and pill labels, and send POST requests through the RequestHelper made in
 * onCreate, whose replies arrive through the RequestListener methods. The Back key goes through
 * ActivityStack, so a screen is closed by finishing the entry ActivityStack.peek returns.
 */
package cn.gartezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.api.ApiCallback;
import cn.gartezo.app.api.ApiRequest;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.net.RequestHelper;
import cn.gartezo.app.common.net.RequestListener;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base screen with a title bar, a two-label pill panel and a content area. Every instance
 * registers with ActivityStack on creation. The RequestListener callbacks are empty here, so
 * subclasses override the ones they need.
 */
public class BasePillTitleActivity extends FragmentActivity implements RequestListener {
	
	private View titleLayout;
	// left
	private Button leftButton;
	private ImageButton leftImageButton;
	// right
	private Button rightButton;
	private ImageButton rightImageButton;
	// title
	private TextView titleText;
	// pill layout
	private LinearLayout pillPanel;
	// content
	private RelativeLayout contentLayout;
	private View contentView;
	// pill title
	private TextView pillLeftText;
	private TextView pillRightText;
	
	private RequestHelper requestHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityStack.push(this);
		
		// requestWindowFeature has to run before setContentView below, because the platform
		// rejects feature requests once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The helper lives from here until onDestroy sets it to null, so sendRequest can only be
		// used between those two points.
		requestHelper = new RequestHelper(this);
		
		setContentView(R.layout.base_pill_title_activity);
		
		titleLayout = this.findViewById(R.id.ll_title);
		
		// left
		leftButton = (Button) this.findViewById(R.id.btn_title_left);
		leftImageButton = (ImageButton) this.findViewById(R.id.ibtn_title_left);
		// right
		rightButton = (Button) this.findViewById(R.id.btn_title_right);
		rightImageButton = (ImageButton) this.findViewById(R.id.ibtn_title_right);
		// title
		titleText = (TextView) this.findViewById(R.id.tv_title);
		// pill layout
		pillPanel = (LinearLayout) this.findViewById(R.id.ll_pill_panel);
		// content
		contentLayout = (RelativeLayout) this.findViewById(R.id.rl_content);
		// pill title
		pillLeftText = (TextView) this.findViewById(R.id.tv_pill_left);
		pillRightText = (TextView) this.findViewById(R.id.tv_pill_right);
		
		// The text buttons and the right image button start hidden, and the left image button
		// stays as the back control; showRightImageButton and setRightImageResource bring the
		// right one back.
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setVisibility(View.INVISIBLE);
		rightImageButton.setVisibility(View.INVISIBLE);
		
		leftImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	/**
	 * showGuideView returns early while StringUtils.isEmpty reports this tag empty, so the overlay
	 * needs a value here first.
	 */
	String guideTag = "";

	@Override
	protected void onStart() {
		super.onStart();
		// The guide overlay is added again on every start, but only while guideShown is true.
		if (guideShown) {
			showGuideView();
		}
	}

	private boolean guideShown = false;
	
	/**
	 * Puts the guide layout on top of the screen by adding it to the FrameLayout that holds the
	 * rl_root_view view, and a tap on the overlay removes it again. Nothing happens if
	 * rl_root_view is missing, if the tag is empty or if its parent is not a FrameLayout.
	 */
	public void showGuideView() {
		/*
		 * 显示新手引导
		 */
		View contentView = getWindow().getDecorView().findViewById(R.id.rl_root_view);
		if (contentView == null) {
			return;
		}
		if (StringUtils.isEmpty(guideTag)) {
			return;
		}
		ViewParent parent = contentView.getParent();
		if (parent instanceof FrameLayout) {
			final FrameLayout container = (FrameLayout) parent;
			final View guideView = View.inflate(this, R.layout.team_activity_guide_view, null);
			
			guideView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					container.removeView(guideView);
				}
			});
			
			container.addView(guideView);
		}
	}
	
	private View rootView = null;
	
	/**
	 * Replaces the view added by the last call with this one, sized to fill the content area;
	 * inflateContent and setContentLayout add their views alongside it without removing anything.
	 */
	public void addViewToRoot(View root) {
		removeRootView();
		rootView = root;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentLayout.addView(rootView, params);
	}
	
	/**
	 * Removes only the view recorded by addViewToRoot; the field keeps its reference after
	 * removal.
	 */
	public void removeRootView() {
		if (rootView != null) {
			contentLayout.removeView(rootView);
		}
	}
	
	@Override
	public void onRequestSuccess(String url, ApiRequest request, JSONArray array, ApiCallback callback) throws JSONException {
		
	}

	@Override
	public void onRequestFailure(String statusCode) {

	}

	@Override
	public void onRequestFinish(String engineName, boolean success) {

	}

	/**
	 * Every request goes out as POST through the helper; the arguments are passed on unchanged,
	 * with apiName moved after params.
	 */
	public void sendRequest(String url, String apiName, RequestParams params, ApiCallback callback, boolean isLoading) {
		requestHelper.request(url, params, apiName, callback, RequestHelper.Method.Post, isLoading);
	}
	

	/**
	 * inflate content layout
	 */
	public void inflateContent(int layout) {
		// Inflating with a null parent drops the root layout params from the XML, so MATCH_PARENT
		// params are set explicitly before the view is added.
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(layout, null);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(params);
		// If this runs before onCreate has looked up contentLayout, the view is kept in
		// contentView but not shown; each call adds one more child.
		if (contentLayout != null)
			contentLayout.addView(contentView);
	}
	
	public void setContentLayout(View view) {
		contentView = view;
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(params);
		if (contentLayout != null)
			contentLayout.addView(contentView);
	}
	
	
	/**
	 * GONE hides the text button without keeping its space, and the image button is returned so
	 * the caller can attach its click listener.
	 */
	public ImageButton showRightImageButton() {
		rightButton.setVisibility(View.GONE);
		rightImageButton.setVisibility(View.VISIBLE);
		return rightImageButton;
	}

	public void setRightImageResource(int id) {
		rightButton.setVisibility(View.GONE);
		rightImageButton.setVisibility(View.VISIBLE);
		rightImageButton.setImageResource(id);
	}

	/**
	 * Only the resource-id overload is sent to the custom title bar; setTitle(CharSequence) keeps
	 * the platform behaviour.
	 */
	@Override
	public void setTitle(int resid) {
		titleText.setText(getString(resid));
	}
	
	/**
	 * 设置备选区的左标题
	 */
	public void setPillLeftText(String text) {
		pillLeftText.setText(text);
	}
	
	/**
	 * 设置备选区的右标题
	 */
	public void setPillRightText(String text) {
		pillRightText.setText(text);
	}
	
	/**
	 * 获取备选区的左标题
	 */
	public TextView getPillLeftText() {
		return pillLeftText;
	}
	

	/**
	 * 获取备选区的右标题
	 */
	public TextView getPillRightText() {
		return pillRightText;
	}
	
	@Override
	protected void onDestroy() {
		
		requestHelper = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When this is the last activity ActivityStack tracks, AppStart is launched in a new task
			// before finishing. Back then leads there instead of leaving the app. The key is still
			// passed to super afterwards.
			if(ActivityStack.isLastOtherActivity())
			{
				Intent po1intent = new Intent(this, AppStart.class);
				po1intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				startActivity(po1intent);
			}
			ActivityStack.finishActivity(ActivityStack.peek());
		}
		return super.onKeyDown(keyCode, event);
	}
}
