/*
 * Runs the form screen that creates or edits one activity record, showing or hiding panels
 * according to activityType (1, 2 or 3) and to whether sportId is 1. onCreate reads the intent
 * extras, binds the views and wires the pickers, which report back through a popup listener,
 * broadcast receivers, onActivityResult or list dialogs. When an activity id was passed, onCreate
 * also requests /getActivityInfo so that onData can fill every field. Save and post only set
 * publishState before running the Saripaar validator; FormValidationListener then adds its own
 * checks and either uploads newly picked photos one at a time, with uploadHandler sending
 * /activity/edit once pendingUploads is empty, or sends that request at once. Server replies
 * arrive in onData, onCacheLoaded and onNoNetwork keyed by URL, and a successful edit posts an
 * ActivitySavedEvent and closes the screen.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.FadeAnimator;
import cn.gartezo.app.common.ImageUtils;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.activity.SelectDateActivity;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.ChargePatternPopup;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.GridViewInScrollView;
import cn.gartezo.app.common.view.ListDialog;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.common.view.OnChargePatternSelectedListener;
import cn.gartezo.app.common.view.SportChooserPopup;
import cn.gartezo.app.model.ActivityInfo;
import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Coordinate;
import cn.gartezo.app.model.MessageType;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.PhotoSlot;
import cn.gartezo.app.model.Sport;
import cn.gartezo.app.model.event.ActivitySavedEvent;
import cn.gartezo.app.module.team.EditTeamOrUserCoordinatesActivity;
import cn.gartezo.app.module.topic.PicGridAdapter;

import com.cloud.storage.sdk.client.UploadClient;
import com.cloud.storage.sdk.client.model.UploadOptions;
import com.cloud.storage.sdk.client.model.UploadRequest;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Length;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditActivityActivity extends BaseActivity implements OnChargePatternSelectedListener {

    /**
     * Game types for the tournament picker, held in a static list and so shared by every instance
     * of this screen. onData clears and refills it from the gameTypesUrl response, and the game
     * type dialog reads it when clicked, so the dialog shows whatever the most recent successful
     * load put there.
     */
    static List<MessageType> messageTypes = new ArrayList<MessageType>();

    //——————————以下为表单元素——————————
    @Order(1)
    @Length(max = 30, messageResId = R.string.illegal_activity_theme_length, trim = true)
    EditText activityThemeEdit;

    /**
     * Saripaar checks the annotated fields when validate() runs, and onValidationFailed reports
     * only the first error it receives. The sport label is filled only by setSelectedSport or the
     * chooser popup, so an empty label means no sport matched sportId.
     */
    @NotEmpty(messageResId = R.string.empty_sport_type)
    @Order(2)
    TextView sportTypeText;

    @NotEmpty(messageResId = R.string.empty_activity_address,trim = true)
    @Length(max = 30, messageResId = R.string.illegal_activity_address_length, trim = true)
    @Order(3)
    EditText addressEdit;

    /**
     * In the code shown, this label is set only together with startDate (by startDateReceiver or
     * by the loaded activity), so passing this NotEmpty check is what keeps startDate non-null for
     * the date comparison in onValidationSucceeded.
     */
    @NotEmpty(messageResId = R.string.empty_activity_start_time,trim = true)
    @Order(4)
    private TextView startTimeText;

    /**
     * Set only together with endDate, so the same NotEmpty check guards endDate against null
     * before onValidationSucceeded compares the two dates.
     */
    @NotEmpty(messageResId = R.string.empty_activity_end_time,trim = true)
    @Order(5)
    private TextView endTimeText;

    @Order(6)
    @Length(max = 20, messageResId = R.string.illegal_activity_contact_length, trim = true)
    EditText contactEdit;

    /**
     * Has no annotation; onValidationSucceeded checks it by hand against a mobile and a landline
     * pattern, and only when it is non-blank.
     */
    EditText contactPhoneEdit;

    /**
     * onCreate fills this label with the free text, and the charge pattern callbacks and the
     * loaded activity replace it, so the NotEmpty rule holds unless something clears it.
     */
    @NotEmpty(messageResId = R.string.empty_charge_pattern, trim = true)
    @Order(8)
    private TextView chargePatternText;

    /**
     * Only a 1000 character cap; an empty description is accepted and sent as an empty string.
     */
    @Length(max = 1000, messageResId = R.string.illegal_activity_description_length, trim = true)
    @Order(9)
    EditText descriptionEdit;

    @Order(10)
    @Length(max = 20, messageResId = R.string.illegal_guest_team_name_length, trim = true)
    EditText guestTeamNameEdit;

    @Order(11)
    @Length(max = 20, messageResId = R.string.illegal_home_strip_length, trim = true)
    EditText homeStripEdit;

    @Order(12)
    @Length(max = 20, messageResId = R.string.illegal_guest_strip_length, trim = true)
    EditText guestStripEdit;

    /**
     * Checked by hand only when chargePattern is 2, and its text is trimmed by the TextWatcher in
     * onCreate to at most two decimal places.
     */
    EditText chargeMoneyEdit;

    /**
     * Sent as "0" when left blank, and a loaded limit of 0 is shown as blank, so 0 round-trips as
     * an empty field.
     */
    EditText limitNumEdit;

    //—————————— 控件定义 ——————————————
    private CustomTitleBar customTitleBar;
    /**
     * Inflated from R.layout.edit_activity and attached with setContentLayout; the findViewById
     * lookups in onCreate depend on it being attached first.
     */
    private View formView;
    private LinearLayout teamNamePanel;
    private TextView teamNameText;
    private LinearLayout sportTypePanel;
    LinearLayout sportTypeButton;
    private LinearLayout applyAuthPanel;
    private LinearLayout chargeMoneyPanel;
    private LinearLayout gameTypePanel;
    private LinearLayout gameTypeButton;
    private LinearLayout guestTeamNamePanel;
    private LinearLayout homeStripPanel;
    private LinearLayout guestStripPanel;
    TextView gameTypeText;

    private ImageButton addressButton;
    private LinearLayout startTimeButton;
    private LinearLayout endTimeButton;
    LinearLayout chargePatternButton;
    RadioGroup applyAuthGroup;
    RadioButton applyAuthAllButton;
    private RadioButton applyAuthMemberButton;

    TextView saveButton;
    TextView postButton;

    Validator validator;

    //—————————— 变量定义 ——————————————
    private List<Sport> sports = new ArrayList<>();
    /**
     * Empty string for a new record and non-empty when editing; it is always sent as the "id"
     * parameter and, when non-empty, triggers the /getActivityInfo load in onCreate.
     */
    String activityId;
    /**
     * Comes from the intent and is replaced by the loaded team's id; it is sent as team.teamId for
     * types 2 and 3 and put into the team coordinate URL.
     */
    String teamId;
    /**
     * The -1 here is overwritten in onCreate by the "sportId" extra, which defaults to 1. A value
     * of 1 is the one that turns on the game type panel and the "type" request parameter for type
     * 3.
     */
    int sportId = -1;
    /**
     * Type 1 hides the team, guest, strip, apply-auth and game type panels; type 2 shows the team
     * and apply-auth panels; type 3 also shows the guest team and strip fields and fixes the
     * sport. The loaded activity can change it.
     */
    int activityType;
    /**
     * Set by startDateReceiver or the loaded activity and sent as "yyyy-MM-dd HH:mm:ss".
     */
    Date startDate;
    /**
     * Set by endDateReceiver or the loaded activity; must be strictly later than startDate for
     * submission to go on.
     */
    Date endDate;
    /**
     * 1 means free and 2 means charged; the "money" parameter goes out only when this is 2. It
     * starts at 1 to match the free label set in onCreate.
     */
    int chargePattern = 1;
    /**
     * 0 when the save button started validation, 1 when the post button did. The value is read
     * later, when the request parameters are built, possibly after uploads finish.
     */
    int publishState;
    /**
     * Id of the coordinate loaded with the activity or picked through coordinateReceiver; it is
     * sent only while the address text still matches coordinateAddress.
     */
    String coordinateId;
    /**
     * Starts empty, so with no coordinate picked or loaded the comparison with the address text
     * can only match an empty address.
     */
    String coordinateAddress = "";

    //—————————— 图片 ——————————————
    PicGridAdapter picAdapter;
    /**
     * Backing list of the photo grid, shared with picAdapter by reference. New picks are inserted
     * before its last entry, and the submit code drops that last entry before listing picture
     * names.
     */
    ArrayList<PhotoSlot> photoSlots = new ArrayList<>();
    /**
     * Newly picked photos not yet uploaded. Deleting a photo from the grid removes it here too,
     * uploadHandler removes each one whose upload finished, and the edit request is built when the
     * list becomes empty. Loaded pictures never enter it.
     */
    ArrayList<PhotoSlot> pendingUploads = new ArrayList<>();
    /**
     * A single-thread pool created on each submit that has pending photos, so the uploads for that
     * submit run one after another.
     */
    private ExecutorService uploadExecutor;
    /**
     * Created in onCreate on the main thread, so handleMessage and posted runnables run there;
     * upload workers use it to report each finished or failed upload.
     */
    Handler uploadHandler;
    /**
     * Built only when sportId is 1 at creation; it stays null otherwise, and url.equals(null) is
     * false, so the game type branches in the callbacks are then skipped.
     */
    private String gameTypesUrl;
    private GridViewInScrollView imageGrid;
    /**
     * Stays null until the first game type arrives, the user picks one, or the loaded activity
     * provides it; sent as "type" only for type 3 with sportId 1.
     */
    String gameTypeValue = null;

    //—————————— 常量定义 ——————————————
    String selectStartDateAction = "cn.gartezo.app.EditActivityActivity.selectStartDate";
    String selectEndDateAction = "cn.gartezo.app.EditActivityActivity.selectEndDate";
    String chooseCoordinateAction = "cn.gartezo.app.EditActivityActivity.chooseCoordinate";

    /**
     * Default EventBus, used only to post ActivitySavedEvent after a successful edit.
     */
    private EventBus eventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();

        // Validation runs only through validate() in the save and post click handlers; its outcome
        // goes to FormValidationListener.
        validator = new Validator(context);
        validator.setValidationListener(new FormValidationListener());

        customTitleBar = titleBar;
        customTitleBar.setTitle("发布活动");
        formView = View.inflate(context, R.layout.edit_activity, null);

        // The title bar's back button and the hardware back key show the same confirmation, and
        // only its OK button closes the screen.
        customTitleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                NoticeDialog dialog = new NoticeDialog(context);
                dialog.setTitleText("提示");
                dialog.setMessage("确定放弃编辑？");
                dialog.setOkButton(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes whatever ActivityStack.peek() returns as the top entry of the
                        // app's own activity stack.
                        ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                    }
                });
                dialog.setDefaultCancelButton();
                dialog.show();
            }
        });

        Intent intent = getIntent();

        // A null or empty "id" extra becomes "", so the later isNotEmpty checks and the "id"
        // request parameter never see null.
        activityId = StringUtils.isEmpty(intent.getStringExtra("id")) ? "" : intent.getStringExtra("id");
        // A missing extra yields sport 1, which also means game types are requested below.
        sportId = intent.getIntExtra("sportId", 1);
        // A missing "type" extra makes this a type 1 form.
        activityType = intent.getIntExtra("type", 1);
        teamId = intent.getStringExtra("teamId");

        // The lookups below search the activity's view hierarchy, so the inflated form has to be
        // attached before them.
        setContentLayout(formView);

        teamNamePanel = (LinearLayout) findViewById(R.id.ll_team_name_panel);
        teamNameText = (TextView) findViewById(R.id.tv_team_name);
        activityThemeEdit = (EditText) findViewById(R.id.et_activity_theme);
        sportTypePanel = (LinearLayout) findViewById(R.id.ll_sport_type_panel);
        sportTypeButton = (LinearLayout) findViewById(R.id.ll_btn_choose_sport_type);
        sportTypeText = (TextView) findViewById(R.id.tv_activity_sport_type);
        addressEdit = (EditText) findViewById(R.id.et_activity_address);
        addressButton = (ImageButton) findViewById(R.id.ibtn_choose_address);
        startTimeButton = (LinearLayout) findViewById(R.id.ll_btn_choose_start_time);
        startTimeText = (TextView) findViewById(R.id.tv_start_time);
        endTimeButton = (LinearLayout) findViewById(R.id.ll_btn_choose_end_time);
        endTimeText = (TextView) findViewById(R.id.tv_end_time);
        limitNumEdit = (EditText) findViewById(R.id.et_limit_num);
        contactEdit = (EditText) findViewById(R.id.et_contact);
        contactPhoneEdit = (EditText) findViewById(R.id.et_contact_phone_num);
        chargePatternButton = (LinearLayout) findViewById(R.id.ll_btn_charge_pattern);
        chargePatternText = (TextView) findViewById(R.id.tv_charge_pattern);
        descriptionEdit = (EditText) findViewById(R.id.et_activity_description);
        imageGrid = (GridViewInScrollView) findViewById(R.id.gv_images);
        guestTeamNamePanel = (LinearLayout) findViewById(R.id.ll_guest_team_name_panel);
        guestTeamNameEdit = (EditText) findViewById(R.id.et_guest_team_name);
        homeStripPanel = (LinearLayout) findViewById(R.id.ll_home_team_strip_panel);
        homeStripEdit = (EditText) findViewById(R.id.et_home_team_strip);
        guestStripPanel = (LinearLayout) findViewById(R.id.ll_guest_team_strip_panel);
        guestStripEdit = (EditText) findViewById(R.id.et_guest_team_strip);
        gameTypePanel = (LinearLayout) findViewById(R.id.ll_game_type_panel);
        gameTypeButton = (LinearLayout) findViewById(R.id.ll_btn_game_type);
        gameTypeText = (TextView) findViewById(R.id.tv_game_type);
        applyAuthPanel = (LinearLayout) findViewById(R.id.ll_apply_auth_panel);
        applyAuthGroup = (RadioGroup) findViewById(R.id.rg_apply_auth);
        applyAuthAllButton = (RadioButton) findViewById(R.id.rbtn_apply_auth_all);
        applyAuthMemberButton = (RadioButton) findViewById(R.id.rbtn_apply_auth_member);
        chargeMoneyPanel = (LinearLayout) findViewById(R.id.ll_btn_charge_money_panel);
        chargeMoneyEdit = (EditText) findViewById(R.id.et_charge_money);
        saveButton = (TextView) findViewById(R.id.tv_btn_save);
        postButton = (TextView) findViewById(R.id.tv_btn_post);

        // An empty team name hides the team panel; for type 1 the switch below hides it anyway,
        // whatever name was passed.
        String teamName = getIntent().getStringExtra("teamName");

        if (StringUtils.isEmpty(teamName)){
            teamNamePanel.setVisibility(View.GONE);
        } else {
            teamNameText.setText(teamName);
        }

        // Types other than 1, 2 and 3 leave every panel as the layout declares it.
        switch (activityType) {
            case 1:
                teamNamePanel.setVisibility(View.GONE);
                guestTeamNamePanel.setVisibility(View.GONE);
                homeStripPanel.setVisibility(View.GONE);
                guestStripPanel.setVisibility(View.GONE);
                applyAuthPanel.setVisibility(View.GONE);
                gameTypePanel.setVisibility(View.GONE);
                break;
            case 2:
                guestTeamNamePanel.setVisibility(View.GONE);
                homeStripPanel.setVisibility(View.GONE);
                guestStripPanel.setVisibility(View.GONE);
                gameTypePanel.setVisibility(View.GONE);
                break;
            case 3:
                guestTeamNamePanel.setVisibility(View.VISIBLE);
                homeStripPanel.setVisibility(View.VISIBLE);
                guestStripPanel.setVisibility(View.VISIBLE);
                // The game type panel appears only for sport 1, matching the only case in which
                // gameTypesUrl is requested.
                if (sportId == 1) {
                    gameTypePanel.setVisibility(View.VISIBLE);
                } else {
                    gameTypePanel.setVisibility(View.GONE);
                }
                break;
        }

        /* 限制只能输入两位小数 */
        chargeMoneyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable edit) {
                // Trims input to four integer digits or two decimal places. Deleting inside
                // afterTextChanged calls it again, so a pasted "1.23456" loses one character per
                // pass: "1.2356", "1.236", then "1.23".
                String str = edit.toString();
                int index = str.indexOf(".");
                // Only a point after at least one digit counts; a leading "." (index 0) falls to
                // the branch below, which only caps the length.
                if (index > 0) {
                    int length = str.length();
                    int decimalLength = length - index - 1;
                    if (decimalLength > 2) {
                        edit.delete(index + 3, index + 4);
                    }
                } else {
                    // Without a decimal point the fifth character is removed, wherever it was
                    // typed: typing 9 at the start of "1234" gives "91234", then "9123".
                    if (str.length() > 4) {
                        edit.delete(4, 5);
                    }
                }
            }
        });

        // publishState is set before validation because the validator callbacks, and the request
        // built after any uploads, read it.
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                publishState = 0;
                validator.validate();
            }
        });

        postButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                publishState = 1;
                validator.validate();
            }
        });

        // Uses the locally stored sport list when it has entries; otherwise fetches /sports, whose
        // onData branch fills the list and builds the chooser. Until then sportChooser stays null.
        sports.addAll(Sport.loadSports());
        if (sports.size() == 0) {
            showLoadingPopup("正在加载运动项目", false);
            sendGetRequest("/sports", "/sports", null, true);
        } else {
            setSelectedSport(sportId);
        }

        // Default label for the free pattern, matching chargePattern's initial value of 1.
        chargePatternText.setText("免费");

        // Contact name and phone default to the current user's values held by MyApplication; a
        // loaded activity overwrites both.
        contactEdit.setText(MyApplication.getInstance().nickName);

        contactPhoneEdit.setText(MyApplication.getInstance().phoneNum);

        // Game types are fetched only for sport 1; the replies are matched on gameTypesUrl in
        // onCacheLoaded, onData and onNoNetwork.
        if (sportId == 1) {
            gameTypesUrl = ImageUrl.appendQuery("/tournamentTypes", "sportId", sportId + "");
            sendRequest(gameTypesUrl, null, null, 720);
        }

        // Types 1 and 2 let the user change sport through the popup; type 3 keeps the sport it was
        // opened with and gets the game type picker instead.
        if (activityType != 3) {
            sportTypeButton.setVisibility(View.VISIBLE);
            sportTypeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // sportChooser is assigned only after a sport list is available.
                    if (sportChooser == null) {
                        return;
                    }
                    sportChooser.show(sportTypeButton);
                    // The item listener is set again on every show, and picking a sport updates
                    // both the label and sportId before dismissing the popup.
                    sportChooser.setItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Sport sport = (Sport) parent.getItemAtPosition(position);
                            sportTypeText.setText(sport.sportName);
                            sportId = sport.sportId;
                            sportChooser.popup.dismiss();
                        }
                    });
                }
            });
        } else {

            // For type 3 the sport row becomes a plain label: no click handler, hidden button and
            // no compound drawables.
            sportTypeButton.setOnClickListener(null);
            sportTypeButton.setVisibility(View.GONE);
            sportTypeText.setCompoundDrawables(null, null, null, null);

            // The game type button is wired here only for type 3; the loaded activity wires it
            // again in onData.
            gameTypeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Items are rebuilt from messageTypes on each click, so the dialog position
                    // indexes the same list the listener reads from.
                    String[] strings = new String[messageTypes.size()];

                    for (int i = 0; i < messageTypes.size(); i++) {
                        strings[i] = messageTypes.get(i).typeDesc;
                    }

                    final ListDialog listDialog = new ListDialog(context);
                    listDialog.setItems(strings, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            MessageType select = messageTypes.get(position);
                            gameTypeText.setText(select.typeDesc);
                            gameTypeValue = select.type;
                            listDialog.cancel();
                        }
                    });
                    listDialog.show();
                }
            });
        }

        // The receiver is registered before the picker starts so the coordinate broadcast is not
        // missed; it unregisters itself after one broadcast, so each click registers it again.
        addressButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                registerReceiver(coordinateReceiver, new IntentFilter(chooseCoordinateAction));
                Intent intent = new Intent(context, EditTeamOrUserCoordinatesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("action", chooseCoordinateAction);

                // Type 1 uses the user's own coordinate endpoints and types 2 and 3 use the
                // team's, with teamId as a query parameter; other types pass no endpoint extras.
                switch (activityType){
                    case 1:
                        intent.putExtra("getCoordinateUrl","/user/coordinates");
                        intent.putExtra("saveCoordinateUrl","/user/coordinate/save");
                        intent.putExtra("deleteCoordinateUrl","/user/coordinate/delete");
                        break;
                    case 2:
                    case 3:
                        intent.putExtra("getCoordinateUrl",ImageUrl.appendQuery("/team/coordinates","teamId",teamId));
                        intent.putExtra("saveCoordinateUrl","/team/info/coordinate/edit");
                        intent.putExtra("deleteCoordinateUrl","/team/info/coordinate/delete");
                        break;
                }

                startActivity(intent);
            }
        });

        // Passes the current time as "start_date" and, once a start was chosen, that start as
        // "date"; the result comes back through startDateReceiver.
        startTimeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SelectDateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("type", 3);
                intent.putExtra("action", selectStartDateAction);
                intent.putExtra("title", "活动开始时间");
                intent.putExtra("start_date", new Date());
                if (startDate != null) {
                    intent.putExtra("date", startDate);
                }
                registerReceiver(startDateReceiver, new IntentFilter(selectStartDateAction));
                startActivity(intent);
            }
        });

        endTimeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SelectDateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("type", 3);
                intent.putExtra("action", selectEndDateAction);
                intent.putExtra("title", "活动结束时间");
                // The end picker gets the chosen start, or now, as "start_date", and as "date" the
                // current end or else the chosen start.
                if (startDate != null) {
                    intent.putExtra("start_date", startDate);
                } else {
                    intent.putExtra("start_date", new Date());
                }
                if (endDate != null) {
                    intent.putExtra("date", endDate);
                } else if (startDate != null) {
                    intent.putExtra("date", startDate);
                }
                registerReceiver(endDateReceiver, new IntentFilter(selectEndDateAction));
                startActivity(intent);
            }
        });

        // A new popup is built on each click with this activity as its listener, so the choice
        // arrives in onFreeSelected or onChargeSelected.
        chargePatternButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChargePatternPopup chargePatternPopup = new ChargePatternPopup(context,EditActivityActivity.this);
                chargePatternPopup.popup.showAtLocation(chargePatternButton, Gravity.CENTER, 0, 0);
                chargePatternPopup.popup.setFocusable(true);
                chargePatternPopup.popup.setOutsideTouchable(true);
                chargePatternPopup.popup.update();
            }
        });

        // The adapter works on photoSlots itself, so every change to that list here only needs
        // notifyDataSetChanged to refresh the grid.
        picAdapter = new PicGridAdapter(context, photoSlots);
        // Tapping a photo removes it from the grid and from pendingUploads, so a removed new photo
        // is never uploaded; for loaded pictures the second remove finds nothing.
        picAdapter.picListener = new PicGridAdapter.OnPicClickListener() {
            @Override
            public void onPicClick(PhotoSlot photo) {
                photoSlots.remove(photo);
                pendingUploads.remove(photo);
                picAdapter.notifyDataSetChanged();
            }
        };
        picAdapter.addListener = new PicGridAdapter.OnAddClickListener() {
            @Override
            public void onAddClick() {
                // The size includes the trailing add entry, so with 4 photos (size 5) the picker
                // allows 5 more, reaching 9 photos; request code 11 is matched in
                // onActivityResult.
                if (photoSlots.size() < 10) {
                    new me.iwf.photopicker.PhotoPicker.PhotoPickerBuilder().setPhotoCount(10 - photoSlots.size()).setShowCamera().setPreviewEnabled().start(EditActivityActivity.this, 11);
                } else {
                    ToastUtils.showShortToast("最多可以添加9张照片");
                }
            }
        };
        imageGrid.setAdapter(picAdapter);

        // Receives one message per successful upload, with the uploaded PhotoSlot as msg.obj.
        uploadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The request is built only when this removal empties the list, that is, after the
                // last pending photo reported success.
                pendingUploads.remove(msg.obj);
                if (pendingUploads.size() == 0) {

                    // Both buttons stay disabled while the request runs; onData's failure branch
                    // and onNoNetwork enable them again.
                    saveButton.setEnabled(false);
                    postButton.setEnabled(false);

                    // The no-upload branch of onValidationSucceeded builds the same parameter set,
                    // so a field added or changed here needs the same change there.
                    Map<String, String> params = new HashMap<>();
                    params.put("id", activityId);
                    params.put("activityType.id", activityType + "");
                    params.put("sport.sportId", sportId + "");

                    // Type 1 sends no team or guest fields; type 2 sends the guest and strip texts
                    // even though their panels are hidden for it.
                    switch (activityType) {
                        case 2:
                            params.put("team.teamId", teamId);
                            params.put("guestTeamName", guestTeamNameEdit.getText().toString().trim());
                            params.put("homeStrip", homeStripEdit.getText().toString().trim());
                            params.put("guestStrip", guestStripEdit.getText().toString().trim());
                            break;
                        case 3:
                            params.put("team.teamId", teamId);
                            params.put("guestTeamName", guestTeamNameEdit.getText().toString().trim());
                            params.put("homeStrip", homeStripEdit.getText().toString().trim());
                            params.put("guestStrip", guestStripEdit.getText().toString().trim());
                            if (sportId == 1) {
                                params.put("type", gameTypeValue);
                            }
                            break;
                    }

                    // Dates go out as "yyyy-MM-dd HH:mm:ss", while the labels show the
                    // "yyyy年MM月dd日 HH:mm" form.
                    params.put("startDate", DateUtils.format2(startDate, "yyyy-MM-dd HH:mm:ss"));
                    params.put("endDate", DateUtils.format2(endDate, "yyyy-MM-dd HH:mm:ss"));
                    params.put("title", activityThemeEdit.getText().toString().trim());
                    params.put("coordinate.addressName",addressEdit.getText().toString().trim());

                    // coordinate.id is sent only while the address text still equals the address
                    // of the coordinate loaded with the activity or picked through
                    // coordinateReceiver; after any edit to the text only the typed addressName
                    // goes out.
                    if (coordinateAddress.equals(addressEdit.getText().toString().trim())) {
                        params.put("coordinate.id", coordinateId);
                    }

                    // "1" only when the all button is checked; any other state, including no
                    // selection or a hidden panel for type 1, sends "2".
                    if (applyAuthGroup.getCheckedRadioButtonId() == applyAuthAllButton.getId()) {
                        params.put("applyAuth.id", "1");
                    } else {
                        params.put("applyAuth.id", "2");
                    }

                    // A blank limit is sent as "0".
                    params.put("limitNum", StringUtils.isNotEmpty(limitNumEdit.getText().toString().trim()) ? limitNumEdit.getText().toString().trim() : "0");
                    params.put("chargePattern.id", chargePattern + "");

                    // Money is sent as typed, already limited by the TextWatcher, and only for the
                    // charged pattern.
                    switch (chargePattern) {
                        case 2:
                            params.put("money", chargeMoneyEdit.getText().toString().trim());
                            break;
                    }

                    params.put("contacts", contactEdit.getText().toString().trim());
                    params.put("contactNumber", contactPhoneEdit.getText().toString().trim());
                    params.put("description", descriptionEdit.getText().toString().trim());
                    params.put("publishState", publishState + "");

                    // the last slot is the "add" placeholder
                    List<PhotoSlot> pics = new ArrayList<>(photoSlots);
                    pics.remove(pics.size() - 1);
                    // Names are indexed from 0 in grid order; new photos carry the name generated
                    // in onActivityResult, which is also the key they were uploaded under, and
                    // loaded pictures keep their stored names.
                    for (int i = 0; i < pics.size(); i++) {
                        PhotoSlot photo = pics.get(i);
                        params.put("activityPics[" + i + "].picName", photo.picture.picName);
                    }

                    // The reply is handled by the "/activity/edit" branch of onData.
                    sendFallbackRequest("/activity/edit", "/activity/edit", params, null, false);
                }
            }
        };

        // Edit mode: the form is filled asynchronously by the "/getActivityInfo" branch of onData,
        // which overrides the intent-based setup above.
        if (StringUtils.isNotEmpty(activityId)) {
            showLoading();

            Map<String, String> params = new HashMap<>();
            params.put("activityId", activityId);

            sendFallbackRequest("/getActivityInfo", "/getActivityInfo", params, null, false);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 11, from the photo picker, is handled; cancelled picks change nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 11:
                    if (data != null) {
                        ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");

                        if (photos.size() > 0) {
                            // Insertion starts at size - 1, just before the trailing entry: with 3
                            // photos (size 4) and 2 picks they land at 3 and 4, and the trailing
                            // entry moves to 5.
                            int position = photoSlots.size();
                            for (int i = 0; i < photos.size(); i++) {
                                String photo = photos.get(i);
                                PhotoSlot p = new PhotoSlot();
                                // caption holds the local file path, which the upload worker
                                // decodes; count 1 marks a new pick, while loaded pictures get 0.
                                p.caption = photo;
                                p.count = 1;

                                AlbumPic pic = new AlbumPic();
                                // The stored name is a random UUID, a dash, the pick time as
                                // yyyy-MM-dd-HH-mm-ss and ".jpg", so names stay distinct even
                                // within one second.
                                pic.picName = UUID.randomUUID() + "-" + DateUtils.format2(new Date(), "yyyy-MM-dd-HH-mm-ss") + ".jpg";
                                p.picture = pic;

                                // Each new slot also goes into pendingUploads, so it is uploaded
                                // on the next submit.
                                photoSlots.add(position - 1 + i, p);
                                pendingUploads.add(p);
                            }
                        }

                        picAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The game type URL is refetched from the network with a loading popup; "/getActivityInfo" is
     * re-requested, and the retry view calls this with success false so the loading view shows
     * again first. Other URLs are ignored.
     */
    @Override
    public final void onCacheLoaded(String url, boolean success) {
        if (url.equals(gameTypesUrl)) {
            showLoadingPopup("正在获取赛制信息", false);
            sendGetRequest(gameTypesUrl, gameTypesUrl, null, true);
        } else if (url.equals("/getActivityInfo")) {
            if (!success) {
                showLoading();
            }

            Map<String, String> params = new HashMap<>();
            params.put("activityId", activityId);

            sendFallbackRequest("/getActivityInfo", "/getActivityInfo", params, null, false);
        }
    }

    /**
     * Sets the label to the name of the sport whose id matches; with no match the label keeps its
     * text. A new chooser popup over the current list is built on each call.
     */
    private void setSelectedSport(int sportType) {
        for (Sport sport : sports) {
            if (sport.sportId == sportType) {
                sportTypeText.setText(sport.sportName);
            }
        }

        sportChooser = new SportChooserPopup(context, sports);
    }

    /**
     * Null until setSelectedSport runs, which is why the onCreate click handler checks it.
     */
    SportChooserPopup sportChooser;

    /**
     * Called by ChargePatternPopup; besides setting the pattern it hides the money panel over 300
     * ms.
     */
    @Override
    public final void onFreeSelected() {
        // 免费
        chargePatternText.setText("免费");
        chargePattern = 1;
        FadeAnimator fadeAnimator = FadeAnimator.getInstance();
        // Slides the panel one parent width to the left while fading it from opaque to clear.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        fadeAnimator.hideAnimated(chargeMoneyPanel, animationSet, 300L);
    }

    /**
     * Called by ChargePatternPopup; switches to the charged pattern and reveals the money field.
     */
    @Override
    public final void onChargeSelected() {
        // 收费
        chargePatternText.setText("收费");
        chargePattern = 2;
        FadeAnimator fadeAnimator = FadeAnimator.getInstance();
        // Slides the panel in from one parent width to the right while fading it in, the reverse
        // of onFreeSelected.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        fadeAnimator.showAnimated(chargeMoneyPanel, animationSet, 300L);
        chargeMoneyEdit.requestFocus();
    }

    /**
     * Dispatches on the request URL: game types, the loaded activity, the sport list and the edit
     * result. Code 30001 is the branch that uses the data; other codes show result.message.
     */
    @Override
    public final void onData(String url, ApiResult result, JSONArray array, Paging paging) throws JSONException {
        if (url.equals(gameTypesUrl)) {
            LoadingHelper.dismiss(loadingPopup);
            // Any code other than 30001 for game types shows the message and closes the screen.
            switch (result.code) {
                case 30001:
                    messageTypes.clear();
                    for (int i = 0; i < array.length(); i++) {
                        messageTypes.add(new MessageType(array.getJSONObject(i)));
                    }
                    // The first type becomes the default only when none is set, so a type already
                    // set by the loaded activity or the dialog is kept.
                    MessageType select = messageTypes.get(0);
                    if (StringUtils.isEmpty(gameTypeValue)) {
                        gameTypeValue = select.type;
                        gameTypeText.setText(select.typeDesc);
                    }
                    break;
                default:
                    ToastUtils.showShortToast(result.message);
                    ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                    break;
            }
        } else {
            switch (url) {
                case "/getActivityInfo":
                    switch (result.code) {
                        case 30001:
                            // Only the first element of the array is read.
                            ActivityInfo activityInfo = new ActivityInfo(array.optJSONObject(0));

                            fadeOutLoading();

                            // The loaded team, type and sport replace the values taken from the
                            // intent, and the panel setup below is recomputed from them.
                            if (activityInfo.team != null) {
                                teamId = activityInfo.team.teamId;
                            }

                            activityType = activityInfo.activityType.id;
                            sportId = activityInfo.sport.sportId;

                            // An activity already in publish state 1 loses the save button,
                            // leaving only post.
                            if (activityInfo.publishState == 1) {
                                saveButton.setVisibility(View.GONE);
                            }

                            if (activityInfo.team == null || StringUtils.isEmpty(activityInfo.team.teamId)) {
                                teamNamePanel.setVisibility(View.GONE);
                            } else {
                                teamNamePanel.setVisibility(View.VISIBLE);
                                teamNameText.setText(activityInfo.team.nameZh);
                            }

                            activityThemeEdit.setText(activityInfo.title);

                            // Recreates sportChooser from the current list, so the sport button
                            // handler below can use it without a null check.
                            setSelectedSport(sportId);

                            // Same panel rules as in onCreate, but the team and apply-auth panels
                            // are set explicitly, and type 3 also copies the guest team and strip
                            // values.
                            switch (activityType) {
                                case 1:
                                    teamNamePanel.setVisibility(View.GONE);
                                    guestTeamNamePanel.setVisibility(View.GONE);
                                    homeStripPanel.setVisibility(View.GONE);
                                    guestStripPanel.setVisibility(View.GONE);
                                    applyAuthPanel.setVisibility(View.GONE);
                                    gameTypePanel.setVisibility(View.GONE);
                                    break;
                                case 2:
                                    teamNamePanel.setVisibility(View.VISIBLE);
                                    guestTeamNamePanel.setVisibility(View.GONE);
                                    homeStripPanel.setVisibility(View.GONE);
                                    guestStripPanel.setVisibility(View.GONE);
                                    applyAuthPanel.setVisibility(View.VISIBLE);
                                    gameTypePanel.setVisibility(View.GONE);
                                    break;
                                case 3:
                                    teamNamePanel.setVisibility(View.VISIBLE);
                                    guestTeamNamePanel.setVisibility(View.VISIBLE);
                                    homeStripPanel.setVisibility(View.VISIBLE);
                                    guestStripPanel.setVisibility(View.VISIBLE);
                                    guestTeamNameEdit.setText(activityInfo.guestTeamName);
                                    homeStripEdit.setText(activityInfo.homeStrip);
                                    guestStripEdit.setText(activityInfo.guestStrip);
                                    applyAuthPanel.setVisibility(View.VISIBLE);
                                    gameTypePanel.setVisibility(View.GONE);
                                    if (sportId == 1) {
                                        gameTypePanel.setVisibility(View.VISIBLE);
                                        // The label is built as the loaded type plus "人制", while
                                        // gameTypeValue keeps the raw type for the request.
                                        gameTypeText.setText(activityInfo.type + "人制");
                                        gameTypeValue = activityInfo.type;
                                    }
                                    break;
                            }

                            // Re-wires the sport and game type buttons for the loaded type,
                            // because activityType may differ from the intent's.
                            if (activityType != 3) {
                                sportTypeButton.setVisibility(View.VISIBLE);
                                sportTypeButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        sportChooser.show(sportTypeButton);
                                        sportChooser.setItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                Sport sport = (Sport) parent.getItemAtPosition(position);
                                                sportTypeText.setText(sport.sportName);
                                                sportId = sport.sportId;
                                                sportChooser.popup.dismiss();
                                            }
                                        });
                                    }
                                });
                            } else {

                                sportTypeButton.setOnClickListener(null);
                                sportTypeButton.setVisibility(View.GONE);
                                sportTypeText.setCompoundDrawables(null, null, null, null);

                                gameTypeButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        String[] strings = new String[messageTypes.size()];

                                        for (int i = 0; i < messageTypes.size(); i++) {
                                            strings[i] = messageTypes.get(i).typeDesc;
                                        }

                                        final ListDialog listDialog = new ListDialog(context);
                                        listDialog.setItems(strings, new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                MessageType select = messageTypes.get(position);
                                                gameTypeText.setText(select.typeDesc);
                                                gameTypeValue = select.type;
                                                listDialog.cancel();
                                            }
                                        });
                                        listDialog.show();
                                    }
                                });
                            }

                            // Records the loaded coordinate and its address text, so an unchanged
                            // address resends the same coordinate id on save.
                            addressEdit.setText(activityInfo.coordinate.addressName);
                            coordinateId = activityInfo.coordinate.id;
                            coordinateAddress = activityInfo.coordinate.addressName;
                            startTimeText.setText(DateUtils.format2(activityInfo.startDate, "yyyy年MM月dd日 HH:mm"));
                            startDate = activityInfo.startDate;
                            endTimeText.setText(DateUtils.format2(activityInfo.endDate, "yyyy年MM月dd日 HH:mm"));
                            endDate = activityInfo.endDate;


                            // Ids other than 1 and 2 leave the radio group as it was.
                            if (activityInfo.applyAuth != null) {
                                switch (activityInfo.applyAuth.id) {
                                    case 1:
                                        applyAuthAllButton.setChecked(true);
                                        break;
                                    case 2:
                                        applyAuthMemberButton.setChecked(true);
                                        break;
                                }
                            }

                            // A limit of 0 leaves the field blank, and the submit code turns blank
                            // back into "0".
                            if (activityInfo.limitNum != 0) {
                                limitNumEdit.setText(activityInfo.limitNum + "");
                            }

                            // A pattern id of 0 or less falls back to the free pattern.
                            if (activityInfo.chargePattern.id > 0) {
                                chargePatternText.setText(activityInfo.chargePattern.name);
                                chargePattern = activityInfo.chargePattern.id;
                            } else {
                                // 免费
                                chargePatternText.setText("免费");
                                chargePattern = 1;
                            }


                            switch (activityInfo.chargePattern.id) {
                                case 1:
                                    chargeMoneyPanel.setVisibility(View.GONE);
                                    break;
                                case 2:
                                    chargeMoneyPanel.setVisibility(View.VISIBLE);
                                    // "####.##" drops trailing zeros and keeps at most two
                                    // decimals, so 12.50 shows as "12.5" and 30.0 as "30", within
                                    // what the TextWatcher allows.
                                    DecimalFormat df = new DecimalFormat("####.##");

                                    chargeMoneyEdit.setText(df.format(activityInfo.money));
                                    break;
                            }

                            contactEdit.setText(activityInfo.contacts);
                            contactPhoneEdit.setText(activityInfo.contactNumber);
                            descriptionEdit.setText(activityInfo.description);

                            // Loaded pictures replace every slot except the trailing entry, which
                            // is saved first and appended again at the end.
                            if (activityInfo.pictures.size() > 0) {

                                // Loaded slots get no caption and count 0 and are not added to
                                // pendingUploads, so they are never uploaded again.
                                PhotoSlot addButton = photoSlots.get(photoSlots.size() - 1);
                                photoSlots.clear();
                                for (AlbumPic picture : activityInfo.pictures) {
                                    PhotoSlot p = new PhotoSlot();
                                    p.picture = picture;
                                    p.count = 0;
                                    photoSlots.add(p);
                                }
                                photoSlots.add(photoSlots.size(), addButton);

                                picAdapter.notifyDataSetChanged();
                            }

                            break;
                        default:
                            ToastUtils.showShortToast(result.message);
                            ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                            break;
                    }
                    break;
                case "/sports":
                    LoadingHelper.dismiss(loadingPopup);
                    switch (result.code) {
                        case 30001:
                            // New sports are appended to the list the chooser is built from, then
                            // setSelectedSport shows the one matching sportId and the raw array is
                            // stored through Sport.saveSports.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject sportJson = array.getJSONObject(i);
                                Sport sport = new Sport(sportJson, false);
                                sports.add(sport);
                            }
                            setSelectedSport(sportId);
                            Sport.saveSports(array);
                            break;
                        default:
                            ToastUtils.showShortToast(result.message);
                            break;
                    }
                    break;
                // On success the screen closes; on failure the buttons are enabled again so the
                // user can retry.
                case "/activity/edit":
                    LoadingHelper.dismiss(loadingPopup);
                    switch (result.code) {
                        case 30001:
                            // Posts an empty ActivitySavedEvent on the default EventBus before closing.
                            eventBus.post(new ActivitySavedEvent(""));
                            ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                            break;
                        default:
                            saveButton.setEnabled(true);
                            postButton.setEnabled(true);
                            ToastUtils.showShortToast(result.message);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Handles one broadcast from the start date picker and then unregisters itself; a false or
     * missing "success" extra leaves the date unchanged.
     */
    BroadcastReceiver startDateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);

            if (success) {
                Date date = (Date) intent.getExtras().getSerializable("date");
                startTimeText.setText(DateUtils.format2(date, "yyyy年MM月dd日 HH:mm"));
                startDate = date;
            }
            unregisterReceiver(this);
        }
    };

    /**
     * Same one-shot pattern as startDateReceiver, for the end date.
     */
    BroadcastReceiver endDateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);

            if (success) {
                Date date = (Date) intent.getExtras().getSerializable("date");
                endTimeText.setText(DateUtils.format2(date, "yyyy年MM月dd日 HH:mm"));
                endDate = date;
            }
            unregisterReceiver(this);
        }
    };

    /**
     * One-shot receiver for the coordinate picker; it updates the address text, coordinateId and
     * coordinateAddress together, so the id is sent while the text is left as picked.
     */
    BroadcastReceiver coordinateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);

            if (success) {
                Coordinate coordinate = (Coordinate) intent.getExtras().getSerializable("coordinate");
                addressEdit.setText(coordinate.addressName);
                coordinateId = coordinate.id;
                coordinateAddress = coordinate.addressName;
            }
            unregisterReceiver(this);
        }
    };

    /**
     * Game type failure closes the screen; an activity load failure shows a retry view that reruns
     * onCacheLoaded; for every URL the save and post buttons are enabled again.
     */
    @Override
    public final void onNoNetwork(String url) {
        LoadingHelper.dismiss(loadingPopup);
        if (url.equals(gameTypesUrl)) {
            ToastUtils.showShortToast("赛制获取失败");
            ActivityStack.getInstance().finishActivity(ActivityStack.peek());
        } else if (url.equals("/getActivityInfo")) {
            showLoadingFailed().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCacheLoaded("/getActivityInfo", false);
                }
            });
        }

        saveButton.setEnabled(true);
        postButton.setEnabled(true);
    }

    @Override
    public final String getPageName() {
        return "EditActivityActivity";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back key opens the same confirmation as the title bar; the method returns false for
     * every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            NoticeDialog dialog = new NoticeDialog(context);
            dialog.setTitleText("提示");
            dialog.setMessage("确定放弃编辑？");
            dialog.setOkButton(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                }
            });
            dialog.setDefaultCancelButton();
            dialog.show();
        }

        return false;
    }

    /**
     * Called by the validator after the annotation rules pass; it adds checks the annotations
     * cannot express and then starts uploads or sends the edit request.
     */
    private final class FormValidationListener implements Validator.ValidationListener {
        @Override
        public void onValidationSucceeded() {
            // Types 1 and 2 require a theme, which the annotation only caps in length; type 3
            // requires the guest team name and both strips instead.
            switch (activityType) {
                case 1:
                    if (StringUtils.isEmpty(activityThemeEdit.getText().toString().trim())) {
                        activityThemeEdit.requestFocus();
                        ToastUtils.showShortToast("请输入活动主题");
                        return;
                    }
                    break;
                case 2:
                    if (StringUtils.isEmpty(activityThemeEdit.getText().toString().trim())) {
                        activityThemeEdit.requestFocus();
                        ToastUtils.showShortToast("请输入活动主题");
                        return;
                    }
                    break;
                case 3:
                    if (StringUtils.isEmpty(guestTeamNameEdit.getText().toString().trim())) {
                        guestTeamNameEdit.requestFocus();
                        ToastUtils.showShortToast("请输入客队名称");
                        return;
                    }

                    if (StringUtils.isEmpty(homeStripEdit.getText().toString().trim())) {
                        homeStripEdit.requestFocus();
                        ToastUtils.showShortToast("请输入主队队服");
                        return;
                    }

                    if (StringUtils.isEmpty(guestStripEdit.getText().toString().trim())) {
                        guestStripEdit.requestFocus();
                        ToastUtils.showShortToast("请输入客队队服");
                        return;
                    }

                    switch (activityType) {
                        case 3:
                            break;
                    }
            }

            // Requires the start to be strictly before the end, so equal times are rejected.
            if (!startDate.before(endDate)) {
                ToastUtils.showShortToast(getString(R.string.end_date_must_after_start_date));
                return;
            }

            // A blank phone skips the format check and is sent as an empty string.
            String contactPhone = contactPhoneEdit.getText().toString().trim();
            if (StringUtils.isNotEmpty(contactPhone)) {
                // Accepts an 11-digit mobile number beginning with one of the listed three-digit
                // prefixes, or a landline: an optional 3 or 4 digit area code starting with 0 and
                // a dash, a 7 or 8 digit number starting with 2 to 9, and an optional dash with a
                // 1 to 4 digit extension.
                if (!contactPhone.matches("^(13[0-9]|15[0-9]|17[0678]|18[0-9]|14[57])[0-9]{8}$")
                        && !contactPhone
                        .matches("^(0[0-9]{2,3}\\-)?([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?$")) {
                    ToastUtils.showShortToast("手机或固话格式不正确，固话格式（区号-号码-分机）");
                    contactPhoneEdit.requestFocus();
                    return;
                }
            }

            // For the charged pattern an empty amount, or one that parseMoney reads as 0, such as
            // "0.00" or ".", stops the submit.
            if (chargePattern == 2 && (StringUtils.isEmpty(chargeMoneyEdit.getText().toString().trim())
                    || parseMoney(chargeMoneyEdit.getText().toString().trim()) == 0)) {
                ToastUtils.showShortToast("请填写大于零的收费金额");
                chargeMoneyEdit.requestFocus();
                return;
            }

            showLoadingPopup("正在发布...", true);

            // With no new photos the request is sent straight away; otherwise it is sent by
            // uploadHandler after the last upload succeeds.
            if (pendingUploads.size() > 0) {

                final UploadClient client = MyApplication.getInstance().ossClient;

                final UploadOptions options = new UploadOptions();
                options.setContentType("image/jpg");

                // One worker per submit, so uploads run in submission order, one at a time.
                uploadExecutor = Executors.newFixedThreadPool(1);

                for (final PhotoSlot photo : pendingUploads) {
                    uploadExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                System.out.println("===========upload:" + photo.picture.picName);
                                // Decodes the local file named by caption, re-encodes it as JPEG
                                // at quality 100 and uploads it to the "gartezo-image" bucket
                                // under picName, the same name later sent as
                                // activityPics[i].picName.
                                Bitmap bitmap = ImageUtils.decodeSampledBitmap(photo.caption);
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                byte[] bytes = os.toByteArray();
                                UploadRequest uploadRequest = new UploadRequest("gartezo-image", photo.picture.picName, bytes);
                                uploadRequest.options = options;
                                client.upload(uploadRequest);
                                os.close();
                                bitmap.recycle();
                                // Hands the finished slot to uploadHandler on the main thread,
                                // which removes it from pendingUploads.
                                Message msg = new Message();
                                msg.obj = photo;
                                uploadHandler.sendMessage(msg);
                            } catch (Exception e) {
                                e.printStackTrace();
                                uploadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadingHelper.dismiss(loadingPopup);
                                        ToastUtils.showShortToast("图片上传失败");
                                    }
                                });
                            }
                        }
                    });
                }
                // No more tasks are accepted, but those already queued still run.
                uploadExecutor.shutdown();
            } else {
                // Direct path with no pending photos; mirrors the parameter build in
                // uploadHandler.
                Map<String, String> params = new HashMap<>();

                saveButton.setEnabled(false);
                postButton.setEnabled(false);

                params.put("id", activityId);
                params.put("activityType.id", activityType + "");
                params.put("sport.sportId", sportId + "");

                switch (activityType) {
                    case 2:
                        params.put("team.teamId", teamId);
                        params.put("guestTeamName", guestTeamNameEdit.getText().toString().trim());
                        params.put("homeStrip", homeStripEdit.getText().toString().trim());
                        params.put("guestStrip", guestStripEdit.getText().toString().trim());
                        break;
                    case 3:
                        params.put("team.teamId", teamId);
                        params.put("guestTeamName", guestTeamNameEdit.getText().toString().trim());
                        params.put("homeStrip", homeStripEdit.getText().toString().trim());
                        params.put("guestStrip", guestStripEdit.getText().toString().trim());
                        if (sportId == 1) {
                            params.put("type", gameTypeValue);
                        }
                        break;
                }

                params.put("startDate", DateUtils.format2(startDate, "yyyy-MM-dd HH:mm:ss"));
                params.put("endDate", DateUtils.format2(endDate, "yyyy-MM-dd HH:mm:ss"));
                params.put("title", activityThemeEdit.getText().toString().trim());
                params.put("coordinate.addressName",addressEdit.getText().toString().trim());

                if (coordinateAddress.equals(addressEdit.getText().toString().trim())) {
                    params.put("coordinate.id", coordinateId);
                }

                if (applyAuthGroup.getCheckedRadioButtonId() == applyAuthAllButton.getId()) {
                    params.put("applyAuth.id", "1");
                } else {
                    params.put("applyAuth.id", "2");
                }

                params.put("limitNum", StringUtils.isNotEmpty(limitNumEdit.getText().toString().trim()) ? limitNumEdit.getText().toString().trim() : "0");
                params.put("chargePattern.id", chargePattern + "");

                switch (chargePattern) {
                    case 2:
                        params.put("money", chargeMoneyEdit.getText().toString().trim());
                        break;
                }

                params.put("contacts", contactEdit.getText().toString().trim());
                params.put("contactNumber", contactPhoneEdit.getText().toString().trim());
                params.put("description", descriptionEdit.getText().toString().trim());
                params.put("publishState", publishState + "");

                // the last slot is the "add" placeholder
                List<PhotoSlot> pics = new ArrayList<>(photoSlots);
                // Drops the trailing grid entry so that only real pictures are listed.
                pics.remove(pics.size() - 1);
                for (int i = 0; i < pics.size(); i++) {
                    PhotoSlot photo = pics.get(i);
                    params.put("activityPics[" + i + "].picName", photo.picture.picName);
                }

                sendFallbackRequest("/activity/edit", "/activity/edit", params, null, false);
            }
        }

        /**
         * Returns 0 for text that does not parse, so the caller rejects malformed amounts as well
         * as zero ones.
         */
        private double parseMoney(String text) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /**
         * Only the first error is shown: its view gets focus and its collated message is toasted,
         * then the loop returns.
         */
        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            for (ValidationError v : errors) {
                View view = v.getView();
                String message = v.getCollatedErrorMessage(context);
                view.requestFocus();
                ToastUtils.showShortToast(message);
                return;
            }
        }
    }
}
