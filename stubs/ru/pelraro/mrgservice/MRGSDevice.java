// Stand-in for the SDK core's device info: application and screen sizes from the display.
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class MRGSDevice {
    private static final MRGSDevice instance = new MRGSDevice();

    public static MRGSDevice getInstance() {
        return instance;
    }

    private DisplayMetrics metrics(boolean real) {
        WindowManager wm = (WindowManager) MRGService.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (real) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        return metrics;
    }

    public int getApplicationWidth() {
        return metrics(false).widthPixels;
    }

    public int getApplicationHeight() {
        return metrics(false).heightPixels;
    }

    public int getScreenWidth() {
        return metrics(true).widthPixels;
    }

    public int getScreenHeight() {
        return metrics(true).heightPixels;
    }
}
