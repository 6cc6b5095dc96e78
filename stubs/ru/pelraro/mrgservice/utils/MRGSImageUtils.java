// Stand-in for the SDK core's image helpers: sizes, scale factors and scaled decoding.
package ru.pelraro.mrgservice.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSImageUtils {

    /**
     * The image's size from its header; empty when the file can't be decoded.
     */
    public static Rect getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Rect(0, 0, Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * How many times the image must shrink to fit into the target size: 2 for 800x600 into
     * 400x400, below 1 when it already fits.
     */
    public static float getScaleFactor(int width, int height, int targetWidth, int targetHeight) {
        return Math.max((float) width / targetWidth, (float) height / targetHeight);
    }

    /**
     * The bitmap scaled, ratio kept, to the largest size that fits into width x height.
     */
    public static Optional<Bitmap> scaleBitmap(Bitmap bitmap, int width, int height) {
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int scaledWidth = Math.round(bitmap.getWidth() * scale);
        int scaledHeight = Math.round(bitmap.getHeight() * scale);
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            return Optional.empty();
        }
        try {
            return Optional.of(Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true));
        } catch (OutOfMemoryError e) {
            MRGSLog.error("MRGSImageUtils.scaleBitmap out of memory");
            return Optional.empty();
        }
    }

    /**
     * Decodes the file subsampled when it is at least twice the screen, then scales it to fit the
     * screen.
     */
    public static Optional<Bitmap> loadScaledBitmapFromFilePath(String path, int width, int height, int screenWidth, int screenHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, (int) getScaleFactor(width, height, screenWidth, screenHeight));
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return Optional.empty();
        }
        return scaleBitmap(bitmap, screenWidth, screenHeight);
    }
}
