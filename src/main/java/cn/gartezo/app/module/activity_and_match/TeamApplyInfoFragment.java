/*
 * Shows a team's submitted match application as read-only form rows and decides whether the team
 * captain may open the edit screen. onCreate reads matchId, teamId and applyType from the
 * arguments, keeps them in applyParams and posts the applied-info request, using its path as the
 * tag. onData turns the reply into FormSection objects through ApplyParser and rebuilds the
 * container one row at a time with createFormItemView. It then sets up the edit button from the
 * approval status and the captain flag. An ApplyInfoChangedEvent on the EventBus either reloads
 * the data through onCacheLoaded or closes the top activity, and onNoNetwork offers a tap-to-retry
 * view that reposts the same parameters.
 */
package cn.gartezo.app.module.activity_and_match;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseContentFragment;
import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.activity.ColorPickerActivity;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.ApplyParser;
import cn.gartezo.app.model.FormControl;
import cn.gartezo.app.model.FormSection;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.ApplyInfoChangedEvent;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看战队已报名信息
 */
public final class TeamApplyInfoFragment extends BaseContentFragment{

	private Activity activity4;
	/**
	 * The form layout that is inflated once in onCreateView and placed into the base fragment's
	 * content area.
	 */
	private View contentView;
	/**
	 * Holds the generated rows; it is emptied and refilled on every successful reply.
	 */
	private LinearLayout applyInfoContainer;
	/**
	 * Starts in the layout's default state; onData shows it disabled for approved applications and
	 * shows it clickable only for the team captain.
	 */
	private LinearLayout editButtonLayout;
	/**
	 * Holds the button caption, which onData sets only when astatus is 2.
	 */
	private TextView tipView;
	/**
	 * Cached so that a second onCreateView call returns the same hierarchy instead of inflating it
	 * again.
	 */
	private View rootView;

	private String teamId;
	private String matchId;
	private int applyType;
	/**
	 * Built once in onCreate and reused by every reload and retry, so all requests post the same
	 * matchId, teamId and applyType. applyType is sent as text, for example 2 becomes "2".
	 */
	private Map<String, String> applyParams;

	private boolean isTeamCreator;//当前登入用户是否是该战队的队长
	private boolean isMatchCreator;//当前登入用户是否是本赛事的发起者

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private EventBus eventBus;

	@Override
	public String getPageName() {
		return "TeamApplyInfoFragment";
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activity4=activity;
	}

	/**
	 * getArguments must be non-null here, or the getString call throws. A missing applyType reads
	 * as 0. The request path also serves as the tag that onData and onNoNetwork switch on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		eventBus=EventBus.getDefault();
		eventBus.register(this);

		Bundle arguments = getArguments();
		matchId = arguments.getString("matchId");
		teamId = arguments.getString("teamId");
		applyType = arguments.getInt("applyType");

		applyParams = new HashMap<>();
		applyParams.put("matchId", matchId);
		applyParams.put("teamId", teamId);
		applyParams.put("applyType", applyType + "");

		String url = "/match/apply/team/appliedTeamInfoView";
		requestPost(url, url, applyParams, null, false);
	}

	/**
	 * Delivered on the main thread. When enabled is set, the data is reloaded with the loading
	 * view shown, because onCacheLoaded is passed false. Otherwise the activity at the top of
	 * ActivityStack is finished, which closes the applied-info page.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ApplyInfoChangedEvent holder){
		if(holder.enabled){
			onCacheLoaded("/match/apply/team/appliedTeamInfoView", false);
		}
		else{
			ActivityStack.getInstance();
			//关闭查看已报名信息页面
			ActivityStack.finishActivity(ActivityStack.peek());
		}
	}
	/**
	 * A View can have only one parent. On a repeat call the cached rootView is detached from its
	 * old parent before it is returned, or adding it to the new container would throw.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = super.onCreateView(inflater, container, savedInstanceState);
			// 然后inflate自己的view
			contentView = View.inflate(activity, R.layout.team_and_user_apply_info_fragment, null);
			showContent(contentView);
			// The loading state stays up until onData calls hideLoading or onNoNetwork shows the
			// failed view.
			showLoading();
			applyInfoContainer=(LinearLayout)contentView.findViewById(R.id.ll_root);
			editButtonLayout=(LinearLayout)contentView.findViewById(R.id.ll_btn_edit_apply_info);
			tipView=(TextView)contentView.findViewById(R.id.tv_btn_tip);
		} else {
			if (rootView != null) {
				if (rootView.getParent() != null) {
					((ViewGroup) rootView.getParent()).removeView(rootView);
				}
			}
		}
		return rootView;
	}

	/**
	 * 创建具有标签label和内容区域的一项
	 */
	private View createFormItemView(final FormControl formControl) {
		// Returns one row of label, required mark, vertical divider and value widget, or null for
		// a "hidden" control, and the caller skips null rows. It also stores in
		// formControl.payload what the value is read from: the EditText, Spinner or CheckBox; the
		// colour TextView; an empty map for images; or the raw value for hidden controls. A
		// "label" control leaves payload untouched. controlType must be non-null.
		View v=null;//内容区域之组件引用
		if(!formControl.controlType.equals("hidden")){
			LinearLayout linearLayout = new LinearLayout(activity);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setGravity(Gravity.CENTER_VERTICAL);
			// Padding here is in raw pixels, while the label width below is converted from 70dp so
			// that labels line up across screen densities.
			linearLayout.setPadding(10, 10, 10, 10);
			v = linearLayout;
			// Label
			TextView labelTextView = new TextView(activity);
			labelTextView.setText(formControl.controlLabel);
			labelTextView.setTextSize(15);
			labelTextView.setPadding(0, 10, 0, 10);
			labelTextView.setGravity(Gravity.CENTER);
			labelTextView.setTextColor(Color.parseColor("#666666"));
			labelTextView.setLayoutParams(new LinearLayout.LayoutParams(in.srain.cube.util.LocalDisplay.dp2px(70.0f), LinearLayout.LayoutParams.WRAP_CONTENT));
			linearLayout.addView(labelTextView);

			// Require
			TextView requireTextView = new TextView(activity);
			requireTextView.setText("*");
			requireTextView.setTextColor(Color.RED);
			requireTextView.setTextSize(15);
			requireTextView.setPadding(0, 10, 0, 10);
			requireTextView.setGravity(Gravity.CENTER);
			// INVISIBLE rather than GONE keeps the asterisk's space, so value columns line up
			// whether or not a row is required.
			if(!formControl.isRequired){
				requireTextView.setVisibility(View.INVISIBLE);
			}
			requireTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			linearLayout.addView(requireTextView);

			// Divider
			View decorView = new View(activity);
			// A 1px-wide line as tall as the row, separating the label from the value.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(15, 10, 15, 10);
			decorView.setLayoutParams(layoutParams);
			decorView.setBackgroundColor(Color.parseColor("#c1c1c1"));
			linearLayout.addView(decorView);

			// Any controlType not listed falls to default and leaves a row with only the label,
			// mark and divider.
			switch (formControl.controlType) {
				case "input":
					EditText inputEditText = new EditText(activity);
					inputEditText.setTextSize(15);
					inputEditText.setPadding(0, 0, 0, 0);
					inputEditText.setText(formControl.controlValue);
					inputEditText.setHint(formControl.placeHolder);
					// A maxLength of zero or less adds no length filter.
					if(formControl.maxLength > 0) {
						InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(formControl.maxLength);
						inputEditText.setFilters(new InputFilter[]{lengthFilter});
					}
					inputEditText.setBackgroundColor(Color.TRANSPARENT);
					inputEditText.setSingleLine(false);
					inputEditText.setTextColor(Color.parseColor("#333333"));
					// Zero width with weight 1 makes the value fill the rest of the row; the other
					// value widgets use the same pattern.
					inputEditText.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
					if(formControl.readOnly){
						inputEditText.setEnabled(false);
					}
					linearLayout.addView(inputEditText);
					formControl.payload = inputEditText;
					break;
				case "select":
					Spinner spinner = new Spinner(activity);
					spinner.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
					List<String> spinnerDataSource = new ArrayList<>();
					int selectedIndex = 0;
					// The spinner shows labels and is matched on values. If several values match,
					// the last one wins; if none match, index 0 is selected. For example, values
					// ["a","b"] with controlValue "b" select index 1. A null value in the data
					// source throws here.
					for (int i = 0; i < formControl.dataSource.size(); i++) {
						spinnerDataSource.add(formControl.dataSource.get(i).label);
						if (formControl.dataSource.get(i).value.equals(formControl.controlValue)) {//注意不是==是equals
							selectedIndex = i;
						}
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item, spinnerDataSource);
					adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
					spinner.setSelection(selectedIndex);
					if(formControl.readOnly){
						spinner.setEnabled(false);
					}
					linearLayout.addView(spinner);
					formControl.payload = spinner;
					break;
				case "color_picker":
					LinearLayout colorPickerLayout = new LinearLayout(activity);
					colorPickerLayout.setOrientation(LinearLayout.HORIZONTAL);
					colorPickerLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

					String colorValue;
					// Color.parseColor throws IllegalArgumentException on a malformed non-empty
					// value.
					if (StringUtils.isEmpty(formControl.controlValue)) {
						colorValue = "#000000";
					} else {
						colorValue = formControl.controlValue;
					}

					final View colorView = new View(activity);
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(80, LayoutParams.MATCH_PARENT);
					lp1.setMargins(0, 0, 20, 0);
					colorView.setLayoutParams(lp1);
					colorView.setBackgroundColor(Color.parseColor(colorValue));
					colorPickerLayout.addView(colorView);

					final TextView colorText = new TextView(activity);
					colorText.setTextSize(15);
					colorText.setTextColor(Color.parseColor("#333333"));
					colorText.setText(colorValue);
					colorPickerLayout.addView(colorText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					// The current colour is read back from this text, which the picker's result
					// overwrites.
					formControl.payload = colorText;

					if(!formControl.readOnly){
						colorPickerLayout.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								// Each tap registers its own receiver, and the receiver
								// unregisters itself after the first broadcast whether or not it
								// reports success.
								BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
									@Override
									public void onReceive(Context context, Intent intent) {
										if (intent.getBooleanExtra("success", false)) {
											// 颜色值去掉前两位后补上 #
											String color = "#" + intent.getStringExtra("color").substring(2);
											colorView.setBackgroundColor(Color.parseColor(color));
											colorText.setText(color);
										}
										context.unregisterReceiver(this);
									}
								};
								// The receiver listens for exactly the action string handed to the
								// picker in the "action" extra, so the two strings must stay
								// equal.
								activity.registerReceiver(broadcastReceiver, new IntentFilter("cn.gartezo.app.SignUpActivityFormActivity.pick_color"));
								Intent intent = new Intent(activity, ColorPickerActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("action", "cn.gartezo.app.SignUpActivityFormActivity.pick_color");
								startActivity(intent);
							}
						});
					}
					linearLayout.addView(colorPickerLayout);
					break;
				case "upload_img":
					SimpleDraweeView draweeView = new SimpleDraweeView(activity);
					draweeView.setBackgroundColor(Color.TRANSPARENT);
					draweeView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// A fixed 300 by 300 pixel thumbnail with centre crop.
					draweeView.setLayoutParams(new LinearLayout.LayoutParams(300, 300));
					// 添加默认图片
					if (StringUtils.isNotEmpty(formControl.controlValue)) {
						draweeView.setImageURI(Uri.parse(formControl.controlValue));
					} else if (StringUtils.isNotEmpty(formControl.placeHolder)) {
						draweeView.setImageURI(Uri.parse(formControl.placeHolder));
					} else {
						draweeView.setImageResource(R.drawable.btn_add_pic);
					}
					if(StringUtils.isNotEmpty(formControl.controlValue)){
						draweeView.setImageURI(Uri.parse(formControl.controlValue));
					}
					Map<String, String> map = new HashMap<>();
					linearLayout.addView(draweeView);
					formControl.payload = map;
					break;
				case "label":
					TextView labelView = new TextView(activity);
					if(StringUtils.isNotEmpty(formControl.textColor)){
						// An unparseable textColor falls back to the default grey instead of
						// throwing.
						try{
							labelView.setTextColor(Color.parseColor(formControl.textColor));
						}
						catch(Exception ignore){
							labelView.setTextColor(Color.parseColor("#333333"));
						}
					}
					else{
						labelView.setTextColor(Color.parseColor("#333333"));
					}
					// controlValue must be non-null. Values under 60 characters are shown in full.
					// Longer ones show only characters 0 to 59 plus "..." and an arrow that opens
					// the full text, so a 75-character value shows its first 60 characters.
					if(formControl.controlValue.length() < 60){
						labelView.setText(formControl.controlValue);
						labelView.setPadding(0, 0, 0, 0);
						labelView.setTextSize(15);
						labelView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
						linearLayout.addView(labelView);
					}
					else{
						LinearLayout labelValueLayout = new LinearLayout(activity);
						labelView.setText(formControl.controlValue.substring(0, 60) + "...");
						labelView.setPadding(0, 0, 0, 0);
						labelView.setTextSize(15);
						labelValueLayout.addView(labelView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

						ImageView goToImageView = new ImageView(activity);
						goToImageView.setImageResource(R.drawable.ic_arrow);
						goToImageView.setPadding(5, 5, 5, 5);
						LinearLayout.LayoutParams goToImageViewLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						goToImageViewLp.gravity = Gravity.CENTER_VERTICAL;
						labelValueLayout.addView(goToImageView, goToImageViewLp);
						labelValueLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String newTitle=formControl.controlLabel;
								Intent i = new Intent(activity, SimpleTextViewActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.putExtra("title", newTitle);
								i.putExtra("content", formControl.controlValue);
								startActivity(i);
							}
						});
						linearLayout.addView(labelValueLayout, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
					}
					break;
				case "checkbox":
					CheckBox checkBox = new CheckBox(activity);
					checkBox.setTextSize(15);
					linearLayout.addView(checkBox);
					// Checked only when the value is exactly "1"; "0", "true" or an empty string
					// all leave the box unchecked.
					checkBox.setChecked(formControl.controlValue.equals("1"));
					if(formControl.readOnly){
						checkBox.setEnabled(false);
					}
					formControl.payload = checkBox;
					break;
				default:
					break;
			}
		}
		else{
			formControl.payload = formControl.controlValue;
		}
		return v;
	}

	@Override
	public void onCacheLoaded(String tag, boolean isCache) {
		if (!isCache) {
			showLoading();
		}
		tag = "/match/apply/team/appliedTeamInfoView";
		requestPost(tag, tag, applyParams, null, false);
	}

	@Override
	public void onData(String tag, ApiResult result, JSONArray data, Paging paging) throws JSONException {
		switch (tag) {
			case "/match/apply/team/appliedTeamInfoView":
				hideLoading();
				switch (result.code) {
							case 30001:
								// Only the first element of data is read; an empty array makes
								// getJSONObject throw JSONException.
								JSONObject obj = data.getJSONObject(0);
								// Each flag counts as true only when it is exactly 1; a missing
								// field defaults to 0, which is false.
								isTeamCreator = obj.optInt("isTeamCreator", 0) == 1;
								isMatchCreator = obj.optInt("isMatchCreator", 0) == 1;
								int astatus = obj.optInt("astatus", 0);

								JSONArray applyInfoArray = obj.getJSONArray("applyInfo");
								List<FormSection> applyForm = ApplyParser.parse(applyInfoArray);

								// Clearing first stops a reload triggered by an event or retry
								// from appending a second copy of the rows.
								applyInfoContainer.removeAllViews();
								// 生成已有的表单列表
								for (int i = 0; i < applyForm.size(); i++) {
									FormSection formSection = applyForm.get(i);
									// Inside a group, a divider follows each visible row except
									// when it is the group's last control, so three controls give
									// row, divider, row, divider, row. Ungrouped sections get a
									// divider after their row unless they are the last section.
									if (formSection.isGroup) {
										for (int j = 0; j < formSection.controls.size(); j++) {
											View formItemView = createFormItemView(formSection.controls.get(j));
											if(formItemView != null) {
												applyInfoContainer.addView(formItemView,
														new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
												if (j + 1 < formSection.controls.size()) {
													View divider = new View(activity);
													divider.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
													divider.setBackgroundColor(Color.parseColor("#c1c1c1"));
													applyInfoContainer.addView(divider);
												}
											}
										}
									} else {
										View formItemView = createFormItemView(formSection.control);
										if(formItemView != null) {
											applyInfoContainer.addView(formItemView,
													new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
											if (i + 1 < applyForm.size()) {
												View divider = new View(activity);
												divider.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
												divider.setBackgroundColor(Color.parseColor("#c1c1c1"));
												applyInfoContainer.addView(divider);
											}
										}
									}
								}
								//已经通过审核
								if (astatus == 2) {
									this.editButtonLayout.setVisibility(View.VISIBLE);
									this.editButtonLayout.setEnabled(false);
									this.tipView.setText("审核通过");
								}
								else{
									if(this.isTeamCreator){
										this.editButtonLayout.setVisibility(View.VISIBLE);
										// The intent passes the team-specific fetch, save and
										// cancel endpoints, so the shared edit screen works on
										// this team's application.
										this.editButtonLayout.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(activity, ShowAndEditApplyActivity.class);
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												intent.putExtra("matchId", matchId);
												intent.putExtra("teamId", teamId);
												intent.putExtra("applyType", applyType);
												intent.putExtra("getFormUrl", "/match/apply/team/appliedTeamInfoView");
												intent.putExtra("submitFormUrl", "/match/apply/saveTeamInfo");
												intent.putExtra("cancelApplyUrl", "/match/apply/team/cancelApply");
												startActivity(intent);
											}
										});
									}
									else{
										this.editButtonLayout.setVisibility(View.GONE);
									}

								}
								break;
					default:
						ToastUtils.showShortToast(result.message);
						break;
				}
				break;
		}
	}

	@Override
	public void onNoNetwork(String tag) {
		switch (tag) {
			case "/match/apply/team/appliedTeamInfoView":
				View loadFailedView = showLoadFailed();
				loadFailedView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideLoadFailed();
						showLoading();
						String tag = "/match/apply/team/appliedTeamInfoView";
						requestPost(tag, tag, applyParams, null, false);
					}
				});
				break;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		activity4=null;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		eventBus.unregister(this);
	}
}
