/*
 * Loads bitmaps from a content URI or from a file path. The path route first reads only the image
 * bounds and picks a power-of-two sample size that keeps both sides at or above 1080 pixels. It
 * then decodes with RGB_565 through the file descriptor, reads the EXIF orientation and rotates
 * the pixels so the image displays upright. Decoding failures are printed and return null instead
 * of throwing, except an IOException from getting the descriptor.
 */
package cn.gartezo.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 在对图片进行读写操作的时候容易产生OOM（内存溢出异常）<br>
 * 本类提供方法进行解决，并按EXIF信息对图片进行旋转
 */
public final class ImageUtils {

    /**
     * Decodes the image at a content URI; null if it cannot be opened or decoded.
     */
    public static Bitmap decodeUri(Context context, Uri uri) {
        Bitmap bitmap = null;
        InputStream in = null;
        // Only FileNotFoundException is caught here. The stream is closed in finally whether or
        // not decoding succeeds, and decodeStream returns null for data it cannot decode.
        try {
            in = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * 获取最优的Bitmap大小, 先去宽高，再做缩放
     */
    public static Bitmap decodeSampledBitmap(String path) throws IOException {
        int reqSize = 1080;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass allocates no pixel memory and only fills outWidth and outHeight.
        // If the file cannot be read they stay -1, so the loop below leaves scale at 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int width = options.outWidth;
        int height = options.outHeight;
        int scale = 1;

        // Halves while both halved sides still reach 1080. For example, 4000x3000 becomes
        // 2000x1500 with scale 2 and stops there, because 1500/2 is 750; 4320x4320 reaches scale
        // 4.
        while (width / 2 >= reqSize && height / 2 >= reqSize) {
            width /= 2;
            height /= 2;
            scale *= 2;
        }

        // RGB_565 stores two bytes per pixel instead of four, halving memory at the cost of the
        // alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;

        Bitmap bitmap = null;
        FileInputStream fis = null;
        File file = new File(path);// 获取文件
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        if (fis != null) {
            try {
                // getFD may throw IOException, which reaches the caller after the finally block
                // closes the stream. An OutOfMemoryError is caught and leaves bitmap null, so no
                // rotation is attempted.
                bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        int rotation = getExifRotation(path);

        if (rotation != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // createBitmap may return the source bitmap itself, so the original is recycled only
            // when a distinct rotated copy was made.
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            if (newBitmap == null) {
                newBitmap = bitmap;
            }

            if (bitmap !=  newBitmap) {
                bitmap.recycle();
            }

            return newBitmap;
        } else {
            return bitmap;
        }
    }

    /**
     * 拍摄的图片如果是手机是竖着的话，图片会有90度偏移
     *
     * @param path 图片路径
     * @return 需要旋转的角度
     */
    private static int getExifRotation(String path) {
        int rotation = 0;

        try {
            ExifInterface exif = new ExifInterface(path);

            // Flip and transpose orientations fall through and leave 0, as does an IOException
            // while reading the tags.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rotation;
    }

}
