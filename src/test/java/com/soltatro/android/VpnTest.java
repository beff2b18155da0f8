/*
 * Signs in through the API, connects through the TV screen, and checks which engine runs for each
 * protocol and which TUN settings it gets. It also checks how a disconnect, an engine failure,
 * revocation and an unsupported node stop the service. Each engine logs one line describing what
 * it runs, so the checks read the last log line per tag and TunShadow.last. The device's map of
 * running services is read by reflection to prove none is left.
 */
package com.soltatro.android;

import static org.junit.Assert.*;

import android.app.NotificationManager;
import android.net.VpnService;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import stubs.tv.TunShadow;
import stubs.tv.TvDevice;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
  /**
   * Expected sing-box TUN: addresses, routes, DNS and MTU 1400, followed by the session name that
   * tun() appends.
   */
  static final String BOX_TUN = "[172.19.0.1/30, fdfe:dcba:9876::1/126] [0.0.0.0/0, ::/0] [172.19.0.2] 1400 ";
  TvDevice tv;
  TvActivity a;

  /** sing-box without its library (code 0) or answering code. */
  @Implements(NativeBox.class)
  public static class Broken {
    /**
     * Set per test: 0 throws UnsatisfiedLinkError as if the library were absent; any other value
     * is returned as the start result.
     */
    static int code;
    @Implementation
    protected static int start(String c, String w, int fd, EngineSocketProtector p) {
      if (code == 0) throw new UnsatisfiedLinkError();
      return code;
    }
  }

  /**
   * The leading greedy match in replaceAll skips earlier codes, so the last ": code" number in the
   * whole log is kept.
   */
  void signIn() throws Exception {
    tv = TvDevice.start();
    a = tv.activity();
    String id = a.api.post("/api/pay/v1/email/start", Api.obj("email", "anna@example.com")).getString("challenge_id");
    String code = new String(Files.readAllBytes(Paths.get("target/stand-in/server.log"))).replaceAll("(?s).*: code (\\d+).*", "$1");
    a.api.saveSession(a.api.post("/api/pay/v1/email/verify", Api.obj("challenge_id", id, "code", code)).getString("session"));
    a.finishAccountLogin();
    tv.command("wait 2");
  }

  /**
   * Index of the first node whose tag ends with the text; with no match, get throws and the test
   * fails.
   */
  int node(String tag) {
    for (int i = 0; ; i++) if (a.nodes.get(i).optString("tag").endsWith(tag)) return i;
  }

  String run(String... commands) throws Exception {
    String out = "";
    for (String command : commands) out = tv.command(command);
    return out;
  }

  /** OK on the power control, the VPN consent when asked; the screen after. */
  String connect() throws Exception {
    // The first connection raises the system consent, which these keys accept; later connections
    // skip it.
    if (run("wait 1", "ok", "screen").contains("Connection request")) run("ok", "right", "ok");
    return run("wait 1", "screen");
  }

  /**
   * Last message logged under the tag.
   */
  String log(String tag) {
    return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
  }

  /**
   * The session name at the end of the line is the node's title.
   */
  String tun() {
    TunShadow t = TunShadow.last;
    return t.addresses + " " + t.routes + " " + t.dns + " " + t.mtu + " " + t.session;
  }

  /**
   * The device's map of running services, keyed by class name.
   */
  Map<?, ?> services() {
    return ReflectionHelpers.getField(tv, "services");
  }

  /**
   * A stop must return home to the Connect state with the given note as the last text line. It
   * must also leave no service and neither the active nor the connecting flag set.
   */
  void stopped(String screen, String text) {
    assertTrue(screen, screen.contains("\nConnect\nTrial") && screen.endsWith("used\n" + text + "\n[Home] Connect\n"));
    assertTrue(services().isEmpty() && !SoltaTroService.active && !SoltaTroService.connecting);
  }

  @Test
  public void realityRunsOnSingBoxAndDisconnects() throws Exception {
    signIn();
    assertTrue(connect().contains("Connected\nNetherlands · Amsterdam · Main\nReality\nDisconnect\n"));
    assertEquals(BOX_TUN + "Amsterdam · Main", tun());
    // Reality runs in sing-box straight from the TUN.
    assertEquals("tun 172.19.0.1/30 -> vless nl1.vendor.example:443", log("sing-box"));
    assertEquals("VPN status", a.getSystemService(NotificationManager.class).getNotificationChannel("kaa_vpn_channel").getName());
    String screen = run("ok", "wait 1", "screen");
    assertTrue(screen.contains("Disconnected\nNetherlands · Amsterdam · Main\nReality\n"));
    stopped(screen, "Disconnected");
    assertFalse(NativeBox.running());
  }

  @Test
  public void xhttpRunsXrayBehindSocksAndAnotherLocationReconnects() throws Exception {
    signIn();
    a.selectLocation(node("LTE"));
    assertTrue(connect().contains("Connected\nGermany · Frankfurt · LTE\nVLESS · XHTTP\nDisconnect\n"));
    // The SOCKS port is taken from the xray line to show that sing-box points at the same local
    // port.
    String xray = log("xray"), port = xray.replaceAll(".*:(\\d+) -> .*", "$1");
    assertEquals("socks 127.0.0.1:" + port + " -> vless lte.vendor.example:443 xhttp+tls", xray);
    assertEquals("tun 172.19.0.1/30 -> socks 127.0.0.1:" + port, log("sing-box"));
    assertEquals(BOX_TUN + "Frankfurt · LTE", tun());
    // Choosing another location while connected reconnects without a key press, and switching to
    // Reality leaves xray stopped.
    a.selectLocation(node("Amsterdam · Main"));
    assertTrue(run("wait 1", "screen").contains("Connected\nNetherlands · Amsterdam · Main\nReality\nDisconnect\n"));
    assertEquals("tun 172.19.0.1/30 -> vless nl1.vendor.example:443", log("sing-box"));
    assertFalse(NativeXray.running());
    run("ok", "wait 1");
  }

  @Test
  public void amneziaWgGetsItsTunAndTheResolvedEndpoint() throws Exception {
    signIn();
    a.selectLocation(node("Frankfurt · Reserve"));
    assertTrue(connect().contains("Connected\nGermany · Frankfurt · Reserve\nAmneziaWG\nDisconnect\n"));
    assertEquals("[10.8.0.2/32] [0.0.0.0/0] [1.1.1.1] 1280 Frankfurt · Reserve", tun());
    // NativeAwg accepts only numeric endpoints, so the config's host name must arrive resolved.
    assertTrue(log("amneziawg").endsWith(" -> peer 127.0.0.1:51820 allowed 0.0.0.0/0"));
    // Disconnects by another key path, after which the engine is stopped.
    assertTrue(run("right", "down", "ok", "wait 1", "screen").contains("Disconnected\nGermany · Frankfurt · Reserve\nAmneziaWG\n> Connect\n"));
    assertFalse(NativeAwg.running());
  }

  @Test
  @Config(shadows = Broken.class, instrumentedPackages = "com.soltatro.android")
  public void revokeEngineFailuresAndUnsupportedNodesStop() throws Exception {
    signIn();
    // Code 1 is a start failure and code 0 means missing bindings. Both end on the same screen
    // text and differ only in the logged cause.
    Broken.code = 1;
    stopped(connect(), "The VPN could not start.");
    Broken.code = 0;
    stopped(connect(), "The VPN could not start.");
    assertEquals("[BoxEngineService failed to start (code 1), BoxEngineService: native bindings are missing]",
        ShadowLog.getLogsForTag("SoltaTroService").stream().map(l -> l.throwable.getMessage()).collect(Collectors.toList()).toString());
    // Broken replaces only NativeBox, so AmneziaWG still connects.
    a.selectLocation(node("Frankfurt · Reserve"));
    assertTrue(connect().contains("Connected\n"));
    ((VpnService) ((ServiceController<?>) services().get(SoltaTroService.class.getName())).get()).onRevoke();
    stopped(run("wait 1", "screen"), "The VPN was turned off by the system or another VPN app.");
    assertFalse(NativeAwg.running());
    // Setting the index directly bypasses selectLocation. OK then tries an unsupported node, which
    // shows an error and starts no service.
    a.selected = node("Backup · Reserve");
    assertTrue(run("ok", "screen").endsWith("The location settings are not valid.\n> OK\n[Home] control\n"));
    assertTrue(services().isEmpty() && !SoltaTroService.connecting);
  }

  @Test
  public void statusGoesToTheStartedActivityOnly() throws Exception {
    signIn();
    TvActivity old = a;
    // Status must follow the recreated activity.
    tv.recreate();
    a = tv.activity();
    assertNotSame(old, a);
    assertSame(a, SoltaTroService.STATUS.current());
    assertTrue(connect().endsWith("used\nConnected\n[Home] Connect\n"));
    // Closing the activity detaches it from status.
    assertEquals("[closed] none\n", tv.command("back"));
    assertNull(SoltaTroService.STATUS.current());
    tv.quit();
    // Real time passes and the main looper is drained before the service's flag is checked.
    Thread.sleep(500);
    ShadowLooper.shadowMainLooper().idle();
    assertFalse(SoltaTroService.active);
    // The detached activity keeps the last note it received, because the stop is no longer
    // reported to it.
    assertEquals("Connected", a.connectionNote.getText().toString());
  }
}
