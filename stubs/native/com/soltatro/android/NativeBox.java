package com.soltatro.android;

import android.util.Log;

import org.json.JSONObject;

/**
 * A stand-in for the native sing-box engine (libbox). It checks the sing-box config and the TUN
 * descriptor it is given, logs the one line of what it would run, and reports running until
 * stopped; it carries no traffic.
 */
final class NativeBox {
    private static boolean running;

    /** 0 started, 1 malformed config, 2 no TUN descriptor, 3 already running. */
    static synchronized int start(String configJson, String workDirectory, int tunFd, EngineSocketProtector protector) {
        if (running) return 3;
        if (tunFd < 0) return 2;
        try {
            JSONObject root = new JSONObject(configJson);
            JSONObject tun = root.getJSONArray("inbounds").getJSONObject(0);
            JSONObject out = root.getJSONArray("outbounds").getJSONObject(0);
            root.getJSONObject("dns").getJSONArray("servers");
            root.getJSONObject("route").getString("final");
            if (!"tun".equals(tun.getString("type"))) return 1;
            Log.i("sing-box", "tun " + tun.getJSONArray("address").getString(0) + " -> " + out.getString("type")
                    + " " + out.getString("server") + ":" + out.getInt("server_port"));
        } catch (Exception malformed) {
            return 1;
        }
        running = true;
        return 0;
    }

    static synchronized void stop() { running = false; }

    static synchronized boolean running() { return running; }
}
