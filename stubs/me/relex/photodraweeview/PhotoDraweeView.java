// Stand-in for PhotoDraweeView (me.relex.photodraweeview): a Fresco SimpleDraweeView that shows its
// image fitted in the view (no pinch zoom) and reports single taps to an OnPhotoTapListener.
package me.relex.photodraweeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {

    private OnPhotoTapListener mPhotoTapListener;
    private GestureDetector mGestureDetector;
    private int mImageInfoWidth = -1;
    private int mImageInfoHeight = -1;

    public PhotoDraweeView(Context context) {
        super(context);
        init();
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (getHierarchy() != null) {
            getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        }
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mPhotoTapListener != null) {
                    // Fractions of the whole view (x 250 on a 1000-wide view gives 0.25), even on
                    // a margin beside the fitted image; PhotoDraweeView measures from the
                    // displayed image instead.
                    float x = getWidth() > 0 ? e.getX() / getWidth() : 0f;
                    float y = getHeight() > 0 ? e.getY() / getHeight() : 0f;
                    mPhotoTapListener.onPhotoTap(PhotoDraweeView.this, x, y);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event) || handled;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    public OnPhotoTapListener getOnPhotoTapListener() {
        return mPhotoTapListener;
    }

    /** Called with the loaded image's size; the image is drawn fitted into the view. */
    public void update(int imageInfoWidth, int imageInfoHeight) {
        // The library sizes its zoom from this; here it is only stored.
        mImageInfoWidth = imageInfoWidth;
        mImageInfoHeight = imageInfoHeight;
        invalidate();
    }

    public int getImageInfoWidth() {
        return mImageInfoWidth;
    }

    public int getImageInfoHeight() {
        return mImageInfoHeight;
    }
}
