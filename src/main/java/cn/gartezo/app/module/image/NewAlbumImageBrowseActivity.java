/*
 * Shows a swipeable full-screen pager of album photos, built from a serialized Photo list and a
 * start index passed in the launching intent, with top and bottom bars that describe the photo on
 * screen. onCreate reads the extras, builds the pager and wires the buttons. Every page change,
 * login event and failed praise goes through showImageAt, which redraws the bars and rebinds their
 * click targets for the photo at currentIndex. Praise, reward and delete send requests whose
 * replies arrive in onData or onNoNetwork, keyed by the same path string. State shared with those
 * callbacks is kept in currentPicName and pendingDeletePic. A description edit or a delete
 * relaunches the activity with the updated list rather than refreshing the pager in place.
 */
package cn.gartezo.app.module.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivityNoTitleBar;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.CommentDraft;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Photo;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.model.event.PicDeletedEvent;
import cn.gartezo.app.model.event.PraiseChangedEvent;
import cn.gartezo.app.model.event.PicDescChangedEvent;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.service.DownloadImageService;
import cn.gartezo.app.common.view.MultiTouchViewPager;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.module.reward.RewardActivity;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAlbumImageBrowseActivity extends BaseActivityNoTitleBar {
    private MyApplication app;
    private EventBus eventBus;

    /**
     * Photos from the launching intent. imageUrls holds the url of each, in the same order, so one
     * pager position indexes both lists.
     */
    private ArrayList<Photo> images = new ArrayList<>();
    private ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * Set once from images.size() in onCreate and read only for the "n/total" label. It is not
     * updated when images shrinks, because a successful delete relaunches the screen instead.
     */
    private int imageCount;
    /**
     * Position of the page on screen, kept in step with the pager by onPageSelected. The
     * bottom-bar buttons and the menu entries read images.get(currentIndex) at click time rather
     * than holding on to a photo.
     */
    private int currentIndex = 0;
    /**
     * Photo chosen in the delete dialog, held until the deletePic reply so onData removes that
     * exact object even if the page changed in the meantime.
     */
    private Photo pendingDeletePic;
    private PhotoPagerAdapter adapter = null;
    private MultiTouchViewPager imagePager = null;
    private TextView indexText;

    private RelativeLayout topBar;
    private LinearLayout bottomBar;
    /**
     * True while both bars are shown. It is flipped each time a tap starts the matching animator.
     */
    private boolean barsVisible = true;
    /**
     * Both sets are built lazily on the first tap that needs them and are reused after that.
     */
    private AnimatorSet showBarsAnimator;
    private AnimatorSet hideBarsAnimator;

    private ImageButton backButton;
    private TextView albumNameText;
    private TextView creatorText;

    private ImageButton functionButton;
    private ImageBrowserMenu menu;

    private ImageView praiseIcon;
    private LinearLayout praiseButton;
    private TextView praiseCountText;
    private LinearLayout rewardButton;
    private LinearLayout commentButton;
    private TextView commentCountText;
    private LinearLayout praiseCommentDetailButton;
    private TextView praiseStateText;
    private TextView commentStateText;
    private AnimationSet praiseAnimation;
    /**
     * picName of the photo whose praise was last toggled. Praise replies and revertPraise find the
     * photo by this name, because currentIndex may have moved by the time the reply arrives.
     */
    private String currentPicName;

    private TextView descText;

    /**
     * Copies the new description onto the first photo whose picName matches. It then relaunches
     * this screen with the edited list at the same index and finishes the activity that
     * ActivityStack reports on top, so the pager is rebuilt instead of patched. An event that
     * matches no photo changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PicDescChangedEvent event) {
        for (Photo photo : images) {
            if (photo.picName.equals(event.picName)) {
                photo.picDesc = event.picDesc;

                Intent i = new Intent(context, NewAlbumImageBrowseActivity.class);
                i.putExtra("extra_images", images);
                i.putExtra("extra_index", currentIndex);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
                // Stops at the first match, so a later photo with the same picName keeps its old
                // description.
                break;
            }
        }
    }

    /**
     * Any LoginSucceededEvent redraws the bars for currentIndex from images. The event's contents are not
     * read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginSucceededEvent event) {
        showImageAt(currentIndex);
    }

    @Override
    public final String getPageName() {
        return "NewAlbumImageBrowseActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = MyApplication.getInstance();
        eventBus = EventBus.getDefault();
        // Registered here and unregistered in onDestroy. Both onEvent methods run on the main
        // thread because of ThreadMode.MAIN, so they can touch views directly.
        eventBus.register(this);
        setContentView(R.layout.new_activity_image_browse);

        imagePager = (MultiTouchViewPager) findViewById(R.id.image_vp);
        indexText = (TextView) findViewById(R.id.tv_current_index);
        topBar = (RelativeLayout) findViewById(R.id.rl_top_bar);
        bottomBar = (LinearLayout) findViewById(R.id.ll_bottom_bar);
        backButton = (ImageButton) findViewById(R.id.ibtn_back);
        functionButton = (ImageButton) findViewById(R.id.ibtn_function);
        descText = (TextView) findViewById(R.id.tv_desc);
        albumNameText = (TextView) findViewById(R.id.tv_album_name);
        creatorText = (TextView) findViewById(R.id.tv_creator);
        praiseButton = (LinearLayout) findViewById(R.id.ll_btn_praise);
        praiseIcon = (ImageView) findViewById(R.id.iv_praise);
        praiseCountText = (TextView) findViewById(R.id.tv_praise_count);
        rewardButton = (LinearLayout) findViewById(R.id.ll_btn_reward);
        commentButton = (LinearLayout) findViewById(R.id.ll_btn_comment);
        commentCountText = (TextView) findViewById(R.id.tv_comment_count);
        praiseStateText = (TextView) findViewById(R.id.tv_praise_state);
        commentStateText = (TextView) findViewById(R.id.tv_comment_state);
        praiseCommentDetailButton = (LinearLayout) findViewById(R.id.ll_btn_praise_comment_detail);

        // Deferred with post, so the menu is built on a later pass of the main thread's queue
        // after onCreate returns. Until that runs, menu is null.
        functionButton.post(new Runnable() {
            @Override
            public void run() {
                menu = new ImageBrowserMenu(context);
                menu.anchorView = functionButton;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes whatever activity ActivityStack reports on top, not through finish() on
                // this instance.
                ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
            }
        });
        // Praise feedback: the icon fades from 0.2 to full alpha while it shrinks from twice its
        // size to normal about its centre. The whole effect runs for 500 ms on a bounce curve and
        // is built once, then restarted on each praise.
        AlphaAnimation goodAlphaAnim = new AlphaAnimation(0.2f, 1f);
        goodAlphaAnim.setInterpolator(new AccelerateInterpolator());

        ScaleAnimation goodScaleAnim = new ScaleAnimation(2f, 1f, 2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The true argument makes the set's BounceInterpolator drive both child animations.
        praiseAnimation = new AnimationSet(true);
        praiseAnimation.setInterpolator(new BounceInterpolator());
        praiseAnimation.addAnimation(goodAlphaAnim);
        praiseAnimation.addAnimation(goodScaleAnim);
        praiseAnimation.setDuration(500);

        Intent intent = getIntent();
        // The pager, the bars and every bottom-bar listener are set up only when the list extra is
        // present. Without it only the back button works.
        if (intent.hasExtra("extra_images")) {
            images = (ArrayList<Photo>) intent.getSerializableExtra("extra_images");
            for (Photo photo : images) {
                imageUrls.add(photo.url);
            }
            imageCount = images.size();
            // Defaults to 0. setCurrentItem and showImageAt below must use this same index so that
            // the bars match the visible page.
            currentIndex = intent.getIntExtra("extra_index", 0);
            adapter = new PhotoPagerAdapter(imageUrls);
            imagePager.setAdapter(adapter);
            imagePager.setCurrentItem(currentIndex);
            // The page-change listener is attached only after this call, so the first page's bars
            // have to be drawn here.
            showImageAt(currentIndex);

            imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // currentIndex is updated before the redraw because showImageAt's handlers and
                    // the button listeners read it.
                    currentIndex = position;
                    showImageAt(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Each tap on a photo toggles the bars. Slide distances come from the bar heights read
            // when each animator is first built: a 120 px bottom bar, for example, slides from 0
            // to 120 and back. Later height changes are not picked up, because the sets are
            // reused.
            adapter.tapListener = new PhotoPagerAdapter.PhotoTapCallback() {
                @Override
                public void onTap() {
                    if (barsVisible) {
                        if (hideBarsAnimator == null) {
                            ObjectAnimator bottomBarMoveDown = ObjectAnimator.ofFloat(bottomBar, "translationY", 0, bottomBar.getHeight());
                            ObjectAnimator bottomBarFadeOut = ObjectAnimator.ofFloat(bottomBar, "alpha", 1.0f, 0f);
                            ObjectAnimator topBarMoveUp = ObjectAnimator.ofFloat(topBar, "translationY", 0, -topBar.getHeight());
                            ObjectAnimator topBarFadeOut = ObjectAnimator.ofFloat(topBar, "alpha", 1.0f, 0f);
                            hideBarsAnimator = new AnimatorSet();
                            hideBarsAnimator.playTogether(bottomBarMoveDown, bottomBarFadeOut, topBarMoveUp, topBarFadeOut);
                            hideBarsAnimator.setDuration(100);
                            hideBarsAnimator.setInterpolator(new AccelerateInterpolator());
                        }
                        hideBarsAnimator.start();
                    } else {
                        if (showBarsAnimator == null) {
                            ObjectAnimator bottomBarMoveDown = ObjectAnimator.ofFloat(bottomBar, "translationY", bottomBar.getHeight(), 0);
                            ObjectAnimator bottomBarFadeOut = ObjectAnimator.ofFloat(bottomBar, "alpha", 0f, 1.0f);
                            ObjectAnimator topBarMoveUp = ObjectAnimator.ofFloat(topBar, "translationY", -topBar.getHeight(), 0);
                            ObjectAnimator topBarFadeOut = ObjectAnimator.ofFloat(topBar, "alpha", 0f, 1.0f);
                            showBarsAnimator = new AnimatorSet();
                            showBarsAnimator.playTogether(bottomBarMoveDown, bottomBarFadeOut, topBarMoveUp, topBarFadeOut);
                            showBarsAnimator.setDuration(100);
                            showBarsAnimator.setInterpolator(new AccelerateInterpolator());
                        }
                        showBarsAnimator.start();
                    }
                    // Flipped as soon as an animation starts, so a second tap during the 100 ms
                    // run starts the opposite set.
                    barsVisible = !barsVisible;
                }
            };

            praiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count, icon and label change before the request is sent. onData and
                    // onNoNetwork restore them when the request does not succeed.
                    if (app.loggedIn) {
                        final Photo photo = images.get(currentIndex);
                        // Remembered so that the reply handlers can still find this photo after
                        // the user swipes away.
                        currentPicName = photo.picName;
                        Map<String, String> params = new HashMap<>();
                        // The same params go with both praise and cancel; only the path differs.
                        params.put("ownerId", photo.picName);
                        params.put("ownerType", "23");
                        if (photo.praised) {
                            photo.praised = false;
                            // Example: a praised photo with a count of 5 becomes unpraised with 4
                            // at once. If the cancel fails, revertPraise(true) restores it to
                            // praised with 5.
                            photo.praiseCount--;
                            praiseCountText.setText(photo.praiseCount + "");
                            praiseIcon.setImageResource(R.drawable.ic_image_browser_praise);
                            praiseStateText.setText(R.string.praise);
                            // The path is both the request and the key that onData and onNoNetwork
                            // switch on.
                            requestWithParams("/cancelPraise", "/cancelPraise", params, null);
                        } else {
                            photo.praised = true;
                            photo.praiseCount++;
                            praiseCountText.setText(photo.praiseCount + "");
                            praiseIcon.setImageResource(R.drawable.ic_image_browser_praise_highlight);
                            praiseStateText.setText("已赞");
                            praiseIcon.startAnimation(praiseAnimation);
                            requestWithParams("/praise", "/praise", params, null);
                        }
                    } else {
                        IntentFactory.openLogin(context);
                    }
                }
            });
            rewardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (app.loggedIn) {
                        // The loading popup is dismissed in the /reward branches of onData and
                        // onNoNetwork.
                        showPopup("正在获取数据", false);
                        requestData("/reward", "/reward");
                    } else {
                        IntentFactory.openLogin(context);
                    }
                }
            });
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (app.loggedIn) {
                        final Photo photo = images.get(currentIndex);
                        final CommentDraft draft = new CommentDraft(photo.picName, 23, "", "");
                        // Opens the comment editor with a fresh draft keyed by the picName of the
                        // photo on screen.
                        IntentFactory.openCommentEdit(context, draft);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
                    } else {
                        IntentFactory.openLogin(context);
                    }
                }
            });

            // Opens the praise and comment details for the photo on screen without a login check,
            // unlike praise, reward and comment.
            praiseCommentDetailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Photo photo = images.get(currentIndex);
                    Intent i = new Intent(context, PicPraiseAndCommentDetailActivity.class);
                    i.putExtra("picName", photo.picName);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            });
        }
    }

    /**
     * Redraws both bars for images[index] and rebinds the album, creator and function-button
     * listeners to that photo, replacing the handlers from the previous call. Example: index 2 of
     * 5 photos shows "3/5". The description line is hidden when StringUtils.isNotEmpty rejects
     * picDesc.
     */
    private void showImageAt(int index) {
        indexText.setText(index + 1 + "/" + imageCount);
        final Photo photo = images.get(index);
        if (StringUtils.isNotEmpty(photo.picDesc)) {
            descText.setVisibility(View.VISIBLE);
            descText.setText(photo.picDesc);
        } else {
            descText.setVisibility(View.GONE);
        }
        albumNameText.setText("《" + photo.albumName + "》");
        creatorText.setText("来自 " + photo.creatorNickName);
        // This listener holds the photo that was shown when it was bound, not currentIndex.
        albumNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, NewPersonalMatchAlbumActivity.class);
                i.putExtra("creator", photo.creator);
                i.putExtra("matchId", photo.matchId);
                i.putExtra("nickName", photo.creatorNickName);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        creatorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserPageActivity.class);
                i.putExtra("userId", photo.creator);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        });
        if (photo.praised) {
            praiseStateText.setText("已赞");
            praiseIcon.setImageResource(R.drawable.ic_image_browser_praise_highlight);
        } else {
            praiseStateText.setText(R.string.praise);
            praiseIcon.setImageResource(R.drawable.ic_image_browser_praise);
        }
        praiseCountText.setText(photo.praiseCount + "");
        commentCountText.setText(photo.commentCount + "");

        // The photo's creator gets the menu icon, which leads to download, edit and delete. Anyone
        // else, including logged-out users, gets a direct download button. The same test is
        // repeated inside the click handler.
        if (app.loggedIn && app.userId.equals(photo.creator)) {
            functionButton.setImageResource(R.drawable.ic_menu_dot);
        } else {
            functionButton.setImageResource(R.drawable.btn_image_download_shadow);
            }
        functionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the creator, the menu drops below the function button, raised by 30 px.
                // Everyone else goes straight to the save path.
                if (app.loggedIn && app.userId.equals(photo.creator)) {
                    //弹出菜单
                    menu.popupWindow.showAsDropDown(menu.anchorView, 0, -30);
                } else {
                    // 保存图片到相册
                    // 优先使用已经下载好的大图片
                    final Photo photo = images.get(currentIndex);
                    ImageRequest imageRequest = ImageRequest.fromUri(Uri.parse(photo.url));
                    // Rebuilds the encoded-image cache key that the image pipeline uses for this
                    // url with no caller context, so the lookup finds a file cached by an earlier
                    // load of the same url.
                    CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, null);

                    BinaryResource resource = ImagePipelineFactory.getInstance()
                            .getMainFileCache().getResource(cacheKey);
                    // On a cache hit, SaveImageRunnable copies the file into the gallery on a new
                    // background thread. On a miss, the url is handed to DownloadImageService
                    // instead.
                    if(resource != null)
                    {
                        // 优先使用本地文件
                        File file = ((FileBinaryResource) resource).getFile();
                        ToastUtils.showShortToast("正在保存");
                        (new Thread(new SaveImageRunnable(NewAlbumImageBrowseActivity.this, file))).start();
                    }
                    else
                    {
                        // 使用服务后台下载和保存
                        ToastUtils.showShortToast("下载中");
                        Intent intent = new Intent(context, DownloadImageService.class);
                        intent.putExtra("url", photo.url);
                        startService(intent);
                    }
                }
            }
        });

    }

    /**
     * Popup offering download, delete and edit for the photo's creator, shown from the function
     * button. It is focusable through the last constructor argument and is given a background
     * drawable, which lets a touch outside it dismiss it.
     */
    private final class ImageBrowserMenu {
        View anchorView;
        PopupWindow popupWindow;

        public ImageBrowserMenu(final Context context) {
            View view = View.inflate(context, R.layout.image_browser_menu, null);
            LinearLayout downloadButton = (LinearLayout) view.findViewById(R.id.ll_btn_download);
            LinearLayout deleteButton = (LinearLayout) view.findViewById(R.id.ll_btn_delete);
            LinearLayout editButton = (LinearLayout) view.findViewById(R.id.ll_btn_edit);
            popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // Closes the menu, then asks for confirmation. Only the OK button sends the delete,
            // after remembering the photo in pendingDeletePic.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    NoticeDialog dialog = new NoticeDialog(context);
                    dialog.setTitleText("提示");
                    dialog.setMessage("确定删除这张图片？");
                    dialog.setOkButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Photo photo = images.get(currentIndex);
                            pendingDeletePic = photo;
                            showPopup("正在删除", false);
                            Map<String, String> params = new HashMap<>();
                            params.put("matchId", photo.matchId);
                            params.put("albumId", photo.albumId);
                            params.put("picName", photo.picName);
                            requestWithParams("/team/album/deletePic", "/team/album/deletePic", params, null);
                            popupWindow.dismiss();
                        }
                    });
                    dialog.setDefaultCancelButton();
                    dialog.show();
                }
            });
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Photo photo = images.get(currentIndex);
                    Intent i = new Intent(context, EditPicDescActivity.class);
                    i.putExtra("picName", photo.picName);
                    i.putExtra("picDesc", photo.picDesc);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    popupWindow.dismiss();
                }
            });
            // Uses the same cache-first save as the function button does for other users, then
            // closes the menu.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 保存图片到相册
                    final Photo photo = images.get(currentIndex);
                    ImageRequest imageRequest = ImageRequest.fromUri(Uri.parse(photo.url));
                    CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, null);

                    BinaryResource resource = ImagePipelineFactory.getInstance()
                            .getMainFileCache().getResource(cacheKey);
                    if(resource != null)
                    {
                        // 优先使用本地文件
                        File file = ((FileBinaryResource) resource).getFile();
                        ToastUtils.showShortToast("正在保存");
                        (new Thread(new SaveImageRunnable(NewAlbumImageBrowseActivity.this, file))).start();
                    }
                    else
                    {
                        // 使用服务后台下载和保存
                        ToastUtils.showShortToast("下载中");
                        Intent intent = new Intent(context, DownloadImageService.class);
                        intent.putExtra("url", photo.url);
                        startService(intent);
                    }
                    popupWindow.dismiss();
                }
            });
        }
    }

    /**
     * Dispatches each reply by the path it was sent with. Code 30001 is treated as success in
     * every branch. For praise and cancelPraise, code 20007 reverts the change and opens login,
     * and any other code reverts it and shows the server message.
     */
    @Override
    public final void onData(String url, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        switch (url) {
            case "/praise":
                switch (result.code) {
                    case 30001:
                        // Posted with currentPicName and the new praised state, so the event names
                        // the photo that was clicked even if the page has changed since.
                        eventBus.post(new PraiseChangedEvent(currentPicName, true));
                        break;
                    case 20007:
                        // false undoes a praise: the photo goes back to unpraised and its count
                        // drops by one.
                        revertPraise(false);
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        revertPraise(false);
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            case "/cancelPraise":
                switch (result.code) {
                    case 30001:
                        eventBus.post(new PraiseChangedEvent(currentPicName, false));
                        break;
                    case 20007:
                        revertPraise(true);
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        revertPraise(true);
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
            case "/team/album/deletePic":
                // The loading popup from the delete confirmation is closed whatever the result.
                LoadingHelper.dismiss(dialog);
                switch (result.code) {
                    case 30001:
                        ToastUtils.showShortToast("已删除");
                        // List.remove(Object) matches by equals against the photo held since the
                        // dialog.
                        images.remove(pendingDeletePic);
                        eventBus.post(new PicDeletedEvent(pendingDeletePic.picName, currentIndex));
                        if (images.size() != 0) {
                            // 如果删除了图片，图片还不为0
                            Intent i = new Intent(context, NewAlbumImageBrowseActivity.class);
                            i.putExtra("extra_images", images);
                            // Keeps the same position, or steps back one if the last photo was
                            // deleted. With 3 photos at index 2, the list shrinks to 2 and index 1
                            // is opened; at index 0 it stays at 0.
                            i.putExtra("extra_index", currentIndex < images.size() ? currentIndex : currentIndex - 1);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                        // Runs for every successful delete. When the list is now empty no new
                        // screen is opened, so the browser just closes.
                        ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
                        break;
                    default:
                        ToastUtils.showShortToast("删除失败，请重试");
                        break;
                }
                break;
            case "/reward":
                LoadingHelper.dismiss(dialog);
                switch (result.code) {
                    case 30001:
                        // Only the first element of data is used, passed on as a JSON string.
                        // getJSONObject throws the JSONException declared by onData when there is
                        // no object at 0.
                        JSONObject teamInfo = data.getJSONObject(0);
                        final Photo photo = images.get(currentIndex);
                        Intent i = new Intent(context, RewardActivity.class);
                        i.putExtra("data", teamInfo.toString());
                        i.putExtra("ownerId", photo.picName);
                        i.putExtra("targetType", "23");
                        i.putExtra("recordType", "24");
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        break;
                    default:
                        ToastUtils.showLongToast(result.message);
                        break;
                }
                break;
        }
    }

    @Override
    public final void onNoNetwork(String url) {
        switch (url) {
            case "/praise":
                revertPraise(false);
                break;
            case "/cancelPraise":
                revertPraise(true);
                break;
            case "/team/album/deletePic":
                LoadingHelper.dismiss(dialog);
                break;
            case "/reward":
                LoadingHelper.dismiss(dialog);
                break;
        }
    }

    /**
     * Sets the photo named currentPicName back to the given state and changes its count by one
     * only if the state really differs, then redraws the page on screen. Example: after a failed
     * praise the photo is praised with 6, and revertPraise(false) makes it unpraised with 5. If
     * the user already toggled it back, the state already matches and the count is left alone.
     */
    private void revertPraise(boolean praised) {
        for (Photo photo : images) {
            if (photo.picName.equals(currentPicName)) {
                if (photo.praised != praised) {
                    photo.praised = praised;
                    photo.praiseCount += praised ? 1 : -1;
                }
                break;
            }
        }
        // Redraws whichever page is on screen now, which may not be the photo that was reverted.
        showImageAt(currentIndex);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Pairs with register in onCreate. Without it, EventBus would keep a reference to this
        // destroyed activity and keep delivering events to it.
        eventBus.unregister(this);
        super.onDestroy();
    }
}
