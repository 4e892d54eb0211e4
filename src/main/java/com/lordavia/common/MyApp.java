package com.lordavia.common;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lordavia.core.util.thread.ThreadPool;

import java.util.concurrent.Executor;

/**
 * The application: gives the app context, the background executor and the main thread to code
 * that holds neither.
 */
public class MyApp extends Application {

    private static MyApp instance;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    public static Executor getExecutor() {
        return ThreadPool.getInstance();
    }

    public static void runOnUiThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
