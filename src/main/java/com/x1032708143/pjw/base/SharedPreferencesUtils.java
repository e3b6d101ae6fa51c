/*
 * Reads one preference by key through MyApplication's Context, so it works only after the
 * application's onCreate has run.
 */
package com.x1032708143.pjw.base;

import android.preference.PreferenceManager;

/**
 * SharedPreferences读取工具类
 */
public class SharedPreferencesUtils {

    /**
     * The value stored under key in the app's default SharedPreferences, or defaultObject when
     * none is stored.
     */
    public static Object getParam(String key, Object defaultObject) {
        Object value = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getAll().get(key);
        // The stored value comes back with its own type and the caller casts it; defaultObject's
        // type is never checked against it.
        return value != null ? value : defaultObject;
    }
}
