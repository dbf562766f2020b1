/*
 * Shows an entry form loaded from a server URL passed in the Intent, lets the user switch it to an
 * editable state, then validates and submits it, or cancels the entry. The form reply arrives in
 * onData, which parses it into FormSection objects and calls buildForm. buildForm asks
 * createFieldView for one row per control, and each control's payload then holds what the submit
 * walk reads: the widget itself, or a value map for images and a plain string for hidden fields.
 * The title bar's right button first rebuilds the rows with readOnly cleared; a second press walks
 * the same sections, collects every value into a JSON object, uploads newly picked photos on a
 * worker thread and posts the submit request. Picked photos return through onActivityResult,
 * matched by random request codes shared across three maps, and location fields resolve names
 * against a bundled SQLite database that is opened once and closed in onDestroy.
 */
package cn.gartezo.app.module.activity_and_match;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.ImageUtils;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.activity.ColorPickerActivity;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.ApplyParser;
import cn.gartezo.app.model.ChoiceState;
import cn.gartezo.app.model.FormControl;
import cn.gartezo.app.model.FormSection;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.StringPair;
import cn.gartezo.app.model.event.ApplyTeamEvent;
import cn.gartezo.app.model.event.ApplyUserEvent;
import cn.gartezo.app.model.event.PayOrderChangedEvent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import in.srain.cube.util.LocalDisplay;
import me.iwf.photopicker.PhotoPicker;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class ShowAndEditApplyActivity extends BaseActivity {

	@Override
	public String getPageName() {
		return "ShowAndEditApplyActivity";
	}

	/**
	 * Parsed form sections, replaced whenever the form reply arrives. A section is either a group
	 * with several controls in controls or holds one control in control, and buildForm and the
	 * submit walk read this list in the same order.
	 */
	List<FormSection> sections = new ArrayList<FormSection>();

	private View contentView;
	private LinearLayout rootLayout;
	private CustomTitleBar customTitleBar;
	/**
	 * Read from Intent extras. Every request below passes the same URL in its first two arguments,
	 * and onData and onNoNetwork route each reply by comparing its tag with these strings.
	 */
	private String formUrl = "", cancelApplyUrl = "";
	/**
	 * Also decides which event onData posts after a successful save.
	 */
	String submitFormUrl = "";
	/**
	 * Read from the applyType extra, with 1 when absent, and sent back unchanged with each submit.
	 */
	private int applyType;
	/**
	 * Built once in onCreate from matchId, with empty strings for a missing teamId or userId. It
	 * is reused for the first form load, its retry and the cancel request.
	 */
	private Map<String, String> formParams;
	/**
	 * readOnly keeps the edit button hidden after the form loads. editing switches the right
	 * button from entering edit mode to submitting, and makes both back and the left button ask
	 * for confirmation before leaving.
	 */
	private boolean canCancelApply, readOnly, editing = false;
	/**
	 * Opened lazily by the first location row and reused by every later location row, by its
	 * lookups and by its search adapter; closed in onDestroy.
	 */
	private SQLiteDatabase database;
	private String matchId, teamId, userId;

	/**
	 * Request codes of image rows whose picker has been opened; onActivityResult ignores any
	 * result whose code is not in this list.
	 */
	private List<Integer> pendingImageIds = new ArrayList<>();
	/**
	 * imageViews and imageParams share the same random request code as key, so a picker result
	 * finds both the preview to refresh and the value map that the submit walk reads as that
	 * control's payload.
	 */
	private Map<Integer, SimpleDraweeView> imageViews = new HashMap<>();
	private Map<Integer, Map<String, String>> imageParams = new HashMap<>();
	/**
	 * Side length of each square image preview: a third of the screen width, so 360 pixels on a
	 * 1080-pixel-wide screen. Also used as the Fresco resize target.
	 */
	private int imageSize = in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 3;

	private EventBus eventBus;

	/**
	 * Sets up the title bar, reads the Intent extras, inflates the page and starts the form
	 * request. The edit button stays hidden until onData has built the form, so no press can reach
	 * buildForm or the submit walk before sections is filled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		eventBus = EventBus.getDefault();
		customTitleBar = this.titleBar;
		customTitleBar.setTitle("报名详情");
		customTitleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {

			@Override
			public void onLeftImageBtnClicked() {
				// While editing, leaving needs confirmation in a NoticeDialog. Both branches then
				// run the same exit: start MainActivity when ActivityStack.isLastOtherActivity()
				// is true, then finish the top activity. onKeyDown repeats this for the back key.
				if (editing) {
					NoticeDialog dialog = new NoticeDialog(context);
					dialog.setTitleText("提示");
					dialog.setMessage("确定放弃编辑？");
					dialog.setOkButton(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (ActivityStack.getInstance().isLastOtherActivity()) {
								Intent intent = new Intent(ShowAndEditApplyActivity.this, MainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}

							ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
						}
					});
					dialog.setDefaultCancelButton();
					dialog.show();
				} else {
					if (ActivityStack.getInstance().isLastOtherActivity()) {
						Intent intent = new Intent(ShowAndEditApplyActivity.this, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}

					ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
				}
			}
		});
		customTitleBar.setRightBtnText(R.string.edit);
		customTitleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {

			@Override
			public void onRightBtnClicked(View v) {
				// A press while editing submits the form; any other press enters edit mode in the
				// else branch below.
				if (editing) {
					// Disabled at once so a second press cannot start another validation and
					// submit; each failure path below enables it again.
					customTitleBar.setRightTextBtnEnabled(false);

					boolean valid = true;
					// uploads collects one name-and-path map per newly picked photo. json gathers
					// one value per control name and is sent as the jsonParams field.
					final List<Map<String, String>> uploads = new ArrayList<Map<String, String>>();
					final JSONObject json = new JSONObject();
					final Map<String, String> params = new HashMap<String, String>();
					params.put("matchId", matchId);
					params.put("teamId", teamId == null ? "" : teamId);
					params.put("userId", userId == null ? "" : userId);
					params.put("applyType", applyType + "");

					// A JSONException or a failed payload cast inside the walk lands in the catch
					// below and counts as invalid input.
					try {
						// 校验失败时结束整个表单的遍历
						sectionLoop:
						for (int i = 0; i < sections.size(); i++) {
							FormSection section = sections.get(i);

							// A group contributes one JSONArray holding its controls' values in
							// order, stored under the first control's name. For a group of an
							// input and a checkbox, the value could be ["abc","1"].
							if (section.isGroup) {
								JSONArray array = new JSONArray();

								for (int j = 0; j < section.controls.size(); j++) {
									final FormControl formControl = section.controls.get(j);

									switch (formControl.controlType) {
									case "input":
										EditText editText = (EditText) formControl.payload;

										// Length limits apply only to required inputs, and only
										// when the limit is zero or more. They are measured on the
										// trimmed text: with minLength 2, the entry " a " trims to
										// "a", length 1, and is rejected.
										if (formControl.isRequired) {
											if (StringUtils.isEmpty(editText.getText().toString().trim())) {
												valid = false;
												ToastUtils.showShortToast("请填写" + formControl.controlLabel);
												break sectionLoop;
											}

											if (formControl.minLength >= 0 && editText.getText().toString().trim().length() < formControl.minLength) {
												valid = false;
												ToastUtils.showShortToast(formControl.controlLabel + "至少" + formControl.minLength + "个字符");
												break sectionLoop;
											}

											if (formControl.maxLength >= 0 && editText.getText().toString().trim().length() > formControl.maxLength) {
												valid = false;
												ToastUtils.showShortToast(formControl.controlLabel + "至多" + formControl.maxLength + "个字符");
												break sectionLoop;
											}
										}

										array.put(editText.getText().toString().trim());
										break;
									case "select":
										Spinner spinner = (Spinner) formControl.payload;

										// The stored value is the dataSource entry at the
										// spinner's position, so the spinner items must stay in
										// dataSource order as built in createFieldView. An empty
										// source marks the form invalid and shows a long toast.
										if (formControl.dataSource != null && formControl.dataSource.size() > 0) {
											array.put(formControl.dataSource.get(spinner.getSelectedItemPosition()).value + "");
										} else {
											valid = false;
											ToastUtils.showLongToast("\"" + formControl.controlLabel + "\"数据源出错,请联系客服");
										}
										break;
									// Unlike the other grouped types, a location value goes
									// straight into json under its own control name instead of
									// into the group's array.
									case "location":
										AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) formControl.payload;
										autoCompleteTextView.clearFocus();// 强制让EditText失去焦点

										// Clearing focus first fires the focus listener set in
										// createFieldView, which resolves typed text into the
										// tag's pair before the tag is read here. An empty key
										// means no region was matched.
										ChoiceState choiceState = (ChoiceState) autoCompleteTextView.getTag();

										if (choiceState == null || StringUtils.isEmpty(choiceState.pair.key)) {
											valid = false;
											ToastUtils.showShortToast("请填写正确的" + formControl.controlLabel);
											break sectionLoop;
										} else {
											json.put(formControl.controlName, choiceState.pair.key);
										}

										break;
									case "color_picker":
										// Takes the hex string shown in the text view, which the
										// colour picker's receiver updates.
										TextView colorPicker = (TextView) formControl.payload;
										array.put(colorPicker.getText().toString());
										break;
									case "upload_img":
										// The payload is the value map built in createFieldView.
										// imageUrl holds the saved image, and imagePath plus
										// imageName appear only after a new photo was picked.
										Map<String, String> imageParams2 = (Map<String, String>) formControl.payload;
										String imageName = imageParams2.get("imageName");
										String imageUrl = imageParams2.get("imageUrl");

										if (formControl.isRequired && StringUtils.isEmpty(imageName) && StringUtils.isEmpty(imageUrl)) {
											valid = false;
											ToastUtils.showShortToast("请设置" + formControl.controlLabel);
											break sectionLoop;
										}

										// A new pick is queued for upload under its generated
										// name. Otherwise the last path segment of the saved URL
										// is sent, so a URL ending in a/b/photo.jpg yields
										// photo.jpg.
										if (StringUtils.isNotEmpty(imageName)) {
											Map<String, String> params3 = new HashMap<String, String>();
											params3.put("imageName", imageName);
											params3.put("imagePath", imageParams2.get("imagePath"));
											uploads.add(params3);
										} else if (StringUtils.isNotEmpty(imageUrl)) {
											imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
										}

										array.put(imageName);
										break;
									case "hidden":
										// A hidden control's payload is its original value as a
										// String, set in createFieldView.
										array.put(formControl.payload.toString());
										break;
									case "checkbox":
										CheckBox checkBox = (CheckBox) formControl.payload;

										if (formControl.isRequired && !checkBox.isChecked()) {
											valid = false;
											ToastUtils.showShortToast("请勾选" + formControl.controlLabel);
											break sectionLoop;
										}

										array.put(checkBox.isChecked() ? "1" : "0");
										break;
									}
								}

								json.put(section.controls.get(0).controlName, array);
							} else {
								// A plain section holds one control and writes its value under
								// that control's own name, with the same checks as the grouped
								// branch.
								final FormControl formControl = section.control;

								switch (formControl.controlType) {
								case "input":
									EditText editText = (EditText) formControl.payload;

									if (formControl.isRequired) {
										if (StringUtils.isEmpty(editText.getText().toString().trim())) {
											valid = false;
											ToastUtils.showShortToast("请填写" + formControl.controlLabel);
											break sectionLoop;
										}

										if (formControl.minLength >= 0 && editText.getText().toString().trim().length() < formControl.minLength) {
											valid = false;
											ToastUtils.showShortToast(formControl.controlLabel + "至少" + formControl.minLength + "个字符");
											break sectionLoop;
										}

										if (formControl.maxLength >= 0 && editText.getText().toString().trim().length() > formControl.maxLength) {
											valid = false;
											ToastUtils.showShortToast(formControl.controlLabel + "至多" + formControl.maxLength + "个字符");
											break sectionLoop;
										}
									}

									// Non-required inputs skip every length check here. A
									// maxLength above zero is still enforced while typing by the
									// LengthFilter from createFieldView.
									json.put(formControl.controlName, editText.getText().toString().trim());
									break;
								case "select":
									Spinner spinner = (Spinner) formControl.payload;

									if (formControl.dataSource != null && formControl.dataSource.size() > 0) {
										json.put(formControl.controlName, formControl.dataSource.get(spinner.getSelectedItemPosition()).value + "");
									} else {
										valid = false;
										ToastUtils.showLongToast("\"" + formControl.controlLabel + "\"数据源出错,请联系客服");
									}
									break;
								case "location":
									AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) formControl.payload;
									autoCompleteTextView.clearFocus();// 强制让EditText失去焦点

									ChoiceState choiceState = (ChoiceState) autoCompleteTextView.getTag();

									if (choiceState == null || StringUtils.isEmpty(choiceState.pair.key)) {
										valid = false;
										ToastUtils.showShortToast("请填写正确的" + formControl.controlLabel);
										break sectionLoop;
									}

									json.put(formControl.controlName, choiceState.pair.key);
									break;
								case "color_picker":
									TextView colorPicker = (TextView) formControl.payload;
									json.put(formControl.controlName, colorPicker.getText().toString());
									break;
								case "upload_img":
									Map<String, String> imageParams2 = (Map<String, String>) formControl.payload;
									String imageName = imageParams2.get("imageName");
									String imageUrl = imageParams2.get("imageUrl");

									if (formControl.isRequired && StringUtils.isEmpty(imageName) && StringUtils.isEmpty(imageUrl)) {
										valid = false;
										ToastUtils.showShortToast("请设置" + formControl.controlLabel);
										break sectionLoop;
									}

									if (StringUtils.isNotEmpty(imageName)) {
										Map<String, String> params3 = new HashMap<String, String>();
										params3.put("imageName", imageName);
										params3.put("imagePath", imageParams2.get("imagePath"));
										uploads.add(params3);
									} else if (StringUtils.isNotEmpty(imageUrl)) {
										imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
									}

									json.put(formControl.controlName, imageName);
									break;
								case "hidden":
									json.put(formControl.controlName, formControl.payload.toString());
									break;
								case "checkbox":
									CheckBox checkBox = (CheckBox) formControl.payload;

									if (formControl.isRequired && !checkBox.isChecked()) {
										valid = false;
										ToastUtils.showShortToast("请勾选" + formControl.controlLabel);
										break sectionLoop;
									}

									json.put(formControl.controlName, checkBox.isChecked() ? "1" : "0");
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						valid = false;
					}

					// Only a fully valid walk reaches the network. params now carries matchId,
					// teamId, userId, applyType and the JSON string.
					if (valid) {
						customTitleBar.setRightTextBtnEnabled(false);
						params.put("jsonParams", json.toString());

						showLoadingPopup("正在提交", false);

						// With photos to send, the submit waits until every upload has succeeded;
						// with none, it goes out at once.
						if (uploads.size() > 0) {
							// Created on the UI thread that runs this click listener, so
							// handleMessage runs there too and may touch views and the loading
							// popup. Message 1 means one upload finished; message 2 means one
							// failed.
							Handler uploadHandler = new Handler() {

								@Override
								public void handleMessage(Message msg) {
									switch (msg.what) {
									case 1:
										// Each success drops one entry. With two photos, the first
										// message leaves one entry and the second empties the list
										// and sends the submit, so the submit goes out once.
										uploads.remove(0);

										if (uploads.size() == 0) {
											LoadingHelper.dismiss(loadingPopup);
											sendFallbackRequest(submitFormUrl, submitFormUrl, params, null, false);
										}
										break;
									// A failure ends the worker's loop, so no further success
									// message arrives, and the button is enabled again for a
									// retry.
									case 2:
										LoadingHelper.dismiss(loadingPopup);
										customTitleBar.setRightTextBtnEnabled(true);
										ToastUtils.showShortToast("图片上传失败，请重试");
										break;
									}
								}
							};

							new Thread(new Runnable() {

								@Override
								public void run() {
									com.cloud.storage.sdk.client.UploadClient ossClient = MyApplication.getInstance().ossClient;
									com.cloud.storage.sdk.client.model.UploadOptions uploadOptions = new com.cloud.storage.sdk.client.model.UploadOptions();
									uploadOptions.setContentType("image/jpg");

									// The worker iterates its own copy because the handler shrinks
									// uploads on the UI thread while this loop runs.
									List<Map<String, String>> uploadList = new ArrayList<Map<String, String>>();
									uploadList.addAll(uploads);
									for (Map<String, String> params2 : uploadList) {
										String fileName = params2.get("imageName");
										String filePath = params2.get("imagePath");
										Bitmap bitmap = null;

										try {
											// Each photo is decoded with sampling, re-encoded as
											// JPEG at quality 100 and uploaded under its generated
											// name with content type image/jpg. The success
											// message is sent only after upload returns without
											// throwing.
											bitmap = ImageUtils.decodeSampledBitmap(filePath);
											ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
											bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
											byte[] data = byteArrayOutputStream.toByteArray();
											com.cloud.storage.sdk.client.model.UploadRequest upload = new com.cloud.storage.sdk.client.model.UploadRequest("gartezo-image", fileName, data);
											upload.options = uploadOptions;
											ossClient.upload(upload);
											Message message = uploadHandler.obtainMessage();
											message.what = 1;
											uploadHandler.sendMessage(message);
											bitmap.recycle();
										} catch (Exception ex) {
											ex.printStackTrace();
											System.gc();
											Message message = uploadHandler.obtainMessage();
											message.what = 2;
											uploadHandler.sendMessage(message);
											break;
										}
									}
								}
							}).start();
						} else {
							sendFallbackRequest(submitFormUrl, submitFormUrl, params, null, false);
						}
					} else {
						customTitleBar.setRightTextBtnEnabled(true);
					}
				} else {
					// Entering edit mode clears readOnly on every control, plain or grouped, and
					// rebuilds all rows so that createFieldView makes enabled widgets and fresh
					// payloads.
					for (FormSection section : sections) {
						if (section.control != null) {
							section.control.readOnly = false;
						} else {
							for (FormControl formControl : section.controls) {
								formControl.readOnly = false;
							}
						}
					}

					buildForm(); // 重建表单
					rootLayout.scrollTo(0, 0);
					rootLayout.getChildAt(0).requestFocus();

					// Set only after the rebuild, so the next press takes the submit branch.
					editing = true;
					((Button) v).setText("保存");
				}
			}
		});
		customTitleBar.setRightTextBtnVisible(false);

		Intent intent = getIntent();
		matchId = intent.getStringExtra("matchId");
		teamId = intent.getStringExtra("teamId");
		userId = intent.getStringExtra("userId");
		applyType = intent.getIntExtra("applyType", 1);
		readOnly = intent.getBooleanExtra("readOnly", false);
		canCancelApply = intent.getBooleanExtra("canCancelApply", true);
		formUrl = intent.getStringExtra("getFormUrl");
		submitFormUrl = intent.getStringExtra("submitFormUrl");
		cancelApplyUrl = intent.getStringExtra("cancelApplyUrl");

		contentView = View.inflate(context, R.layout.show_and_edit_user_apply_activity, null);
		setContentLayout(contentView);

		// The loading view stays up until buildForm calls fadeOutLoading or onNoNetwork shows the
		// retry view.
		showLoading();
		rootLayout = (LinearLayout) contentView.findViewById(R.id.ll_root);

		Button btnCancelSignUp = (Button) contentView.findViewById(R.id.btn_cancel_sign_up);

		if (canCancelApply) {
			btnCancelSignUp.setVisibility(View.VISIBLE);
		} else {
			btnCancelSignUp.setVisibility(View.GONE);
		}

		formParams = new HashMap<String, String>();
		formParams.put("matchId", matchId);
		formParams.put("teamId", teamId == null ? "" : teamId);
		formParams.put("userId", userId == null ? "" : userId);
		// Fetches the form; onData receives the reply tagged with formUrl.
		sendFallbackRequest(formUrl, formUrl, formParams, null, false);

		btnCancelSignUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NoticeDialog dialog = new NoticeDialog(context);
				dialog.setTitleText("提示");
				dialog.setMessage("确定取消报名？\n(若有付款，退款状态可以在“我的订单”中查看)");
				dialog.setOkButton(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The cancel request reuses formParams, so it carries matchId, teamId and
						// userId but not applyType.
						showLoadingPopup("正在取消报名", false);
						sendFallbackRequest(cancelApplyUrl, cancelApplyUrl, formParams, null, false);
					}
				});
				dialog.setDefaultCancelButton();
				dialog.show();
			}
		});
	}

	/**
	 * Clears rootLayout and adds the rows from createFieldView in section order; hidden controls
	 * produce no view and are skipped. Grey half-dp dividers go between the controls of a group
	 * and after each plain section except the last section. For sections A, a group of B and C,
	 * and D, the order is A, line, B, line, C, D.
	 */
	private void buildForm() {
		rootLayout.removeAllViews();
		// fadeOutLoading runs on every build, including the rebuild when edit mode starts.
		fadeOutLoading();

		for (int i = 0; i < sections.size(); i++) {
			FormSection section = sections.get(i);

			if (section.isGroup) {
				for (int j = 0; j < section.controls.size(); j++) {
					View inputControl = createFieldView(section.controls.get(j));

					if (inputControl != null) {
						rootLayout.addView(inputControl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

						if (j + 1 < section.controls.size()) {
							final View newView = new View(context);
							LayoutParams lineLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LocalDisplay.dp2px(0.5F));
							newView.setLayoutParams(lineLayoutParams);
							newView.setBackgroundColor(Color.parseColor("#c1c1c1"));
							rootLayout.addView(newView);
						}
					}
				}
			} else {
				View inputControl = createFieldView(section.control);

				if (inputControl != null) {
					rootLayout.addView(inputControl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

					if (i + 1 < sections.size()) {
						final View newView = new View(context);
						LayoutParams lineLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LocalDisplay.dp2px(0.5F));
						newView.setLayoutParams(lineLayoutParams);
						newView.setBackgroundColor(Color.parseColor("#c1c1c1"));
						rootLayout.addView(newView);
					}
				}
			}
		}
	}

	/**
	 * Builds one horizontal row: label, required asterisk, vertical divider, then a widget chosen
	 * by controlType. It stores in control.payload what the submit walk later reads: the widget
	 * for input, select, location and checkbox, the text view for color_picker, a value map for
	 * upload_img and the raw value for hidden. Hidden controls return null, and label rows set no
	 * payload.
	 */
	private View createFieldView(final FormControl control) {
		LinearLayout controlLayout = null;

		if (!control.controlType.equals("hidden")) {
			controlLayout = new LinearLayout(this.context);
			controlLayout.setOrientation(LinearLayout.HORIZONTAL);
			controlLayout.setGravity(Gravity.CENTER_VERTICAL);
			final int padding = LocalDisplay.dp2px(7.0F);
			controlLayout.setPadding(padding, padding, padding, padding);

			TextView leftTag = new TextView(this.context);
			leftTag.setText(control.controlLabel);
			leftTag.setTextSize(15);
			leftTag.setGravity(Gravity.CENTER);
			leftTag.setTextColor(Color.parseColor("#666666"));
			LayoutParams labelLayoutParams = new LayoutParams(LocalDisplay.dp2px(70.0F), LayoutParams.WRAP_CONTENT);
			leftTag.setLayoutParams(labelLayoutParams);
			controlLayout.addView(leftTag);

			TextView asterisk = new TextView(this.context);
			asterisk.setText("*");
			asterisk.setTextColor(Color.RED);
			asterisk.setTextSize(15);
			asterisk.setGravity(Gravity.CENTER);

			// INVISIBLE rather than GONE keeps the asterisk's width, so widgets line up whether or
			// not a row is required.
			if (!control.isRequired) {
				asterisk.setVisibility(View.INVISIBLE);
			}

			asterisk.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			controlLayout.addView(asterisk);

			// 竖线
			View lineView = new View(this.context);
			final LayoutParams lineLayoutParams = new LayoutParams(LocalDisplay.dp2px(0.5F), LayoutParams.MATCH_PARENT);
			lineLayoutParams.setMargins(15, 0, 15, 0);
			lineView.setLayoutParams(lineLayoutParams);
			lineView.setBackgroundColor(Color.parseColor("#c1c1c1"));
			controlLayout.addView(lineView);

			switch (control.controlType) {
			case "input":
				EditText input = new EditText(this.context);
				input.setTextSize(15);
				input.setPadding(0, 0, 0, 0);
				input.setText(control.controlValue);
				input.setHint(control.placeHolder);

				// A maxLength above zero also caps typing through a LengthFilter; zero or less
				// leaves typing unlimited here.
				if (control.maxLength > 0) {
					input.setFilters(new InputFilter[] { new LengthFilter(control.maxLength) });
				}

				input.setBackgroundColor(0);
				input.setSingleLine(false);
				input.setTextColor(Color.parseColor("#333333"));
				input.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

				if (control.readOnly) {
					input.setEnabled(false);
				}

				controlLayout.addView(input);
				control.payload = input;
				break;
			case "select":
				Spinner spinner = new Spinner(this.context);
				spinner.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

				List<String> spinnerData = new ArrayList<>();
				int spinnerSelectedIndex = 0;

				// The selected index is the last dataSource entry whose value equals controlValue,
				// or 0 when none matches. With values 1, 2, 3 and controlValue "2", the spinner
				// starts on the second item.
				if (control.dataSource != null && control.dataSource.size() > 0) {
					for (int j = 0; j < control.dataSource.size(); j++) {
						spinnerData.add(control.dataSource.get(j).label);

						if (control.dataSource.get(j).value.equals(control.controlValue)) {
							spinnerSelectedIndex = j;
						}
					}

					ArrayAdapter<String> spinnerDataAdapter = new ArrayAdapter<>(this.context, R.layout.simple_spinner_item, spinnerData);
					spinnerDataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(spinnerDataAdapter);

					spinner.setSelection(spinnerSelectedIndex);
				} else {
					ToastUtils.showLongToast("\"" + control.controlLabel + "\"数据源出错,请联系客服");
				}

				if (control.readOnly) {
					spinner.setEnabled(false);
				}

				controlLayout.addView(spinner);
				control.payload = spinner;
				break;
			case "location":
				String currentValue = control.controlValue;
				final AutoCompleteTextView autoCompleteTextView = new AutoCompleteTextView(this.context);
				autoCompleteTextView.setTextSize(15);
				autoCompleteTextView.setPadding(0, 0, 0, 0);
				// Suggestions appear after a single typed character.
				autoCompleteTextView.setThreshold(1);
				autoCompleteTextView.setHint(control.placeHolder);

				switch (control.controlName) {
				case "province":
					autoCompleteTextView.setCompletionHint("点击选择您所在的省份");
					break;
				case "city":
					autoCompleteTextView.setCompletionHint("点击选择您所在的城市");
					break;
				}

				autoCompleteTextView.setBackgroundColor(0);
				autoCompleteTextView.setSingleLine(false);
				autoCompleteTextView.setTextColor(Color.parseColor("#333333"));
				final LayoutParams autoCompleteTextViewLayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
				autoCompleteTextView.setLayoutParams(autoCompleteTextViewLayoutParams);

				if (control.readOnly) {
					autoCompleteTextView.setEnabled(false);
				}

				// location.db sits beside gartezo.db and is copied from assets only when missing.
				// If the copy throws, the partial file is deleted so that a later build copies again.
				String dbPath = MyApplication.getInstance().getDatabasePath("gartezo.db").getParent() + "/";
				File locationDbFile = new File(dbPath + "location.db");

				if (!locationDbFile.exists()) {
					try {
						copyLocationDb(dbPath);
					} catch (Exception e) {
						e.printStackTrace();
						locationDbFile.delete();
					}
				}

				// One database handle serves every location row for the life of the activity.
				if (database == null) {
					database = SQLiteDatabase.openDatabase(dbPath + "location.db", null, SQLiteDatabase.OPEN_READWRITE);
				}

				// The ChoiceState tag holds the chosen region as a pair whose key is the id and
				// whose value is the name. Its selected flag marks text that no longer matches
				// that pair and must be looked up again.
				final ChoiceState choiceState = new ChoiceState();
				autoCompleteTextView.setTag(choiceState);

				// A saved value is a region id, turned back into its name for display. An id with
				// no matching row leaves the text unset.
				if (StringUtils.isNotEmpty(currentValue)) {
					StringPair pair = null;

					switch (control.controlName) {
					case "province":
						String provinceSql = "SELECT id,name FROM t_province where id = ?";
						Cursor provinceCursor = database.rawQuery(provinceSql, new String[] { currentValue });

						if (provinceCursor.moveToNext()) {
							String id = provinceCursor.getString(provinceCursor.getColumnIndex("id"));
							String name = provinceCursor.getString(provinceCursor.getColumnIndex("name"));
							pair = new StringPair(id, name);
						}

						provinceCursor.close();

						break;
					case "city":
						String citySql = "SELECT id,name FROM t_city where id = ?";
						Cursor cityCursor = database.rawQuery(citySql, new String[] { currentValue });

						if (cityCursor.moveToNext()) {
							String id = cityCursor.getString(cityCursor.getColumnIndex("id"));
							String name = cityCursor.getString(cityCursor.getColumnIndex("name"));
							pair = new StringPair(id, name);
						}

						cityCursor.close();

						break;
					}

					if (pair != null) {
						autoCompleteTextView.setText(pair.value);
						choiceState.pair = pair;
					}
				}

				autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The pair is set before setText on purpose: the text watcher then sees
						// text equal to pair.value and leaves selected false, so no name lookup
						// follows.
						RegionSearchAdapter regionSearchAdapter = (RegionSearchAdapter) parent.getAdapter();
						StringPair pair = regionSearchAdapter.getRegion(position);
						choiceState.pair = pair;
						choiceState.selected = false;
						autoCompleteTextView.setText(pair.value);
						autoCompleteTextView.clearFocus();
					}
				});

				autoCompleteTextView.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence text, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence text, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable text) {
						// Resets any red error colour as soon as the text changes.
						autoCompleteTextView.setTextColor(Color.parseColor("#333333"));

						if (autoCompleteTextView.getTag() == null) {
							return;
						}

						ChoiceState choiceState2 = (ChoiceState) autoCompleteTextView.getTag();

						// 文本与已选地区不一致时，需在失去焦点时重新匹配
						if (choiceState2.pair.value.equals(text.toString())) {
							choiceState.selected = false;
						} else {
							choiceState.selected = true;
						}
					}
				});

				autoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// On losing focus, text that differs from the chosen pair is looked up by
						// exact name. A miss replaces the pair with an empty one, which the submit
						// walk then rejects, and turns the text red.
						if (!hasFocus) {
							StringPair pair = null;

							ChoiceState choiceState2 = (ChoiceState) autoCompleteTextView.getTag();

							if (choiceState2.selected) {
								switch (control.controlName) {
								case "province":
									String provinceSql = "SELECT id,name FROM t_province where name = ?";
									Cursor provinceCursor = database.rawQuery(provinceSql, new String[] { autoCompleteTextView.getText().toString() });

									if (provinceCursor.moveToNext()) {
										String id = provinceCursor.getString(provinceCursor.getColumnIndex("id"));
										String name = provinceCursor.getString(provinceCursor.getColumnIndex("name"));
										pair = new StringPair(id, name);
									}

									provinceCursor.close();

									break;
								case "city":
									String citySql = "SELECT id,name FROM t_city where name = ?";
									Cursor cityCursor = database.rawQuery(citySql, new String[] { autoCompleteTextView.getText().toString() });

									if (cityCursor.moveToNext()) {
										String id = cityCursor.getString(cityCursor.getColumnIndex("id"));
										String name = cityCursor.getString(cityCursor.getColumnIndex("name"));
										pair = new StringPair(id, name);
									}

									cityCursor.close();

									break;
								}

								if (pair == null) {
									choiceState2.pair = new StringPair();
									autoCompleteTextView.setTextColor(Color.RED);
									ToastUtils.showShortToast(control.controlLabel + "输入的内容有误,请检查");
								} else {
									choiceState2.pair = pair;
								}
							}
						}
					}
				});

				// The adapter searches the same database, with controlName telling it which kind
				// of region to search.
				RegionSearchAdapter regionSearchAdapter = new RegionSearchAdapter(context, database, control.controlName);
				autoCompleteTextView.setAdapter(regionSearchAdapter);
				controlLayout.addView(autoCompleteTextView);

				control.payload = autoCompleteTextView;
				break;
			case "color_picker":
				LinearLayout colorControlLayout = new LinearLayout(this.context);
				colorControlLayout.setOrientation(LinearLayout.HORIZONTAL);
				LayoutParams colorControlLayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
				colorControlLayout.setLayoutParams(colorControlLayoutParams);

				// Falls back to #000000 when the control has no value.
				String selectedColor = "#000000";

				if (!StringUtils.isEmpty(control.controlValue)) {
					selectedColor = control.controlValue;
				}

				final View colorView = new View(this.context);
				// A fixed 80-pixel swatch with a 20-pixel gap before the hex text.
				LayoutParams colorViewLayoutParams = new LayoutParams(80, LayoutParams.MATCH_PARENT);
				colorViewLayoutParams.setMargins(0, 0, 20, 0);
				colorView.setLayoutParams(colorViewLayoutParams);
				colorView.setBackgroundColor(Color.parseColor(selectedColor));
				colorControlLayout.addView(colorView);

				final TextView colorText = new TextView(this.context);
				colorText.setTextSize(15);
				colorText.setTextColor(Color.parseColor("#333333"));
				colorText.setText(selectedColor);
				colorControlLayout.addView(colorText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				control.payload = colorText;

				if (!control.readOnly) {
					colorControlLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// A one-shot receiver is registered on each click. It unregisters
							// itself after its first broadcast, whether or not a colour was
							// picked.
							BroadcastReceiver pickColorReceiver = new BroadcastReceiver() {

								@Override
								public void onReceive(Context context, Intent pickColorIntent) {
									boolean pickColorSuccess = pickColorIntent.getBooleanExtra("success", false);

									if (pickColorSuccess) {
										String pickColor = pickColorIntent.getStringExtra("color");
										// Drops the first two characters and prefixes #, so a
										// returned string ab123456 becomes #123456.
										pickColor = "#" + pickColor.substring(2);

										colorView.setBackgroundColor(Color.parseColor(pickColor));
										colorText.setText(pickColor);
									}

									unregisterReceiver(this);
								}
							};

							registerReceiver(pickColorReceiver, new IntentFilter("cn.gartezo.app.SignUpActivityFormActivity.pick_color"));
							Intent pickColorWorkIntent = new Intent(context, ColorPickerActivity.class);
							pickColorWorkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Tells the picker which action to broadcast, matching the filter
							// registered just above.
							pickColorWorkIntent.putExtra("action", "cn.gartezo.app.SignUpActivityFormActivity.pick_color");
							startActivity(pickColorWorkIntent);
						}
					});
				}

				controlLayout.addView(colorControlLayout);
				break;
			case "upload_img":
				SimpleDraweeView imageView = new SimpleDraweeView(this.context);
				imageView.setBackgroundColor(Color.TRANSPARENT);
				imageView.setScaleType(ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new LayoutParams(imageSize, imageSize));

				if (StringUtils.isNotEmpty(control.controlValue)) {
					imageView.setImageURI(Uri.parse(control.controlValue));
				} else if (StringUtils.isNotEmpty(control.placeHolder)) {
					imageView.setImageURI(Uri.parse(control.placeHolder));
				} else {
					imageView.setImageResource(R.drawable.btn_add_pic);
				}

				final Map<String, String> p = new HashMap<String, String>();

				// Only a saved value sets imageUrl. Without one, the preview shows placeHolder or
				// the add-picture drawable, and the map stays empty until a photo is picked.
				if (StringUtils.isNotEmpty(control.controlValue)) {
					imageView.setImageURI(Uri.parse(control.controlValue));
					p.put("imageUrl", control.controlValue);
				}

				if (!control.readOnly) {
					// 随机请求码，用于在 onActivityResult 中找回对应的图片控件
					final Random random = new Random();
					// Codes fall in 0 to 9999 and are drawn anew on every build, so entering edit
					// mode adds fresh entries to imageViews and imageParams.
					final int requestCode = random.nextInt(10000);
					imageViews.put(requestCode, imageView);
					imageParams.put(requestCode, p);

					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new PhotoPicker.PhotoPickerBuilder().setPhotoCount(1).setShowCamera().setPreviewEnabled().start(ShowAndEditApplyActivity.this, requestCode);
							pendingImageIds.add(requestCode);
						}
					});
				}

				controlLayout.addView(imageView);
				// The payload is the same map object stored in imageParams, so the entries
				// onActivityResult adds are visible to the submit walk.
				control.payload = p;
				break;
			case "label":
				TextView labelView = new TextView(this.context);

				if (StringUtils.isNotEmpty(control.textColor)) {
					try {
						labelView.setTextColor(Color.parseColor(control.textColor));
					} catch (Exception e) {
						labelView.setTextColor(Color.parseColor("#333333"));
					}
				} else {
					labelView.setTextColor(Color.parseColor("#333333"));
				}

				// Values under 60 characters are shown whole. At 60 or more, the first 60 are
				// shown with an ellipsis and an arrow, and a tap opens SimpleTextViewActivity with
				// the full text.
				if (control.controlValue.length() < 60) {
					labelView.setText(control.controlValue);
					labelView.setPadding(0, 0, 0, 0);
					labelView.setTextSize(15);
					LayoutParams labelViewLayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
					labelView.setLayoutParams(labelViewLayoutParams);
					controlLayout.addView(labelView);
				} else {
					LinearLayout controlValueLayout = new LinearLayout(this.context);
					labelView.setText(control.controlValue.substring(0, 60) + "...");
					labelView.setPadding(0, 0, 0, 0);
					labelView.setTextSize(15);
					LayoutParams labelViewLayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
					controlValueLayout.addView(labelView, labelViewLayoutParams);

					ImageView seeAllView = new ImageView(this.context);
					seeAllView.setImageResource(R.drawable.ic_arrow);
					seeAllView.setPadding(5, 5, 5, 5);
					LayoutParams seeAllLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					seeAllLayoutParams.gravity = Gravity.CENTER_VERTICAL;
					controlValueLayout.addView(seeAllView, seeAllLayoutParams);

					controlValueLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, SimpleTextViewActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("title", control.controlLabel);
							intent.putExtra("content", control.controlValue);
							startActivity(intent);
						}
					});

					controlLayout.addView(controlValueLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				}
				break;
			case "checkbox":
				CheckBox checkBoxControl = new CheckBox(this.context);
				checkBoxControl.setTextSize(15);
				checkBoxControl.setText(control.controlLabel);
				controlLayout.addView(checkBoxControl);
				// Checked only when the value is exactly "1", matching what the submit walk sends.
				checkBoxControl.setChecked(control.controlValue.equals("1") ? true : false);

				if (control.readOnly) {
					checkBoxControl.setEnabled(false);
				}

				control.payload = checkBoxControl;
				break;
			}
		} else {
			// A hidden control keeps its value as the payload and adds no row.
			control.payload = control.controlValue;
		}

		return controlLayout;
	}

	/**
	 * Handles photo picker results whose request code was opened by an image row. The first
	 * selected path becomes imagePath, a name built from a random UUID, a timestamp and .jpg
	 * becomes imageName, and the preview reloads from the file. Cancelled results change nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			for (int tempRequestCode : pendingImageIds) {
				if (requestCode == tempRequestCode) {
					if (data != null) {
						ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");

						if (photos.size() > 0) {
							SimpleDraweeView imageView = imageViews.get(requestCode);
							Map<String, String> paramsTemp = imageParams.get(requestCode);
							String photoPath = photos.get(0);
							paramsTemp.put("imagePath", photoPath);
							paramsTemp.put("imageName", UUID.randomUUID() + "-" + DateUtils.format2(new Date(), "yyyy-MM-dd-HH-mm-ss") + ".jpg");

							// Fresco decodes the local file at the preview's square size and
							// rotates it according to the file's orientation data. Passing the old
							// controller lets the view reuse it.
							ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + photoPath)).setResizeOptions(new ResizeOptions(imageSize, imageSize)).setAutoRotateEnabled(true).build();
							DraweeController draweeController = Fresco.newDraweeControllerBuilder().setOldController(imageView.getController()).setImageRequest(imageRequest).build();
							imageView.setController(draweeController);
						}
					}

					break;
				}
			}
		}
	}

	/**
	 * Copies the bundled location.db asset into the database directory in 1 KB chunks until read
	 * returns no more bytes. An exception reaches the caller in createFieldView, which deletes the
	 * partial file.
	 */
	private void copyLocationDb(String dbPath) throws Exception {
		InputStream inputStream = context.getAssets().open("location.db");
		FileOutputStream fileOutputStream = new FileOutputStream(dbPath + "location.db");

		byte[] buffer = new byte[1024];
		int length = -1;

		while ((length = inputStream.read(buffer)) > 0) {
			fileOutputStream.write(buffer, 0, length);
		}

		fileOutputStream.flush();
		fileOutputStream.close();
		inputStream.close();
	}

	/**
	 * Cached replies are not used on this page.
	 */
	@Override
	public void onCacheLoaded(String tag, boolean hasHeaderCache) {}

	/**
	 * Re-enables the submit button and closes any loading popup, whichever request failed. Only a
	 * failed form load shows the retry view, whose click resends the same form request.
	 */
	@Override
	public void onNoNetwork(String tag) {
		customTitleBar.setRightTextBtnEnabled(true);
		LoadingHelper.dismiss(loadingPopup);

		if (tag.equals(formUrl)) {
			showLoadingFailed().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sendFallbackRequest(formUrl, formUrl, formParams, null, false);
				}
			});
		}
	}

	/**
	 * Routes replies by tag. Code 30001 is the branch each request treats as success. Any other
	 * code shows the server message, and for the form load it also closes the page.
	 */
	@Override
	public void onData(String tag, ApiResult result, JSONArray data, Paging paging) throws JSONException {
		if (tag.equals(formUrl)) {
			switch (result.code) {
			case 30001:
				// The team view URL nests the sections under applyInfo in the first data item; for
				// other form URLs, the data array is parsed directly.
				if (formUrl.equals("/match/apply/team/appliedTeamInfoView")) {
					JSONArray jsonArray = data.getJSONObject(0).getJSONArray("applyInfo");
					sections = ApplyParser.parse(jsonArray);
				} else {
					sections = ApplyParser.parse(data);
				}

				buildForm();

				// The edit button appears only after the form is built, and only when readOnly was
				// not requested.
				if (!readOnly) {
					customTitleBar.setRightTextBtnVisible(true);
				}
				break;
			default:
				ToastUtils.showShortToast(result.message);
				ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
				break;
			}
		} else if (tag.equals(submitFormUrl)) {
			// The button and popup are restored before the result check, so a rejected save can be
			// retried.
			customTitleBar.setRightTextBtnEnabled(true);
			LoadingHelper.dismiss(loadingPopup);

			switch (result.code) {
			case 30001:
				ToastUtils.showShortToast("保存成功");

				// The event depends on the exact submit URL; any other URL closes the page without
				// posting an event.
				switch (submitFormUrl) {
				case "/match/apply/savePersonalInfo":
					eventBus.post(new ApplyUserEvent(teamId, userId, true));
					break;
				case "/match/apply/saveTeamInfo":
					eventBus.post(new ApplyTeamEvent(true));
					break;
				}

				ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
				break;
			default:
				customTitleBar.setRightTextBtnEnabled(true);
				ToastUtils.showShortToast(result.message);
				break;
			}
		} else if (tag.equals(cancelApplyUrl)) {
			LoadingHelper.dismiss(loadingPopup);

			switch (result.code) {
			case 30001:
				ToastUtils.showShortToast("已取消");

				// payNo from the first data item goes into a PayOrderChangedEvent ahead of the per-URL apply
				// event.
				JSONObject jsonObject = data.getJSONObject(0);
				String payNo = jsonObject.optString("payNo");
				eventBus.post(new PayOrderChangedEvent(payNo));

				// As with saving, only the two listed URLs post an apply event, here with false
				// where saving posts true.
				switch (cancelApplyUrl) {
				case "/match/apply/personal/cancelApply":
					eventBus.post(new ApplyUserEvent(teamId, userId, false));
					break;
				case "/match/apply/team/cancelApply":
					eventBus.post(new ApplyTeamEvent(false));
					break;
				}

				ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
				break;
			default:
				ToastUtils.showShortToast(result.message);
				break;
			}
		}
	}

	/**
	 * Drops the rows and the preview references, and closes the location database if a location
	 * row opened it.
	 */
	@Override
	protected void onDestroy() {
		rootLayout.removeAllViews();
		imageViews.clear();

		if (database != null) {
			database.close();
		}
		super.onDestroy();
	}

	/**
	 * Back while editing asks for confirmation and consumes the key; otherwise the default back
	 * handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && editing) {
			NoticeDialog dialog = new NoticeDialog(context);
			dialog.setTitleText("提示");
			dialog.setMessage("确定放弃编辑？");
			dialog.setOkButton(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ActivityStack.getInstance().isLastOtherActivity()) {
						Intent intent = new Intent(ShowAndEditApplyActivity.this, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}

					ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
				}
			});
			dialog.setDefaultCancelButton();
			dialog.show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
