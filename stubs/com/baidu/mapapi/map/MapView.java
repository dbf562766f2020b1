// Stand-in for the Baidu map SDK (com.baidu.mapapi): a map view without map tiles. It draws a plain
// grid and the user's position (from BaiduMap.setMyLocationData) and can be dragged to move the
// map's centre; its BaiduMap holds the status.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {

    private BaiduMap baiduMap;
    private final Paint gridPaint = new Paint();
    private final Paint locationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        baiduMap = new BaiduMap(this);
        setWillNotDraw(false);
        setBackgroundColor(0xFFF2EFE9);
        gridPaint.setColor(0xFFDDD8CE);
        gridPaint.setStrokeWidth(1f);
        locationPaint.setColor(0xFF3385FF);
    }

    public BaiduMap getMap() {
        return baiduMap;
    }

    /**
     * A flat grid replaces map tiles, and the user's position is a fixed dot, without the accuracy
     * circle, direction or custom marker the Baidu SDK draws.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int step = Math.max(1, (int) (64 * getResources().getDisplayMetrics().density));
        for (int x = 0; x < getWidth(); x += step) {
            canvas.drawLine(x, 0, x, getHeight(), gridPaint);
        }
        for (int y = 0; y < getHeight(); y += step) {
            canvas.drawLine(0, y, getWidth(), y, gridPaint);
        }
        MyLocationData data = baiduMap.getLocationData();
        if (baiduMap.isMyLocationEnabled() && data != null) {
            Point p = baiduMap.getProjection().toScreenLocation(new LatLng(data.latitude, data.longitude));
            float radius = 8 * getResources().getDisplayMetrics().density;
            canvas.drawCircle(p.x, p.y, radius, locationPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return baiduMap.onTouch(event) || super.onTouchEvent(event);
    }

    /**
     * Empty here; in the Baidu SDK onResume and onPause resume and pause map rendering.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        baiduMap.clear();
    }
}
