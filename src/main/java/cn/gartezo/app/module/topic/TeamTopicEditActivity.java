/*
 * Edits an existing topic passed in the launching intent as a serialized Topic, letting the user
 * rewrite its text, attach pictures and choose a team or a sport before sending it again. Posting
 * first checks the text against the limits of the current mode, then uploads each picture still
 * pending on a one-thread executor. Every upload reports back through uploadHandler on the main
 * thread, and submitTopic sends the edit request only once pendingPhotos is empty. Server replies
 * come back through onData, keyed by the tag given to each request, which fills the team and sport
 * lists, opens the pickers or closes the page. The click listeners, the handler and these
 * callbacks all share photos, pendingPhotos, teamId, sportId and longMode.
 */
package cn.gartezo.app.module.topic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ImageUtils;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.GridViewInScrollView;
import cn.gartezo.app.common.view.ListDialog;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.common.view.SportChooserPopup;
import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.PhotoSlot;
import cn.gartezo.app.model.Sport;
import cn.gartezo.app.model.Team;
import cn.gartezo.app.model.Topic;
import cn.gartezo.app.model.event.TopicListChangedEvent;
import cn.gartezo.app.model.event.DynamicStateRefreshEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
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

/**
 * Screen for editing a team topic. It uses the inherited titleBar, context, contentView and
 * loadingPopup along with the inherited request helpers, whose replies arrive in onData,
 * onCacheLoaded and onNoNetwork.
 */
public class TeamTopicEditActivity extends BaseActivity {

    @Override
    public String getPageName() {
        return "TeamTopicEditActivity";
    }

    private EventBus eventBus;

    LinearLayout titlePanel;
    EditText topicTitleInput;
    EditText remarkInput;
    private GridViewInScrollView imageGrid;
    private LinearLayout functionPanel;

    TextView titleCounter;
    TextView textCounter;

    /**
     * When true the title panel is hidden and only the remark text is checked, against 120
     * characters. When false both a title of up to 30 and content of up to 5000 characters are
     * required. Starts true.
     */
    boolean longMode = true;

    TextView toggleTypeButton;
    TextView selectTeamButton;
    TextView selectSportButton;
    private LinearLayout teamSportPanel;

    /**
     * The topic being edited, read from the "topic" extra in onCreate; onCreate reads its fields
     * at once, so the extra has to be present.
     */
    private Topic topic;
    /**
     * Current team choice, where an empty string means no team. Before posting, either this or
     * sportId has to name a choice, and both are sent with the edit.
     */
    String teamId;
    /**
     * Sport id kept as a string built by concatenation, so an int sportId of -1 becomes "-1",
     * which the post check treats the same as no sport.
     */
    String sportId;

    /**
     * A new executor is created on every post that has pictures; a failed upload calls shutdownNow
     * on it, and onDestroy shuts it down.
     */
    ExecutorService uploadExecutor;

    /**
     * Reads the topic and seeds teamId and sportId from it, then wires the title bar, inputs,
     * picture grid and pickers. When the topic lacks a team or a sport, it also starts loading
     * both lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        topic = (Topic) getIntent().getSerializableExtra("topic");
        teamId = topic.teamId;
        sportId = "" + topic.sportId;
        setContentFromLayout(R.layout.team_topic_edit);
        titleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                confirmExit();
            }
        });
        titleBar.setRightBtnText(R.string.post);
        titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View btnView) {
                hideKeyboard(btnView);

                // In longMode the remark text is held in title only for checking; submitTopic
                // reads the inputs again itself. Example: a remark of 121 characters after
                // trimming stops here with the toast.
                String title = null;
                String content = null;
                // 短文：只校验内容，最多 120 字
                if (longMode) {
                    title = remarkInput.getText().toString().trim();
                    if (StringUtils.isEmpty(title) || title.length() > 120) {
                        ToastUtils.showShortToast("请输入 120 字以内的内容");
                        return;
                    }
                } else {
                    title = topicTitleInput.getText().toString().trim();
                    if (StringUtils.isEmpty(title) || title.length() > 30) {
                        ToastUtils.showShortToast("请输入 30 字以内的标题");
                        return;
                    }
                    content = remarkInput.getText().toString().trim();
                    if (StringUtils.isEmpty(content) || content.length() > 5000) {
                        ToastUtils.showShortToast("请输入 5000 字以内的内容");
                        return;
                    }
                }

                // 必须选择团队，或者运动项目
                if (StringUtils.isEmpty(teamId) && (StringUtils.isEmpty(sportId) || "-1".equals(sportId))) {
                    // Example: teamId empty and sportId "-1" fail this check; both selector
                    // buttons turn red, and tapping either selector sets both back to grey.
                    ToastUtils.showShortToast("请选择团队或运动项目");
                    selectTeamButton.setTextColor(Color.RED);
                    selectSportButton.setTextColor(Color.RED);
                    return;
                }

                // The post button stays disabled until the edit reply, a no-network callback or an
                // upload failure turns it back on, which blocks a second post while one is in
                // flight.
                titleBar.setRightTextBtnEnabled(false);
                showLoadingPopup("正在发布...", true);

                if (pendingPhotos.size() > 0) {
                    // 开始上传图片
                    if (pendingPhotos.size() > 0) {
                        // One upload client and one set of options are shared by every task; each
                        // picture gets its own request.
                        final com.cloud.storage.sdk.client.UploadClient client = MyApplication.getInstance().ossClient;

                        final com.cloud.storage.sdk.client.model.UploadOptions uploadOptions = new com.cloud.storage.sdk.client.model.UploadOptions();
                        uploadOptions.setContentType("image/jpg");

                        // With a single thread the uploads run one after another in the order they
                        // were submitted, so only one picture is being compressed and sent at any
                        // time.
                        uploadExecutor = Executors.newFixedThreadPool(1);

                        // Iterates pendingPhotos rather than photos, so pictures already uploaded
                        // by an earlier attempt are not sent again.
                        for (final PhotoSlot photo : pendingPhotos) {
                            uploadExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Log.d("sampleapp", "..................now upload:" + photo.picture.picName);

                                        // caption holds the local file path from the picker, set
                                        // in onActivityResult; the decoded bitmap is re-encoded as
                                        // JPEG at quality 100 and uploaded under the slot's
                                        // generated picName.
                                        Bitmap thumbBmp = ImageUtils.decodeSampledBitmap(photo.caption);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                        com.cloud.storage.sdk.client.model.UploadRequest request = new com.cloud.storage.sdk.client.model.UploadRequest("gartezo-image", photo.picture.picName, baos.toByteArray());
                                        request.options = uploadOptions;
                                        client.upload(request);

                                        baos.close();
                                        thumbBmp.recycle();

                                        // Message 1 carries the finished slot in obj so the
                                        // handler can remove that exact slot from pendingPhotos on
                                        // the main thread.
                                        Message msg = new Message();
                                        msg.what = 1;
                                        msg.obj = photo;
                                        uploadHandler.sendMessage(msg);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // A failure stops the executor, dropping the uploads still
                                        // queued, and sends message 2 so the handler restores the
                                        // post button. The failed slot and those not yet sent stay
                                        // in pendingPhotos for the next attempt.
                                        uploadExecutor.shutdownNow();
                                        Message msg;
                                        msg = new Message();
                                        msg.what = 2;
                                        uploadHandler.sendMessage(msg);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // 没有图片，直接提交文章
                    submitTopic();
                }
            }
        });

        titlePanel = (LinearLayout) this.findViewById(R.id.ll_title_panel);
        topicTitleInput = (EditText) this.findViewById(R.id.et_topic_title);
        remarkInput = (EditText) this.findViewById(R.id.et_remark_content);
        imageGrid = (GridViewInScrollView) this.findViewById(R.id.gv_images);
        functionPanel = (LinearLayout) this.findViewById(R.id.ll_function_panel);

        titleCounter = (TextView) this.findViewById(R.id.tv_title_left);
        textCounter = (TextView) this.findViewById(R.id.tv_text_left);

        toggleTypeButton = (TextView) this.findViewById(R.id.tv_btn_toggle_type);
        selectTeamButton = (TextView) this.findViewById(R.id.tv_btn_select_team);
        selectSportButton = (TextView) this.findViewById(R.id.tv_btn_select_sport);

        teamSportPanel = (LinearLayout) this.findViewById(R.id.ll_team_sport_panel);

        // The team and sport pickers are hidden only when the topic already has a team id and a
        // non-negative sport id.
        if (StringUtils.isNotEmpty(topic.teamId) && topic.sportId >= 0) {
            teamSportPanel.setVisibility(View.GONE);

        } else {
            teamSportPanel.setVisibility(View.VISIBLE);
        }

        // Tapping a picture removes it from both lists, so it is no longer shown, uploaded or
        // named in picNames.
        adapter = new PicGridAdapter(context, photos);
        adapter.picListener = new PicGridAdapter.OnPicClickListener() {
            @Override
            public void onPicClick(PhotoSlot photoSlot) {
                photos.remove(photoSlot);
                pendingPhotos.remove(photoSlot);
                adapter.notifyDataSetChanged();
            }
        };
        adapter.addListener = new PicGridAdapter.OnAddClickListener() {
            @Override
            public void onAddClick() {
                // Example: with 4 entries in photos the picker allows up to 6 more; at 10 entries
                // the toast is shown instead. Request code 11 routes the result to
                // onActivityResult.
                if (photos.size() < 10) {
                    // 打开图片选择器
                    me.iwf.photopicker.PhotoPicker.PhotoPickerBuilder picBuilder = new me.iwf.photopicker.PhotoPicker.PhotoPickerBuilder();
                    picBuilder.setPhotoCount(10 - photos.size()).setShowCamera().setPreviewEnabled().start(TeamTopicEditActivity.this, 11);
                } else {
                    ToastUtils.showShortToast("最多可以添加9张照片");
                }
            }
        };
        imageGrid.setAdapter(adapter);

        topicTitleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the characters left out of 30 after trimming; a 33-character title shows
                // -3 in red.
                int length = 30 - s.toString().trim().length();
                titleCounter.setText(String.valueOf(length));
                if (length < 0) {
                    titleCounter.setTextColor(Color.RED);
                } else {
                    titleCounter.setTextColor(getResources().getColor(R.color.general_text_color_666666));
                }
            }
        });
        remarkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The limit follows longMode, 120 when true and 5000 otherwise; 130 characters in
                // longMode give -10 in red.
                int length;
                if (longMode) {
                    length = 120 - s.toString().trim().length();
                } else {
                    length = 5000 - s.toString().trim().length();
                }
                textCounter.setText(String.valueOf(length));
                if (length < 0) {
                    textCounter.setTextColor(Color.RED);
                } else {
                    textCounter.setTextColor(getResources().getColor(R.color.general_text_color_666666));
                }
            }
        });

        toggleTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the mode, and the title panel is shown only while longMode is
                // false.
                longMode = !longMode;

                if (longMode) {
                    titlePanel.setVisibility(View.GONE);
                    toggleTypeButton.setText("发长文");
                    // Setting the remark text to itself fires afterTextChanged again, so
                    // textCounter is recomputed against the new mode's limit.
                    remarkInput.setText(remarkInput.getText());
                } else {
                    titlePanel.setVisibility(View.VISIBLE);
                    toggleTypeButton.setText("发短文");
                    remarkInput.setText(remarkInput.getText());
                }
            }
        });
        selectTeamButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping either selector clears the red warning color left by a failed post
                // check.
                selectTeamButton.setTextColor(Color.parseColor("#7b7a7a"));
                selectSportButton.setTextColor(Color.parseColor("#7b7a7a"));
                // The first tap fetches teams under the interactive tag, whose reply opens the
                // dialog; later taps build the dialog straight from teams.
                if (!teamsLoaded) {
                    showLoadingPopup("正在获取团队信息", false);
                    sendGetRequest("/team/getMyCreateAndJoinTeams", "cn.gartezo.app.TeamTopicEditActivity.getTeamsCanPost", null, false);

                } else {
                    String[] teamList = new String[teams.size()];
                    for (int i = 0; i < teams.size(); i++) {
                        teamList[i] = teams.get(i).nameZh;
                    }

                    final ListDialog dialog = new ListDialog(context);
                    dialog.setItems(teamList, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Position 0 is the "无" row that onData puts first, so choosing it
                            // clears both team and sport; any other row takes that team's id and
                            // sport id.
                            if (position == 0) {
                                teamId = "";
                                sportId = "";

                                selectTeamButton.setText("选择团队");
                            } else {
                                Team team = teams.get(position);
                                teamId = team.teamId;
                                sportId = "" + team.sportId;
                                selectTeamButton.setText("选择团队：" + team.nameZh);
                            }
                            // Any team choice resets the sport button text, since the sport now
                            // comes from the team or is cleared.
                            selectSportButton.setText("选择运动");
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }
            }
        });
        selectSportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTeamButton.setTextColor(Color.parseColor("#7b7a7a"));
                selectSportButton.setTextColor(Color.parseColor("#7b7a7a"));
                // Works like the team button: the first tap loads under the interactive tag, and
                // later taps show the popup from sports without a request.
                if (!sportsLoaded) {
                    showLoadingPopup("正在获取运动项目", false);
                    sendPostRequest("/sportsFOrder", "cn.gartezo.app.TeamTopicEditActivity.getSport", null, null, true);

                } else {
                    final SportChooserPopup popup = new SportChooserPopup(context, sports);

                    popup.show(contentView);
                    popup.setItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            popup.popup.dismiss();

                            Sport sport = (Sport) parent.getItemAtPosition(position);
                            // Choosing a sport clears teamId, so the post then carries only that
                            // sport.
                            teamId = "";
                            sportId = "" + sport.sportId;

                            selectTeamButton.setText("选择团队");
                            selectSportButton.setText("选择运动：" + sport.sportName);
                            popup.popup.dismiss();
                        }
                    });
                }
            }
        });

        // 未带团队或运动时，预先加载可选的团队和运动项目
        if (StringUtils.isEmpty(topic.teamId) || topic.sportId < 0) {
            // These requests use the silent tags, so their replies only fill teams and sports and
            // open no picker.
            sendGetRequest("/team/getMyCreateAndJoinTeams", "/team/getMyCreateAndJoinTeams", null, false);
            sendRequest("/sportsFOrder", null, null, 300);
        }
    }

    // 处理图片选择结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 11: {
                    if (data != null) {
                        // Each returned path becomes a new slot with a random UUID file name as
                        // its upload key, and every new slot is also queued in pendingPhotos.
                        ArrayList<String> selectedPhotos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                        if (selectedPhotos.size() > 0) {
                            int loc = photos.size();

                            for (int i = 0; i < selectedPhotos.size(); i++) {
                                PhotoSlot ph = new PhotoSlot();
                                ph.caption = selectedPhotos.get(i);
                                ph.count = 1;

                                AlbumPic albumPic = new AlbumPic();
                                albumPic.picName = UUID.randomUUID() + ".jpg";
                                ph.picture = albumPic;

                                // Inserting at loc - 1 + i keeps the list's last entry at the end:
                                // with 3 entries and 2 picks the slots go in at 2 and 3, and the
                                // old last entry ends up at index 4.
                                photos.add(loc - 1 + i, ph);

                                pendingPhotos.add(ph);
                            }
                        }
                        // The adapter is refreshed even when the returned list was empty.
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Backs the team dialog; after a reply with code 30001 and data, index 0 is a "无" entry with
     * an empty id, followed by the server's teams.
     */
    ArrayList<Team> teams = new ArrayList<>();
    /**
     * Set only by a teams reply with code 30001; until then each tap on the team button sends a
     * request.
     */
    boolean teamsLoaded = false;

    List<Sport> sports = new ArrayList<>();
    /**
     * Set after any sports reply, so later taps open the popup straight away, even when the list
     * came from Sport.loadSports().
     */
    boolean sportsLoaded = false;

    /**
     * For the sports tag a fresh POST is sent under the same silent tag, so its reply goes through
     * the "/sportsFOrder" branch of onData.
     */
    @Override
    public void onCacheLoaded(String requestUrl, boolean noNetwork) {
        switch (requestUrl) {
            case "/sportsFOrder":
                sendPostRequest("/sportsFOrder", "/sportsFOrder", null, null, true);
                break;
        }
    }

    // 1：单张图片上传完成；2：图片上传失败
    Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once the user has left the page (given up the edit), late upload results post
            // nothing.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    pendingPhotos.remove(msg.obj);
                    // The count leaves out the last entry of photos. Example: photos has 4 entries
                    // and 3 were pending; after the first finishes pendingPhotos holds 2, so the
                    // title reads 1/3.
                    int count = (photos.size() - 1) - pendingPhotos.size();
                    setTitleText("正在上传图片，已完成 " + count + "/" + (photos.size() - 1));

                    // Messages are handled one at a time on the main thread, so submitTopic is
                    // called only by the message that empties pendingPhotos.
                    if (pendingPhotos.size() == 0) {
                        // 等待图片都上传完成后再提交文章
                        submitTopic();
                        setTitleText("正在发布...");
                    }
                    break;
                }

                case 2: {
                    // Re-enabling the post button lets the user retry; only the slots still in
                    // pendingPhotos are uploaded again.
                    LoadingHelper.dismiss(loadingPopup);
                    ToastUtils.showLongToast("上传图片失败，请重试");
                    titleBar.setRightTextBtnEnabled(true);
                    break;
                }
            }
        }
    };

    /**
     * Builds the edit parameters from the current inputs and choices and sends them under the
     * "/team/topic/edit" tag. It is called with no pictures pending, either straight from the post
     * button or from uploadHandler after the last upload.
     */
    final void submitTopic() {
        Map<String, String> params = new HashMap<>();
        params.put("topicId", topic.topicId);
        params.put("teamId", teamId);

        // The title is added whenever its field has text, in either mode, while the content is
        // always sent.
        String title = topicTitleInput.getText().toString().trim();
        if (StringUtils.isNotEmpty(title)) {
            params.put("topicTitle", title);
        }
        String content = remarkInput.getText().toString().trim();
        params.put("topicContent", content);

        // teamId and sportId are sent as they stand, so with no team chosen the team id goes as an
        // empty string.
        params.put("sportId", sportId);

        // The last entry of photos is left out, so only uploaded pictures are joined into
        // picNames. The grid's list keeps it, so a post sent again after a failure still has it.
        List<PhotoSlot> uploaded = photos.subList(0, photos.size() - 1);
        // Example: two slots give their names joined with one comma between them and no trailing
        // comma; with none, picNames is left out.
        if (uploaded.size() > 0) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < uploaded.size(); i++) {
                PhotoSlot ph = uploaded.get(i);
                sb.append(ph.picture.picName);
                if (i < uploaded.size() - 1) {
                    sb.append(",");
                }
            }
            params.put("picNames", sb.toString());
            System.gc();
        }
        sendFallbackRequest("/team/topic/edit", "/team/topic/edit", params, null, false);
    }

    /**
     * Routes each reply by the tag it was sent with. The silent sports and teams tags only fill
     * lists, and the interactive ones also dismiss the loading popup and open a picker. The edit
     * tag finishes the page on code 30001.
     */
    @Override
    public void onData(String requestUrl, ApiResult ar, JSONArray data, Paging paging) throws JSONException {
        switch (requestUrl) {
            case "/sportsFOrder": {
                switch (ar.code) {
                    case 30001: {
                        // On code 30001 with an empty array the sports already loaded are kept;
                        // any other code replaces them with Sport.loadSports().
                        if (data != null && data.length() > 0) {
                            sports.clear();

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                sports.add(new Sport(item));
                            }
                        }
                        break;
                    }

                    default: {
                        sports.clear();
                        sports.addAll(Sport.loadSports());
                        break;
                    }
                }
                sportsLoaded = true;
                break;
            }
            case "cn.gartezo.app.TeamTopicEditActivity.getSport": {
                // The loading popup from the sport button is dismissed before the result is looked
                // at.
                LoadingHelper.dismiss(loadingPopup);
                switch (ar.code) {
                    case 30001: {
                        if (data != null && data.length() > 0) {
                            sports.clear();

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                sports.add(new Sport(item));
                            }
                        }

                        // The popup opens only for code 30001, even if the array was empty. On
                        // other codes the fallback list is loaded, but the user has to tap again
                        // to see it.
                        final SportChooserPopup popup = new SportChooserPopup(context, sports);
                        popup.show(contentView);
                        popup.setItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                popup.popup.dismiss();

                                Sport sport = (Sport) parent.getItemAtPosition(position);
                                teamId = "";
                                sportId = "" + sport.sportId;

                                selectTeamButton.setText("选择团队");
                                selectSportButton.setText("选择运动：" + sport.sportName);
                                popup.popup.dismiss();
                            }
                        });
                        break;
                    }

                    default: {
                        sports.clear();
                        sports.addAll(Sport.loadSports());
                        break;
                    }
                }
                sportsLoaded = true;
                break;
            }
            case "/team/getMyCreateAndJoinTeams": {
                switch (ar.code) {
                    case 30001: {
                        if (data != null && data.length() > 0) {
                            teams.clear();
                            // A "无" row with an empty id goes first, so the dialog can offer
                            // clearing the team at position 0.
                            Team selectNone = new Team();
                            selectNone.teamId = "";
                            selectNone.nameZh = "无";
                            teams.add(selectNone);
                            for (int i = 0; i < data.length(); i++) {
                                Team team = new Team(data.getJSONObject(i));
                                teams.add(team);
                            }
                        } else {
                            // With no teams returned, the team button is hidden and the sport
                            // button shown, which leaves a sport as the only choice.
                            selectTeamButton.setVisibility(View.GONE);
                            selectSportButton.setVisibility(View.VISIBLE);
                        }
                        teamsLoaded = true;
                        break;
                    }

                    // Other codes leave teamsLoaded false, so the next tap asks the server again.
                    default: {

                        break;
                    }
                }
                break;
            }
            case "cn.gartezo.app.TeamTopicEditActivity.getTeamsCanPost": {
                LoadingHelper.dismiss(loadingPopup);
                switch (ar.code) {
                    case 30001: {
                        if (data != null && data.length() > 0) {
                            teams.clear();
                            Team selectNone = new Team();
                            selectNone.teamId = "";
                            selectNone.nameZh = "无";
                            teams.add(selectNone);
                            for (int i = 0; i < data.length(); i++) {
                                Team team = new Team(data.getJSONObject(i));
                                teams.add(team);
                            }
                        } else {
                            selectTeamButton.setVisibility(View.GONE);
                            selectSportButton.setVisibility(View.VISIBLE);
                        }
                        teamsLoaded = true;

                        // The dialog opens right after loading and is built from teams as it now
                        // stands, which is an empty list if no reply with data has filled it.
                        String[] teamList = new String[teams.size()];
                        for (int i = 0; i < teams.size(); i++) {
                            teamList[i] = teams.get(i).nameZh;
                        }

                        final ListDialog dialog = new ListDialog(context);
                        dialog.setItems(teamList, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (position == 0) {
                                    teamId = "";
                                    sportId = "";

                                    selectTeamButton.setText("选择团队");
                                } else {
                                    Team team = teams.get(position);
                                    teamId = team.teamId;
                                    sportId = "" + team.sportId;
                                    selectTeamButton.setText("选择团队：" + team.nameZh);
                                }
                                selectSportButton.setText("选择运动");
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                        break;
                    }

                    default: {

                        break;
                    }
                }
                break;
            }
            case "/team/topic/edit": {
                // The post button and loading popup are restored for every reply code, so a
                // rejected edit can be posted again.
                titleBar.setRightTextBtnEnabled(true);
                LoadingHelper.dismiss(loadingPopup);
                switch (ar.code) {
                    case 30001: {
                        ToastUtils.showShortToast("发布成功");

                        // On code 30001 two refresh events are posted before the top activity is
                        // finished.
                        EventBus.getDefault().post(new DynamicStateRefreshEvent(""));

                        eventBus.post(new TopicListChangedEvent());

                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(ActivityStack.peek());
                        break;
                    }

                    // Code 20007 opens the login screen and 20010 shows the server's message; any
                    // other code leaves the page open with no notice.
                    case 20007: {
                        IntentFactory.openLogin(context);
                        break;
                    }
                    case 20010: {
                        ToastUtils.showShortToast(ar.message);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Any request that finds no network clears the loading popup and re-enables posting, whatever
     * its tag.
     */
    @Override
    public void onNoNetwork(String requestUrl) {
        LoadingHelper.dismiss(loadingPopup);
        titleBar.setRightTextBtnEnabled(true);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through confirmExit; the method returns false for every key and never calls
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
        }
        return false;
    }

    /**
     * Asks before leaving only when the remark has text or some picture is still pending; a title
     * alone, or pictures that are all uploaded, leave at once through ActivityStack on its top
     * activity.
     */
    final void confirmExit() {
        if (remarkInput.getText().toString().trim().length() > 0 || pendingPhotos.size() > 0) {
            NoticeDialog dialog = new NoticeDialog(context);
            dialog.setTitleText("提示");
            dialog.setMessage("确定放弃编辑？");
            dialog.setOkButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityStack.getInstance();
                    ActivityStack.finishActivity(ActivityStack.peek());
                }
            });
            dialog.setDefaultCancelButton();
            dialog.show();
        } else {
            ActivityStack.getInstance();
            ActivityStack.finishActivity(ActivityStack.peek());
        }
    }

    /**
     * Backs the grid adapter; its last entry is left out of both the upload progress count and
     * picNames.
     */
    ArrayList<PhotoSlot> photos = new ArrayList<>();
    /**
     * Slots still to upload. Entries are added in onActivityResult and removed when tapped or when
     * their upload finishes; the list is only changed on the main thread.
     */
    ArrayList<PhotoSlot> pendingPhotos = new ArrayList<>();
    PicGridAdapter adapter;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // shutdown does not interrupt an upload already running or drop queued ones. They run
            // to completion and still post their results to uploadHandler, which ignores them
            // once the page is finishing.
            if (uploadExecutor != null && !uploadExecutor.isShutdown()) {
                uploadExecutor.shutdown();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
