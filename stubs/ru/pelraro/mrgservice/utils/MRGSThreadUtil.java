// Stand-in for the SDK core's threads: a background pool and the main thread.
package ru.pelraro.mrgservice.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSThreadUtil {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void invokeInUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static Executor getExecutor() {
        return executor;
    }

    /**
     * Runs the call in the background and hands its result to the action on the main thread;
     * empty when the call threw or gave null.
     */
    public static <T> void invokeInBackground(final Callable<T> callable, final MRGSAction<T> action) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    MRGSLog.error("MRGSThreadUtil background call failed", e);
                }
                final Optional<T> value = Optional.ofNullable(result);
                invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        action.execute(value);
                    }
                });
            }
        });
    }
}
