/*
 * onStartCommand either queues a stop, or enters the connecting state in the foreground and queues
 * connect on the single daemon "vpn" thread, so connects, stops, revokes and system stops run one
 * after another. connect stops any earlier engines, then picks the engine from the config's
 * _kaa_engine field. It builds and establishes the TUN and starts the native engines with it; any
 * exception ends in finish with a failure text. The static active and connecting flags and the
 * static tun descriptor are process-wide and readable from other classes.
 */
package com.soltatro.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the chosen location from Configs.build: the TUN and the engines behind it. Connects and stops
 * run in order on one worker thread; each change reports a kaa_vpn_* text to the current STATUS
 * owner on the main thread.
 */
public final class SoltaTroService extends VpnService implements EngineSocketProtector {
    /**
     * Volatile because the worker thread writes them while other threads read them; connecting
     * stays true from the start request until connect succeeds or finish clears both.
     */
    static volatile boolean active, connecting;
    static final VpnStatusOwner STATUS = new VpnStatusOwner();
    static final String EXTRA_CONFIG = "config", EXTRA_TITLE = "title", ACTION_STOP = "com.soltatro.android.STOP";

    interface Listener { void vpnStatus(String message); }

    private static final String CHANNEL = "kaa_vpn_channel";
    /**
     * A single thread keeps the order: a stop queued after a connect runs only once that connect
     * has succeeded or failed.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> { Thread thread = new Thread(task, "vpn"); thread.setDaemon(true); return thread; });
    private static final SecureRandom RANDOM = new SecureRandom();
    // One connection per process, like the native engines behind these wrappers.
    private static final ProtocolEngine BOX = new BoxEngineService(), XRAY = new XrayEngineService(), AWG = new AwgEngineService();
    private static ParcelFileDescriptor tun;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override public void onCreate() { super.onCreate(); I18n.init(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request reports disconnecting at once and leaves the teardown and stopSelf to the
        // worker, after any connect already queued.
        if (ACTION_STOP.equals(intent.getAction())) {
            report(R.string.kaa_vpn_disconnecting);
            WORKER.execute(() -> finish(R.string.kaa_vpn_disconnected, startId));
            return START_NOT_STICKY;
        }
        String config = intent.getStringExtra(EXTRA_CONFIG), title = intent.getStringExtra(EXTRA_TITLE);
        // The flags and the notification change on the main thread before the slow work is queued,
        // so the UI shows connecting immediately.
        active = false; connecting = true;
        report(R.string.kaa_vpn_connecting);
        startForeground(1, notice(title, R.string.kaa_vpn_connecting));
        WORKER.execute(() -> connect(config, title, startId));
        return START_NOT_STICKY;
    }

    /** Choosing another location while connected comes here too: the running connection stops first. */
    private void connect(String config, String title, int startId) {
        try {
            // Stopping first tears down whatever an earlier connect left, so switching locations
            // does not run two TUNs; connecting is set again in case a finish that ran in between
            // had cleared it.
            stopEngines();
            connecting = true;
            JSONObject root = new JSONObject(config), node = root.optJSONObject("node");
            String engine = root.optString("_kaa_engine"), assets = getFilesDir().getAbsolutePath();
            // An empty _kaa_engine means the whole config is for the box engine, which gets the
            // TUN directly.
            if (engine.isEmpty()) {
                BOX.start(config, assets, establish(boxTun(root, title)), this);
            } else if (engine.equals("xray")) {
                int port;
                // Binding port 0 on loopback makes the system pick a free port, which is then
                // released for the xray SOCKS inbound.
                try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = free.getLocalPort(); }
                // Fresh random credentials for each connection; the box config from
                // Configs.boxForSocks gets the same port and credentials and owns the TUN, so
                // traffic flows from the TUN through box to the SOCKS inbound and out through
                // xray.
                String user = Long.toHexString(RANDOM.nextLong()), password = Long.toHexString(RANDOM.nextLong());
                // Xray gets no TUN (null) and is started before box, which forwards to its SOCKS
                // listener.
                XRAY.start(xray(node, port, user, password).toString(), assets, null, this);
                String box = Configs.boxForSocks(port, user, password);
                BOX.start(box, assets, establish(boxTun(new JSONObject(box), title)), this);
            } else if (engine.equals("awg")) {
                // The awg engine takes userspace text derived from the node's awg_config, and the
                // TUN is built from that config's own addresses, routes, DNS servers and mtu
                // instead of a box inbound.
                AwgConfig awg = AwgConfig.parse(node.getString("awg_config"));
                // Resolved before the TUN exists, so outside the tunnel.
                String userspace = awg.userspace(host -> InetAddress.getByName(host).getHostAddress());
                Builder builder = new Builder().setSession(title).setMtu(awg.mtu);
                // Each entry is split by AwgConfig.prefix into an address and a prefix length; a
                // length that is not a number throws and fails the start.
                for (String address : awg.addresses) { String[] p = AwgConfig.prefix(address); builder.addAddress(p[0], Integer.parseInt(p[1])); }
                for (String route : awg.routes) { String[] p = AwgConfig.prefix(route); builder.addRoute(p[0], Integer.parseInt(p[1])); }
                for (String dns : awg.dns) builder.addDnsServer(dns);
                AWG.start(userspace, assets, establish(builder), this);
            } else {
                // Any other engine name lands in the catch below and is reported as a start
                // failure.
                throw new UserErrors.ArgumentFailure(UserErrors.Kind.INVALID_CONFIGURATION);
            }
            // Reached only after the engines started and the TUN is up; the notification under the
            // same id 1 is replaced with the connected text.
            active = true; connecting = false;
            startForeground(1, notice(title, R.string.kaa_vpn_connected));
            report(R.string.kaa_vpn_connected);
        } catch (Exception error) {
            // Catching Exception covers JSON errors, engine start failures and a refused establish
            // alike; finish stops whatever half-started and stops the service for this startId.
            Log.w("SoltaTroService", "VPN start failed", error);
            finish(R.string.kaa_vpn_start_failed, startId);
        }
    }

    /** Addresses and mtu from the sing-box tun inbound; all traffic goes in, DNS to the TUN's peer, where sing-box hijacks it. */
    private Builder boxTun(JSONObject box, String title) throws Exception {
        // Only the first inbound is read, so the tun inbound must come first in the box config; a
        // missing mtu or address throws.
        JSONObject inbound = box.getJSONArray("inbounds").getJSONObject(0);
        // The two zero-length routes send all IPv4 and IPv6 traffic into the TUN.
        Builder builder = new Builder().setSession(title).setMtu(inbound.getInt("mtu"))
                .addRoute("0.0.0.0", 0).addRoute("::", 0).addDnsServer("172.19.0.2");
        JSONArray addresses = inbound.getJSONArray("address");
        for (int i = 0; i < addresses.length(); i++) { String[] p = AwgConfig.prefix(addresses.getString(i)); builder.addAddress(p[0], Integer.parseInt(p[1])); }
        return builder;
    }

    /**
     * The descriptor is kept in the static tun, whichever engine it goes to, so stopEngines can
     * close it later.
     */
    private static ParcelFileDescriptor establish(Builder builder) throws IOException {
        // null: the VPN permission is not (or no longer) granted.
        if ((tun = builder.establish()) == null) throw new IOException("VPN not prepared");
        return tun;
    }

    /** The node's VLESS xhttp outbound behind a SOCKS inbound on 127.0.0.1 with its own credentials. */
    private static JSONObject xray(JSONObject node, int port, String user, String password) throws Exception {
        JSONObject tls = node.getJSONObject("tls"), transport = node.getJSONObject("transport"), utls = tls.optJSONObject("utls");
        JSONObject id = Api.obj("id", node.getString("uuid"), "encryption", "none");
        // flow is added only when the node names one; otherwise the key stays absent.
        if (!node.optString("flow").isEmpty()) id.put("flow", node.getString("flow"));
        JSONObject socks = Api.obj("tag", "socks-in", "listen", "127.0.0.1", "port", port, "protocol", "socks",
                "settings", Api.obj("auth", "password", "accounts", new JSONArray().put(Api.obj("user", user, "pass", password)), "udp", true));
        // Path, mode and fingerprint fall back to "/", "auto" and "chrome" when the node leaves
        // them out; a node without a utls object also gets chrome.
        JSONObject stream = Api.obj("network", "xhttp", "security", "tls",
                "xhttpSettings", Api.obj("host", transport.optString("host"), "path", transport.optString("path", "/"),
                        "mode", transport.optString("mode", "auto"), "extra", transport.optJSONObject("extra")),
                "tlsSettings", Api.obj("serverName", tls.optString("server_name"), "alpn", tls.optJSONArray("alpn"),
                        "fingerprint", utls == null ? "chrome" : utls.optString("fingerprint", "chrome")));
        JSONObject vless = Api.obj("tag", "vpn", "protocol", "vless", "streamSettings", stream, "settings", Api.obj("vnext",
                new JSONArray().put(Api.obj("address", node.getString("server"), "port", node.getInt("server_port"), "users", new JSONArray().put(id)))));
        return Api.obj("log", Api.obj("loglevel", "warning"), "inbounds", new JSONArray().put(socks), "outbounds", new JSONArray().put(vless));
    }

    /**
     * Revocation is queued on the worker like a stop, so it cannot interleave with a connect in
     * progress.
     */
    @Override
    public void onRevoke() { WORKER.execute(() -> finish(R.string.kaa_vpn_revoked, -1)); }

    /**
     * The flags are read here before the queued teardown clears them; startId 0 keeps finish from
     * calling stopForeground and stopSelf on a service that is already ending.
     */
    @Override
    public void onDestroy() {
        // Still up without a stop request: the system ended the service.
        if (active || connecting) WORKER.execute(() -> finish(R.string.kaa_vpn_system_stopped, 0));
        super.onDestroy();
    }

    /** Tears the connection down and reports text; startId 0 leaves the (destroyed) service alone, -1 stops it whatever came since. */
    private void finish(int text, int startId) {
        stopEngines();
        active = connecting = false;
        report(text);
        if (startId == 0) return;
        stopForeground(STOP_FOREGROUND_REMOVE);
        // stopSelf with a start id stops the service only if that id is the latest start request,
        // so a connect requested after this one keeps the service running.
        stopSelf(startId);
    }

    private static void stopEngines() {
        // Each engine's stop checks isRunning first, so stopping all three does nothing to engines
        // that were not started.
        BOX.stop(); XRAY.stop(); AWG.stop();
        // A close failure is ignored and tun is cleared either way, so the next connect starts
        // with no descriptor.
        if (tun != null) try { tun.close(); } catch (IOException ignored) {}
        tun = null;
    }

    private Notification notice(String title, int text) {
        // Creating a channel whose id already exists only updates it, so calling this for every
        // notice keeps the channel in place.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, I18n.text(R.string.kaa_vpn_channel), NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.kaa_mark).setContentTitle(title)
                .setContentText(I18n.text(text)).setOngoing(true).build();
    }

    private void report(int text) {
        main.post(() -> {
            // The owner is looked up when the post runs, not when report is called, so a screen
            // that took STATUS in between receives the text; an owner that is not a Listener
            // receives nothing.
            Object owner = STATUS.current();
            if (owner instanceof Listener) ((Listener) owner).vpnStatus(I18n.text(text));
        });
    }
}
