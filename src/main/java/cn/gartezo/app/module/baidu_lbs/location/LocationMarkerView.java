/*
 * Draws a fixed marker bitmap centred in the view, keeping its top-left position in public static
 * fields shared by every instance. The bitmap is decoded in the constructor, and each onDraw
 * recomputes the position from the current size.
 */
package cn.gartezo.app.module.baidu_lbs.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import cn.gartezo.app.R;

public final class LocationMarkerView extends View {

    public static int markerX;   //标红图标的X轴坐标
    public static int markerY;   //标红图标的Y轴坐标
    public static Bitmap markerBitmap;   //标红图标的图片

    public LocationMarkerView(Context context) {
        super(context);
        // 标红图标
        markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_location_fixed);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: a 1080-pixel-wide view and a 60-pixel-wide bitmap give markerX = 540 - 30 =
        // 510.
        markerX = getWidth() / 2 - markerBitmap.getWidth() / 2;
        markerY = getHeight() / 2 - markerBitmap.getHeight() / 2;
        canvas.drawBitmap(markerBitmap, markerX, markerY, null);
    }

}
