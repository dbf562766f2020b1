/*
 * Pages through a list of image URLs, creating one zoomable photo view per page and loading it
 * through Fresco. Each page is keyed by its root view: instantiateItem adds the view to the
 * container and returns it, isViewFromObject matches it by identity, and destroyItem removes it.
 * Once an image loads, its size is passed to the view, and photo taps go to tapListener when it is
 * set.
 */
package cn.gartezo.app.module.image;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;
import java.util.List;

import me.relex.photodraweeview.PhotoDraweeView;
import me.relex.photodraweeview.OnPhotoTapListener;

public final class PhotoPagerAdapter extends PagerAdapter {
    PhotoTapCallback tapListener;
    LongClickCallback longClickListener;
    /**
     * Replaced by the list passed to the constructor.
     */
    private List<String> urls = new ArrayList<>();

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        Context context = container.getContext();
        View layout = View.inflate(context, R.layout.new_image_browser_container, null);
        final PhotoDraweeView photoView = (PhotoDraweeView) layout.findViewById(R.id.photo_view);
        // getItem returns null past the end, so position must be below getCount.
        String url = (String) this.getItem(position);
        // Only URLs containing "gartezo" pass through limitImageSize; all other URLs load
        // unchanged.
        if (url.contains("gartezo")) {
            url = ImageUrl.limitImageSize(url);
        }
        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder();
        controller.setUri(Uri.parse(url));
        // Passing the old controller lets Fresco reuse it for the new request.
        controller.setOldController(photoView.getController());
        controller.setControllerListener(new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                ImageInfo ii = (ImageInfo) imageInfo;
                super.onFinalImageSet(id, ii, anim);
                // imageInfo may be null. Only a real image's width and height are passed to
                // photoView.update.
                if (ii != null) {
                    photoView.update(ii.getWidth(), ii.getHeight());
                }
            }
        });
        photoView.setController(controller.build());
        // The page's root view, added here, is also what this method returns as the page key.
        container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                if (tapListener != null) {
                    tapListener.onTap();
                }
            }
        });

        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    getItem(position);
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        return layout;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    public Object getItem(int position) {
        // Positions at or past the end give null; negative positions throw from the list.
        if (position < urls.size()) {
            return urls.get(position);
        }
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the layout that instantiateItem returned for this page.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check works because instantiateItem returns the view itself as the key.
        return view == object;
    }

    public PhotoPagerAdapter(ArrayList<String> arrayList) {
        this.urls = arrayList;
    }

    public interface PhotoTapCallback {
        void onTap();
    }

    public interface LongClickCallback {

    }
}
