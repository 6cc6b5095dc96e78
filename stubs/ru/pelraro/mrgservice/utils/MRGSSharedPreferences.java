// Stand-in for the SDK core's preferences factory.
package ru.pelraro.mrgservice.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MRGSSharedPreferences {
    public static SharedPreferences newInstance(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
