package com.soltatro.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/** The language the user chose in the app, or the device's when none was chosen (""). */
final class AppLanguage {
    private AppLanguage() {}

    private static SharedPreferences preferences() { return I18n.app.getSharedPreferences("kaa", Context.MODE_PRIVATE); }

    static String saved() { return I18n.app == null ? "" : preferences().getString("language", ""); }

    static String current() {
        String saved = saved();
        return saved.isEmpty() ? Locale.getDefault().getLanguage() : saved;
    }

    /** "" goes back to the device language. False when the choice could not be written. */
    static boolean save(String tag) { return preferences().edit().putString("language", tag).commit(); }
}
