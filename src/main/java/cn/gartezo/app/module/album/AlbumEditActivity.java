/*
 * Lets the user create an album or add to one: a description of up to 120 characters, up to nine
 * photos, and either a team or a sport. The post button checks the inputs and sends
 * "/team/album/edit". On success, onData queues each photo not yet sent on a one-thread executor
 * that uploads it to cloud storage. Each upload reports to uploadHandler on the main thread, which
 * registers the picture with "/team/album/addPic". When none remain, it sends
 * "/team/album/afterAddAlbumPic", posts a refresh event and closes the screen. Team and sport
 * lists come from the server, with the key each request was sent under deciding how onData handles
 * it.
 */
package cn.gartezo.app.module.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ImageUtils;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.ListDialog;
import cn.gartezo.app.common.view.SportChooserPopup;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.PhotoSlot;
import cn.gartezo.app.model.Sport;
import cn.gartezo.app.model.Team;
import cn.gartezo.app.model.event.DynamicStateRefreshEvent;

import com.cloud.storage.sdk.client.UploadClient;
import com.cloud.storage.sdk.client.model.UploadOptions;

import me.iwf.photopicker.PhotoPicker;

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
 * Every send call passes a key as its second argument, and onData and onNoNetwork switch on that
 * key. One endpoint is therefore sent under two keys when a background preload and a
 * user-triggered fetch need different handling.
 */
public class AlbumEditActivity extends BaseActivity {

    EditText descriptionEdit;
    TextView wordCountView;
    private GridView photoGrid;
    private LinearLayout teamPanel;
    TextView selectTeamBtn;
    TextView selectSportBtn;

    //properties for select team
    boolean teamsLoaded = false;
    /**
     * Entry 0 is the "无" entry that onData adds before the server's teams, so dialog positions map
     * straight onto this list and position 0 means no team.
     */
    ArrayList<Team> teams = new ArrayList<Team>();

    //properties for select sport
    boolean sportsLoaded = false;
    /**
     * Filled from "/sportsFOrder", or from Sport.loadSports() when that request returns an error
     * code; sportsLoaded is set either way, so later clicks open the chooser instead of fetching
     * again.
     */
    List<Sport> sports = new ArrayList<Sport>();

    AlbumPicsAdapter photoAdapter;
    /**
     * Data source of the grid; the code counts photos.size() - 1 as the chosen photos and inserts
     * new ones before the last entry, so the last entry is never an uploadable photo.
     */
    ArrayList<PhotoSlot> photos = new ArrayList<PhotoSlot>();
    /**
     * Photos chosen but not yet uploaded; the upload handler removes each one as it succeeds, so
     * after a failure another post re-uploads only the ones still left here.
     */
    ArrayList<PhotoSlot> pendingPhotos = new ArrayList<PhotoSlot>();
    /**
     * Total picture count sent to afterAddAlbumPic; set when the edit request succeeds, so it
     * includes pictures uploaded in earlier attempts.
     */
    private int picCount = 0; //照片数量
    /**
     * Object names in upload completion order; the first nine are joined into the picNames header.
     */
    private ArrayList<String> uploadedNames = new ArrayList<String>(); //上传成功的图片名称
    /**
     * Comes from the intent and is replaced by the server's album id once the edit request
     * succeeds, so a retry after a failed upload edits that album instead of sending no id.
     */
    String albumId;
    /**
     * A team choice sets both teamId and that team's sportId, while a sport choice clears teamId,
     * so a team and a bare sport are never both selected.
     */
    String teamId = "";
    String sportId = "";
    private Album album;

    public AlbumEditActivity() {
    }

    @Override
    public String getPageName() {
        return "AlbumEditActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // These extras replace the empty defaults of the fields; the team panel and the preload
        // below depend on whether they are set.
        albumId = intent.getStringExtra("albumId");
        teamId = intent.getStringExtra("teamId");
        sportId = intent.getStringExtra("sportId");

        //设置布局
        setContentFromLayout(R.layout.album_edit);

        //设置标题栏右侧按钮文本
        titleBar.setRightBtnText(R.string.post);
        // Posting runs in order: validate, send the album edit, then upload photos only after the
        // server answers in onData.
        titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View v) {
                hideKeyboard(v);

                //check inputs
                boolean valid = true;

                // Trimmed before measuring, so surrounding spaces do not count; 1 to 120
                // characters are accepted.
                String description = descriptionEdit.getText().toString().trim();
                if (StringUtils.isEmpty(description) || 120 - description.length() < 0) {
                    valid = false;
                    ToastUtils.showShortToast("请输入 120 字以内的描述");
                }

                // Fails only when nothing is pending and the grid holds just its last, non-photo
                // entry.
                if (valid && pendingPhotos.size() == 0 && photos.size() - 1 == 0) {
                    valid = false;
                    ToastUtils.showShortToast("请选择照片以上传");
                }

                // A sportId of "-1" counts as no sport. The red highlight set below is reset to
                // grey by a click on either select button.
                if (valid && (StringUtils.isEmpty(teamId) && (StringUtils.isEmpty(sportId) || "-1".equals(sportId)))) {
                    valid = false;
                    ToastUtils.showShortToast("请选择团队或运动项目");
                    selectTeamBtn.setTextColor(0xFFFF0000);
                    selectSportBtn.setTextColor(0xFFFF0000);
                }

                //Ready to upload
                if (valid) {
                    // Stays disabled for the whole upload; only the error codes, no-network and
                    // upload-failure paths enable it again.
                    titleBar.setRightTextBtnEnabled(false);

                    showLoadingPopup("正在上传...", true);

                    String s = descriptionEdit.getText().toString().trim();
                    Map<String, String> headers = new HashMap<String, String>();
                    if (StringUtils.isNotEmpty(albumId)) {
                        headers.put("albumId", albumId);
                    }
                    // The same trimmed description is sent as both album name and album
                    // description.
                    headers.put("albumName", s);
                    headers.put("albumDesc", s);
                    headers.put("teamId", teamId);
                    headers.put("sportId", sportId);
                    sendFallbackRequest("/team/album/edit", "/team/album/edit", headers, null, false);

                }
            }
        });

        descriptionEdit = (EditText) this.findViewById(R.id.et_description);
        photoGrid = (GridView) this.findViewById(R.id.gv_images);
        teamPanel = (LinearLayout) findViewById(R.id.ll_select_team_panel);
        selectTeamBtn = (TextView) findViewById(R.id.tv_btn_select_team);
        selectSportBtn = (TextView) findViewById(R.id.tv_btn_select_sport);
        wordCountView = (TextView) findViewById(R.id.tv_text_left);

        // The team and sport choosers are hidden only when the intent supplied both ids; otherwise
        // the user must pick one.
        if (StringUtils.isNotEmpty(teamId) && StringUtils.isNotEmpty(sportId)) {
            teamPanel.setVisibility(View.GONE);
        } else {
            teamPanel.setVisibility(View.VISIBLE);
        }

        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the characters left: a trimmed text of 125 characters gives 120 - 125 =
                // -5, drawn in red, matching the limit the post button enforces.
                int length = 120 - s.toString().trim().length();
                wordCountView.setText(String.valueOf(length));
                if (length < 0) {
                    wordCountView.setTextColor(0xffff0000);
                } else {
                    wordCountView.setTextColor(getResources().getColor(R.color.general_text_color_666666));
                }
            }
        });

        photoAdapter = new AlbumPicsAdapter(context, photos);
        photoAdapter.deleteListener = new AlbumPicsAdapter.OnDeleteListener() {
            @Override
            public void onDelete(PhotoSlot photo) {
                // Removing from pendingPhotos too keeps a photo deleted before posting from being
                // uploaded.
                photos.remove(photo);
                pendingPhotos.remove(photo);
                photoAdapter.notifyDataSetChanged();
            }
        };

        photoAdapter.addListener = new AlbumPicsAdapter.OnAddClickListener() {
            @Override
            public void onAddClick() {
                // The limit is ten grid entries including the last one, so at most nine photos;
                // with three photos (four entries) the picker allows 10 - 4 = 6 more.
                if (photos.size() < 10) {
                    final PhotoPicker.PhotoPickerBuilder builder = new PhotoPicker.PhotoPickerBuilder().setPhotoCount(10 - photos.size()).setShowCamera().setPreviewEnabled();
                    builder.start(AlbumEditActivity.this, 11);
                } else {
                    ToastUtils.showShortToast("最多可以添加9张照片");
                }
            }
        };

        photoGrid.setAdapter(photoAdapter);

        selectTeamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTeamBtn.setTextColor(Color.parseColor("#7b7a7a"));
                selectSportBtn.setTextColor(Color.parseColor("#7b7a7a"));
                // The first click fetches under a separate key whose onData branch dismisses the
                // loading popup and then opens this same dialog.
                if (!teamsLoaded) {
                    showLoadingPopup("正在获取团队信息", false);
                    sendGetRequest("/team/getMyCreateAndJoinTeams", "cn.gartezo.app.AlbumEditActivity.getTeamsCanPost", null, false);
                } else {
                    String[] items = new String[teams.size()];
                    for (int i = 0; i < teams.size(); i++) {
                        items[i] = teams.get(i).nameZh;
                    }
                    final ListDialog dialog = new ListDialog(context);
                    dialog.setItems(items, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Position 0 is the "无" entry, which clears both team and sport.
                            if (position == 0) {
                                teamId = "";
                                sportId = "";
                                selectTeamBtn.setText("选择团队");
                            } else {
                                Team team = teams.get(position);
                                teamId = team.teamId;
                                // Copying the team's sport fills sportId, so the post check passes
                                // with a team alone.
                                sportId = team.sportId + "";
                                selectTeamBtn.setText("选择团队：" + team.nameZh);
                            }
                            selectSportBtn.setText("选择运动");
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }
            }
        });

        selectSportBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectTeamBtn.setTextColor(Color.parseColor("#7b7a7a"));
                selectSportBtn.setTextColor(Color.parseColor("#7b7a7a"));
                // As with teams, an unloaded list is fetched under its own key, and that response
                // opens the chooser.
                if (!sportsLoaded) {
                    showLoadingPopup("正在获取运动项目", false);
                    sendPostRequest("/sportsFOrder", "cn.gartezo.app.AlbumEditActivity.getSport", null, null, true);
                } else {
                    final SportChooserPopup chooser = new SportChooserPopup(context, sports);
                    chooser.show(contentView);
                    chooser.setItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            chooser.popup.dismiss();
                            Sport sport = (Sport) parent.getItemAtPosition(position);
                            // Choosing a sport drops any team choice, which resets the team button
                            // label.
                            teamId = "";
                            sportId = sport.sportId + "";
                            selectTeamBtn.setText("选择团队");
                            selectSportBtn.setText("选择运动：" + sport.sportName);
                            chooser.popup.dismiss();
                        }
                    });
                }

            }
        });

        // An existing album only shows the loading view; a new album opens the picker at once with
        // request code 11, and cancelling it with no photos closes the screen in onActivityResult.
        if (StringUtils.isNotEmpty(albumId)) {
            showLoading();
        } else {
            PhotoPicker.PhotoPickerBuilder builder = new PhotoPicker.PhotoPickerBuilder().setPhotoCount(10 - photos.size()).setShowCamera().setPreviewEnabled();
            builder.start(this, 11);
        }

        // 获取可选的团队和运动项目
        if (StringUtils.isEmpty(teamId) || StringUtils.isEmpty(sportId)) {
            sendGetRequest("/team/getMyCreateAndJoinTeams", "/team/getMyCreateAndJoinTeams", null, false);
            // onCacheLoaded answers this request for "/sportsFOrder" by sending the network POST
            // under the same key.
            sendRequest("/sportsFOrder", null, null, 300);
        }
    }

    @Override
    public void onCacheLoaded(String path, boolean isEmpty) {
        // Only the sports list reacts to a cache load, by asking the network for the current list.
        switch (path) {
            case "/sportsFOrder":
                sendPostRequest("/sportsFOrder", "/sportsFOrder", null, null, true);
                break;
        }
    }

    @Override
    public void onData(String path, ApiResult result, JSONArray array, Paging paging) throws JSONException {
        switch (path) {
            case "/team/album/edit":
                switch (result.code) {
                    case 30001:
                        // The edited or created album is read from the first array element, and
                        // its id is kept for retries and for the picture calls.
                        album = new Album(array.getJSONObject(0));
                        albumId = album.id;
                        // Example: two photos uploaded in a failed attempt and three still pending
                        // give picCount 5.
                        picCount = uploadedNames.size() + pendingPhotos.size(); //初始化
                        if (pendingPhotos.size() > 0) {
                            final UploadClient client = MyApplication.getInstance().ossClient;
                            final UploadOptions options = new UploadOptions();
                            options.setContentType("image/jpg");
                            // A single thread uploads the pending photos one at a time in list
                            // order. The loop below finishes on the main thread before
                            // uploadHandler can remove anything from pendingPhotos, since the
                            // handler runs on that same thread.
                            uploadExecutor = Executors.newFixedThreadPool(1);
                            for (final PhotoSlot photo : pendingPhotos) {
                                uploadExecutor.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Log.d("albumapp", "..................now upload:" + photo.picture.picName);
                                            // caption holds the local file path set in
                                            // onActivityResult; the image is decoded, recompressed
                                            // as JPEG at quality 100 and uploaded under the
                                            // photo's generated picName.
                                            Bitmap uploadBitmap = ImageUtils.decodeSampledBitmap(photo.caption);
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                            byte[] bytes = baos.toByteArray();
                                            com.cloud.storage.sdk.client.model.UploadRequest request = new com.cloud.storage.sdk.client.model.UploadRequest("gartezo-image", photo.picture.picName, bytes);
                                            request.options = options;
                                            client.upload(request);
                                            baos.close();
                                            uploadBitmap.recycle();
                                            Message m = new Message();
                                            m.obj = photo;
                                            m.what = 1;
                                            uploadHandler.sendMessage(m);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // shutdownNow cancels the uploads still queued, so one
                                            // failure stops the batch; the photos left stay in
                                            // pendingPhotos for the next post.
                                            uploadExecutor.shutdownNow();
                                            //uploadFailed
                                            Message m = new Message();
                                            m.what = 2;
                                            uploadHandler.sendMessage(m);
                                        }

                                    }
                                });
                            }
                        }
                        break;
                    // Asks the user to log in and restores the post button, leaving the entered
                    // data in place.
                    case 20007:
                        ToastUtils.showShortToast(result.message);
                        IntentFactory.openLogin(context);
                        LoadingHelper.dismiss(loadingPopup);
                        titleBar.setRightTextBtnEnabled(true);
                        break;
                    // Shows the server message, then falls through to default to restore the UI.
                    case 20010:
                        ToastUtils.showShortToast(result.message);
                    default:
                        LoadingHelper.dismiss(loadingPopup);
                        titleBar.setRightTextBtnEnabled(true);
                        break;
                }
                break;
            case "/team/album/afterAddAlbumPic":
                break;
            case "/team/getMyCreateAndJoinTeams":
                switch (result.code) {
                    case 30001:
                        // Rebuilds the list with the "无" entry first, so a repeated response does
                        // not duplicate teams.
                        if (array != null && array.length() > 0) {
                            // 填充可选团队列表
                            teams.clear();
                            Team noneTeam = new Team();
                            noneTeam.teamId = "";
                            noneTeam.nameZh = "无";
                            teams.add(noneTeam);
                            for (int i = 0; i < array.length(); i++) {
                                Team team = new Team(array.getJSONObject(i));
                                teams.add(team);
                            }
                        } else {
                            // With no teams to pick, only the sport chooser is offered.
                            selectTeamBtn.setVisibility(View.GONE);
                            selectSportBtn.setVisibility(View.VISIBLE);
                        }
                        // Set only on code 30001; any other code leaves it false, so the next
                        // click on the team button fetches again.
                        teamsLoaded = true;
                        break;
                }
                break;
            // Same filling as the preload branch, followed by the team dialog, because the user is
            // waiting on this response.
            case "cn.gartezo.app.AlbumEditActivity.getTeamsCanPost":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        if (array != null && array.length() > 0) {
                            // 填充可选团队列表
                            teams.clear();
                            Team noneTeam = new Team();
                            noneTeam.teamId = "";
                            noneTeam.nameZh = "无";
                            teams.add(noneTeam);
                            for (int i = 0; i < array.length(); i++) {
                                Team team = new Team(array.getJSONObject(i));
                                teams.add(team);
                            }

                        } else {
                            selectTeamBtn.setVisibility(View.GONE);
                            selectSportBtn.setVisibility(View.VISIBLE);
                        }
                        teamsLoaded = true;
                        String[] items = new String[teams.size()];
                        for (int i = 0; i < teams.size(); i++) {
                            items[i] = teams.get(i).nameZh;
                        }
                        final ListDialog dialog = new ListDialog(context);
                        dialog.setItems(items, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (position == 0) {
                                    teamId = "";
                                    sportId = "";
                                    selectTeamBtn.setText("选择团队");
                                } else {
                                    Team team = teams.get(position);
                                    teamId = team.teamId;
                                    sportId = team.sportId + "";
                                    selectTeamBtn.setText("选择团队：" + team.nameZh);
                                }
                                selectSportBtn.setText("选择运动");
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                        break;
                }
                break;
            case "/sportsFOrder":
                switch (result.code) {
                    case 30001:
                        // An empty array leaves the previous list unchanged.
                        if (array != null && array.length() > 0) {
                            sports.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                Sport sport = new Sport(object);
                                sports.add(sport);
                            }
                        }
                        break;
                    default:
                        // Any non-success code replaces the list with Sport.loadSports().
                        sports.clear();
                        sports.addAll(Sport.loadSports());
                        break;
                }
                sportsLoaded = true;
                break;
            // Same list filling as the preload branch, then the sport chooser opens for the
            // waiting user.
            case "cn.gartezo.app.AlbumEditActivity.getSport":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        if (array != null && array.length() > 0) {
                            sports.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                Sport sport = new Sport(object);
                                sports.add(sport);
                            }
                        }
                        final SportChooserPopup chooser = new SportChooserPopup(context, sports);
                        chooser.show(contentView);
                        chooser.setItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                chooser.popup.dismiss();
                                Sport sport = (Sport) parent.getItemAtPosition(position);
                                teamId = "";
                                sportId = sport.sportId + "";
                                // Choosing a sport here also clears the team, shown as "无".
                                selectTeamBtn.setText("选择团队：无");
                                selectSportBtn.setText("选择运动：" + sport.sportName);
                                chooser.popup.dismiss();
                            }
                        });
                        break;
                    default:
                        sports.clear();
                        sports.addAll(Sport.loadSports());
                        break;
                }
                sportsLoaded = true;
                break;
        }

    }

    @Override
    public void onNoNetwork(String path) {
        // Only requests with a visible spinner react to no network; background preloads are
        // ignored.
        switch (path) {
            case "/team/album/edit":
                LoadingHelper.dismiss(loadingPopup);
                titleBar.setRightTextBtnEnabled(true);
                break;
            case "cn.gartezo.app.AlbumEditActivity.getTeamsCanPost":
                LoadingHelper.dismiss(loadingPopup);
                break;
            case "cn.gartezo.app.AlbumEditActivity.getSport":
                LoadingHelper.dismiss(loadingPopup);
                break;
        }

    }


    /**
     * Created on the first successful edit response; onActivityResult never touches it, and
     * onDestroy shuts it down.
     */
    ExecutorService uploadExecutor;
    /**
     * Built on the main thread during activity construction, so upload results from the executor
     * thread are handled on the main thread, where the lists and views can be changed. what 1
     * carries the uploaded PhotoSlot; what 2 reports a failure.
     */
    Handler uploadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://success
                    PhotoSlot photo = (PhotoSlot) msg.obj;
                    uploadedNames.add(photo.picture.picName);
                    pendingPhotos.remove(photo);
                    // Example: three photos chosen (four entries) with one uploaded leaves two
                    // pending, giving 4 - 1 - 2 = 1 and the title "1/3".
                    int progress = photos.size() - 1 - pendingPhotos.size();
                    setTitleText("正在上传图片，已完成 " + progress + "/" + (photos.size() - 1));

                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("teamId", album.teamId);
                    headers.put("matchId", album.matchId);
                    headers.put("activityId", album.activityId);
                    headers.put("albumId", album.id);
                    headers.put("picName", photo.picture.picName);
                    // Each picture is registered with the album as soon as its upload finishes,
                    // separately from the final summary call.
                    sendFallbackRequest("/team/album/addPic", "/team/album/addPic", headers, null, false);

                    // The summary is sent once, when the last pending photo succeeds.
                    if (pendingPhotos.size() == 0) {
                        setTitleText("正在发布...");
                        //上传完成后将picCount和图片名称传回服务器
                        Map<String, String> headers1 = new HashMap<String, String>();
                        headers1.put("albumId", album.id);
                        headers1.put("teamId", album.teamId);
                        headers1.put("matchId", album.matchId);
                        headers1.put("activityId", album.activityId);
                        headers1.put("picCount", String.valueOf(picCount));

                        StringBuilder builder = new StringBuilder();
                        // At most nine names are sent; e.g. names a and b build "a,b," before the
                        // trailing comma is removed.
                        for (int i = 0; i < (uploadedNames.size() > 9 ? 9 : uploadedNames.size()); i++) {
                            builder.append(uploadedNames.get(i));
                            builder.append(",");
                        }
                        // Reached only right after a success added a name, so the builder is never
                        // empty here.
                        builder.deleteCharAt(builder.length() - 1);
                        headers1.put("picNames", builder.toString());
                        sendFallbackRequest("/team/album/afterAddAlbumPic", "/team/album/afterAddAlbumPic", headers1, null, false);

                        LoadingHelper.dismiss(loadingPopup);
                        EventBus.getDefault().post(new DynamicStateRefreshEvent(""));
                        //finish
                        ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
                    }
                    break;
                case 2://failed
                    // The post button comes back, so the user can retry with the remaining
                    // pendingPhotos.
                    LoadingHelper.dismiss(loadingPopup);
                    ToastUtils.showLongToast("上传图片失败，请重试");
                    titleBar.setRightTextBtnEnabled(true);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are sorted by resultCode first; only request code 11, the photo picker, is
        // handled on success.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 11:
                        if (data != null) {
                            ArrayList<String> paths = data.getStringArrayListExtra("SELECTED_PHOTOS");
                            if (paths.size() > 0) {
                                //更新图片列表数据源
                                int size = photos.size();
                                for (int i = 0; i < paths.size(); i++) {
                                    PhotoSlot photo = new PhotoSlot();
                                    photo.caption = paths.get(i);
                                    photo.count = 1;
                                    AlbumPic pic = new AlbumPic();
                                    // A random UUID gives each photo a unique object name, which
                                    // is also the name registered with the album.
                                    pic.picName = UUID.randomUUID() + ".jpg";
                                    photo.picture = pic;
                                    // Inserts in selection order just before the last entry: with
                                    // [p1, p2, last] and two new paths, they go to indexes 2 and
                                    // 3.
                                    photos.add(size - 1 + i, photo);
                                    pendingPhotos.add(photo);
                                }
                            }
                            photoAdapter.notifyDataSetChanged();
                        }
                        break;
                }
                break;
            case RESULT_CANCELED:
                // Cancelling the picker when no photo was ever chosen closes the screen, which
                // happens when a new album's automatic picker is dismissed.
                if (pendingPhotos.size() == 0 && photos.size() - 1 == 0) {
                    ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // shutdown stops new uploads from being accepted, but tasks already submitted may
            // still run and post to uploadHandler.
            if (uploadExecutor != null && !uploadExecutor.isShutdown()) {
                uploadExecutor.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
