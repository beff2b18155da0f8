package com.soltatro.android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the vendor's service. The session and the TV pairing state are kept in the Vault, so
 * a pending pairing and a recorded cancel survive a restart.
 */
final class Api {
    static final String BASE = "https://app.vendor.example";
    private final Vault vault;

    Api(Context context) {
        vault = new Vault(context);
    }

    static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    JSONObject post(String path, JSONObject body) throws Exception {
        return new JSONObject(request(BASE + path, body, true));
    }

    /**
     * GET without a body, else POST JSON. A SESSION_EXPIRED answer to the stored session signs out,
     * so canResumeSession turns false.
     */
    String request(String url, JSONObject body, boolean auth) throws Exception {
        String session = auth ? vault.get("session") : "";
        try {
            return SubscriptionFetch.http(url, body == null ? "GET" : "POST", body == null ? null : body.toString(), session);
        } catch (SubscriptionFetch.Failure f) {
            if (f.status == 401 && "SESSION_EXPIRED".equals(f.code) && !session.isEmpty()
                    && session.equals(vault.get("session"))) signOut();
            throw f;
        }
    }

    boolean canResumeSession() {
        try {
            return !vault.get("session").isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    void saveSession(String session) throws Exception {
        vault.put("session", session);
    }

    void signOut() {
        vault.remove("session");
    }

    JSONObject dashboard() throws Exception {
        return new JSONObject(request(BASE + "/api/pay/v1/dashboard", null, true));
    }

    String catalog() throws Exception {
        return request(BASE + "/api/pay/v1/catalog", null, true);
    }

    JSONObject egress() throws Exception {
        return new JSONObject(request(BASE + "/api/pay/v1/egress", null, true));
    }

    // TV pairing. Vault "tv_pair": the server's start answer plus deadline (ms), the last polled
    // status and, once approved, the session until accepted. "tv_pair_cancel": a cancel not yet sent.

    /** Pairing calls carry no session: they are how the TV gets one. */
    private JSONObject tv(String action, JSONObject body) throws Exception {
        return new JSONObject(request(BASE + "/api/pay/v1/tv/" + action, body, false));
    }

    private JSONObject pairing() throws Exception {
        String stored = vault.get("tv_pair");
        return stored.isEmpty() ? new JSONObject() : new JSONObject(stored);
    }

    JSONObject tvPairingSnapshot() throws Exception {
        JSONObject p = pairing();
        if (!p.has("status")) return obj("status", "new");
        long left = Math.max(0, (p.optLong("deadline") - System.currentTimeMillis() + 999) / 1000);
        String status = p.optString("status");
        // A pending code past its deadline is expired even before a poll says so.
        if ("pending".equals(status) && left == 0) status = "expired";
        return obj("status", status, "user_code", p.optString("user_code"), "qr_png", p.optString("qr_png"),
                "expires_in", left, "interval", p.optInt("interval", 5));
    }

    JSONObject tvPairStart(String device) throws Exception {
        JSONObject p = tv("start", obj("device", device));
        p.put("deadline", System.currentTimeMillis() + p.optLong("expires_in") * 1000);
        vault.put("tv_pair", p.toString());
        return tvPairingSnapshot();
    }

    JSONObject tvPairPoll() throws Exception {
        JSONObject p = pairing();
        JSONObject answer = tv("poll", obj("device_code", p.getString("device_code")));
        p.put("status", answer.getString("status"));
        if (answer.has("session")) p.put("session", answer.getString("session"));
        vault.put("tv_pair", p.toString());
        return tvPairingSnapshot();
    }

    /** The approved pairing's session becomes the session. */
    void tvPairAccept() throws Exception {
        JSONObject p = pairing();
        String session = p.optString("session");
        if (!"approved".equals(p.optString("status")) || session.isEmpty())
            throw new IllegalStateException("No approved TV pairing");
        saveSession(session);
        clearPairing();
    }

    void tvPairReset() throws Exception {
        tvPairCancel();
    }

    /** Cancels the stored pairing on the server, then forgets it and the recorded cancel. */
    void tvPairCancel() throws Exception {
        String code = pairing().optString("device_code");
        if (!code.isEmpty()) {
            try {
                tv("cancel", obj("device_code", code));
            } catch (SubscriptionFetch.Failure f) {
                // A pairing the server no longer knows is as good as cancelled; 5xx and 429 retry.
                if (f.status >= 500 || f.status == 429) throw f;
            }
        }
        clearPairing();
    }

    private void clearPairing() {
        vault.remove("tv_pair");
        vault.remove("tv_pair_cancel");
    }

    /** Records a cancel before the UI moves on; the cancel job or the next onStart sends it. */
    void requestTvPairCancel() throws Exception {
        vault.put("tv_pair_cancel", "1");
    }

    boolean tvPairCancellationPending() throws Exception {
        return !vault.get("tv_pair_cancel").isEmpty();
    }
}
