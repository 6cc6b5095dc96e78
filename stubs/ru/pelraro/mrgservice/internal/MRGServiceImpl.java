// Stand-in for the SDK core's service: keeps the app context, the server address, the modules,
// the delegates for server actions and the current activity.
package ru.pelraro.mrgservice.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;

public class MRGServiceImpl extends MRGService implements Application.ActivityLifecycleCallbacks {
    private static Context appContext;
    private final MRGServiceParams params;
    private final MRGSHost host;
    private final Map<String, MRGSTransferManager.MRGSTransferManagerDelegate> delegates = new HashMap<>();
    private final Map<String, MRGSModule> modules = new HashMap<>();
    private Activity currentActivity;
    private volatile Integer serverTimeOffset;

    public MRGServiceImpl(Context context, MRGServiceParams params) {
        setAppContext(context.getApplicationContext());
        this.params = params;
        this.host = new MRGSHost(params.getServerUrl());
        ((Application) appContext).registerActivityLifecycleCallbacks(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Loads each module by its class name and calls its init, as the host does.
     */
    public void loadModules() {
        for (MRGSModules name : MRGSModules.values()) {
            try {
                Constructor<?> constructor = Class.forName(name.className).getDeclaredConstructor();
                constructor.setAccessible(true);
                MRGSModule module = (MRGSModule) constructor.newInstance();
                if (module.init(this, params, new MRGSExternalSDKParams())) {
                    modules.put(module.getName(), module);
                    MRGSLog.d("MRGService loaded " + module.getName() + " " + module.getVersionString());
                }
            } catch (ReflectiveOperationException e) {
                MRGSLog.error("MRGService can not load module " + name.moduleName, e);
            }
        }
    }

    public MRGSModule getModule(String name) {
        return modules.get(name);
    }

    public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        delegates.put(action, delegate);
    }

    public MRGSTransferManager.MRGSTransferManagerDelegate getTransferManagerDelegate(String action) {
        return delegates.get(action);
    }

    public MRGSHost getHost() {
        return host;
    }

    void setServerTime(int serverTime) {
        serverTimeOffset = serverTime - MRGS.timeUnix();
    }

    @Override
    public int getServerTime() {
        Integer offset = serverTimeOffset;
        return offset == null ? 0 : MRGS.timeUnix() + offset;
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
