/*
 * Screen for writing and posting a scored remark with optional photos for the owner whose id
 * arrives in the launching intent. Labels for each star count start from built-in defaults and are
 * replaced once the score-description request answers. Photos picked through the photo picker go
 * into both the grid list and the pending list. On posting, each pending photo is compressed and
 * uploaded on a single worker thread. Per-photo messages reach a main-thread handler, which sends
 * the remark once the pending list is empty or restores the post button on failure.
 */
package cn.gartezo.app.module.remark;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.PhotoSlot;
import cn.gartezo.app.model.event.RemarkPostedEvent;
import cn.gartezo.app.model.event.DynamicStateRefreshEvent;
import cn.gartezo.app.common.ImageUtils;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.GridViewInScrollView;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.module.topic.PicGridAdapter;

import com.cloud.storage.sdk.client.UploadClient;
import com.cloud.storage.sdk.client.model.UploadOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.greenrobot.eventbus.EventBus;

public class RemarkEditActivity extends BaseActivity {

    /**
     * Grid that shows the photos list through the adapter; picture taps remove a photo and the add
     * tap opens the picker.
     */
    private GridViewInScrollView imageGrid;
    RatingBar ratingBar;
    EditText contentEdit;
    TextView leftCountText;
    PicGridAdapter imageAdapter;
    TextView scoreDescText;

    /**
     * Owner id from the launching intent, sent with both the score-description request and the
     * remark.
     */
    private String ownerId;
    /**
     * Labels indexed by whole star count, so index 0 is the label shown when nothing is rated.
     */
    List<String> scoreDescriptions = new ArrayList<String>();


    /**
     * Backing list of the image grid; new photos are inserted before its current last entry, so
     * that entry stays at the end.
     */
    ArrayList<PhotoSlot> photos = new ArrayList<PhotoSlot>();
    /**
     * Photos added but not yet uploaded; each upload success removes one, and an empty list means
     * the remark can be sent.
     */
    ArrayList<PhotoSlot> pendingPhotos = new ArrayList<>();


    /**
     * Created per post attempt with one thread, so photo uploads run one after another in
     * submission order.
     */
    ExecutorService uploadExecutor;
    /**
     * Built in onCreate without a looper argument, so it belongs to the main thread and all edits
     * of pendingPhotos from upload results happen there.
     */
    Handler uploadHandler;

    /**
     * Initial rating taken from the intent extra "score", 0 if absent.
     */
    private int score = 0;

    @Override
    public final String getPageName() {
        return "RemarkEditActivity";
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ownerId = intent.getStringExtra("ownerId");
        score = intent.getIntExtra("score", 0);

        setContentFromLayout(R.layout.remark_edit);

        scoreDescriptions.add("评分");
        scoreDescriptions.add("很差");
        scoreDescriptions.add("一般");
        scoreDescriptions.add("还行");
        scoreDescriptions.add("不错");
        scoreDescriptions.add("怒赞");

        titleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                handleBack();
            }
        });

        titleBar.setRightBtnText(R.string.post);
        titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View btn) {
                String content = contentEdit.getText().toString().trim();
                // A zero rating or trimmed content that is empty or longer than 5000 characters is
                // rejected before anything is uploaded.
                if (ratingBar.getRating() == 0) {
                    ToastUtils.showShortToast("请打分");
                } else if (StringUtils.isEmpty(content) || content.length() > 5000) {
                    ToastUtils.showShortToast("请输入 5000 字以内的点评");
                } else {
                    // The post button stays disabled until the result, a failure or a no-network
                    // callback re-enables it, so a second tap cannot start another upload round.
                    titleBar.setRightTextBtnEnabled(false);
                    showLoadingPopup("正在发布...", true);
                    if (pendingPhotos.size() > 0) {
                        if (pendingPhotos.size() > 0) {
                            final UploadClient uploadClient = MyApplication.getInstance().ossClient;
                            final UploadOptions options = new UploadOptions();
                            options.setContentType("image/jpg");
                            // A new pool is made per attempt; after a failure the old one has
                            // already been shut down.
                            uploadExecutor = Executors.newFixedThreadPool(1);
                            for (final PhotoSlot photo : pendingPhotos) {
                                uploadExecutor.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            System.out.println("===========upload:" + photo.picture.picName);
                                            // The photo's caption holds the local file path set in
                                            // onActivityResult, and the upload key is the random
                                            // picName.
                                            Bitmap bmp = ImageUtils.decodeSampledBitmap(photo.caption);

                                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                                            // Quality 100 JPEG of the sampled bitmap; the bytes go
                                            // to the "example-image" bucket under the photo's
                                            // picName.
                                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                            byte[] dataToUpload = os.toByteArray();
                                            com.cloud.storage.sdk.client.model.UploadRequest request = new com.cloud.storage.sdk.client.model.UploadRequest("example-image", photo.picture.picName, dataToUpload);
                                            request.options = options;
                                            uploadClient.upload(request);
                                            os.close();
                                            bmp.recycle();
                                            // Message 11 carries the photo itself so the handler
                                            // can remove that exact object from pendingPhotos.
                                            Message msg = uploadHandler.obtainMessage();
                                            msg.obj = photo;
                                            msg.what = 11;
                                            uploadHandler.sendMessage(msg);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Message msg = uploadHandler.obtainMessage();
                                            msg.what = 22;
                                            uploadHandler.sendMessage(msg);
                                            // shutdownNow cancels the uploads still queued, so one
                                            // failure ends the whole round and only one failure
                                            // message is sent by this task.
                                            uploadExecutor.shutdownNow();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // With nothing pending, the remark goes out at once, picture names from
                        // earlier uploaded photos included.
                        submitRemark();
                    }
                }
            }
        });

        ratingBar = (RatingBar) findViewById(R.id.rb_remark);
        contentEdit = (EditText) findViewById(R.id.et_remark_content);
        imageGrid = (GridViewInScrollView) findViewById(R.id.gv_images);
        leftCountText = (TextView) findViewById(R.id.tv_text_left);
        scoreDescText = (TextView) findViewById(R.id.tv_score_desc);


        // Updates the label live while the finger drags, before the rating listener reports the
        // final value.
        ratingBar.setOnTouchListener(new View.OnTouchListener() {
            int lastScore = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int i = (int) ratingBar.getRating();
                    if (lastScore != i) {
                        scoreDescText.setText(scoreDescriptions.get(i));
                        // The product is zero only when the old or new count is zero, so colours
                        // switch only when crossing to or from no rating; e.g. 0 to 2 turns to the
                        // highlight style, 2 to 3 only changes the text.
                        if ((lastScore * i) == 0) {
                            if (i == 0) {
                                scoreDescText.setTextColor(getResources().getColor(R.color.general_text_color_gray));
                                scoreDescText.setBackgroundResource(R.drawable.match_index_rating_desc_border_gray);
                            } else {
                                scoreDescText.setTextColor(getResources().getColor(R.color.theme_color));
                                scoreDescText.setBackgroundResource(R.drawable.match_index_rating_desc_border_highlight);
                            }
                        }

                    }
                    lastScore = i;
                }

                // Returning false leaves the touch to the rating bar itself, so dragging still
                // changes the rating.
                return false;
            }
        });


        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar1, float rating, boolean fromUser) {
                scoreDescText.setText(scoreDescriptions.get((int) rating));
                if ((int) rating == 0) {
                    scoreDescText.setTextColor(getResources().getColor(R.color.general_text_color_gray));
                    scoreDescText.setBackgroundResource(R.drawable.match_index_rating_desc_border_gray);
                } else {
                    scoreDescText.setTextColor(getResources().getColor(R.color.theme_color));
                    scoreDescText.setBackgroundResource(R.drawable.match_index_rating_desc_border_highlight);
                }

            }
        });
        // Setting the intent score triggers the change listener, so the matching label and colour
        // show from the start.
        ratingBar.setRating(score);

        imageAdapter = new PicGridAdapter(context, photos);
        imageAdapter.picListener = new PicGridAdapter.OnPicClickListener() {
            @Override
            public void onPicClick(PhotoSlot photo) {
                // Removing from both lists drops a photo whether or not it has been uploaded yet.
                photos.remove(photo);
                pendingPhotos.remove(photo);
                imageAdapter.notifyDataSetChanged();
            }
        };

        imageAdapter.addListener = new PicGridAdapter.OnAddClickListener() {
            @Override
            public void onAddClick() {
                if (photos.size() < 10) {
                    // The picker limit is what is left out of 10 grid entries; with 4 entries it
                    // allows 6 more, and request code 11 is matched in onActivityResult.
                    new me.iwf.photopicker.PhotoPicker.PhotoPickerBuilder()
                            .setPhotoCount(10 - photos.size())
                            .setShowCamera()
                            .setPreviewEnabled()
                            .start(RemarkEditActivity.this, 11);
                } else {
                    ToastUtils.showShortToast("最多可以添加9张照片");
                }

            }
        };

        imageGrid.setAdapter(imageAdapter);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts trimmed characters, the same measure the post check uses; 5003 characters
                // show -3 in red.
                int left = 5000 - s.toString().trim().length();
                leftCountText.setText(String.valueOf(left));
                if (left < 0) {
                    leftCountText.setTextColor(Color.RED);
                } else {
                    leftCountText.setTextColor(getResources().getColor(R.color.general_text_color_666666));
                }
            }
        });

        // 11: one photo uploaded, 22: upload failed
        uploadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case 11:
                        pendingPhotos.remove(msg.obj);
                        if (pendingPhotos.size() == 0) {
                            submitRemark();
                        }
                        break;
                    case 22:
                        LoadingHelper.dismiss(loadingPopup);
                        ToastUtils.showLongToast("上传图片失败，请重试");
                        titleBar.setRightTextBtnEnabled(true);
                        break;

                    default:
                        break;
                }
            }

        };


        Map<String, String> params = new HashMap<String, String>();
        params.put("ownerId", ownerId);
        // Asks for the score labels of this owner; the reply is handled in onData and its cached
        // copy in onCacheLoaded.
        sendRequest("/score/description", params, null, 3600);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 11:
                    if (intent != null) {
                        // Each selected path becomes a photo with count 1 and a random ".jpg"
                        // picName that serves both as its upload key and as its name in the posted
                        // remark.
                        ArrayList<String> selected = intent.getStringArrayListExtra("SELECTED_PHOTOS");
                        if (selected.size() > 0) {
                            int i = 0;
                            // Inserting at size minus one with a growing offset keeps the picks in
                            // order ahead of the last entry; with entries [A, X], picks p and q
                            // give [A, p, q, X].
                            int insertIndex = photos.size() - 1;
                            for (String path : selected) {
                                PhotoSlot photo = new PhotoSlot();
                                photo.caption = path;
                                photo.count = 1;
                                AlbumPic pic = new AlbumPic();
                                pic.picName = UUID.randomUUID() + ".jpg";
                                photo.picture = pic;
                                photos.add(insertIndex + i, photo);
                                pendingPhotos.add(photo);
                                i += 1;
                            }
                        }
                        imageAdapter.notifyDataSetChanged();
                    }
                    break;

                default:
                    break;
            }
        }
    }


    @Override
    public final void onCacheLoaded(String path, boolean didRefresh) {

        if ("/sportsFOrder".equals(path)) {
            sendPostRequest("/sportsFOrder", "/sportsFOrder", null, null, true);
        } else if ("/score/description".equals(path)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("ownerId", ownerId);
            sendFallbackRequest("/score/description", "/score/description", params, null, true);
        }
    }

    final void submitRemark() {
        // Builds the post parameters from the current rating as a whole number and the trimmed
        // content.
        Map<String, String> params = new HashMap<>();
        params.put("ownerId", ownerId);
        params.put("score", (int) ratingBar.getRating() + "");
        params.put("content", contentEdit.getText().toString().trim());

        List<PhotoSlot> outPhotos = new ArrayList<>();
        outPhotos.addAll(photos);
        // An entry at the end whose count is 3 is left out of the picture names; photos picked by
        // the user carry count 1.
        PhotoSlot last = outPhotos.get(outPhotos.size() - 1);
        if (last.count == 3) {
            System.out.println("-------------------remove");
            outPhotos.remove(outPhotos.size() - 1);
        }
        if (outPhotos.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // Joins picture names with commas and no trailing comma; picks named a.jpg and b.jpg
            // give "a.jpg,b.jpg".
            for (int i = 0; i < outPhotos.size(); i++) {
                sb.append(outPhotos.get(i).picture.picName);
                if (i < (outPhotos.size() - 1)) {
                    sb.append(",");
                }
            }
            params.put("picName", sb.toString());
            System.gc();
        }

        sendFallbackRequest("/match/commentscore/edit", "/match/commentscore/edit", params, null, false);
    }

    @Override
    public final void onData(String path, ApiResult result, JSONArray dataArray, Paging paging) throws JSONException {

        if ("/match/commentscore/edit".equals(path)) {
            // Any reply to the post re-enables the button and hides loading before the code is
            // checked, so every outcome leaves the screen usable.
            titleBar.setRightTextBtnEnabled(true);
            LoadingHelper.dismiss(loadingPopup);
            switch (result.code) {

                // 30001 means success: both events let other screens refresh, and the top activity
                // on the stack is finished.
                case 30001:
                    ToastUtils.showShortToast("点评成功");
                    EventBus.getDefault().post(new RemarkPostedEvent());
                    EventBus.getDefault().post(new DynamicStateRefreshEvent(""));
                    ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                    break;
                case 20007:
                    // 20007 opens the login screen; 20010 shows the server's own message.
                    IntentFactory.openLogin(context);
                    break;

                case 20010:
                    ToastUtils.showShortToast(result.message);
                    break;

                default:
                    break;
            }
        } else if ("/score/description".equals(path)) {

            switch (result.code) {
                case 30001:
                    // Rebuilds the labels from the first object, reading keys "0", "1" and so on
                    // up to its field count; an object with keys "0" to "5" gives six labels.
                    JSONObject data = dataArray.getJSONObject(0);
                    scoreDescriptions.clear();
                    for (int i = 0; i < data.length(); i++) {
                        scoreDescriptions.add(data.optString(String.valueOf(i)));
                    }
                    // Refreshes the label for the rating already set, since the change listener
                    // does not fire on new labels.
                    scoreDescText.setText(scoreDescriptions.get((int) ratingBar.getRating()));

                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onNoNetwork(String path) {

        // Without network the post attempt ends here, so loading is hidden and posting can be
        // retried.
        LoadingHelper.dismiss(loadingPopup);
        titleBar.setRightTextBtnEnabled(true);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key goes through the same discard check as the title bar's back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            handleBack();
        }
        return false;
    }


    final void handleBack() {

        // A confirmation shows only when trimmed text exists or some photo is still waiting for
        // upload; otherwise the screen closes straight away.
        if (contentEdit.getText().toString().trim().length() > 0 || pendingPhotos.size() > 0) {
            NoticeDialog dialog = new NoticeDialog(context);
            dialog.setTitleText("提示");
            dialog.setMessage("确定放弃编辑？");
            dialog.setOkButton(new View.OnClickListener() {

                @Override
                public void onClick(View btn) {

                    // Closes whatever activity is on top of the app's stack, which is this screen
                    // while the dialog is showing.
                    ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                }
            });

            dialog.setDefaultCancelButton();

            dialog.show();
        } else {
            ActivityStack.getInstance().finishActivity(ActivityStack.peek());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // shutdown blocks new submissions but lets uploads already queued run to completion.
            if (uploadExecutor != null && !uploadExecutor.isShutdown()) {
                uploadExecutor.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
