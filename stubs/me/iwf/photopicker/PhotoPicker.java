// Stand-in for PhotoPicker (me.iwf.photopicker): the builder starts PhotoPickerActivity, which asks
// the system's picker for images (ACTION_GET_CONTENT, image/*) and answers the caller's request code
// with the chosen photos' local file paths in the KEY_SELECTED_PHOTOS string-list extra.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class PhotoPicker {

    public static final int REQUEST_CODE = 233;

    public final static int DEFAULT_MAX_COUNT = 9;

    public final static String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";

    public final static String EXTRA_MAX_COUNT = "MAX_COUNT";
    public final static String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";
    public final static String EXTRA_PREVIEW_ENABLED = "PREVIEW_ENABLED";

    public static PhotoPickerBuilder builder() {
        return new PhotoPickerBuilder();
    }

    public static class PhotoPickerBuilder {
        private Intent mPickerIntent;

        public PhotoPickerBuilder() {
            mPickerIntent = new Intent();
            mPickerIntent.putExtra(EXTRA_MAX_COUNT, DEFAULT_MAX_COUNT);
        }

        /** Most photos that can be chosen at once. */
        public PhotoPickerBuilder setPhotoCount(int photoCount) {
            mPickerIntent.putExtra(EXTRA_MAX_COUNT, photoCount);
            return this;
        }

        public PhotoPickerBuilder setShowCamera() {
            return setShowCamera(true);
        }

        /**
         * This stub's activity never reads this extra, so no camera appears; PhotoPicker's own
         * grid offers a camera tile when it is set.
         */
        public PhotoPickerBuilder setShowCamera(boolean showCamera) {
            mPickerIntent.putExtra(EXTRA_SHOW_CAMERA, showCamera);
            return this;
        }

        public PhotoPickerBuilder setPreviewEnabled() {
            return setPreviewEnabled(true);
        }

        /**
         * Also ignored here; PhotoPicker previews a tapped photo when it is set.
         */
        public PhotoPickerBuilder setPreviewEnabled(boolean previewEnabled) {
            mPickerIntent.putExtra(EXTRA_PREVIEW_ENABLED, previewEnabled);
            return this;
        }

        public Intent getIntent(Context context) {
            mPickerIntent.setClass(context, PhotoPickerActivity.class);
            return mPickerIntent;
        }

        public void start(Activity activity, int requestCode) {
            activity.startActivityForResult(getIntent(activity), requestCode);
        }

        public void start(Activity activity) {
            start(activity, REQUEST_CODE);
        }
    }
}
