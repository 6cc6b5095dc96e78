/*
 * Decodes an image from a supplied stream on a background thread, sized for a target width and
 * height, and reports progress and the result to a listener. doInBackground first reads only the
 * image bounds, rewinds the stream through mark/reset, then picks one of two paths: decode at full
 * size and scale afterwards, or decode subsampled in one pass. Failures are recorded as text in
 * errorDescription, which onPostExecute hands to onLoadComplete together with the bitmap, or with
 * null on failure. The task object carries the stream, target size, listener and position, and the
 * loader closes that stream itself.
 */
package ru.pelraro.mrgservice.advertising.internal.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;

public class MRGSAdvertisingBitmapLoader extends AsyncTask<String, Integer, Bitmap> {
    /**
     * Callbacks arrive on the main thread; onLoadComplete's text argument receives the task's
     * filePath, and error is an empty string when no failure was recorded.
     */
    public interface MRGSAdvertisingBitmapLoaderListener {
        void onLoadComplete(int position, String text, Bitmap bitmap, String error);
        void onLoadProgress(int progress, int position);
    }
    
    private final MRGSAdvertisingBitmapLoadingTask _task;
    /**
     * Starts empty and is set on each failure path, so an empty value at completion means none of
     * those paths ran.
     */
    private String errorDescription = "";

    public MRGSAdvertisingBitmapLoader(MRGSAdvertisingBitmapLoadingTask task) {
        _task = task;
    }
    
    /**
     * A null stream only logs and yields null; a stream that holds no decodable image also yields
     * null from BitmapFactory.
     */
    private Bitmap getBitmap(InputStream stream) {
        Bitmap result = null;
        if (stream != null) {
            result = BitmapFactory.decodeStream(stream);
        } else {
            MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists at path: " + _task.filePath);
        }
        return result;
    }
    
    /**
     * Bounds-only decode: no pixels are allocated, but the stream is consumed, which is why
     * doInBackground marks it beforehand and resets it afterwards. Unreadable data leaves outWidth
     * and outHeight at -1, and a null stream gives an empty Rect; either way the caller's
     * positive-size check fails.
     */
    private Rect getBitmapSize(InputStream stream) {
        if (stream != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, options);
                int width = options.outWidth;
                int height = options.outHeight;
                
                return new Rect(0, 0, width, height);
            }
            catch (Throwable t) {
                MRGSLog.error("MRGSAdvertising can not get bitmap size " + _task.filePath);
            }
        }
        
        return new Rect(0,0,0,0);
    }
    
    /**
     * Decodes with subsampling, for example a scale of 4 turns a 2000x1000 image into about
     * 500x250, which keeps peak memory far below a full-size decode followed by scaling.
     */
    private Bitmap getScaledBitmap(InputStream stream, int scale) {
        if (stream != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale; // уровень
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Only set before Lollipop, since later platform versions ignore this flag.
                    options.inPurgeable = true; // Тут указываем что выгружаем из памяти, если необходимо освободить место
                }
                
                return BitmapFactory.decodeStream(stream, null, options);
            }
            catch (Throwable t) {
                MRGSLog.error("MRGSAdvertising can not get scaled bitmap " + _task.filePath);
            }
        }
        
        return null;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        if (isCancelled()) {
            return null;
        }
        if (_task == null) {
            errorDescription = "Task is null";
            return null;
        }

        Bitmap result = null;

        BufferedInputStream stream = new BufferedInputStream(_task.fileStream);
        // The unlimited read limit lets reset() rewind to the start even after the bounds pass has
        // read the whole image.
        stream.mark(Integer.MAX_VALUE);
        long now = System.currentTimeMillis();
        MRGSLog.vp("MRGSAdvertising BitmapLoader start");
        publishProgress(0);

        // This is the runtime's heap limit, not currently free memory; it decides the decoding
        // path below.
        long maxMemory = Runtime.getRuntime().maxMemory();

        MRGSLog.vp("MRGSAdvertising BitmapLoader got memory status " + (System.currentTimeMillis() - now));
        publishProgress(10);

        Rect bitmapSize = getBitmapSize(stream);
        MRGSLog.vp("MRGSAdvertising BitmapLoader got bitmap size " + (System.currentTimeMillis() - now));

        if (bitmapSize.width() > 0 && bitmapSize.height() > 0) {
            try {
                // Rewinds to the mark so the real decode starts from the first byte again.
                stream.reset();

                int scale = (int) MRGSImageUtils.getScaleFactor(bitmapSize.width(), bitmapSize.height(), _task.width, _task.height);
                // Full decode then scaleBitmap is used only on a large heap limit and when the
                // factor cast to int is 0 or 1; every other case takes the subsampled path so no
                // full-size bitmap is ever allocated.
                if (maxMemory >= 68000000 && scale < 2) { // ~68 mb свободно и меньше чем в 2 раза уменьшать
                    MRGSLog.vp("MRGSAdvertising BitmapLoader enough mem " + (System.currentTimeMillis() - now));
                    publishProgress(30);

                    result = getBitmap(stream);
                    // Closed on both success paths here, and on the others before returning.
                    stream.close();
                    MRGSLog.vp("MRGSAdvertising BitmapLoader got original bitmap " + (System.currentTimeMillis() - now));
                    if (result != null) {
                        publishProgress(40);
                        // If scaling fails the empty result becomes null here, and the error text
                        // below records that it happened after a successful decode.
                        result = MRGSImageUtils.scaleBitmap(result, _task.width, _task.height).orElse(null);
                        MRGSLog.vp("MRGSAdvertising BitmapLoader got scaled bitmap " + (System.currentTimeMillis() - now));
                        if (result == null) {
                            MRGSLog.vp("MRGSAdvertising BitmapLoader can not scale bitmap " + (System.currentTimeMillis() - now));
                            errorDescription = "after scaleBitmap is null at path: " + _task.filePath;
                        }
                    }
                    else {
                        MRGSLog.vp("MRGSAdvertising BitmapLoader can not get original bitmap " + (System.currentTimeMillis() - now));
                        errorDescription = "getBitmap is null at path: " + _task.filePath;
                    }
                }
                else { // либо маленькая плотность, либо мало памяти
                    MRGSLog.vp("MRGSAdvertising BitmapLoader device with low mem " + (System.currentTimeMillis() - now));
                    publishProgress(20);
                    result = getScaledBitmap(stream, scale);
                    stream.close();
                    MRGSLog.vp("MRGSAdvertising BitmapLoader got scaled bitmap " + (System.currentTimeMillis() - now));
                    if (result == null) {
                        errorDescription = "prescaled bitmap is null at path: " + _task.filePath;
                    }
                }
            }
            catch (OutOfMemoryError oom) {
                MRGSLog.vp("MRGSAdvertising BitmapLoader OutOfMemory " + (System.currentTimeMillis() - now));
                publishProgress(50);
                System.gc();
                MRGSLog.vp("MRGSAdvertising BitmapLoader OutOfMemory after gc " + (System.currentTimeMillis() - now));

                errorDescription = "Out of memory for image at path: " + _task.filePath;
            }
            catch (IOException ioException) {
                errorDescription = "Error resetting input stream: " + _task.filePath;
            }
        }
        else {
            MRGSLog.vp("MRGSAdvertising BitmapLoader can not get image size " + (System.currentTimeMillis() - now));

            errorDescription = "Can not get image size at path: " + _task.filePath;
        }

        // Final close covers the size-failure and exception paths; the early closes above make
        // this a second close on the success paths, which BufferedInputStream tolerates.
        try {
            stream.close();
        } catch (IOException ignored) {
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Completion is not reported after cancel, nor without a task.
        if (_task != null && _task.listener != null && !isCancelled()) {
            _task.listener.onLoadComplete(_task.position, _task.filePath, result, errorDescription);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Progress values sent are 0, 10, then 30 and 40 on the full-decode path or 20 on the
        // subsampled path, and 50 after an out-of-memory error.
        if (_task.listener != null) {
            _task.listener.onLoadProgress(progress[0], _task.position);
        }
    }

    /**
     * Mutable holder filled by the caller before execute; position is only echoed back to the
     * listener, and filePath is used only in messages and as the completion text.
     */
    public static class MRGSAdvertisingBitmapLoadingTask {

        public String filePath;
        public InputStream fileStream;
        public int width;
        public int height;
        public MRGSAdvertisingBitmapLoaderListener listener;
        public int position;

        public MRGSAdvertisingBitmapLoadingTask() {
        }
    }
}
