// Stand-in for the SDK core's service (the host that loads this module); only what the module
// and a game call.
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.mrgservice.internal.MRGServiceImpl;

public abstract class MRGService {
    static MRGServiceImpl instance;

    /**
     * The game's start: keeps the app context and settings, tracks the current activity and loads
     * every module named in MRGSModules.
     */
    public static MRGService start(Context context, MRGServiceParams params) {
        instance = new MRGServiceImpl(context, params);
        instance.loadModules();
        return instance;
    }

    public static MRGService getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return MRGServiceImpl.getAppContext();
    }

    /**
     * Unix seconds by the server's clock, or 0 while no answer has told it.
     */
    public abstract int getServerTime();

    public abstract Activity getCurrentActivity();
}
