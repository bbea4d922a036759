/*
 * Stand-in for the maker's utility library (not served by any registry), written for PhotoAlarm:
 * the image helpers the photo pages call.
 */
package lib.util.common.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.media.ExifInterface;

import java.io.IOException;

public class ImageUtil {

    public static class ImageSize {
        public int width;
        public int height;
    }

    /**
     * The EXIF rotation of the file in degrees (0, 90, 180 or 270); 0 when it has none or can't be read.
     */
    public static int getOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The largest power of two that keeps imageSide / sampleSize at or above targetSide.
     */
    public static int computeSampleSize(int targetSide, int imageSide) {
        int sampleSize = 1;
        while (targetSide > 0 && imageSide / (sampleSize * 2) >= targetSide) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Width and height from the file's bounds; -1 each when it can't be decoded.
     */
    public static ImageSize getImageSize(String path) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        ImageSize size = new ImageSize();
        size.width = opt.outWidth;
        size.height = opt.outHeight;
        return size;
    }
}
