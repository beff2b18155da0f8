/*
 * Resolves string resources and formats integers in the app language rather than the device
 * locale. `text` builds a context for the current language and keeps it with its tag, so `init`
 * must run before the first call.
 */
package com.soltatro.android;

import android.content.Context;
import android.content.res.Configuration;

import java.text.NumberFormat;
import java.util.Locale;

/** Texts and numbers in the app language (AppLanguage), whatever the device language is. */
final class I18n {
    static Context app;
    private static String tag;
    private static Context localized;

    private I18n() {}

    static void init(Context context) { app = context.getApplicationContext(); }

    static Locale locale() { return Locale.forLanguageTag(AppLanguage.current()); }

    static synchronized String text(int id) {
        String current = AppLanguage.current();
        // Rebuilds only when `AppLanguage.current` differs from the cached tag, so a saved
        // language takes effect on the next call.
        if (!current.equals(tag)) {
            Configuration configuration = new Configuration(app.getResources().getConfiguration());
            configuration.setLocale(Locale.forLanguageTag(current));
            localized = app.createConfigurationContext(configuration);
            tag = current;
        }
        return localized.getString(id);
    }

    static String number(long value) { return NumberFormat.getIntegerInstance(locale()).format(value); }
}
