package com.soltatro.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/** Shared drawing helpers. Icons and flags are plain placeholders: one solid shape each. */
final class KaaUi {
    private KaaUi() {}

    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable background(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /** A chevron is a narrow bar pointing the way on; every other icon is a filled circle. */
    static View iconView(Context context, String name, int color, int sizeDp) {
        View icon = new View(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        boolean chevron = "chevron".equals(name);
        shape.setShape(chevron ? GradientDrawable.RECTANGLE : GradientDrawable.OVAL);
        if (chevron) shape.setCornerRadius(dp(context, 2));
        icon.setBackground(shape);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(context, chevron ? sizeDp / 3 : sizeDp), dp(context, sizeDp)));
        return icon;
    }

    /** A round swatch whose colour comes from the country code; OTHER is grey. */
    static Drawable flag(String countryCode) {
        GradientDrawable flag = new GradientDrawable();
        flag.setShape(GradientDrawable.OVAL);
        flag.setColor("OTHER".equals(countryCode) ? 0xFF5A6660 : 0xFF000000 | (countryCode.hashCode() * 0x9E3779B1 & 0x00FFFFFF | 0x404040));
        return flag;
    }
}
