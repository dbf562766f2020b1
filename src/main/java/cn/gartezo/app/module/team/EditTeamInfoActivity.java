/*
 * Lets the user edit a team's logo, name, description, activity times and courts, keeping an
 * in-memory Team in step with each change and handing it back to the caller by broadcast. onCreate
 * reads the serialized team and a broadcast action from the launching intent and fills the views.
 * Name and description go through EditTextActivity with request codes 1 and 2, and the text comes
 * back in onActivityResult. A logo goes from the photo picker (code 11) to UCrop, then is uploaded
 * to cloud storage; the upload result reaches ActivityHandler, which sends the avatar API request,
 * and onData then replaces team.avatar. Each checkbox change sends an activity-time edit at once,
 * while leaving by the title-bar button or the back key runs finishWithResult, which broadcasts
 * the current team.
 */
package cn.gartezo.app.module.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.Paths;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.ImageUtils;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Team;

import com.cloud.storage.sdk.client.callback.UploadCallback;
import com.cloud.storage.sdk.client.model.UploadResult;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.yalantis.ucrop.UCrop;

import in.srain.cube.util.LocalDisplay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditTeamInfoActivity extends BaseActivity {
    private Team team;
    /**
     * Read from the "action" extra and used as the Intent action in finishWithResult, so the
     * launching screen must register a receiver for it to get the edited team back.
     */
    private String pendingAction;   // 返回时发送广播的action

    private SimpleDraweeView avatarView;
    private TextView teamNameView;
    private TextView descriptionView;
    private TextView coordinatesNumView;
    private CheckBox sundayCheckBox;
    private CheckBox saturdayCheckBox;
    private CheckBox otherCheckBox;

    /**
     * These mirror the three checkboxes so the listener can tell when all would be unchecked and
     * onData can rebuild team.activityTimes from them.
     */
    private boolean sundayChecked = false;
    private boolean saturdayChecked = false;
    private boolean otherChecked = false;

    private CustomTitleBar titleBar48;

    // 创建handler
    final ActivityHandler handler = new ActivityHandler(EditTeamInfoActivity.this);

    @Override
    public final String getPageName() {
        return "EditTeamInfoActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleBar48 = titleBar;
        // 初始化界面
        setContentFromLayout(R.layout.edit_team_info);
        titleBar48.setTitle(getString(R.string.edit_team_info));
        titleBar48.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                finishWithResult();
            }
        });

        // 取数据
        team = (Team) this.getIntent().getExtras().getSerializable("team");
        pendingAction = this.getIntent().getStringExtra("action");

        // 取控件
        avatarView = (SimpleDraweeView) findViewById(R.id.iv_team_avatar);
        teamNameView = (TextView) findViewById(R.id.tv_team_name);
        descriptionView = (TextView) findViewById(R.id.tv_team_description);
        coordinatesNumView = (TextView) findViewById(R.id.tv_team_coordinates_num);
        sundayCheckBox = (CheckBox) findViewById(R.id.cb_activity_time_sunday);
        saturdayCheckBox = (CheckBox) findViewById(R.id.cb_activity_time_saturday);
        otherCheckBox = (CheckBox) findViewById(R.id.cb_activity_time_other);

        // 显示基本数据
        avatarView.setImageURI(Uri.parse(ImageUrl.cropImage(team.avatar.imagesDomain, team.avatar.picName, LocalDisplay.dp2px(65), LocalDisplay.dp2px(65))));
        teamNameView.setText(team.nameZh);
        descriptionView.setText(team.description);

        // 初始化活动时间选择框
        for (int i = 0; i < team.activityTimes.size(); i++) {
            int activityTime = team.activityTimes.get(i);

            switch (activityTime) {
                case 0:
                    sundayCheckBox.setChecked(true);
                    sundayChecked = true;
                    break;
                case 1:
                    saturdayCheckBox.setChecked(true);
                    saturdayChecked = true;
                    break;
                case 2:
                    otherCheckBox.setChecked(true);
                    otherChecked = true;
                    break;
                default:
                    break;
            }
        }

        // 设置活动时间选择CheckBox监听器
        sundayCheckBox.setOnCheckedChangeListener(new ActivityTimeCheckListener());
        saturdayCheckBox.setOnCheckedChangeListener(new ActivityTimeCheckListener());
        otherCheckBox.setOnCheckedChangeListener(new ActivityTimeCheckListener());

        // 显示球场个数
        coordinatesNumView.setText((team.coordinates == null ? 0 : team.coordinates.size()) + " 个");
    }

    @Override
    public void onData(String action, ApiResult apiResult, JSONArray data, Paging paging) throws JSONException {
        // Dispatches on the request path given to sendFallbackRequest; both handled paths first
        // dismiss the loading popup opened before the request.
        switch (action) {
            // 编辑队伍活动时间
            case "/team/info/activityTime/edit":
                LoadingHelper.dismiss(loadingPopup);
                switch (apiResult.code) {
                    // Shows the server message and closes the activity returned by
                    // ActivityStack.peek() without broadcasting the team.
                    case 20010:
                        ToastUtils.showShortToast(apiResult.message);
                        // 调完接口后只关闭当前页面
                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(ActivityStack.peek());
                        break;
                    case 30001:
                        // 修改本地活动时间数据
                        List<Integer> newActivityTimes = new ArrayList<Integer>();
                        if (sundayChecked) {
                            newActivityTimes.add(0);
                        }
                        if (saturdayChecked) {
                            newActivityTimes.add(1);
                        }
                        if (otherChecked) {
                            newActivityTimes.add(2);
                        }
                        team.activityTimes = newActivityTimes;
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;

            // 编辑队伍头像
            case "/team/info/avatar/edit":
                LoadingHelper.dismiss(loadingPopup);
                switch (apiResult.code) {
                    case 20010:
                        ToastUtils.showShortToast(apiResult.message);
                        finishWithResult();
                        break;
                    case 30001:
                        ToastUtils.showShortToast("LOGO保存成功");
                        // 修改本地队伍头像数据
                        try {
                            // Takes the first element of the response data; the uploaded file name
                            // comes back under "teamAvatar" and is copied to "picName" before the
                            // AlbumPic is built. On any exception the error is printed and
                            // team.avatar keeps its old value.
                            JSONObject avatarObj = data.optJSONObject(0);
                            avatarObj.put("picName", avatarObj.optString("teamAvatar"));
                            team.avatar = new AlbumPic(avatarObj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            default:
                break;
        }
    }

    @Override
    public void onNoNetwork(String action) {
        LoadingHelper.dismiss(loadingPopup);
    }


    /**
     * 编辑队伍LOGO
     *
     * @param v
     */
    public void editTeamLogo(View v) {
        // Allows one photo, with camera and preview; the result returns to onActivityResult under
        // request code 11.
        me.iwf.photopicker.PhotoPicker.PhotoPickerBuilder intent = new me.iwf.photopicker.PhotoPicker.PhotoPickerBuilder().setPhotoCount(1).setShowCamera().setPreviewEnabled();
        intent.start(this, 11);
    }

    /**
     * 编辑队伍名称
     *
     * @param v
     */
    public void editTeamName(View v) {
        // edit_type 1 marks a name edit. EditTextActivity's result is read under "content" when
        // request code 1 returns.
        Bundle bundle = new Bundle();
        bundle.putString("id", team.teamId);
        bundle.putString("content", team.nameZh);
        bundle.putInt("edit_type", 1);
        Intent intent = new Intent(context, EditTextActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * 编辑队伍简介
     *
     * @param v
     */
    public void editTeamDescription(View v) {
        // edit_type 2 marks a description edit, handled under request code 2 with the same
        // "content" key.
        Bundle bundle = new Bundle();
        bundle.putString("id", team.teamId);
        bundle.putString("content", team.description);
        bundle.putInt("edit_type", 2);
        Intent intent = new Intent(context, EditTextActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 2);
    }

    /**
     * 团队球场
     *
     * @param v
     */
    public void editTeamCoordinates(View v) {
        // Passes the court editor the fetch, save and delete endpoints plus a broadcast action,
        // and that action is the one the receiver below listens on.
        Intent intent = new Intent(context, EditTeamOrUserCoordinatesActivity.class);
        intent.putExtra("action", "cn.gartezo.app.EditTeamInfoActivity.getTeamCoordinates");
        intent.putExtra("teamId", team.teamId);
        intent.putExtra("chooseMode", false);
        intent.putExtra("getCoordinateUrl", ImageUrl.appendQuery("/team/coordinates", "teamId", team.teamId));   // 获取球场数据的地址
        intent.putExtra("saveCoordinateUrl", "/team/info/coordinate/edit");
        intent.putExtra("deleteCoordinateUrl", "/team/info/coordinate/delete");
        startActivity(intent);

        // 注册广播
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the label is updated; team.coordinates itself is not changed. If "num" is
                // missing, the count falls back to the size of team.coordinates.
                if (intent.getBooleanExtra("success", false)) {
                    int num = intent.getIntExtra("num", team.coordinates.size());
                    coordinatesNumView.setText(num + " 个");
                }

                // The receiver unregisters itself after the first broadcast, whether it reported
                // success or not, so each call to this method registers a fresh one.
                unregisterReceiver(this);   // 只用一次就删
            }
        };
        IntentFilter filter = new IntentFilter("cn.gartezo.app.EditTeamInfoActivity.getTeamCoordinates");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A crop error comes back with resultCode RESULT_ERROR rather than RESULT_OK, so it has to
        // be caught before the RESULT_OK guard below, which would otherwise drop it silently.
        if (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR) {
            ToastUtils.showShortToast("出错啦~请重试");
            return;
        }
        // From here on only RESULT_OK results go on, so the inner resultCode switches always match
        // RESULT_OK.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            // 修改队伍名称
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        String newTeamName = data.getExtras().getString("content");
                        // 更新本地数据
                        team.nameZh = newTeamName;
                        teamNameView.setText(newTeamName);
                        break;
                }
                break;

            // 修改队伍简介
            case 2:
                switch (resultCode) {
                    case RESULT_OK:
                        String newDescription = data.getExtras().getString("content");
                        // 更新本地数据
                        team.description = newDescription;
                        descriptionView.setText(newDescription);
                        break;
                }
                break;

            // 修改队伍LOGO
            case 11:
                // Reads the picker's result key; an empty selection does nothing.
                ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                if (photos.size() > 0) {
                    String photoPath = photos.get(0);

                    // 裁剪图片
                    File crop = new File(Paths.temp + "tempTeamAvatar.jpg");
                    if (!crop.getParentFile().exists()) {
                        crop.getParentFile().mkdirs();
                    }

                    // Crops to a square, keeps JPEG at quality 100, caps the decoded bitmap at
                    // 2500 and the output at 1500 by 1500 pixels, then returns to this activity
                    // under UCrop.REQUEST_CROP.
                    UCrop.Options options = new UCrop.Options();
                    options.setMaxBitmapSize(2500);
                    options.setCompressionQuality(100);
                    options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                    UCrop.of(Uri.fromFile(new File(photoPath)), Uri.fromFile(crop))
                            .withAspectRatio(1, 1)
                            .withMaxResultSize(1500, 1500)
                            .withOptions(options)
                            .start(this);
                }
                break;

            // 处理裁剪图片
            case UCrop.REQUEST_CROP:
                Uri resultUri = UCrop.getOutput(data);
                try {
                    // 在界面上显示，用户可以看到效果
                    ResizeOptions resizeOptions = new ResizeOptions(LocalDisplay.dp2px(65), LocalDisplay.dp2px(65));
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(resultUri)
                            .setResizeOptions(resizeOptions)
                            .setAutoRotateEnabled(true)
                            .build();
                    PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                            .setOldController(avatarView.getController())
                            .setImageRequest(request)
                            .build();
                    avatarView.setController(controller);

                    // 上传图片完成之后才能把图片保存到队伍头像信息里面
                    final String imageKey = UUID.randomUUID() + "-" + DateUtils.format2(new Date(), "yyyy-MM-dd-HH-mm-ss") + ".jpg";
                    // Decodes the cropped file and re-encodes it as JPEG at quality 100 into
                    // memory; the whole byte array is sent in one upload request.
                    final Bitmap bitmap = ImageUtils.decodeUri(context, resultUri);
                    if (bitmap != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] bytes = baos.toByteArray();
                        com.cloud.storage.sdk.client.UploadClient ossClient = MyApplication.getInstance().ossClient;

                        com.cloud.storage.sdk.client.model.UploadOptions uploadOptions = new com.cloud.storage.sdk.client.model.UploadOptions();
                        uploadOptions.setContentType("image/jpg");

                        // The popup cannot be cancelled by the user; it closes on upload failure
                        // (message 1) or when the avatar edit response reaches onData.
                        showLoadingPopup("正在上传", false);
                        com.cloud.storage.sdk.client.model.UploadRequest uploadRequest = new com.cloud.storage.sdk.client.model.UploadRequest("gartezo-image", imageKey, bytes);
                        uploadRequest.options = uploadOptions;
                        // These callbacks do not touch views; they only post messages: what 0
                        // carries the storage key, and what 1 marks a failure. The bitmap is
                        // recycled after posting in both.
                        ossClient.asyncUpload(uploadRequest, new UploadCallback<com.cloud.storage.sdk.client.model.UploadRequest, UploadResult>() {
                            // 上传成功
                            @Override
                            public void onSuccess(com.cloud.storage.sdk.client.model.UploadRequest request, UploadResult result) {
                                Message message = new Message();
                                message.what = 0;
                                message.obj = imageKey;
                                handler.sendMessage(message);
                                bitmap.recycle();
                            }

                            // 上传失败
                            @Override
                            public void onFailure(com.cloud.storage.sdk.client.model.UploadRequest request, Exception exception) {
                                Message message = new Message();
                                message.what = 1;
                                handler.sendMessage(message);
                                bitmap.recycle();
                            }
                        });
                    } else {
                        ToastUtils.showShortToast("保存失败，请重试");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while previewing, decoding or starting the upload gives the same
                    // toast, followed by a request for garbage collection.
                    ToastUtils.showShortToast("保存失败，请重试");
                    System.gc();
                }
                break;

            // 图片裁剪错误
            case UCrop.RESULT_ERROR:
                ToastUtils.showShortToast("出错啦~请重试");
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through finishWithResult so the caller gets the edited team by
        // broadcast.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
        }
        return false;
    }

    /**
     * 使用广播返回
     */
    private void finishWithResult() {
        // The broadcast carries the whole serialized team under "team", including every change
        // made on this page.
        Intent intent = new Intent(pendingAction);
        Bundle bundle = new Bundle();
        bundle.putSerializable("team", team);
        intent.putExtras(bundle);
        sendBroadcast(intent);

        // 关闭当前页面
        ActivityStack.getInstance();
        // Closes whatever ActivityStack.peek() returns after the broadcast has been sent.
        ActivityStack.finishActivity(ActivityStack.peek());
    }

    /**
     * Handler处理消息
     */
    static final class ActivityHandler extends Handler {
        /**
         * A weak reference keeps pending messages from holding the activity; a message that
         * arrives after it has been collected is dropped at the null check below.
         */
        private WeakReference<EditTeamInfoActivity> activityRef;

        public ActivityHandler(EditTeamInfoActivity activity) {
            this.activityRef = new WeakReference<EditTeamInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final EditTeamInfoActivity activity = activityRef.get();
            if (activity == null) return;

            switch (msg.what) {
                case 0:
                    // 调用API更新队伍头像
                    Map<String, String> data = new HashMap<>();
                    data.put("teamId", activity.team.teamId);
                    data.put("teamAvatar", msg.obj.toString());
                    activity.sendFallbackRequest("/team/info/avatar/edit", "/team/info/avatar/edit", data, null, false);
                    break;
                case 1:
                    // 图片上传失败取消loading框
                    LoadingHelper.dismiss(activity.loadingPopup);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 团队活动时间选择监听器
     */
    private final class ActivityTimeCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Any box other than Sunday or Saturday is treated as the "other" box.
            int id = buttonView.getId();

            if (id == sundayCheckBox.getId()) {
                sundayChecked = isChecked;
            } else if (id == saturdayCheckBox.getId()) {
                saturdayChecked = isChecked;
            } else {
                otherChecked = isChecked;
            }

            // 至少要选择一项是有效的
            if (!sundayChecked && !saturdayChecked && !otherChecked) {
                buttonView.setChecked(true);
                ToastUtils.showShortToast(getString(R.string.choose_one_activity_time));

                // 恢复状态
                if (id == sundayCheckBox.getId()) {
                    sundayChecked = true;
                } else if (id == saturdayCheckBox.getId()) {
                    saturdayChecked = true;
                } else {
                    otherChecked = true;
                }
            } else {
                // 后台更新活动日期数据
                try {
                    // The payload maps "0", "1" and "2" to booleans, for example
                    // {"0":true,"1":false,"2":true}, and is sent as the string field
                    // activityTimes; team.activityTimes changes only when onData gets code 30001.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("0", sundayChecked);
                    jsonObject.put("1", saturdayChecked);
                    jsonObject.put("2", otherChecked);

                    Map<String, String> data = new HashMap<>();
                    data.put("teamId", team.teamId);
                    data.put("activityTimes", jsonObject.toString());
                    showLoadingPopup("正在保存", false);
                    sendFallbackRequest("/team/info/activityTime/edit", "/team/info/activityTime/edit",
                            data, null, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
