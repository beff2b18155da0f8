package com.soltatro.android;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class LocaleIds {
    /** The languages the app has texts for, besides the device language. */
    static final List<String> SUPPORTED = Arrays.asList("en", "ru");
    private static final List<String> RTL = Arrays.asList("ar", "fa", "he", "iw", "ur", "ps", "yi", "ji", "dv", "ug", "sd", "ckb");

    private LocaleIds() {}

    static String language(String tag) { return Locale.forLanguageTag(tag == null ? "" : tag).getLanguage(); }

    static boolean rtl(String tag) { return RTL.contains(language(tag)); }

    /** The flag and the language's own name, e.g. "🇷🇺 Русский". */
    static String flagLabel(String tag) {
        String language = language(tag);
        if ("ru".equals(language)) return "\uD83C\uDDF7\uD83C\uDDFA Русский";
        if ("en".equals(language)) return "\uD83C\uDDEC\uD83C\uDDE7 English";
        Locale locale = Locale.forLanguageTag(language);
        return "\uD83C\uDF10 " + locale.getDisplayLanguage(locale);
    }
}
