/*
 * Shows a full-screen, swipeable gallery of image URLs passed in through the launching Intent,
 * with a top bar that shows the position and slides away when a photo is tapped. onCreate reads
 * the URL list and start index, hands them to a PhotoPagerAdapter, and keeps currentIndex in step
 * with the selected page. Both the index label and the download button read currentIndex. The
 * download button first looks the current URL up in the image pipeline's disk cache and saves the
 * cached file on a background thread; otherwise it asks DownloadImageService to fetch the image.
 */
package cn.gartezo.app.module.image;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivityNoTitleBar;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.service.DownloadImageService;
import cn.gartezo.app.common.view.MultiTouchViewPager;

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

public class AlbumImageBrowseActivity extends BaseActivityNoTitleBar {
    private TextView indexText;     //顶部当前索引
    private RelativeLayout topBar;  //顶部bar

    /**
     * Replaced by the Intent's list in onCreate when the extra is present, and stays empty
     * otherwise.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();
    /**
     * Size of imageUrls, used only as the total in the "n/total" label.
     */
    private int imageCount;
    /**
     * Position of the page now shown; onPageSelected updates it and the download click handler
     * reads it.
     */
    private int currentIndex = 0;

    //动态生成视图工具
    private PhotoPagerAdapter pagerAdapter = null;
    private MultiTouchViewPager viewPager = null;

    //标识当前顶部bar是否显示，初始化为显示
    private boolean topBarVisible = true;

    /**
     * Each set is built on its first use and then reused, so it keeps the bar height read at that
     * moment.
     */
    private AnimatorSet showAnimator, hideAnimator;
    private ImageButton backButton;
    private ImageButton functionButton;

    @Override
    public final String getPageName() {
        return "AlbumImageBrowseActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browse);
        indexText = (TextView) findViewById(R.id.tv_current_index);
        topBar = (RelativeLayout) findViewById(R.id.rl_top_bar);
        viewPager = (MultiTouchViewPager) findViewById(R.id.image_vp);
        backButton = (ImageButton) findViewById(R.id.ibtn_back);
        functionButton = (ImageButton)findViewById(R.id.ibtn_function);
        functionButton.setImageResource(R.drawable.btn_image_download_shadow);
        functionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存图片操作
                ImageRequest request = ImageRequest.fromUri(Uri.parse(imageUrls.get(currentIndex)));
                // Derives the encoded-image cache key for this URL through the default factory, so
                // the lookup below can find bytes already fetched for display.
                CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(request, null);
                // Returns null when the main disk cache holds no entry for the key, which sends
                // the click to the download branch.
                BinaryResource resource = ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
                if (resource != null) {
                    // The cached entry is read back as its backing file, which SaveImageRunnable
                    // receives.
                    final File imageFile = ((FileBinaryResource) resource).getFile();
                    //将图片保存到相册
                    //首先在本地生成一个缓存图片，再进行入库广播操作
                    ToastUtils.showShortToast("正在保存");
                    // The save runs on its own thread so the file work stays off the UI thread
                    // while the toast is showing.
                    new Thread(new SaveImageRunnable(AlbumImageBrowseActivity.this, imageFile)).start();
                } else {
                    ToastUtils.showShortToast("下载中");
                    //没有缓存的情况下则直接下载图片
                    Intent i = new Intent(context, DownloadImageService.class);
                    // The service receives only the URL, under the "url" key.
                    i.putExtra("url", imageUrls.get(currentIndex));
                    startService(i);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the activity that ActivityStack reports on top, going through
                // ActivityStack rather than calling finish() directly.
                ActivityStack.getInstance().finishActivity(ActivityStack.peek());
            }
        });
        final Intent data = getIntent();
        // Without this extra nothing is bound: the pager has no adapter, the index label is never
        // set and taps do nothing.
        if (data.hasExtra("extra_images")) {
            imageUrls = data.getStringArrayListExtra("extra_images");
            imageCount = imageUrls.size();
            // Defaults to the first image; for example, index 2 with 5 URLs opens on the third
            // image and the label reads 3/5.
            currentIndex = data.getIntExtra("extra_index", 0);
            pagerAdapter = new PhotoPagerAdapter(imageUrls);
            viewPager.setAdapter(pagerAdapter);
            // The start item is selected before the listener is attached, so onPageSelected does
            // not report it; the explicit updateIndexText call covers that.
            viewPager.setCurrentItem(currentIndex);
            updateIndexText(currentIndex);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    currentIndex = position;
                    updateIndexText(currentIndex);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // The adapter calls this on each photo tap. topBarVisible picks the hide or show
            // animation and is flipped after the animation starts.
            pagerAdapter.tapListener = new PhotoPagerAdapter.PhotoTapCallback() {
                @Override
                public void onTap() {
                    if (topBarVisible) {
                        if (hideAnimator == null) {
                            // Slides the bar up by its own height while fading it out. The height
                            // is read here, at tap time, because the bar is not yet measured
                            // during onCreate.
                            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(topBar, "translationY", 0, -topBar.getHeight());
                            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(topBar, "alpha", 1f, 0f);
                            hideAnimator = new AnimatorSet();
                            hideAnimator.playTogether(translationAnimator, alphaAnimator);
                            // Both property animations run together over 100 ms with an
                            // accelerating curve.
                            hideAnimator.setDuration(100);
                            hideAnimator.setInterpolator(new AccelerateInterpolator());
                        }
                        hideAnimator.start();
                    } else {
                        if (showAnimator == null) {
                            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(topBar, "translationY", -topBar.getHeight(), 0);
                            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(topBar, "alpha", 0f, 1f);
                            showAnimator = new AnimatorSet();
                            showAnimator.playTogether(translationAnimator, alphaAnimator);
                            showAnimator.setDuration(100);
                            showAnimator.setInterpolator(new AccelerateInterpolator());
                        }
                        showAnimator.start();
                    }
                    topBarVisible = !topBarVisible;
                }
            };
        }
    }

    /**
     * 更新当前查看到第几张图片
     */
    private void updateIndexText(int index) {
        // Shows a 1-based position; for example, index 0 of 4 images reads "1/4".
        indexText.setText((index + 1) + "/" + imageCount);
    }
}
