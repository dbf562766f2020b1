/*
 * Bitmap span with a requested width and height; the public constructor always gives it the text
 * "img" and type 2, leaving alignment and bounds adjustment at their defaults.
 */
package cn.iwgang.simplifyspan.span;

import android.graphics.Bitmap;

public final class ImageSpan extends BaseSpan {
    public Bitmap bitmap;
    public int verticalAlignment;
    public boolean adjustBounds;
    public int width;
    public int height;

    public ImageSpan(Bitmap bitmap, int width, int height) {
        this("img", bitmap, width, height);
    }

    private ImageSpan(String text, Bitmap bitmap, int width, int height) {
        super(text);
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        type = 2;
    }
}
