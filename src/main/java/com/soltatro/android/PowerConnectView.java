/*
 * Draws a filled circle, sized to the view's shorter side and centred, with a status word inside.
 * The shared AtomicInteger is read once per draw, so a state change shows only after the view is
 * redrawn. When focused, a larger circle is painted first, so a 5 dp ring shows around the main
 * one.
 */
package com.soltatro.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/** The big power control: a solid circle whose colour and word tell the connection state. */
final class PowerConnectView extends View {
    static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2;
    private final AtomicInteger state;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    PowerConnectView(Context context, AtomicInteger heroState) {
        super(context);
        state = heroState;
        setFocusable(true);
        setClickable(true);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int phase = state.get();
        // The 6 dp inset leaves room for the 5 dp focus ring drawn outside radius; for example, a
        // 100 by 200 px view at density 1 gets radius 50 − 6 = 44.
        float radius = Math.min(getWidth(), getHeight()) / 2f - KaaUi.dp(getContext(), 6);
        float x = getWidth() / 2f, y = getHeight() / 2f;
        if (isFocused()) {
            paint.setColor(0xFF3EF0A0);
            canvas.drawCircle(x, y, radius + KaaUi.dp(getContext(), 5), paint);
        }
        paint.setColor(phase == CONNECTED ? 0xFF19C37D : phase == CONNECTING ? 0xFFE0A030 : 0xFF24382D);
        canvas.drawCircle(x, y, radius, paint);
        paint.setColor(phase == DISCONNECTED ? 0xFFF3F6F4 : 0xFF05070A);
        paint.setTextSize(KaaUi.dp(getContext(), 22));
        // Subtracting half of descent plus ascent (ascent is negative) shifts the baseline so the
        // text's vertical middle sits on y.
        canvas.drawText(I18n.text(phase == CONNECTED ? R.string.kaa_vpn_connected
                : phase == CONNECTING ? R.string.kaa_vpn_connecting : R.string.kaa_vpn_disconnected),
                x, y - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
