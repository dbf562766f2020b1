/*
 * Final screen shown after a form is submitted. It rebuilds the submitted form from the JSON array
 * in the "form" extra, with one row per control. It then either offers a payment choice between
 * AliPayActivity and WXPayActivity or, when nothing is owed, a plain finish button. A payment
 * result returned through onActivityResult posts PayOrderChangedEvent and opens
 * MatchPaySuccessActivity. An ad request started at the end of onCreate answers in onData or
 * onNoNetwork, which fill the message text and, on the no-payment path, pop up the share dialog.
 * Location rows read a region database copied from the app assets into the databases directory; it
 * is opened once, shared, and closed in onDestroy.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.activity.ColorPickerActivity;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.model.Ad;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.ApplyParser;
import cn.gartezo.app.model.ChoiceState;
import cn.gartezo.app.model.FormControl;
import cn.gartezo.app.model.FormSection;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.StringPair;
import cn.gartezo.app.model.event.PayOrderChangedEvent;
import cn.gartezo.app.module.alipay.AliPayActivity;
import cn.gartezo.app.module.wxpay.WXPayActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The shareToWeChat, shareToWeChatCircle and shareToQq callbacks only send requests. Their replies
 * come back through onData under the matching request-type keys.
 */
public class SignUpActivityFinishActivity extends BaseActivityWithShare implements ShareListener {
    /**
     * Opened lazily by the first location row that needs it. It is shared by every location row
     * and every RegionSearchAdapter, and is closed in onDestroy.
     */
    private SQLiteDatabase database;
    private EventBus eventBus;
    private CustomTitleBar titleBar;
    private LinearLayout formLayout;
    private TextView messageText;
    private LinearLayout finishButtonLayout;
    private TextView finishButtonText;

    /**
     * Visible only when isNeedPay is true; it holds the amount text and the two payment choices.
     */
    private LinearLayout payPanel;
    private TextView payNumText;

    private LinearLayout wxPayButton;
    private ImageView wxPayCheck;

    private LinearLayout aliPayButton;
    private ImageView aliPayCheck;

    @Override
    public final String getPageName() {
        return "SignUpActivityFinishActivity";
    }

    /**
     * 表单描述
     */
    List<FormSection> sections = new ArrayList<>();
    /**
     * Read from the "matchId" extra. It goes into the ad request, the share parameters and the
     * MatchPaySuccessActivity intent.
     */
    private String matchId;

    /**
     * 是否用微信支付
     */
    private boolean isWxPay = true;
    /**
     * 是否用支付宝支付
     */
    private boolean isAliPay = false;

    /**
     * Set from the "isNeedPay" extra, which defaults to true when missing. It decides the
     * finish-button action, whether the pay panel shows, whether back asks for confirmation, and
     * whether the share popup appears.
     */
    private boolean isNeedPay = false;
    /**
     * Order number passed to whichever payment activity is started and carried by every
     * PayOrderChangedEvent this screen posts.
     */
    private String payNo;

    /**
     * The form is filled before the intent extras are read, so fillForm depends only on the "form"
     * extra. Button listeners are set up before the ad request is sent last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();

        titleBar = super.titleBar;
        // Hides the title bar's left button, so leaving this screen goes through the back key or
        // the finish button.
        titleBar.setLeftImageBtnVisible(false);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentFromLayout(R.layout.sign_up_finish_activity);
        // The loading state is cleared by fadeOutLoading once the ad request answers, in either
        // onData or onNoNetwork.
        showLoading();

        formLayout = (LinearLayout) findViewById(R.id.ll_form);

        messageText = (TextView) findViewById(R.id.tv_message);

        finishButtonLayout = (LinearLayout) findViewById(R.id.ll_btn_finish);
        finishButtonText = (TextView) findViewById(R.id.tv_finally_btn);

        payPanel = (LinearLayout) findViewById(R.id.ll_pay_panel);
        payNumText = (TextView) findViewById(R.id.tv_pay_num);

        wxPayButton = (LinearLayout) findViewById(R.id.ll_btn_wx_pay);
        wxPayCheck = (ImageView) findViewById(R.id.iv_wx_pay_check);

        aliPayButton = (LinearLayout) findViewById(R.id.ll_btn_ali_pay);
        aliPayCheck = (ImageView) findViewById(R.id.iv_ali_pay_check);

        // A popup exists from the start, so the share callbacks have a popupWindow to dismiss even
        // on the payment path; the no-payment path replaces it once the ad reply arrives.
        shareDialog = new SignUpSuccessSharePopWindow(context, this);

        Intent intent = getIntent();

        // If parsing throws, sections keeps its initial empty list and fillForm is skipped. If
        // fillForm throws, the rows added so far stay on screen. Either way only a stack trace is
        // printed.
        try {
            sections = ApplyParser.parse(new JSONArray(intent.getStringExtra("form")));
            fillForm();
        } catch (Exception e) {
            e.printStackTrace();
        }

        matchId = intent.getStringExtra("matchId");

        isNeedPay = intent.getBooleanExtra("isNeedPay", true);

        payNo = intent.getStringExtra("payNo");
        final String money = intent.getStringExtra("money");

        shareParams = new HashMap<>();
        shareParams.put("id", matchId);
        shareParams.put("typeId", "21");

        finishButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isAliPay is checked first. The two choice handlers below always set the flags as
                // a pair, so only one is true at a time and WX is the default. Request codes 111
                // and 222 are matched again in onActivityResult.
                if (isNeedPay) {
                    if (isAliPay) {
                        Intent intent = new Intent(context, AliPayActivity.class);
                        intent.putExtra("payNo", payNo);
                        startActivityForResult(intent, 111);
                    } else if (isWxPay) {
                        Intent intent = new Intent(context, WXPayActivity.class);
                        intent.putExtra("payNo", payNo);
                        startActivityForResult(intent, 222);
                    }
                } else {
                    /**
                     * 不需要支付
                     */
                    ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                }

            }
        });

        // Label and pay panel follow isNeedPay. With money "20.00", for instance, the panel shows
        // "20.00" and the button reads 支付.
        if (isNeedPay) {
            payPanel.setVisibility(View.VISIBLE);
            payNumText.setText(money);
            finishButtonText.setText("支付");
        } else {
            payPanel.setVisibility(View.GONE);
            finishButtonText.setText("完成");

            // This is the same call with PayOrderChangedEvent(payNo) that follows a successful payment in
            // onActivityResult. It is made at once here because nothing is owed.
            eventBus.post(new PayOrderChangedEvent(payNo));
        }

        // Selecting WX clears the Ali flag and swaps the two check icons, keeping the pair
        // mutually exclusive.
        wxPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isWxPay = true;
                isAliPay = false;

                wxPayCheck.setImageResource(R.drawable.ic_selected);
                aliPayCheck.setImageResource(R.drawable.ic_unselected);
            }
        });

        aliPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isWxPay = false;
                isAliPay = true;

                wxPayCheck.setImageResource(R.drawable.ic_unselected);
                aliPayCheck.setImageResource(R.drawable.ic_selected);
            }
        });

        // The second argument, "/adInfo/getAdInfo", is the key that onData and onNoNetwork switch
        // on to recognise this reply.
        Map<String, String> params = new HashMap<>();
        params.put("matchId", matchId);
        params.put("pageType", "signUpConfirm");
        sendFallbackRequest("/adInfo/getAdInfo", "/adInfo/getAdInfo", params, null, false);
    }

    /**
     * Only RESULT_OK from request 111 or 222 is acted on. A cancelled or failed payment leaves
     * this screen open, so the user can pick a method and pay again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 111:
                switch (resultCode) {
                    case RESULT_OK:
                        // A missing "result" extra reads as -1 and is ignored, as is any negative
                        // value. Only zero or more counts as a completed payment.
                        int result = data.getIntExtra("result", -1);
                        if (result >= 0) {
                            eventBus.post(new PayOrderChangedEvent(payNo));
                            Intent intent = new Intent(context, MatchPaySuccessActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("matchId", matchId);
                            intent.putExtra("payNo", payNo);
                            intent.putExtra("succeed", true);
                            startActivity(intent);

                            // The success screen is started first, then the top of ActivityStack
                            // is finished, so the user lands on MatchPaySuccessActivity.
                            ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                        }
                        break;
                }
                break;
            // Same handling as request 111, for the WXPayActivity result.
            case 222:
                switch (resultCode) {
                    case RESULT_OK:
                        int result = data.getIntExtra("result", -1);
                        if (result >= 0) {
                            eventBus.post(new PayOrderChangedEvent(payNo));
                            Intent intent = new Intent(context, MatchPaySuccessActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("matchId", matchId);
                            intent.putExtra("payNo", payNo);
                            intent.putExtra("succeed", true);
                            startActivity(intent);
                            ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                        }
                        break;
                }
                break;
        }
    }

    /**
     * 根据表单描述填充表单
     */
    private void fillForm() {
        // Clearing first means a repeated call rebuilds the rows instead of appending duplicates.
        formLayout.removeAllViews();

        // Separators go only between rows. With sections [A, group{B, C}, D] the order is A, line,
        // B, line, C, D. There is no line after C, because it ends its group, and none after D,
        // because it is the last section.
        for (int i = 0; i < sections.size(); i++) {
            FormSection section = sections.get(i);
            if (section.isGroup) {
                for (int j = 0; j < section.controls.size(); j++) {
                    FormControl control = section.controls.get(j);
                    View view = createFormView(control);
                    // createFormView returns null for hidden controls and for a location row whose
                    // database copy failed. Such controls add neither a row nor a separator.
                    if (view != null) {
                        formLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        if (j + 1 < section.controls.size()) {
                            View lineView = new View(context);
                            lineView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, in.srain.cube.util.LocalDisplay.dp2px(0.5f)));
                            lineView.setBackgroundColor(Color.parseColor("#c1c1c1"));
                            formLayout.addView(lineView);
                        }
                    }
                }
            } else {
                FormControl control = section.control;
                View view = createFormView(control);
                if (view != null) {
                    formLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    // A non-group section gets a trailing line only when another section follows
                    // it.
                    if (i + 1 < sections.size()) {
                        View lineView = new View(context);
                        lineView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, in.srain.cube.util.LocalDisplay.dp2px(0.5f)));
                        lineView.setBackgroundColor(Color.parseColor("#c1c1c1"));
                        formLayout.addView(lineView);
                    }

                }
            }
        }
    }

    /**
     * Computed once when the activity object is constructed, as a third of the screen width; for
     * example, 1080 px gives 360 px square upload images.
     */
    private int imageSize = in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 3;

    /**
     * 根据表单控件描述生成表单控件视图
     *
     * @param control 表单控件描述
     * @return 表单控件视图
     */
    private View createFormView(final FormControl control) {
        // Returns null for "hidden" controls, which store their raw controlValue as payload
        // instead. A control type not handled by the switch gets a row with only the label,
        // asterisk and divider, and its payload is left untouched.
        View view = null;

        if (!control.controlType.equals("hidden")) {
            final LinearLayout layout = new LinearLayout(context);
            view = layout;
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            // Padding and margins on the generated views are raw pixels. Only the label width and
            // the divider thickness go through dp2px.
            layout.setPadding(10, 10, 10, 10);

            TextView label = new TextView(context);
            label.setText(control.controlLabel);
            label.setTextSize(15);
            label.setPadding(0, 10, 0, 10);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(Color.parseColor("#666666"));
            // The fixed 70 dp label width lines up the value columns of all rows.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(in.srain.cube.util.LocalDisplay.dp2px(70), LinearLayout.LayoutParams.WRAP_CONTENT);
            label.setLayoutParams(params);
            layout.addView(label);

            TextView isRequiredText = new TextView(context);
            isRequiredText.setText("*");
            isRequiredText.setTextColor(Color.RED);
            isRequiredText.setTextSize(15);
            isRequiredText.setPadding(0, 10, 0, 10);
            isRequiredText.setGravity(Gravity.CENTER);
            // INVISIBLE, not GONE, so the asterisk still takes its width and optional rows align
            // with required ones.
            if (!control.isRequired) {
                isRequiredText.setVisibility(View.INVISIBLE);
            }
            isRequiredText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(isRequiredText);

            // A 0.5 dp vertical divider between the label part and the value widget; MATCH_PARENT
            // height makes it as tall as the row.
            View lineView = new View(context);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(in.srain.cube.util.LocalDisplay.dp2px(0.5f), LinearLayout.LayoutParams.MATCH_PARENT);
            lineParams.setMargins(15, 10, 15, 10);
            lineView.setLayoutParams(lineParams);
            lineView.setBackgroundColor(Color.parseColor("#c1c1c1"));
            layout.addView(lineView);

            switch (control.controlType) {
                case "input":
                    final EditText inputText = new EditText(context);
                    inputText.setTextSize(15);
                    inputText.setPadding(0, 0, 0, 0);
                    inputText.setText(control.controlValue);
                    inputText.setHint(control.placeHolder);
                    // A maxLength of zero or less leaves the input without a length limit.
                    if (control.maxLength > 0) {
                        inputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(control.maxLength)});
                    }
                    inputText.setBackgroundColor(Color.TRANSPARENT);
                    inputText.setSingleLine(false);
                    inputText.setTextColor(Color.parseColor("#333333"));
                    // Width 0 with weight 1 lets the value widget take all space left after the
                    // label, asterisk and divider.
                    inputText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    if (control.readOnly) {
                        inputText.setEnabled(false);
                    }
                    layout.addView(inputText);
                    // payload keeps the widget that holds this control's current value; the type
                    // stored differs per control type.
                    control.payload = inputText;

                    break;

                case "select":

                    final Spinner spinner = new Spinner(context);
                    LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    spinner.setLayoutParams(spinnerParams);

                    final ArrayList<String> spinnerAdapterList = new ArrayList<>();
                    // The spinner shows labels but matches controlValue against values. With
                    // values [a, b, c] and controlValue "b", selection is 1; with no match it
                    // stays 0, the first entry.
                    int selected = 0;
                    for (int k = 0; k < control.dataSource.size(); k++) {
                        spinnerAdapterList.add(control.dataSource.get(k).label);//显示内容
                        if (control.dataSource.get(k).value.equals(control.controlValue)) {//实际提交值
                            selected = k;
                        }
                    }

                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item, spinnerAdapterList);
                    spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(spinnerAdapter);
                    spinner.setSelection(selected);
                    if (control.readOnly) {
                        spinner.setEnabled(false);
                    }
                    layout.addView(spinner);

                    control.payload = spinner;

                    break;

                case "color_picker":
                    LinearLayout layout3 = new LinearLayout(context);
                    layout3.setOrientation(LinearLayout.HORIZONTAL);
                    layout3.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                    // An empty controlValue shows black, "#000000", both as the swatch and as the
                    // text.
                    String color = "#000000";

                    if (!StringUtils.isEmpty(control.controlValue)) {
                        color = control.controlValue;
                    }

                    final View colorView = new View(context);
                    LinearLayout.LayoutParams lineParams2 = new LinearLayout.LayoutParams(80, LinearLayout.LayoutParams.MATCH_PARENT);
                    lineParams2.setMargins(0, 0, 20, 0);
                    colorView.setLayoutParams(lineParams2);
                    colorView.setBackgroundColor(Color.parseColor(color));
                    layout3.addView(colorView);

                    final TextView colorText = new TextView(context);
                    colorText.setTextSize(15);
                    colorText.setTextColor(Color.parseColor("#333333"));
                    colorText.setText(color);
                    layout3.addView(colorText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // The text view, not the swatch, is the payload, so the chosen color is read
                    // back as its "#RRGGBB" text.
                    control.payload = colorText;

                    // Read-only color rows get no click listener and cannot be changed.
                    if (!control.readOnly) {
                        layout3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A fresh receiver is made per click. It handles one broadcast and
                                // then unregisters itself, whether or not the pick succeeded.
                                BroadcastReceiver receiver = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        boolean success = intent.getBooleanExtra("success", false);
                                        if (success) {
                                            String result = intent.getStringExtra("color");
                                            // The first two characters of the returned value are
                                            // dropped and "#" is prefixed; for example, "80FF0000"
                                            // becomes "#FF0000".
                                            result = "#" + result.substring(2);
                                            colorView.setBackgroundColor(Color.parseColor(result));
                                            colorText.setText(result);
                                        }

                                        unregisterReceiver(this);
                                    }
                                };
                                // The receiver is registered before the picker starts, and the
                                // picker receives the same action string in its "action" extra, so
                                // a broadcast on that action reaches this receiver.
                                registerReceiver(receiver, new IntentFilter("cn.gartezo.app.SignUpActivityFormActivity.pick_color"));

                                Intent pickColorIntent = new Intent(context, ColorPickerActivity.class);
                                // NEW_TASK is added because the picker is started from a click
                                // listener.
                                pickColorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                pickColorIntent.putExtra("action", "cn.gartezo.app.SignUpActivityFormActivity.pick_color");
                                startActivity(pickColorIntent);
                            }
                        });
                    }

                    layout.addView(layout3);
                    break;
                case "location":
                    // For location controls, controlValue holds a row id in t_province or t_city,
                    // not a display name.
                    final String value = control.controlValue;
                    /**
                     * 需要一个放置地区树的控件
                     */
                    final AutoCompleteTextView locationView = new AutoCompleteTextView(context);
                    locationView.setTextSize(15);
                    locationView.setPadding(0, 0, 0, 0);
                    // A threshold of 1 means suggestions appear after the first typed character.
                    locationView.setThreshold(1);
                    locationView.setHint(control.placeHolder);
                    // Only "province" and "city" get a completion hint; any other controlName gets
                    // none and also skips the initial lookup below.
                    switch (control.controlName) {
                        case "province":
                            locationView.setCompletionHint("点击选择您所在的省份");
                            break;
                        case "city":
                            locationView.setCompletionHint("点击选择您所在的城市");
                            break;
                    }
                    locationView.setBackgroundColor(Color.TRANSPARENT);
                    locationView.setSingleLine(false);
                    locationView.setTextColor(Color.parseColor("#333333"));
                    locationView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    if (control.readOnly) {
                        locationView.setEnabled(false);
                    }

                    /**
                     * 初始化组件，拷贝location数据库到data/data目录下
                     */
                    String databasePath = MyApplication.getInstance().getDatabasePath("gartezo.db").getParent() + "/";
                    // The region database lives in the same directory as gartezo.db, so path plus
                    // "location.db" is its full file name.
                    File sourceLocationDBFile = new File(databasePath + "location.db");
                    // The asset is copied only when the file is missing, so later rows and later
                    // visits reuse the existing copy.
                    if (!sourceLocationDBFile.exists()) {
                        try {
                            copyLocationDb(databasePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed copy deletes any partial file, so the next attempt copies
                            // again. Returning null drops this row from the form.
                            sourceLocationDBFile.delete();
                            return null;
                        }
                    }

                    // The first location row opens the database; later rows reuse the same handle.
                    if (database == null) {
                        database = SQLiteDatabase.openOrCreateDatabase(databasePath + "location.db", null);
                    }

                    /**
                     * 用于表示当前选择状态
                     */
                    final ChoiceState state = new ChoiceState();
                    // The listeners below read the selection state back through this tag; it is
                    // the same object as state.
                    locationView.setTag(state);

                    /**
                     * 初始化数据
                     */

                    if (StringUtils.isNotEmpty(value)) {
                        // The stored id is looked up to show the region name, and state.pair is
                        // set to the found id and name. An id with no matching row leaves the text
                        // empty and the pair unchanged.
                        StringPair stringPair = null;
                        switch (control.controlName) {
                            case "province":
                                String province_sql = "SELECT id,name FROM t_province where id = ?";
                                Cursor province_cursor = database.rawQuery(province_sql, new String[]{value});
                                if (province_cursor.moveToNext()) {
                                    String id = province_cursor.getString(province_cursor.getColumnIndex("id"));
                                    String name = province_cursor.getString(province_cursor.getColumnIndex("name"));
                                    stringPair = new StringPair(id, name);
                                }
                                province_cursor.close();
                                break;
                            case "city":
                                String city_sql = "SELECT id,name FROM t_city where id = ?";
                                Cursor city_cursor = database.rawQuery(city_sql, new String[]{value});
                                if (city_cursor.moveToNext()) {
                                    String id = city_cursor.getString(city_cursor.getColumnIndex("id"));
                                    String name = city_cursor.getString(city_cursor.getColumnIndex("name"));
                                    stringPair = new StringPair(id, name);
                                }
                                city_cursor.close();
                                break;
                        }
                        if (stringPair != null) {
                            locationView.setText(stringPair.value);
                            state.pair = stringPair;
                        }
                    }

                    /**
                     * 当选择地区时触发，将用户所选的地区设置成选择配置
                     */
                    locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The adapter maps the clicked position to its id and name pair, which
                            // becomes the current choice.
                            RegionSearchAdapter adapter = (RegionSearchAdapter) adapterView.getAdapter();
                            StringPair item = adapter.getRegion(i);
                            state.pair = item;
                            // selected false marks the text as matching a chosen row. The setText
                            // below also fires afterTextChanged, which finds the text equal to
                            // pair.value and keeps selected false.
                            state.selected = false;

                            locationView.setText(item.value);

                            // Clearing focus runs the focus listener, which skips the name lookup
                            // because selected is false.
                            locationView.clearFocus();
                        }
                    });

                    /**
                     * 地区搜索数据改变时，标记为非选择状态
                     */
                    locationView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Any edit resets the text color, removing the red set by a failed
                            // check on focus loss.
                            locationView.setTextColor(Color.parseColor("#333333"));
                            if (locationView.getTag() != null) {
                                ChoiceState choiceState = (ChoiceState) locationView.getTag();
                                // selected becomes true as soon as the typed text differs from the
                                // stored pair's name, which marks the text for a name lookup when
                                // focus leaves.
                                if (choiceState.pair.value.equals(editable.toString())) {
                                    state.selected = false;
                                } else {
                                    state.selected = true;
                                }
                            }
                        }
                    });

                    locationView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            // The check runs only on focus loss, and only when the text was typed
                            // rather than picked from the list.
                            if (!hasFocus) {
                                ChoiceState choiceState = (ChoiceState) locationView.getTag();
                                /**
                                 * 失去焦点时做一次验证
                                 */
                                if (choiceState.selected) {
                                    StringPair stringPair = null;
                                    switch (control.controlName) {
                                        case "province":
                                            // Matching is by exact name. For example, a partial
                                            // name that equals no row's name finds nothing and
                                            // takes the error branch below.
                                            String province_sql = "SELECT id,name FROM t_province where name = ?";
                                            Cursor province_cursor = database.rawQuery(province_sql, new String[]{locationView.getText().toString()});
                                            if (province_cursor.moveToNext()) {
                                                String id = province_cursor.getString(province_cursor.getColumnIndex("id"));
                                                String name = province_cursor.getString(province_cursor.getColumnIndex("name"));
                                                stringPair = new StringPair(id, name);
                                            }
                                            province_cursor.close();
                                            break;
                                        case "city":
                                            String city_sql = "SELECT id,name FROM t_city where name = ?";
                                            Cursor city_cursor = database.rawQuery(city_sql, new String[]{locationView.getText().toString()});
                                            if (city_cursor.moveToNext()) {
                                                String id = city_cursor.getString(city_cursor.getColumnIndex("id"));
                                                String name = city_cursor.getString(city_cursor.getColumnIndex("name"));
                                                stringPair = new StringPair(id, name);
                                            }
                                            city_cursor.close();
                                            break;
                                    }
                                    // No match replaces the pair with an empty StringPair, turns
                                    // the text red and shows a toast naming the field. A match
                                    // stores the found id and name.
                                    if (stringPair == null) {
                                        choiceState.pair = new StringPair();
                                        locationView.setTextColor(Color.RED);
                                        ToastUtils.showShortToast(control.controlLabel + "输入的内容有误,请检查");
                                    } else {
                                        choiceState.pair = stringPair;
                                    }
                                }
                            }
                        }
                    });

                    // The adapter gets the shared database and controlName so its suggestions come
                    // from the matching region table.
                    locationView.setAdapter(new RegionSearchAdapter(context, database, control.controlName));
                    layout.addView(locationView);
                    control.payload = locationView;
                    break;

                case "upload_img":

                    // A square image of imageSize pixels per side that shows the uploaded image,
                    // the placeholder image, or the add-picture drawable, in that order of
                    // preference.
                    SimpleDraweeView photoImage = new SimpleDraweeView(context);
                    photoImage.setBackgroundColor(Color.TRANSPARENT);
                    photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    photoImage.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));

                    if (StringUtils.isNotEmpty(control.controlValue)) {
                        photoImage.setImageURI(Uri.parse(control.controlValue));
                    } else {
                        if (StringUtils.isNotEmpty(control.placeHolder)) {
                            photoImage.setImageURI(Uri.parse(control.placeHolder));
                        } else {
                            photoImage.setImageResource(R.drawable.btn_add_pic);
                        }
                    }

                    // When controlValue is set, this call replaces the image set above with the
                    // URL from ImageUrl.resizeImageQuality, called with imageSize, imageSize and
                    // 100.
                    if (StringUtils.isNotEmpty(control.controlValue)) {
                        photoImage.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(control.controlValue, imageSize, imageSize, 100)));
                    }

                    Map<String, String> headerInfo = new HashMap<>();

                    layout.addView(photoImage);
                    // For upload rows the payload is a new, empty map rather than a view.
                    control.payload = headerInfo;
                    break;

                case "label":
                    TextView tipText = new TextView(context);
                    // An unparseable textColor makes Color.parseColor throw; the catch then falls
                    // back to #333333, the same color used when textColor is empty.
                    if (StringUtils.isNotEmpty(control.textColor)) {
                        try {
                            tipText.setTextColor(Color.parseColor(control.textColor));
                        } catch (Exception e) {
                            tipText.setTextColor(Color.parseColor("#333333"));
                        }
                    } else {
                        tipText.setTextColor(Color.parseColor("#333333"));
                    }


                    // Values under 60 characters are shown whole. A 75-character value shows its
                    // first 60 characters plus "..." and an arrow, and a tap opens
                    // SimpleTextViewActivity with the label as title and the full text as content.
                    if (control.controlValue.length() < 60) {
                        tipText.setText(control.controlValue);
                        tipText.setPadding(0, 0, 0, 0);
                        tipText.setTextSize(15);
                        tipText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        layout.addView(tipText);
                    } else {
                        LinearLayout layout2 = new LinearLayout(context);
                        tipText.setText(control.controlValue.substring(0, 60) + "...");
                        tipText.setPadding(0, 0, 0, 0);
                        tipText.setTextSize(15);
                        layout2.addView(tipText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                        ImageView arrow = new ImageView(context);
                        arrow.setImageResource(R.drawable.ic_arrow);
                        arrow.setPadding(5, 5, 5, 5);
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params2.gravity = Gravity.CENTER_VERTICAL;
                        layout2.addView(arrow, params2);

                        layout2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, SimpleTextViewActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("title", control.controlLabel);
                                intent.putExtra("content", control.controlValue);
                                startActivity(intent);
                            }
                        });

                        layout.addView(layout2, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    }
                    break;
                case "checkbox":
                    CheckBox checkBox = new CheckBox(context);
                    checkBox.setTextSize(15);
                    layout.addView(checkBox);

                    // The box is checked only when controlValue is exactly "1"; any other value
                    // leaves it unchecked.
                    if (control.controlValue.equals("1")) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }

                    if (control.readOnly) {
                        checkBox.setEnabled(false);
                    }

                    control.payload = checkBox;
                    break;
            }
        } else {
            // Hidden controls get no view; their value is kept as a plain string payload.
            control.payload = control.controlValue;
        }

        return view;
    }

    /**
     * Replies are routed by the request-type key given to sendFallbackRequest: the ad request from
     * onCreate, or one of the three share requests.
     */
    @Override
    public void onData(String requestType, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        switch (requestType) {
            case "/adInfo/getAdInfo":
                fadeOutLoading();
                Ad ad = null;
                // Only result code 30001 fills the ad message. Any other code leaves ad null, so
                // the no-payment branch falls back to the default ad image.
                switch (result.code) {
                    case 30001:
                        ad = new Ad(data.getJSONObject(0));
                        // The highlight start is taken before replacing. Text before the first
                        // "$$" is unchanged, so the title begins at the same index. For example,
                        // content "Hi $$!" with title "Run" gives start 3, text "Hi Run!", and the
                        // orange span covers 3 to 6.
                        int start = ad.adContent.indexOf("$$");
                        SpannableStringBuilder builder = new SpannableStringBuilder(ad.adContent.replace("$$", ad.adTitle));
                        if (start >= 0) {
                            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#fc8902")), start, start + ad.adTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        messageText.setText(builder);
                        break;
                }

                // The share popup and share button appear only when nothing is owed; on the
                // payment path neither is shown.
                if (!isNeedPay) {
                    // The popup is rebuilt here so its ad image and click target come from this
                    // reply.
                    shareDialog = new SignUpSuccessSharePopWindow(context, this);

                    if (ad != null) {
                        shareDialog.setAdImageUrl(ad.mediaUrl);
                        final String openUrl = ad.openUrl;
                        if (StringUtils.isNotEmpty(openUrl)) {
                            // The ad becomes clickable only when it has an openUrl. A URI that
                            // IntentFactory cannot map to an intent does nothing.
                            shareDialog.setAdClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = IntentFactory.buildIntentFromUri(SignUpActivityFinishActivity.this.context, Uri.parse(openUrl));
                                    if (intent != null) {
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    } else {
                        shareDialog.showDefaultAdImage();
                    }

                    // The popup shows 500 ms later, and the isFinishing check stops it from
                    // opening on a screen that is already closing.
                    contentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (SignUpActivityFinishActivity.this.isFinishing()) {
                                return;
                            }

                            shareDialog.show(contentView);
                        }
                    }, 500);

                    // The share button reopens the same popup after it has been dismissed.
                    titleBar.setRightBtnText(R.string.share);
                    titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
                        @Override
                        public void onRightBtnClicked(View button) {
                            shareDialog.show(contentView);
                        }
                    });
                }

                break;

            // On success the popup is dismissed and shareContent receives the ShareInfo built from
            // the first data item; any other code only shows a retry toast. The other two share
            // keys below differ only in the SHARE_MEDIA target.
            case "share_type_wx":
                switch (result.code) {
                    case 30001:
                        shareDialog.popupWindow.dismiss();
                        shareContent(null, new ShareInfo(data.getJSONObject(0)), SHARE_MEDIA.WEIXIN);
                        break;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }
                break;

            case "share_type_wx_circle":
                switch (result.code) {
                    case 30001:
                        shareDialog.popupWindow.dismiss();
                        shareContent(null, new ShareInfo(data.getJSONObject(0)), SHARE_MEDIA.WEIXIN_CIRCLE);
                        break;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }
                break;

            case "share_type_qq":
                switch (result.code) {
                    case 30001:
                        shareDialog.popupWindow.dismiss();
                        shareContent(null, new ShareInfo(data.getJSONObject(0)), SHARE_MEDIA.QQ);
                        break;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }

                break;
        }
    }

    /**
     * Only the ad request is handled here. Without a network the no-payment path still gets the
     * popup, using the default ad image, plus the share button, so sharing stays reachable.
     */
    @Override
    public void onNoNetwork(String requestType) {
        switch (requestType) {
            case "/adInfo/getAdInfo":
                fadeOutLoading();
                if (!isNeedPay) {
                    shareDialog = new SignUpSuccessSharePopWindow(context, this);
                    shareDialog.showDefaultAdImage();
                    contentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (SignUpActivityFinishActivity.this.isFinishing()) {
                                return;
                            }

                            shareDialog.show(contentView);
                        }
                    }, 500);

                    titleBar.setRightBtnText(R.string.share);
                    titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
                        @Override
                        public void onRightBtnClicked(View button) {
                            shareDialog.show(contentView);
                        }
                    });
                }
                break;
        }
    }

    /**
     * All three share requests send the same shareParams and differ only in their request-type
     * key, which onData maps to a share target.
     */
    @Override
    public void shareToWeChat() {
        sendFallbackRequest("/shareInfo", "share_type_wx", shareParams, null, false);
    }

    @Override
    public void shareToWeChatCircle() {
        sendFallbackRequest("/shareInfo", "share_type_wx_circle", shareParams, null, false);
    }

    @Override
    public void shareToQq() {
        sendFallbackRequest("/shareInfo", "share_type_qq", shareParams, null, false);
    }

    /**
     * While payment is pending, back is consumed and a confirm dialog appears instead. Without
     * payment, back is passed to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isNeedPay) {
                final NoticeDialog dialog = new NoticeDialog(context);
                dialog.setTitleText("提示");
                dialog.setMessage("确定放弃支付？\n\n在“我的订单”中可以查看您的支付状态，并继续支付");
                dialog.setOkButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If ActivityStack reports this as the last other activity, MainActivity
                        // is started first, so closing this screen does not leave the task empty.
                        if (ActivityStack.getInstance().isLastOtherActivity()) {
                            Intent intent = new Intent(SignUpActivityFinishActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                    }
                });
                dialog.setDefaultCancelButton();
                dialog.show();
                // Returning true stops the default back handling, so the screen closes only
                // through the dialog's OK button.
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes the region database opened by location rows; if no location row opened it, there is
     * nothing to close.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (database != null) {
            database.close();
        }
    }

    /**
     * copy数据库文件到数据库目录下
     *
     * @param databasePath 数据库所在路径
     */
    private void copyLocationDb(String databasePath) throws Exception {
        // Copies the asset in 1 KB chunks until read returns zero or less. If it throws part-way,
        // the caller deletes the incomplete file.
        InputStream inputStream = context.getAssets().open("location.db");
        FileOutputStream fileOutputStream = new FileOutputStream(databasePath + "location.db");
        byte[] bytes = new byte[1024];
        int i;
        while ((i = inputStream.read(bytes)) > 0) {
            fileOutputStream.write(bytes, 0, i);
        }
        fileOutputStream.flush();
        fileOutputStream.close();
        inputStream.close();
    }

    /**
     * Replaced whenever an ad reply or a no-network reply arrives on the no-payment path. The
     * share callbacks in onData dismiss whichever instance is current.
     */
    private SignUpSuccessSharePopWindow shareDialog;
    /**
     * Built in onCreate with the match id and a fixed typeId, then reused unchanged by all three
     * share requests.
     */
    private Map<String, String> shareParams;
}
