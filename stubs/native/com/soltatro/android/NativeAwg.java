package com.soltatro.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the native AmneziaWG userspace engine (amneziawg-go). It checks the userspace
 * key=value config and the TUN descriptor it is given, logs the one line of what it would run, and
 * reports running until stopped; it carries no traffic.
 */
final class NativeAwg {
    private static boolean running;

    /** 0 started, 1 malformed config, 2 no TUN descriptor, 3 already running. */
    static synchronized int start(String config, int tunFd, EngineSocketProtector protector) {
        if (running) return 3;
        if (tunFd < 0) return 2;
        Map<String, String> values = new HashMap<>();
        List<String> allowed = new ArrayList<>();
        for (String line : config.split("\n")) {
            int equals = line.indexOf('=');
            if (equals < 1) return 1;
            String key = line.substring(0, equals), value = line.substring(equals + 1);
            if (key.equals("allowed_ip")) allowed.add(value);
            else values.put(key, value);
        }
        String endpoint = values.getOrDefault("endpoint", "");
        if (!values.getOrDefault("private_key", "").matches("[0-9a-f]{64}")
                || !values.getOrDefault("public_key", "").matches("[0-9a-f]{64}")
                || !endpoint.matches("(\\[[0-9a-fA-F:]+]|[0-9.]+):[0-9]{1,5}") || allowed.isEmpty()) return 1;
        Log.i("amneziawg", "tun fd " + tunFd + " -> peer " + endpoint + " allowed " + String.join(",", allowed));
        running = true;
        return 0;
    }

    static synchronized void stop() { running = false; }

    static synchronized boolean running() { return running; }
}
