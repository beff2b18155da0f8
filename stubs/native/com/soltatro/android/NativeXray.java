package com.soltatro.android;

import android.util.Log;

import org.json.JSONObject;

/**
 * A stand-in for the native Xray engine (libxray). It checks the Xray config it is given, logs the
 * one line of what it would run, and reports running until stopped; it carries no traffic.
 */
final class NativeXray {
    private static boolean running;

    /** 0 started, 1 malformed config, 2 already running. */
    static synchronized int start(String configJson, String assetDirectory, EngineSocketProtector protector) {
        if (running) return 2;
        try {
            JSONObject root = new JSONObject(configJson);
            JSONObject in = root.getJSONArray("inbounds").getJSONObject(0);
            JSONObject out = root.getJSONArray("outbounds").getJSONObject(0);
            JSONObject server = out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
            JSONObject stream = out.getJSONObject("streamSettings");
            server.getJSONArray("users").getJSONObject(0).getString("id");
            Log.i("xray", in.getString("protocol") + " " + in.getString("listen") + ":" + in.getInt("port")
                    + " -> " + out.getString("protocol") + " " + server.getString("address") + ":" + server.getInt("port")
                    + " " + stream.getString("network") + "+" + stream.getString("security"));
        } catch (Exception malformed) {
            return 1;
        }
        running = true;
        return 0;
    }

    static synchronized void stop() { running = false; }

    static synchronized boolean running() { return running; }
}
