/*
 * Keeps the application Context in a static field, set in onCreate after super.onCreate, so static
 * helpers such as SharedPreferencesUtils can reach it without being handed one.
 */
package com.x1032708143.pjw.base;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口,保存全局Context
 */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Null until the host has created the application.
     */
    public static Context getContext() {
        return context;
    }
}
