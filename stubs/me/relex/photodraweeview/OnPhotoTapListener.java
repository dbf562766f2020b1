// Stand-in for PhotoDraweeView (me.relex.photodraweeview): told when the photo is tapped.
package me.relex.photodraweeview;

import android.view.View;

public interface OnPhotoTapListener {

    /** x and y are the tap point as fractions (0..1) of the view's width and height. */
    void onPhotoTap(View view, float x, float y);
}
