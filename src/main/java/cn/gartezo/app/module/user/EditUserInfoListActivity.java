/*
 * Lets the user edit their own profile: avatar, name, nickname, birthday, description, gender and
 * followed sports, working on the UserProfile passed in the starting Intent. Gender and birthday
 * go straight to the server through sendFallbackRequest. The avatar is picked, cropped square with
 * UCrop, uploaded to cloud storage, and only then is its file name sent to the server. Every
 * server reply arrives in onData, routed by request path, which updates the local user, and the
 * loading popup is shown and dismissed around each save. Profile and sport changes made elsewhere
 * come back as EventBus events, and leaving the screen broadcasts the updated user to the action
 * named by the caller.
 */
package cn.gartezo.app.module.user;

import android.app.Activity;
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
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ImageUtils;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.Paths;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.activity.SelectDateActivity;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.GridViewInScrollView;
import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Sport;
import cn.gartezo.app.model.UserProfile;
import cn.gartezo.app.model.event.UserProfileChangedEvent;
import cn.gartezo.app.model.event.FollowedSportsChangedEvent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import in.srain.cube.util.LocalDisplay;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInfoListActivity extends BaseActivity {

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UserProfileChangedEvent holder) {
        // Also reached after this screen's own avatar save posts a UserProfileChangedEvent, so the header is
        // rebound from the updated user.
        user = holder.user;

        //刷新界面
        bindUser(user);
    }

    /**
     * Replaces the followed sports with the new set by clearing and refilling user.followSports in
     * place rather than assigning a new list, then tells the grid adapter to redraw. The tip is
     * hidden even if the incoming list is empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FollowedSportsChangedEvent listHolder) {
        setFollowTipVisible(false);
        user.followSports.clear();
        user.followSports.addAll(listHolder.followedSports);

        sportAdapter.notifyDataSetChanged();
    }

    @Override
    public final String getPageName() {
        return "EditUserInfoListActivity";
    }

    /**
     * Lets code off the main thread drive the loading popup. The activity is held only weakly, so
     * a pending message does not keep a finished activity alive. If it has already been collected,
     * the message is dropped.
     */
    static final class UiHandler extends Handler {
        private WeakReference<EditUserInfoListActivity> activityRef;

        public UiHandler(EditUserInfoListActivity activity) {
            activityRef = new WeakReference<EditUserInfoListActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            EditUserInfoListActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // Message 1 shows the saving popup and message 2 dismisses it. Any other value
                    // is ignored.
                    case 1: {
                        activity.showLoadingPopup(activity.getString(R.string.saving), false);
                    }
                    break;
                    case 2: {
                        LoadingHelper.dismiss(activity.loadingPopup);
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Receives the uploaded avatar's file name from the upload callback and sends it to the server
     * on this handler's thread. The reply is handled by the "/user/editUserAvatar" branch of
     * onData.
     */
    static final class AvatarSaveHandler extends Handler {
        private WeakReference<EditUserInfoListActivity> activityRef;

        public AvatarSaveHandler(EditUserInfoListActivity activity) {
            activityRef = new WeakReference<EditUserInfoListActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            EditUserInfoListActivity activity = activityRef.get();
            if (activity != null) {
                Map<String, String> paramsMap = new HashMap<String, String>();
                // msg.obj must be set. Only onSuccess of the avatar upload sends to this handler,
                // and it always puts the generated file name there.
                paramsMap.put("avatar", msg.obj.toString());

                activity.sendFallbackRequest("/user/editUserAvatar", "/user/editUserAvatar",
                        paramsMap, null, false);
            }
        }
    }

    private CustomTitleBar titleBar60;

    private SimpleDraweeView avatarView;

    private TextView nameView, nickNameView;

    private TextView birthdayView;

    private TextView descriptionView;

    private CheckBox maleCheckBox, femaleCheckBox;

    private RelativeLayout followSportButton;

    private GridView followSportGrid;

    private TextView followSportTip;
    private RoundedImageView sportTypeTipImage;

    private FollowSportAdapter sportAdapter;

    /**
     * Both handlers are built with the no-argument Handler constructor while the activity is being
     * constructed, so they bind to that thread's Looper. Their messages therefore run where UI
     * calls are allowed.
     */
    final AvatarSaveHandler avatarHandler = new AvatarSaveHandler(this);

    final UiHandler uiHandler = new UiHandler(this);

    private EventBus eventBus;

    /**
     * Starts as an empty placeholder and is replaced in onCreate by the profile's own list, which
     * the adapter shares.
     */
    private List<Sport> followSports = new ArrayList<Sport>();

    private UserProfile user;

    /**
     * Broadcast action supplied by the caller. finishWithResult sends the final user to it, so the
     * caller must pass it in the "action" extra.
     */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        // Registration here is paired with the unregister in onDestroy. The two @Subscribe methods
        // receive events only between those calls.
        eventBus.register(this);

        titleBar60 = titleBar;
        setContentFromLayout(R.layout.edit_user_info_list);
        titleBar60.setTitle("编辑个人信息");
        titleBar60.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public final void onLeftImageBtnClicked() {
                finishWithResult();
            }
        }
        );


        // The "user" extra is required. The next lines read its followSports and bindUser reads
        // its fields, so a missing extra fails on the first access.
        user = (UserProfile) getIntent().getSerializableExtra("user");
        action = getIntent().getStringExtra("action");

        avatarView = (SimpleDraweeView) findViewById(R.id.iv_avatar);

        nameView = (TextView) findViewById(R.id.tv_name);
        nickNameView = (TextView) findViewById(R.id.tv_nick_name);

        birthdayView = (TextView) findViewById(R.id.tv_birthday);

        descriptionView = (TextView) findViewById(R.id.tv_description);

        maleCheckBox = (CheckBox) findViewById(R.id.cb_male);
        femaleCheckBox = (CheckBox) findViewById(R.id.cb_female);

        followSportButton = (RelativeLayout) findViewById(R.id.rl_btn_follow_sport);

        followSportGrid = (GridViewInScrollView) findViewById(R.id.gv_follow_sports);

        followSportTip = (TextView) findViewById(R.id.tv_follow_sport_tip);
        sportTypeTipImage = (RoundedImageView) findViewById(R.id.riv_sport_type_tip);

        // The adapter receives this same list object. Later changes made in place to the profile's
        // list appear in the grid after notifyDataSetChanged.
        followSports = user.followSports;

        sportAdapter = new FollowSportAdapter(context, followSports);
        followSportGrid.setAdapter(sportAdapter);

        // bindUser runs before the gender listeners are attached below. Setting the initial check
        // state therefore does not send a gender request.
        bindUser(user);

        followSportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = new Intent(context, FollowSportActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("user", user);
                startActivity(intent);
            }
        });

        // Each box gets its own listener instance, but both share the same logic in
        // GenderCheckedListener.
        maleCheckBox.setOnCheckedChangeListener(new GenderCheckedListener());
        femaleCheckBox.setOnCheckedChangeListener(new GenderCheckedListener());
    }

    /**
     * Keeps the two boxes mutually exclusive and saves only on the box that became checked. For
     * example, tapping male on sets female off, which calls this listener again for female with
     * isChecked false. That call sets male on (no change) and female off (no change) and sends
     * nothing, so one tap yields one request with gender 0. Gender 1 means female.
     */
    private final class GenderCheckedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int gender = 0;
            if (buttonView.getId() == maleCheckBox.getId()) {
                maleCheckBox.setChecked(isChecked);
                femaleCheckBox.setChecked(!isChecked);
            } else {
                maleCheckBox.setChecked(!isChecked);
                femaleCheckBox.setChecked(isChecked);
                gender = 1;
            }

            // Only the box that became checked sends a request. Unchecking alone, including the
            // echo from the other box, never saves.
            if (isChecked) {
                EditUserInfoListActivity.this.showLoadingPopup(getString(R.string.saving), false);

                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("gender", String.valueOf(gender));

                EditUserInfoListActivity.this.sendFallbackRequest("/user/editUserGender", "/user/editUserGender",
                        paramsMap, null, false);
            }
        }

    }

    public void editAvatar(View view) {
        // Request code 11 is what onActivityResult uses to recognise the picker's result and start
        // the crop.
        new me.iwf.photopicker.PhotoPicker.PhotoPickerBuilder().setPhotoCount(1).setShowCamera().setPreviewEnabled().start(this, 11);
    }

    public void editName(View view) {
        Intent intent = new Intent(context, EditUserInfoTextActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("type", 3);
        startActivity(intent);
    }

    public void editNickName(View view) {
        Intent intent = new Intent(context, EditUserInfoTextActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("type", 1);
        startActivity(intent);
    }

    public void editBirthday(View view) {
        // A random suffix makes the action unique to this call, so the receiver below reacts only
        // to the date screen it started itself.
        String BIRTHDAY_ACTION = "cn.gartezo.app.EditUserInfoListActivity.selectDate." + UUID.randomUUID();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                boolean success = intent.getBooleanExtra("success", false);
                if (success) {
                    Date date = (Date) intent.getExtras().getSerializable("date");

                    // The popup is shown through uiHandler message 1, and the
                    // "/user/editUserBirthday" branch of onData dismisses it.
                    uiHandler.sendEmptyMessage(1);

                    Map<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("birthday", DateUtils.format2(date, "yyyy-MM-dd"));

                    EditUserInfoListActivity.this.sendFallbackRequest("/user/editUserBirthday", "/user/editUserBirthday",
                            paramsMap, null, false);
                }

                // The receiver removes itself after its first broadcast, whether or not a date was
                // chosen. A second birthday edit registers a fresh receiver.
                unregisterReceiver(this);
            }
        };

        Intent intent = new Intent(context, SelectDateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", 1);
        intent.putExtra("action", BIRTHDAY_ACTION);
        intent.putExtra("title", "设置生日");
        // Passing the current time as end_date gives the date picker an upper bound of now.
        intent.putExtra("end_date", new Date());

        if (user.birthday != null) {
            intent.putExtra("date", user.birthday);
        }
        // Registered before the date screen starts, so a result broadcast cannot arrive before
        // anything is listening.
        registerReceiver(receiver, new IntentFilter(BIRTHDAY_ACTION));
        startActivity(intent);
    }

    public void editDescription(View view) {
        Intent intent = new Intent(context, EditUserInfoTextActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("type", 2);
        startActivity(intent);
    }

    /**
     * Copies the profile's fields into the views. It runs once in onCreate and again on each
     * UserProfileChangedEvent.
     */
    private void bindUser(UserProfile userProfile) {
        // The avatar URL is requested at the 65dp display size converted to pixels for both width
        // and height.
        avatarView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(userProfile.avatarUrl,
                LocalDisplay
                        .dp2px(65f),
                LocalDisplay.dp2px(65f), 100)));

        nameView.setText(userProfile.userName);
        nickNameView.setText(userProfile.nickName);

        // A null birthday leaves whatever text the view already shows.
        if (userProfile.birthday != null) {
            birthdayView.setText(DateUtils.format2(userProfile.birthday, "yyyy年MM月dd日"));
        }
        descriptionView.setText(userProfile.description);

        // Gender values other than 0 and 1 leave both boxes unchanged.
        switch (userProfile.gender) {
            case 0: {
                maleCheckBox.setChecked(true);
                femaleCheckBox.setChecked(false);
            }
            break;
            case 1: {
                maleCheckBox.setChecked(false);
                femaleCheckBox.setChecked(true);
            }
            break;
            default:
                break;
        }

        // Reads the field followSports, the list given to the adapter in onCreate, not
        // userProfile.followSports.
        if (followSports.size() == 0) {
            setFollowTipVisible(true);
        } else {
            setFollowTipVisible(false);
        }
    }

    @Override
    public final void onData(final String url, ApiResult result, JSONArray dataArray, Paging paging) throws JSONException {
        switch (url) {
            case "/user/editUserAvatar": {
                LoadingHelper.dismiss(loadingPopup);

                switch (result.code) {
                    case 30001: {
                        ToastUtils.showShortToast("头像保存成功");

                        try {
                            // optJSONObject returns null when index 0 is missing or not an object.
                            // The put then throws, the catch only prints the trace, and user stays
                            // unchanged.
                            JSONObject dataObject = dataArray.optJSONObject(0);
                            // The value under "avatar" is copied to "picName" before AlbumPic is
                            // built from the same object.
                            dataObject.put("picName", dataObject.optString("avatar"));

                            user.avatar = new AlbumPic(dataObject);
                            user.avatarUrl = dataObject.optString("avatarUrl");
                            EventBus.getDefault().post(new UserProfileChangedEvent(user));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                    // Shows the server's message and leaves the screen through finishWithResult,
                    // which still broadcasts the current user. The case then falls into the empty
                    // default.
                    case 20010: {
                        ToastUtils.showShortToast(result.message);
                        finishWithResult();
                    }
                    default:
                        break;
                }

            }
            break;

            case "/user/editUserGender": {
                LoadingHelper.dismiss(loadingPopup);

                switch (result.code) {
                    case 30001: {
                        ToastUtils.showShortToast("性别修改成功");
                        // The local gender is taken from the server's reply, not from the box that
                        // was tapped.
                        int gender = dataArray.getJSONObject(0).optInt("gender");
                        user.gender = gender;
                    }
                    break;
                    case 20007: {
                        ToastUtils.showShortToast(result.message);
                        // Code 20007 shows the server's message and opens the login screen. The
                        // screen stays open.
                        IntentFactory.openLogin(this.context);
                    }
                    break;
                    default: {
                        ToastUtils.showShortToast(result.message);
                    }
                    break;
                }

            }
            break;

            case "/user/editUserBirthday": {
                LoadingHelper.dismiss(loadingPopup);

                switch (result.code) {
                    case 30001: {
                        ToastUtils.showShortToast("生日修改成功");

                        // A missing "birthday" field reads as 0L, and that value is still
                        // converted, shown and stored.
                        Date date = DateUtils.toDate(Long.valueOf(dataArray.getJSONObject(0).optLong("birthday", 0L)));

                        birthdayView.setText(DateUtils.format2(date, "yyyy年MM月dd日"));

                        user.birthday = date;


                    }
                    break;
                    case 20007: {
                        ToastUtils.showShortToast(result.message);
                        IntentFactory.openLogin(this.context);
                    }
                    break;
                    default: {
                        ToastUtils.showShortToast(result.message);
                    }
                    break;
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public final void onNoNetwork(String url) {
        LoadingHelper.dismiss(loadingPopup);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results and crop errors are handled. Cancelling the picker or the crop does nothing.
        if (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR) {
            ToastUtils.showShortToast("出错啦~请重试");
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The photo picker's result. Only the first selected path is used, and the crop
                // writes into a fixed temporary file.
                case 11: {
                    if (data != null) {
                        ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                        // An empty selection does nothing. If the extra is absent,
                        // getStringArrayListExtra returns null and size() throws.
                        if (photos.size() > 0) {
                            String imageUri = photos.get(0);

                            // The same file name is reused on every crop, so each crop overwrites
                            // the last one. Parent directories are created first because the crop
                            // output needs them.
                            File tempFile = new File(Paths.temp + "tempAvatar.jpg");
                            if (!tempFile.getParentFile().exists()) {
                                tempFile.getParentFile().mkdirs();
                            }

                            Uri sourceUri = Uri.fromFile(new File(imageUri));
                            Uri destinationUri = Uri.fromFile(tempFile);

                            UCrop.Options options = new UCrop.Options();
                            options.setMaxBitmapSize(2500);
                            options.setCompressionQuality(100);
                            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);

                            // Forces a square crop capped at 1500 by 1500 pixels, saved as JPEG at
                            // quality 100. The crop result returns to this method under case 69.
                            UCrop.of(sourceUri, destinationUri)
                                    .withAspectRatio(1, 1)
                                    .withMaxResultSize(1500, 1500)
                                    .withOptions(options)
                                    .start(this);
                        }
                    }
                }
                break;
                // Shows the cropped file at once in the avatar view, resized to 65dp, then uploads
                // it. The server is told only after the upload succeeds.
                case 69: {
                    final Uri resultUri = UCrop.getOutput(data);
                    try {
                        ImageRequest request = ImageRequestBuilder
                                .newBuilderWithSource(resultUri)
                                .setResizeOptions(new ResizeOptions(LocalDisplay.dp2px(65f), LocalDisplay.dp2px(65f)))
                                .setAutoRotateEnabled(true)
                                .build();
                        // The old controller is handed over so Fresco can reuse it when switching
                        // the avatar view to the local file.
                        PipelineDraweeController controller = (PipelineDraweeController)
                                Fresco.newDraweeControllerBuilder()
                                        .setOldController(avatarView.getController())
                                        .setImageRequest(request)
                                        .build();
                        avatarView.setController(controller);

                        // The name is a random UUID, a dash, the current time as
                        // yyyy-MM-dd-HH-mm-ss, and ".jpg", so each upload gets a new object name.
                        final String fileName = UUID.randomUUID() + "-" + DateUtils.format2(new Date(), "yyyy-MM-dd-HH-mm-ss") + ".jpg";

                        // null when the file cannot be opened or decoded: the save fails
                        final Bitmap bitmap = ImageUtils.decodeUri(context, resultUri);

                        if (bitmap != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // The decoded bitmap is encoded again as JPEG at quality 100 into
                            // memory, and those bytes are what gets uploaded.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] imageData = baos.toByteArray();
                            com.cloud.storage.sdk.client.UploadClient client = MyApplication.getInstance().ossClient;

                            com.cloud.storage.sdk.client.model.UploadOptions options = new com.cloud.storage.sdk.client.model.UploadOptions();
                            options.setContentType("image/jpg");
                            uiHandler.sendEmptyMessage(1);
                            // Uploads the bytes to the "demoapp-image" bucket under the generated
                            // file name, using the client held by MyApplication.
                            com.cloud.storage.sdk.client.model.UploadRequest uploadRequest = new com.cloud.storage.sdk.client.model.UploadRequest("demoapp-image", fileName, imageData);
                            uploadRequest.options = options;


                            // The callbacks touch the UI only through the two handlers. onFailure()
                            // dismisses the popup; onSuccess() passes the file name on so the server
                            // records it. Both recycle the bitmap, so it must not be used after
                            // either one runs.
                            client.asyncUpload(uploadRequest, new com.cloud.storage.sdk.client.callback.UploadCallback<com.cloud.storage.sdk.client.model.UploadRequest, com.cloud.storage.sdk.client.model.UploadResult>() {
                                @Override
                                public final void onFailure(com.cloud.storage.sdk.client.model.UploadRequest request, Exception exception) {

                                    // Message 2 dismisses the popup that message 1 opened before
                                    // the upload.
                                    Message message = uiHandler.obtainMessage();
                                    message.what = 2;
                                    uiHandler.sendMessage(message);

                                    bitmap.recycle();
                                }

                                @Override
                                public final void onSuccess(com.cloud.storage.sdk.client.model.UploadRequest request, com.cloud.storage.sdk.client.model.UploadResult result) {

                                    // Passes only the file name to AvatarSaveHandler, which makes
                                    // the "/user/editUserAvatar" request.
                                    Message message = avatarHandler.obtainMessage();
                                    message.obj = fileName;
                                    avatarHandler.sendMessage(message);

                                    bitmap.recycle();
                                }

                            });
                        } else {
                            ToastUtils.showShortToast("保存失败，请重试");
                        }

                    } catch (Exception e) {
                        // Any exception in preview, decode or upload setup ends here with a
                        // failure toast. The popup is opened only just before the upload starts,
                        // so a throw before that point leaves nothing to dismiss.
                        e.printStackTrace();
                        ToastUtils.showShortToast("保存失败，请重试");
                        System.gc();
                    }
                }
                break;
                case UCrop.RESULT_ERROR: {
                    ToastUtils.showShortToast("出错啦~请重试");
                }
                break;
                default:
                    break;
            }
        }
    }

    private void setFollowTipVisible(boolean visible) {
        if (visible) {
            sportTypeTipImage.setVisibility(View.VISIBLE);
            followSportTip.setVisibility(View.VISIBLE);
        } else {
            sportTypeTipImage.setVisibility(View.GONE);
            followSportTip.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
        }
        return false;
    }

    /**
     * Broadcasts success and the current user to the caller's action, then finishes the activity
     * on top of ActivityStack. Both the title bar's back button and the hardware back key end up
     * here.
     */
    private void finishWithResult() {
        Intent intent = new Intent(action);
        intent.putExtra("success", true);
        intent.putExtra("user", user);
        this.sendBroadcast(intent);

        ActivityStack.getInstance();
        ActivityStack.finishActivity(ActivityStack.peek());
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no event is delivered to a destroyed activity.
        eventBus.unregister(this);

        super.onDestroy();
    }
}
