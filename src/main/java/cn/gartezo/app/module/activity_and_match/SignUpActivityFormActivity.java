/*
 * Builds a sign-up form at run time from a server-sent list of controls, checks the user's input,
 * uploads any newly picked images and then posts the answers as JSON. onCreate reads the intent
 * extras and requests the control list. onData turns the reply into sections through ApplyParser
 * and builds one row per control with createFormItemView, which stores a widget or value holder in
 * each control's payload. submitForm later reads those payloads back by controlType, so the form
 * must be built before it can be submitted; that is why the submit button stays hidden until then.
 * State shared across these steps: sections, the image maps keyed by request code, and a location
 * database that is opened lazily and closed in onDestroy.
 */
package cn.gartezo.app.module.activity_and_match;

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
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.ActivityStack;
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
import cn.gartezo.app.model.event.ApplyUserEvent;
import cn.gartezo.app.model.event.TeamApplyUpdatedEvent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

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

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * context, titleBar, loadingPopup and the loading and request helpers used here are not declared
 * in this class, so they come from BaseActivity; replies to requests arrive in onData, and
 * connection failures arrive in onNoNetwork.
 */
public class SignUpActivityFormActivity extends BaseActivity {
    /**
     * The default EventBus, used only to post the apply-updated events after a save succeeds.
     */
    private EventBus eventBus;

    @Override
    public final String getPageName() {
        return "SignUpActivityFormActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.eventBus = EventBus.getDefault();

        // Keeps the inherited title bar in a field so that every later callback (onData,
        // onNoNetwork, submitForm) can toggle the submit button through one reference.
        this.titleBar16 = titleBar;
        titleBar16.setTitle("填写报名信息");
        // The left title button asks for confirmation before leaving; onKeyDown shows the same
        // dialog for the back key.
        titleBar16.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                final NoticeDialog dialog = new NoticeDialog(context);
                dialog.setTitleText("提示");
                dialog.setMessage("确定放弃填写？");
                dialog.setOkButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When ActivityStack reports isLastOtherActivity, MainActivity is started
                        // before the top activity is finished.
                        if (ActivityStack.getInstance().isLastOtherActivity()) {
                            Intent intent = new Intent(SignUpActivityFormActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        // Finishes whatever ActivityStack.peek() returns rather than calling
                        // finish() on this instance directly.
                        ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
                    }
                });

                dialog.setDefaultCancelButton();
                dialog.show();
            }
        });
        titleBar16.setRightBtnText(R.string.submit);
        // Submit calls submitForm straight away; submitForm disables the button itself while a
        // submission is in flight.
        titleBar16.setRightTextBtnPressDelay(false);
        titleBar16.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View actionView) {
                submitForm();
            }
        });
        // Hidden until onData has built the form, because submitForm needs every control's payload
        // filled in.
        titleBar16.setRightTextBtnVisible(false);

        rootView = View.inflate(context, R.layout.sign_up_form_activity, null);
        setContentLayout(rootView);
        // The loading view stays up until onData calls fadeOutLoading, or until onNoNetwork
        // replaces it with a retry view.
        showLoading();
        formLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);

        Intent intent = getIntent();
        teamId = intent.getStringExtra("teamId");
        matchId = intent.getStringExtra("matchId");
        userId = intent.getStringExtra("userId");
        // applyType defaults to 1 when the extra is absent and is sent as a string, e.g. "1".
        applyType = intent.getIntExtra("applyType", 1);
        getUrl = intent.getStringExtra("getUrl");
        submitUrl = intent.getStringExtra("submitUrl");

        // Stored in a field so that the retry handlers in onNoNetwork resend exactly the same
        // parameters.
        requestParams = new HashMap<>();
        requestParams.put("teamId", teamId);
        requestParams.put("matchId", matchId);
        requestParams.put("userId", userId);
        requestParams.put("applyType", "" + applyType);
        sendFallbackRequest(getUrl, getUrl, requestParams, null, false);
    }

    /**
     * Opened by the first location control that createFormItemView builds and shared by all later
     * ones, by findProvinceByName and findCityByName, and by each RegionSearchAdapter; onDestroy
     * closes it.
     */
    private SQLiteDatabase database;

    /**
     * Returns one horizontal row (label, required star, divider, input) or null for "hidden". It
     * also sets control.payload, which submitForm casts back by type: EditText for input, Spinner
     * for select, AutoCompleteTextView for location, the hex TextView for color_picker, a Map for
     * upload_img, CheckBox for checkbox, and the raw string for hidden. A label control gets no
     * payload. A controlType with no matching case gets only the label, star and divider.
     */
    private View createFormItemView(FormControl control) {
        LinearLayout formItemView = null;
        if (!control.controlType.equals("hidden")) {
            formItemView = new LinearLayout(context);
            formItemView.setOrientation(LinearLayout.HORIZONTAL);
            formItemView.setGravity(Gravity.CENTER_VERTICAL);
            // 7dp of padding on every side of the row.
            int padding = in.srain.cube.util.LocalDisplay.dp2px(7f);
            formItemView.setPadding(padding, padding, padding, padding);

            TextView textView = new TextView(context);
            textView.setText(control.controlLabel);
            textView.setTextSize(15);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.parseColor("#666666"));
            // The label column has a fixed width of 70dp, so inputs line up from row to row; -2 is
            // WRAP_CONTENT for the height.
            textView.setLayoutParams(new LinearLayout.LayoutParams(in.srain.cube.util.LocalDisplay.dp2px(70f), -2));
            formItemView.addView(textView);

            textView = new TextView(context);
            textView.setText("*");
            textView.setTextColor(Color.RED);
            textView.setTextSize(15);
            textView.setGravity(Gravity.CENTER);
            // INVISIBLE rather than GONE keeps the star's space, so optional rows align with
            // required ones.
            if (!control.isRequired) {
                textView.setVisibility(View.INVISIBLE);
            }
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            formItemView.addView(textView);

            // 分隔线
            View dividerView = new View(context);
            // A vertical rule 0.5dp wide that matches the row height; its 15-unit side margins are
            // raw pixels, not dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(in.srain.cube.util.LocalDisplay.dp2px(0.5f), LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(15, 0, 15, 0);
            dividerView.setLayoutParams(params);
            dividerView.setBackgroundColor(Color.parseColor("#c1c1c1"));
            formItemView.addView(dividerView);

            switch (control.controlType) {
                case "input":
                    EditText editText = new EditText(context);
                    editText.setTextSize(15);
                    editText.setPadding(0, 0, 0, 0);
                    editText.setText(control.controlValue);
                    editText.setHint(control.placeHolder);
                    // The input filter is applied only when maxLength > 0, while submitForm's
                    // length checks run whenever the limits are >= 0.
                    if (control.maxLength > 0) {
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(control.maxLength)});
                    }
                    editText.setBackgroundColor(Color.TRANSPARENT);
                    editText.setSingleLine(false);
                    editText.setTextColor(Color.parseColor("#333333"));
                    // Width 0 with weight 1 makes the input take all the space left after the
                    // label, star and divider.
                    editText.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                    if (control.readOnly) {
                        editText.setEnabled(false);
                    }
                    formItemView.addView(editText);
                    control.payload = editText;
                    break;
                case "select":
                    Spinner spinner = new Spinner(context);
                    spinner.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                    List<String> items = new ArrayList<>();
                    // Defaults to the first item when no entry's value equals controlValue; if
                    // several entries match, the last one wins.
                    int selectIndex = 0;
                    if (control.dataSource != null && control.dataSource.size() > 0) {
                        for (int i = 0; i < control.dataSource.size(); i++) {
                            items.add(control.dataSource.get(i).label);
                            if (control.dataSource.get(i).value.equals(control.controlValue)) {
                                selectIndex = i;
                            }
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item, items);
                        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        spinner.setSelection(selectIndex);
                    } else {
                        // With an empty or null data source the spinner gets no adapter;
                        // submitForm shows the same message and refuses to submit.
                        ToastUtils.showLongToast("\"" + control.controlLabel + "\"数据源出错,请联系客服");
                    }
                    if (control.readOnly) {
                        spinner.setEnabled(false);
                    }
                    formItemView.addView(spinner);
                    control.payload = spinner;
                    break;
                case "location":
                    String controlValue = control.controlValue;
                    final AutoCompleteTextView editText2 = new AutoCompleteTextView(context);
                    String dbDir;
                    editText2.setTextSize(15);
                    editText2.setPadding(0, 0, 0, 0);
                    // Suggestions appear after a single typed character.
                    editText2.setThreshold(1);
                    editText2.setHint(control.placeHolder);

                    // Only the controlNames "province" and "city" get a completion hint; the same
                    // controlName also selects the table that the adapter and the name lookups
                    // search.
                    switch (control.controlName) {
                        case "province":
                            editText2.setCompletionHint("点击选择您所在的省份");
                            break;
                        case "city":
                            editText2.setCompletionHint("点击选择您所在的城市");
                            break;
                    }

                    editText2.setBackgroundColor(Color.TRANSPARENT);
                    editText2.setSingleLine(false);
                    editText2.setTextColor(Color.parseColor("#333333"));
                    editText2.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                    if (control.readOnly) {
                        editText2.setEnabled(false);
                    }

                    // location.db sits in the same directory as gartezo.db and is copied from
                    // assets only when it is not there yet.
                    dbDir = MyApplication.getInstance().getDatabasePath("gartezo.db").getParent() + "/";
                    // When copyLocationDb fails the error is only printed; copyLocationDb has
                    // already deleted any partial file, so a later build tries the copy again.
                    if (!new File(dbDir + "location.db").exists()) {
                        try {
                            copyLocationDb(dbDir);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (database == null) {
                        database = SQLiteDatabase.openDatabase(dbDir + "location.db", null, SQLiteDatabase.OPEN_READWRITE);
                    }
                    // The tag holds the chosen id/name pair plus the flag selected, which the text
                    // watcher sets to true whenever the text stops matching pair.value; a true
                    // flag tells the focus listener to look the typed name up.
                    final ChoiceState state = new ChoiceState();
                    editText2.setTag(state);

                    // A saved value is an id, so it is turned back into a name here; if no row has
                    // that id, the field starts empty and state.pair is left as ChoiceState sets
                    // it.
                    StringPair stringPair = null;
                    if (StringUtils.isNotEmpty(controlValue)) {
                        switch (control.controlName) {
                            case "province":
                                String sql = "SELECT id,name FROM t_province where id = ?";
                                Cursor cursor = database.rawQuery(sql, new String[]{controlValue});
                                if (cursor.moveToNext()) {
                                    String id = cursor.getString(cursor.getColumnIndex("id"));
                                    String name = cursor.getString(cursor.getColumnIndex("name"));
                                    stringPair = new StringPair(id, name);
                                }
                                cursor.close();
                                break;
                            case "city":
                                sql = "SELECT id,name FROM t_city where id = ?";
                                cursor = database.rawQuery(sql, new String[]{controlValue});
                                if (cursor.moveToNext()) {
                                    String id = cursor.getString(cursor.getColumnIndex("id"));
                                    String name = cursor.getString(cursor.getColumnIndex("name"));
                                    stringPair = new StringPair(id, name);
                                }
                                cursor.close();
                                break;
                        }

                        if (stringPair != null) {
                            editText2.setText(stringPair.value);
                            state.pair = stringPair;
                        }
                    }

                    // The pair is stored before setText, so when setText fires afterTextChanged
                    // the text equals pair.value and selected stays false, with no lookup on focus
                    // loss.
                    editText2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            RegionSearchAdapter adapter = (RegionSearchAdapter) adapterView.getAdapter();
                            StringPair region = adapter.getRegion(position);
                            state.pair = region;
                            state.selected = false;
                            editText2.setText(region.value);
                            editText2.clearFocus();
                        }
                    });

                    editText2.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            editText2.setTextColor(Color.parseColor("#333333"));
                            if (editText2.getTag() != null) {
                                ChoiceState state = (ChoiceState) editText2.getTag();
                                if ((state.pair.value).equals(s.toString())) {
                                    // The item is selected in the list
                                    state.selected = false;
                                } else {
                                    state.selected = true;
                                }
                            }
                        }
                    });

                    editText2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Only on focus loss, and only for typed text, is an exact name match
                            // looked up; for example, typing a full province name that exists in
                            // t_province replaces the pair with that row's id and name.
                            if (!hasFocus) {
                                // Loosing focus
                                ChoiceState state = (ChoiceState) editText2.getTag();
                                if (state.selected) {
                                    StringPair pair = null;
                                    switch (control.controlName) {
                                        case "province":
                                            pair = findProvinceByName(editText2.getText().toString());
                                            break;
                                        case "city":
                                            pair = findCityByName(editText2.getText().toString());
                                            break;
                                    }
                                    // No exact match: the pair is replaced by a no-arg StringPair,
                                    // the text turns red and a toast names the field; submitForm
                                    // then rejects it through its key check.
                                    if (pair == null) {
                                        // The user did not selected a correct Item
                                        state.pair = new StringPair();
                                        editText2.setTextColor(Color.RED);
                                        ToastUtils.showShortToast(control.controlLabel + "输入的内容有误,请检查");
                                    } else {
                                        state.pair = pair;
                                    }
                                }
                            }
                        }
                    });

                    // The adapter searches the same shared database, choosing the table by
                    // controlName; onItemClick reads the picked row back through getRegion.
                    RegionSearchAdapter regionAdapter = new RegionSearchAdapter(context, database, control.controlName);
                    editText2.setAdapter(regionAdapter);
                    formItemView.addView(editText2);
                    control.payload = editText2;
                    break;
                case "color_picker":
                    LinearLayout colorPickerLL = new LinearLayout(context);
                    colorPickerLL.setOrientation(LinearLayout.HORIZONTAL);
                    colorPickerLL.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));

                    // An empty value falls back to black; any non-empty value must be a form
                    // Color.parseColor accepts, or parseColor throws.
                    final String colorHex;
                    if (StringUtils.isEmpty(control.controlValue)) {
                        colorHex = "#000000";
                    } else {
                        colorHex = control.controlValue;
                    }

                    final View colorView = new View(context);
                    // The swatch is 80 raw pixels wide and matches the row height, with a 20-pixel
                    // gap before the hex text.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(80, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(0, 0, 20, 0);
                    colorView.setLayoutParams(layoutParams);
                    colorView.setBackgroundColor(Color.parseColor(colorHex));
                    colorPickerLL.addView(colorView);

                    final TextView colorText = new TextView(context);
                    colorText.setTextSize(15);
                    colorText.setTextColor(Color.parseColor("#333333"));
                    colorText.setText(colorHex);
                    colorPickerLL.addView(colorText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // The text view, not the swatch, is the payload: submitForm sends its text, so
                    // the displayed hex string is the stored value.
                    control.payload = colorText;

                    if (!control.readOnly) {
                        colorPickerLL.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A one-shot receiver is registered on each click and unregisters
                                // itself after the first broadcast, whether or not it reports
                                // success.
                                BroadcastReceiver receiver = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        boolean success = intent.getBooleanExtra("success", false);
                                        if (success) {
                                            String colorInt = intent.getStringExtra("color");
                                            // The first two characters of the returned string are
                                            // dropped and "#" is prepended, e.g. "ff336699"
                                            // becomes "#336699".
                                            String color = "#" + colorInt.substring(2);
                                            colorView.setBackgroundColor(Color.parseColor(color));
                                            colorText.setText(color);
                                        }
                                        unregisterReceiver(this);
                                    }
                                };
                                // The picker receives this action as an extra, so its reply
                                // reaches only the receiver registered just above.
                                final String action = "cn.gartezo.app.SignUpActivityFormActivity.pick_color";
                                registerReceiver(receiver, new IntentFilter(action));
                                Intent intent = new Intent(context, ColorPickerActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("action", action);
                                startActivity(intent);
                            }
                        });
                    }

                    formItemView.addView(colorPickerLL);
                    break;
                case "upload_img":
                    final SimpleDraweeView sdv = new SimpleDraweeView(context);
                    sdv.setBackgroundColor(Color.TRANSPARENT);
                    sdv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // A square tile; imageSize is a third of the screen width.
                    sdv.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));

                    // Shows the saved image URL first, then a placeholder URL, then the
                    // add-picture drawable.
                    if (StringUtils.isNotEmpty(control.controlValue)) {
                        sdv.setImageURI(Uri.parse(control.controlValue));
                    } else if (StringUtils.isNotEmpty(control.placeHolder)) {
                        sdv.setImageURI(Uri.parse(control.placeHolder));
                    } else {
                        sdv.setImageResource(R.drawable.btn_add_pic);
                    }

                    // This map is the payload: imageUrl marks an existing image, and
                    // onActivityResult adds imagePath and imageName when a new photo is picked.
                    final Map<String, String> imageData = new HashMap<>();
                    if (StringUtils.isNotEmpty(control.controlValue)) {
                        String imageUrl = control.controlValue;
                        sdv.setImageURI(Uri.parse(imageUrl));
                        imageData.put("imageUrl", imageUrl);
                    }

                    if (!control.readOnly) {
                        // A random code from 0 to 9999 ties the picker result back to this tile
                        // and to its data map.
                        final int requestCode = new Random().nextInt(10000);
                        imageViews.put(requestCode, sdv);
                        imageDataMap.put(requestCode, imageData);

                        sdv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new me.iwf.photopicker.PhotoPicker.PhotoPickerBuilder()
                                        .setPhotoCount(1)
                                        .setShowCamera()
                                        .setPreviewEnabled()
                                        .start(SignUpActivityFormActivity.this, requestCode);
                                // The code is recorded each time the picker opens;
                                // onActivityResult accepts only results whose code is in this
                                // list.
                                pickedImageIds.add(requestCode);
                            }
                        });
                    }

                    formItemView.addView(sdv);
                    control.payload = imageData;
                    break;
                case "label":
                    final TextView label = new TextView(context);
                    // Uses textColor when it parses; when it is empty or unparseable the text
                    // falls back to #333333.
                    boolean defaultTextColor = true;
                    if (StringUtils.isNotEmpty(control.textColor)) {
                        try {
                            label.setTextColor(Color.parseColor(control.textColor));
                            defaultTextColor = false;    // wont change the text color
                        } catch (Exception e) {
                            // parse failed
                        }
                    }
                    if (defaultTextColor) {
                        label.setTextColor(Color.parseColor("#333333"));
                    }
                    // Values shorter than 60 characters are shown as they are. A 75-character
                    // value instead shows its first 60 characters plus "...", with an arrow, and
                    // tapping the row opens SimpleTextViewActivity with the full text.
                    if (control.controlValue.length() < 60) {
                        label.setText(control.controlValue);
                        label.setPadding(0, 0, 0, 0);
                        label.setTextSize(15);
                        label.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                        formItemView.addView(label);
                    } else {
                        LinearLayout labelLL = new LinearLayout(context);
                        label.setText(control.controlValue.substring(0, 60) + "...");
                        label.setPadding(0, 0, 0, 0);
                        label.setTextSize(15);
                        labelLL.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
                        ImageView more = new ImageView(context);
                        more.setImageResource(R.drawable.ic_arrow);
                        more.setPadding(5, 5, 5, 5);
                        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        par.gravity = Gravity.CENTER_VERTICAL;
                        labelLL.addView(more, par);
                        labelLL.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, SimpleTextViewActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("title", control.controlLabel);
                                intent.putExtra("content", control.controlValue);
                                SignUpActivityFormActivity.this.startActivity(intent);
                            }
                        });
                        formItemView.addView(labelLL, new LinearLayout.LayoutParams(0, -2, 1));
                    }
                    break;
                // The box carries its own text, so the control label appears both in the label
                // column and beside the box.
                case "checkbox":
                    final CheckBox checkBox = new CheckBox(context);
                    formItemView.addView(checkBox);
                    checkBox.setTextSize(15);
                    checkBox.setText(control.controlLabel);
                    // Checked only when controlValue is exactly "1"; submitForm sends back "1" or
                    // "0".
                    checkBox.setChecked(control.controlValue.equals("1"));
                    if (control.readOnly) {
                        checkBox.setEnabled(false);
                    }
                    control.payload = checkBox;
                    break;
            }
        } else {
            // A hidden control has no row; its raw value becomes the payload and is sent back
            // unchanged by submitForm.
            control.payload = control.controlValue;
            formItemView = null;
        }

        return formItemView;
    }

    CustomTitleBar titleBar16;
    private View rootView;
    private LinearLayout formLayout;

    private int applyType;
    /**
     * Replaced on each successful control-list reply and read by submitForm; it stays empty until
     * that reply arrives.
     */
    List<FormSection> sections = new ArrayList<>();

    private Map<String, String> requestParams;
    private String teamId = "";
    private String matchId = "";
    private String userId = "";
    private String getUrl = "";
    String submitUrl = "";
    /**
     * Codes of pickers that have been opened; a tile clicked twice adds its code twice.
     */
    private List<Integer> pickedImageIds = new ArrayList<>();
    /**
     * Request code to tile, used to show the picked photo; onDestroy clears it.
     */
    private Map<Integer, SimpleDraweeView> imageViews = new HashMap<>();
    /**
     * Request code to that tile's payload map, so a picker result updates the same map that
     * submitForm later reads.
     */
    private Map<Integer, Map<String, String>> imageDataMap = new HashMap<>();
    /**
     * Computed once when the activity is created, e.g. 1080 pixels wide gives 360-pixel tiles and
     * 360x360 decode sizes.
     */
    private int imageSize = in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            for (int id : pickedImageIds) {
                if (requestCode == id) {
                    if (data != null) {
                        // Only the first path in SELECTED_PHOTOS is used, because the picker is
                        // opened with a count of 1.
                        ArrayList<String> photos =
                                data.getStringArrayListExtra("SELECTED_PHOTOS");
                        if (photos.size() > 0) {
                            SimpleDraweeView imageView = imageViews.get(requestCode);
                            Map<String, String> imageData = imageDataMap.get(requestCode);
                            String imagePath = photos.get(0);
                            imageData.put("imagePath", imagePath);
                            // A new upload name is a random UUID, a dash, the current time as
                            // yyyy-MM-dd-HH-mm-ss and ".jpg"; submitForm prefers this name over
                            // imageUrl.
                            imageData.put("imageName", UUID.randomUUID() + "-" + DateUtils.format2(new Date(), "yyyy-MM-dd-HH-mm-ss") + ".jpg");
                            // The local file is decoded at tile size and rotated according to its
                            // orientation data, so a large photo is not loaded at full resolution
                            // for the preview.
                            ImageRequest request = ImageRequestBuilder
                                    .newBuilderWithSource(Uri.parse("file://" + imagePath))
                                    .setResizeOptions(new ResizeOptions(imageSize, imageSize))
                                    .setAutoRotateEnabled(true)
                                    .build();
                            // 传入旧的controller后再替换图片
                            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                    .setOldController(imageView.getController());
                            // Built from the tile's old controller, so Fresco reuses it while
                            // swapping in the new image.
                            PipelineDraweeController controller = (PipelineDraweeController) builder.setImageRequest(request).build();
                            imageView.setController(controller);
                        }
                    }
                    return;
                }
            }
        }
    }

    @Override
    public final void onData(String path, ApiResult apiResult, JSONArray data, Paging paging) throws JSONException {
        switch (path) {
            case "/match/apply/teamControls":
            case "/match/apply/personalControls":
                switch (apiResult.code) {
                    // Only code 30001 builds the form; any other code shows the server message and
                    // closes the screen.
                    case 30001:
                        sections = ApplyParser.parse(data);
                        // Clears the layout first, so a repeated reply (for example after a retry)
                        // does not duplicate rows.
                        formLayout.removeAllViews();
                        fadeOutLoading();

                        for (int i = 0; i < sections.size(); i++) {
                            FormSection section = sections.get(i);
                            // In a group section, each control gets its own row with a divider
                            // only between rows of that group. A group of three gives row,
                            // divider, row, divider, row, and no divider after its last row. Null
                            // rows from hidden controls add nothing.
                            if (section.isGroup) {
                                for (int j = 0; j < section.controls.size(); j++) {
                                    FormControl control = section.controls.get(j);
                                    View itemView = createFormItemView(control);
                                    if (itemView != null) {
                                        formLayout.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                        View dividView;
                                        if (j + 1 < section.controls.size()) {
                                            dividView = new View(context);
                                            dividView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, in.srain.cube.util.LocalDisplay.dp2px(0.5f)));
                                            dividView.setBackgroundColor(Color.parseColor("#c1c1c1"));
                                            formLayout.addView(dividView);
                                        }
                                    }
                                }
                            } else {
                                FormControl control = section.control;
                                View itemView = createFormItemView(control);
                                if (itemView != null) {
                                    formLayout.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    View dividView;
                                    // A standalone row gets a divider unless it belongs to the
                                    // last section.
                                    if (i + 1 < sections.size()) {
                                        dividView = new View(context);
                                        dividView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, in.srain.cube.util.LocalDisplay.dp2px(0.5f)));
                                        dividView.setBackgroundColor(Color.parseColor("#c1c1c1"));
                                        formLayout.addView(dividView);
                                    }
                                }
                            }
                        }
                        // Submitting becomes possible only after all payloads exist.
                        titleBar16.setRightTextBtnVisible(true);
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
                        break;
                }
                break;
            case "/match/apply/saveTeamInfo":
                // Re-enabled and the popup dismissed before the code is checked, so a rejected
                // save can be submitted again.
                titleBar16.setRightTextBtnEnabled(true);
                LoadingHelper.dismiss(loadingPopup);
                switch (apiResult.code) {
                    case 30001:
                        // Reads the first element of the data array; isNeedPay is true only for
                        // the value 1, and optString gives an empty string for a missing key.
                        JSONObject result = data.getJSONObject(0);
                        String form = result.optString("plugins");
                        boolean isNeedPay = (result.optInt("isNeedPay", 0) == 1);
                        String payNo = result.optString("payNo");
                        String money = result.optString("money");

                        Intent intent = new Intent(context, SignUpActivityFinishActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("matchId", matchId);
                        intent.putExtra("form", form);
                        intent.putExtra("payNo", payNo);
                        intent.putExtra("isNeedPay", isNeedPay);
                        intent.putExtra("money", money);
                        startActivity(intent);
                        // The team event is posted after the finish screen starts and before this
                        // screen closes.
                        eventBus.post(new TeamApplyUpdatedEvent(true));
                        ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            case "/match/apply/savePersonalInfo":
                // Same flow as the team save, but it posts ApplyUserEvent carrying teamId and
                // userId.
                titleBar16.setRightTextBtnEnabled(true);
                LoadingHelper.dismiss(loadingPopup);
                switch (apiResult.code) {
                    case 30001:
                        JSONObject obj = data.getJSONObject(0);
                        String forms;
                        String payNo;
                        boolean isNeedPay;
                        String money;
                        forms = obj.optString("plugins");
                        payNo = obj.optString("payNo");
                        isNeedPay = (obj.optInt("isNeedPay", 0) == 1);
                        money = obj.optString("money");

                        Intent intent = new Intent(context, SignUpActivityFinishActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("matchId", matchId);
                        intent.putExtra("form", forms);
                        intent.putExtra("payNo", payNo);
                        intent.putExtra("isNeedPay", isNeedPay);
                        intent.putExtra("money", money);
                        startActivity(intent);
                        eventBus.post(new ApplyUserEvent(teamId, userId, true));
                        ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
        }
    }

    @Override
    public final void onNoNetwork(String path) {
        titleBar16.setRightTextBtnEnabled(true);
        LoadingHelper.dismiss(loadingPopup);
        switch (path) {
            case "/match/apply/teamControls":
                showLoadingFailed().setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showLoading();
                                // The retry resends getUrl with the same stored requestParams that
                                // onCreate used.
                                sendFallbackRequest(getUrl, getUrl, requestParams, null, false);
                            }
                        }
                );
                break;
            case "/match/apply/personalControls":
                showLoadingFailed().setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showLoading();
                                sendFallbackRequest(getUrl, getUrl, requestParams, null, false);
                            }
                        }
                );
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so leaving happens only through the dialog's OK
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final NoticeDialog dialog = new NoticeDialog(context);
            dialog.setTitleText("提示");
            dialog.setMessage("确定放弃填写？");
            dialog.setOkButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ActivityStack.getInstance().isLastOtherActivity()) {
                        Intent intent = new Intent(SignUpActivityFormActivity.this, MainActivity.class);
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

    @Override
    protected void onDestroy() {
        // Closes the shared location database and clears it, so no cursor work can use it after
        // the screen is gone.
        formLayout.removeAllViews();
        imageViews.clear();
        if (database != null) {
            database.close();
            database = null;
        }
        super.onDestroy();
    }

    /**
     * Streams assets/location.db into dbDir in 1 KB chunks. If anything throws before copied is
     * set, the finally block deletes the target file, so the exists check in createFormItemView
     * never sees a half-written database; the exception still reaches the caller.
     */
    private void copyLocationDb(String dbDir) throws Exception {
        InputStream in = null;
        FileOutputStream out = null;
        boolean copied = false;
        try {
            in = context.getAssets().open("location.db");
            out = new FileOutputStream(dbDir + "location.db");
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.flush();
            // Closed and nulled inside the try so the finally block does not close the stream a
            // second time.
            out.close();
            out = null;
            copied = true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!copied) {
                new File(dbDir + "location.db").delete();
            }
        }
    }

    /**
     * Walks sections in order, validating each control and building one JSON object. The first
     * failing required check toasts and stops the whole walk through the loop label. A group
     * section's values go into a JSONArray stored under its first control's name, e.g. two inputs
     * "a" and "b" give {firstName: ["a","b"]}.
     */
    private void submitForm() {
        final List<Map<String, String>> imageList = new ArrayList<>();
        JSONArray array;
        JSONObject jsonObject = new JSONObject();
        final Map<String, String> sendParams = new HashMap<>();
        // The same four base parameters as the control-list request, plus jsonParams added when
        // validation passes.
        sendParams.put("teamId", teamId);
        sendParams.put("matchId", matchId);
        sendParams.put("userId", userId);
        sendParams.put("applyType", "" + applyType);

        boolean submitEnabled = true;
        try {
            loop:
            for (int i = 0; i < sections.size(); i++) {
                FormSection section = sections.get(i);
                if (section.isGroup) {
                    array = new JSONArray();
                    for (int j = 0; j < section.controls.size(); j++) {
                        // 1. 如果必填,检测有没有填
                        // 2. 如果有最小或最大字符数限制,是否满足
                        // 3. 如果是spinner选择项,是否有选择.以及数据源是否有问题
                        FormControl control = section.controls.get(j);
                        switch (control.controlType) {
                            case "input":
                                EditText editText = (EditText) control.payload;
                                if (control.isRequired) {
                                    if (StringUtils.isEmpty(editText.getText().toString().trim())) {
                                        submitEnabled = false;
                                        ToastUtils.showShortToast("请填写" + control.controlLabel);
                                        break loop;
                                    } else if (control.minLength >= 0 && editText.getText().toString().trim().length() < control.minLength) {
                                        submitEnabled = false;
                                        ToastUtils.showShortToast(control.controlLabel + "至少" + control.minLength + "个字符");
                                        break loop;
                                    } else if (control.maxLength >= 0 && editText.getText().toString().trim().length() > control.maxLength) {
                                        submitEnabled = false;
                                        ToastUtils.showShortToast(control.controlLabel + "至多" + control.maxLength + "个字符");
                                        break loop;
                                    }
                                }
                                array.put(editText.getText().toString().trim());
                                break;
                            case "select":
                                Spinner spinner = (Spinner) control.payload;
                                // The spinner position indexes dataSource directly. A bad data
                                // source disables submission but does not stop the walk, so later
                                // controls can still add their own toasts.
                                if (control.dataSource != null && control.dataSource.size() > 0) {
                                    array.put("" + control.dataSource.get(spinner.getSelectedItemPosition()).value);
                                } else {
                                    submitEnabled = false;
                                    ToastUtils.showLongToast("\"" + control.controlLabel + "\"数据源出错,请联系客服");
                                }
                                break;
                            case "location":
                                final AutoCompleteTextView textView = (AutoCompleteTextView) control.payload;
                                // Clearing focus runs the focus listener's name lookup first, so
                                // text typed but never confirmed is resolved before the state is
                                // read.
                                textView.clearFocus();

                                final ChoiceState state = (ChoiceState) textView.getTag();
                                if (state == null || StringUtils.isEmpty(state.pair.key)) {
                                    submitEnabled = false;
                                    ToastUtils.showShortToast("请填写正确的" + control.controlLabel);
                                    break loop;
                                }

                                array.put(state.pair.key);
                                break;
                            case "color_picker":
                                TextView colorPicker = (TextView) control.payload;
                                array.put(colorPicker.getText().toString());
                                break;
                            case "upload_img":
                                Map<String, String> imageData = (Map<String, String>) control.payload;
                                String imageName = imageData.get("imageName");
                                String imageUrl = imageData.get("imageUrl");
                                if (control.isRequired) {
                                    if (StringUtils.isEmpty(imageName) && StringUtils.isEmpty(imageUrl)) {
                                        // 必填,但用户没有主动上传一张图片,也没有选过老的图片
                                        submitEnabled = false;
                                        ToastUtils.showShortToast("请设置" + control.controlLabel);
                                        break loop;
                                    }
                                }
                                // A newly picked image takes priority: it is queued for upload and
                                // its generated name is sent. Otherwise an existing URL is reduced
                                // to its last path segment, e.g. "x/y/pic.jpg" gives "pic.jpg".
                                if (StringUtils.isNotEmpty(imageName)) {
                                    // 用户主动上传了一张新的图片
                                    Map<String, String> localImage = new HashMap<>();
                                    localImage.put("imageName", imageName);
                                    localImage.put("imagePath", imageData.get("imagePath"));
                                    imageList.add(localImage);
                                } else if (StringUtils.isNotEmpty(imageUrl)) {
                                    // 用户使用了老的图片
                                    imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                                }
                                array.put(imageName);
                                break;
                            case "hidden":
                                array.put(control.payload.toString());
                                break;
                            case "checkbox":
                                CheckBox checkBox = (CheckBox) control.payload;
                                if (control.isRequired) {
                                    if (!checkBox.isChecked()) {
                                        submitEnabled = false;
                                        ToastUtils.showShortToast("请勾选" + control.controlLabel);
                                        break loop;
                                    }
                                }
                                array.put(checkBox.isChecked() ? "1" : "0");
                                break;
                        }
                    }
                    // Runs only after the inner loop finishes; after a break the array is never
                    // stored, but submission is already off.
                    jsonObject.put(section.controls.get(0).controlName, array);
                } else {
                    FormControl control = section.control;
                    switch (control.controlType) {
                        case "input":
                            EditText editText = (EditText) control.payload;
                            if (control.isRequired) {
                                if (StringUtils.isEmpty(editText.getText().toString().trim())) {
                                    submitEnabled = false;
                                    ToastUtils.showShortToast("请填写" + control.controlLabel);
                                    break loop;
                                } else if (control.minLength >= 0 && editText.getText().toString().trim().length() < control.minLength) {
                                    submitEnabled = false;
                                    ToastUtils.showShortToast(control.controlLabel + "至少" + control.minLength + "个字符");
                                    break loop;
                                } else if (control.maxLength >= 0 && editText.getText().toString().trim().length() > control.maxLength) {
                                    submitEnabled = false;
                                    ToastUtils.showShortToast(control.controlLabel + "至多" + control.maxLength + "个字符");
                                    break loop;
                                }
                            }
                            // Standalone controls are stored under their own controlName, using
                            // the same checks as the grouped branch above.
                            jsonObject.put(control.controlName, editText.getText().toString().trim());
                            break;
                        case "select":
                            Spinner spinner = (Spinner) control.payload;
                            if (control.dataSource != null && control.dataSource.size() > 0) {
                                jsonObject.put(control.controlName, "" + control.dataSource.get(spinner.getSelectedItemPosition()).value);
                            } else {
                                submitEnabled = false;
                                ToastUtils.showLongToast("\"" + control.controlLabel + "\"数据源出错,请联系客服");
                            }
                            break;
                        case "location":
                            final AutoCompleteTextView textView = (AutoCompleteTextView) control.payload;
                            textView.clearFocus();

                            final ChoiceState state = (ChoiceState) textView.getTag();
                            if (state == null || StringUtils.isEmpty(state.pair.key)) {
                                submitEnabled = false;
                                ToastUtils.showShortToast("请填写正确的" + control.controlLabel);
                                break loop;
                            }

                            jsonObject.put(control.controlName, state.pair.key);
                            break;
                        case "color_picker":
                            TextView colorPicker = (TextView) control.payload;
                            jsonObject.put(control.controlName, colorPicker.getText().toString());
                            break;
                        case "upload_img":
                            Map<String, String> imageData = (Map<String, String>) control.payload;
                            String imageName = imageData.get("imageName");
                            String imageUrl = imageData.get("imageUrl");
                            if (control.isRequired) {
                                if (StringUtils.isEmpty(imageName) && StringUtils.isEmpty(imageUrl)) {
                                    // 必填,但用户没有主动上传一张图片,也没有选过老的图片
                                    submitEnabled = false;
                                    ToastUtils.showShortToast("请设置" + control.controlLabel);
                                    break loop;
                                }
                            }
                            if (StringUtils.isNotEmpty(imageName)) {
                                // 用户主动上传了一张新的图片
                                Map<String, String> localImage = new HashMap<>();
                                localImage.put("imageName", imageName);
                                localImage.put("imagePath", imageData.get("imagePath"));
                                imageList.add(localImage);
                            } else if (StringUtils.isNotEmpty(imageUrl)) {
                                // 用户使用了老的图片
                                imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                            }
                            jsonObject.put(control.controlName, imageName);
                            break;
                        case "hidden":
                            String text = control.payload.toString();
                            jsonObject.put(control.controlName, text);
                            break;
                        case "checkbox":
                            CheckBox checkBox = (CheckBox) control.payload;
                            if (control.isRequired) {
                                if (!checkBox.isChecked()) {
                                    submitEnabled = false;
                                    ToastUtils.showShortToast("请勾选" + control.controlLabel);
                                    break loop;
                                }
                            }
                            jsonObject.put(control.controlName, checkBox.isChecked() ? "1" : "0");
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            submitEnabled = false;
        }

        if (submitEnabled) {
            // Disabled to stop a second submission; onData, onNoNetwork or the upload-failure
            // message turns it back on.
            titleBar16.setRightTextBtnEnabled(false);
            sendParams.put("jsonParams", jsonObject.toString());
            showLoadingPopup("正在提交", false);
            // Images are uploaded first, and the form is sent only after every upload reports
            // success.
            if (imageList.size() > 0) {
                // Created on the main thread from the submit click, so handleMessage runs there
                // and may touch views. Message 1 removes one queued entry; for example, with two
                // images the second message empties the list and sends the form. Message 2
                // abandons the submission.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1:
                                imageList.remove(0);
                                if (imageList.size() == 0) {
                                    LoadingHelper.dismiss(loadingPopup);
                                    sendFallbackRequest(submitUrl, submitUrl, sendParams, null, false);
                                }
                                break;
                            case 2:
                                // 图片上传失败
                                LoadingHelper.dismiss(loadingPopup);
                                titleBar16.setRightTextBtnEnabled(true);
                                ToastUtils.showShortToast("图片上传失败，请重试");
                                break;
                        }
                    }
                };
                // The worker iterates a copy, so the main thread's remove(0) calls cannot change
                // the list while it is being walked.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        com.cloud.storage.sdk.client.UploadClient client = MyApplication.getInstance().ossClient;
                        com.cloud.storage.sdk.client.model.UploadOptions options = new com.cloud.storage.sdk.client.model.UploadOptions();
                        options.setContentType("image/jpg");
                        List<Map<String, String>> tempImageList = new ArrayList<>();
                        tempImageList.addAll(imageList);

                        for (Map<String, String> imageData : tempImageList) {
                            String imageName = imageData.get("imageName");
                            String imagePath = imageData.get("imagePath");
                            try {
                                // Each image is decoded through ImageUtils, re-encoded as JPEG at
                                // quality 100 and uploaded under imageName, the same name already
                                // placed in the JSON.
                                Bitmap bmp = ImageUtils.decodeSampledBitmap(imagePath);
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
                                byte[] bytes = output.toByteArray();
                                com.cloud.storage.sdk.client.model.UploadRequest request = new com.cloud.storage.sdk.client.model.UploadRequest("gartezo-image", imageName, bytes);
                                request.options = options;
                                client.upload(request);
                                Message msg = handler.obtainMessage();
                                msg.what = 1;
                                handler.sendMessage(msg);
                                bmp.recycle();
                            } catch (Exception e) {
                                e.printStackTrace();
                                System.gc();
                                Message msg = handler.obtainMessage();
                                msg.what = 2;
                                handler.sendMessage(msg);
                                // After the first failure the remaining images are skipped, and no
                                // success message follows.
                                break;
                            }
                        }
                    }
                }).start();
            } else {
                sendFallbackRequest(submitUrl, submitUrl, sendParams, null, false);
            }
        }
    }

    /**
     * Exact name match on t_province returning the first row, or null when none matches; it needs
     * database opened, which has happened by the time a location field can lose focus.
     */
    private StringPair findProvinceByName(String province) {
        StringPair stringPair = null;

        String sql = "SELECT id,name FROM t_province where name = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{province});
        if (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            stringPair = new StringPair(id, name);
        }
        cursor.close();

        return stringPair;
    }

    /**
     * The same exact-match lookup against t_city; null tells the focus listener the typed city is
     * not known.
     */
    private StringPair findCityByName(String cityName) {
        StringPair stringPair = null;

        String sql = "SELECT id,name FROM t_city where name = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{cityName});
        if (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            stringPair = new StringPair(id, name);
        }
        cursor.close();

        return stringPair;
    }
}
