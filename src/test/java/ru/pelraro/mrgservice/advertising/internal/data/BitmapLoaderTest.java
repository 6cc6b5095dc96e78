package ru.pelraro.mrgservice.advertising.internal.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.advertising.internal.AdvertisingTestBase;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {
    private final List<Integer> progress = new ArrayList<>();
    private Bitmap bitmap;
    private String error;
    private boolean complete;

    private void load(InputStream stream, int width, int height) throws Exception {
        MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask task = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
        task.filePath = "banner.png";
        task.fileStream = stream;
        task.width = width;
        task.height = height;
        task.position = 3;
        task.listener = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener() {
            @Override
            public void onLoadComplete(int position, String text, Bitmap result, String errorText) {
                assertEquals(3, position);
                bitmap = result;
                error = errorText;
                complete = true;
            }

            @Override
            public void onLoadProgress(int value, int position) {
                progress.add(value);
            }
        };
        complete = false;
        progress.clear();
        new MRGSAdvertisingBitmapLoader(task).executeOnExecutor(MRGSThreadUtil.getExecutor());
        AdvertisingTestBase.waitFor(() -> complete);
    }

    private static InputStream png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    public void decodesAndScalesImageToTheTaskSize() throws Exception {
        // Twice the target: subsampled while decoding.
        load(png(400, 300), 200, 200);
        assertEquals(200, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());
        assertEquals("", error);
        assertEquals(3, progress.size());

        // Smaller than twice the target: decoded whole, then scaled to fit.
        load(png(400, 300), 300, 300);
        assertEquals(300, bitmap.getWidth());
        assertEquals(225, bitmap.getHeight());
        assertEquals(40, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void streamThatIsNoImageGivesNullAndError() throws Exception {
        load(new ByteArrayInputStream("not an image".getBytes()), 200, 200);
        assertNull(bitmap);
        assertEquals("Can not get image size at path: banner.png", error);

        // A loader without a task finishes without a callback.
        MRGSAdvertisingBitmapLoader loader = new MRGSAdvertisingBitmapLoader(null);
        loader.executeOnExecutor(MRGSThreadUtil.getExecutor());
        AdvertisingTestBase.waitFor(() -> loader.getStatus() == AsyncTask.Status.FINISHED);
    }
}
