/*
 * Drives the TV activity through key commands and direct calls to check how location lists are
 * imported, refreshed from the account catalog, shown, filtered, pinged and chosen. It also checks
 * the parsing and ordering helpers beneath those screens. Commands reach the TvDevice as
 * comma-separated scripts. Effects on the server side are checked by reading the server log and
 * counting its lines. Tests that count take a baseline first and compare against it.
 */
package com.soltatro.android;

import static com.soltatro.android.UserErrors.Kind.*;
import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.tv.TvDevice;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
  /**
   * SUB is the subscription base the server answers for. GETS is the log text counted once per
   * catalog request. REALITY is a VLESS Reality link whose fragment, appended by callers, becomes
   * the node tag. K has the 44-character shape of a base64 32-byte key. AWG is a minimal
   * one-interface, one-peer config that awgRejections mutates.
   */
  static final String SUB = "https://app.vendor.example/sub/", GETS = "catalog -> ",
      REALITY = "vless://u@nl1.vendor.example:443?security=reality&pbk=k&sid=1#", K = "A".repeat(43) + "=",
      AWG = "[Interface]\nPrivateKey=" + K + "\nAddress=10.8.0.2/32\n[Peer]\nPublicKey=" + K
          + "\nAllowedIPs=0.0.0.0/0\nEndpoint=h.vendor.example:51820";

  /**
   * Returns only the last command's output, so intermediate screens are discarded. Because the
   * script is split on commas, typed text cannot contain one.
   */
  static String run(TvDevice tv, String commands) throws Exception {
    String out = "";
    for (String command : commands.split(",")) out = tv.command(command);
    return out;
  }

  static String log() throws Exception { return Files.readString(Paths.get("target/stand-in/server.log")); }

  /**
   * Quoting keeps the text literal. The limit of -1 keeps trailing empty pieces, so pieces minus
   * one equals occurrences even at the end: "x catalog -> y catalog -> " splits into 3 pieces,
   * giving 2.
   */
  static int count(String text) throws Exception { return log().split(Pattern.quote(text), -1).length - 1; }

  /**
   * Signs out first so the e-mail flow starts from the signed-out state. The loop keeps the last
   * code mailed to that address, so an earlier sign-in with the same name cannot supply an old
   * code.
   */
  static void signIn(TvDevice tv, String name) throws Exception {
    String email = name + "@example.com", code = "";
    tv.activity().api.signOut();
    tv.activity().emailLogin();
    run(tv, "wait 1,type " + email + ",done,wait 2");
    for (Matcher m = Pattern.compile("MAIL to " + email + ": code (\\d+)").matcher(log()); m.find(); ) code = m.group(1);
    run(tv, "type " + code + ",done,wait 4");
  }

  /**
   * First config parsed from a single link.
   */
  static JSONObject node(String link) throws Exception { return Configs.parse(link).get(0); }

  /**
   * Works only for the two failure types shown; any other throwable fails the cast and so fails
   * the test.
   */
  static UserErrors.Kind kind(ThrowingRunnable call) {
    Throwable e = assertThrows(Throwable.class, call);
    return e instanceof UserErrors.Failure ? ((UserErrors.Failure) e).kind : ((UserErrors.ArgumentFailure) e).kind;
  }

  @Test
  public void importJob() throws Exception {
    TvDevice tv = TvDevice.start();
    // Key path from home to the import field; the result must show the first demo node as the
    // selection.
    String home = run(tv, "left,down,down,down,ok,right,down,down,down,ok,type " + SUB + "demo,done,wait 2,screen");
    assertTrue(home, home.contains("Netherlands · Amsterdam · Main\nReality\n"));
    TvActivity a = tv.activity();
    List<JSONObject> nodes = a.nodes;
    assertEquals(5, nodes.size());
    // Each row pairs an import link with the message its failure must show. A plain http link is
    // refused locally; the other rows expect a server 500 message, an invalid-response message and
    // a no-configurations message.
    String[][] failures = {{"http://app.vendor.example/sub/demo", UserErrors.local(INVALID_LINK)},
        {SUB + "broken", UserErrors.server(500, "SERVER_ERROR")}, {SUB + "empty", UserErrors.local(INVALID_RESPONSE)},
        {SUB + "comments", UserErrors.local(NO_CONFIGURATIONS)}};
    for (String[] f : failures) {
      a.importPage();
      String screen = run(tv, "wait 0,type " + f[0] + ",done,wait 2,screen");
      assertTrue(screen, screen.contains(f[1] + "\n"));
      // Checks identity, not equality: a failed import must leave the previous list object in
      // place.
      assertSame(nodes, a.nodes);
      tv.command("back");
    }
  }

  @Test
  public void catalogJob() throws Exception {
    TvDevice tv = TvDevice.start();
    TvActivity a = tv.activity();
    signIn(tv, "anna");
    assertEquals(6, a.nodes.size());
    // Baseline of catalog requests, so later assertions count only the new ones.
    int gets = count(GETS);
    // A non-forced refresh right after sign-in must not reach the server, as the unchanged count
    // shows.
    a.refreshCatalog(false);
    tv.command("wait 1");
    assertEquals(gets, count(GETS));
    // Cutting the list to one node makes any applied catalog result visible as a size change.
    a.setNodes(a.nodes.subList(0, 1), false);
    a.refreshCatalog(true);
    // Invalidating right after the forced refresh makes that refresh's ticket stale. Its answer is
    // dropped and the list stays at one node, yet the request is still sent.
    a.catalog.invalidate();
    tv.command("wait 1");
    assertEquals(1, a.nodes.size());
    assertTrue(a.catalogStatus().startsWith("Locations from"));
    a.refreshCatalog(true);
    tv.command("wait 1");
    // Two requests: the discarded one above plus this forced one.
    assertEquals(gets + 2, count(GETS));
    // Finds the Frankfurt main node by tag suffix and keeps its id, so the selection can be
    // checked by id after the list is replaced.
    int index = 0;
    while (!a.nodes.get(index).optString("tag").endsWith("Frankfurt · Main")) index++;
    String id = Configs.id(a.nodes.get(index));
    a.selectLocation(index);
    // The slow account answers the catalog with 503 twice before succeeding. The selection must
    // survive the new list through its id.
    int preparing = count("catalog -> 503");
    signIn(tv, "slow");
    assertEquals(preparing + 2, count("catalog -> 503"));
    assertEquals(id, Configs.id(a.selectedNode()));
    assertTrue(a.catalogStatus().startsWith("Locations updated"));
    // The stuck account never stops preparing, so after six seconds the locations page must show
    // the preparing-timeout message.
    signIn(tv, "stuck");
    a.locations();
    assertTrue(run(tv, "wait 6,screen").contains(UserErrors.message(new SubscriptionFetch.PreparingTimeout()) + "\n"));
    // A fresh start must restore the selected location by id and show it on home.
    tv.quit();
    tv = TvDevice.start();
    assertEquals(id, Configs.id(tv.activity().selectedNode()));
    assertTrue(tv.command("screen").contains("Germany · Frankfurt · Main\nVLESS · TLS\n"));
  }

  @Test
  public void locationsPageJob() throws Exception {
    TvDevice tv = TvDevice.start();
    TvActivity a = tv.activity();
    a.refresh(SUB + "demo");
    tv.command("wait 2");
    // Copy and swap positions 1 and 4, so the grouped screen cannot rely on catalog order.
    List<JSONObject> nodes = new ArrayList<>(a.nodes);
    Collections.swap(nodes, 1, 4);
    a.setNodes(nodes, false);
    String s = run(tv, "left,down,ok,screen");
    // Nodes are grouped under country headings, and tags without a country fall under Other.
    // Unsupported nodes carry a "not supported" suffix.
    assertTrue(s, s.matches("(?s).*\nNetherlands\n.*Reserve.*\nGermany\n.*\nOther\nBackup · Reserve\n.* · not supported\n.*"));
    s = run(tv, "type lte,screen");
    assertTrue(s.contains("Frankfurt · LTE") && !s.contains("Amsterdam"));
    // Typing nothing clears the filter; then focus moves two controls right and OK is pressed.
    s = run(tv, "type,done,right,right,ok,screen");
    assertTrue(s.contains("Amsterdam · Reserve") && s.contains("Backup · Reserve") && !s.contains("Frankfurt"));
    // Three steps down land on the unsupported Backup entry, which the focus line announces with
    // its protocol and state.
    assertEquals("[Locations] Other, Backup · Reserve, VLESS · WS, not supported\n", run(tv, "down,down,down"));
    // OK on an unsupported node shows the reason instead of selecting it, so the selection stays
    // 0.
    assertTrue(run(tv, "ok,screen").contains(Configs.unsupportedReason(nodes.get(1))));
    assertEquals(0, a.selected);
    s = run(tv, "back,up,ok,screen");
    // Index 4 of the swapped list holds the node that was at 1, here the Amsterdam reserve on
    // Hysteria2.
    assertEquals(4, a.selected);
    assertTrue(s, s.contains("Netherlands · Amsterdam · Reserve\nHysteria2\n"));
  }

  @Test
  public void pingsJob() throws Exception {
    TvDevice tv = TvDevice.start();
    TvActivity a = tv.activity();
    // The same Reality server appears on port 443 and on port 9, plus one Hysteria2 node. The
    // first must get a time and the second no response, while the UDP node is not measured.
    a.setNodes(Configs.parse(REALITY + "Open\n" + REALITY.replace(":443", ":9") + "Closed\nhy2://p@nl2.vendor.example:8443#Udp"), false);
    a.locations();
    String s = run(tv, "wait 2,screen");
    assertTrue(s, s.matches("(?s).*\nOpen\nReality\n\\d+ ms\nClosed\nReality\nNo response\nUdp\nHysteria2\nNot available for UDP\n.*"));
    // PINGS is keyed by node id. A planted value shown after updateLocationPings proves the label
    // reads the shared map, and "99,999 ms" shows digit grouping.
    MainActivity.PINGS.put(Configs.id(a.nodes.get(0)), 99999L);
    a.updateLocationPings();
    assertTrue(tv.command("screen").contains("99,999 ms"));
    assertEquals("[Locations] Measure again\n", run(tv, "down,down"));
    // Measuring again replaces the planted value with a fresh number.
    assertTrue(run(tv, "ok,wait 2,screen").matches("(?s).*\nOpen\nReality\n\\d+ ms\n.*"));
  }

  @Test
  public void parseForms() throws Exception {
    // The comment line is skipped, while the unsupported vmess link is still kept as a third
    // entry.
    String links = REALITY + "A\n# comment\nhy2://p@h.vendor.example#B\nvmess://x#C";
    List<JSONObject> parsed = Configs.parse(links);
    assertEquals(3, parsed.size());
    assertFalse(Configs.supported(parsed.get(2)));
    // The same text encoded as MIME base64 must parse to identical JSON.
    assertEquals(parsed.toString(), Configs.parse(Base64.getMimeEncoder().encodeToString(links.getBytes())).toString());
    // Percent-escapes in the password are decoded while "+" stays a plus, giving "a+b!".
    assertEquals("a+b!", node("hy2://a+b%21@h.vendor.example#P").get("password"));
    // From a JSON config only proxy outbounds survive. Selector, direct and the untyped entry are
    // dropped, leaving hysteria2 (supported) and vmess (unsupported).
    parsed = Configs.parse("{'outbounds':[{'type':'selector'},{'type':'direct'},{'tag':'x'},"
        + "{'type':'hysteria2','server':'s','tls':{'enabled':true}},{'type':'vmess'}]}");
    assertTrue(parsed.size() == 2 && Configs.supported(parsed.get(0)) && !Configs.supported(parsed.get(1)));
    // A version 1 bundle with a link profile and an AmneziaWG profile. Names become tags, the
    // link's key is kept under _kaa_server_key, and the AWG profile becomes an amneziawg node.
    String bundle = "{'kaa_native_version':1,'profiles':[{'kind':'link','uri':'" + REALITY
        + "x','name':'N','key':'k'},{'kind':'amneziawg','name':'W','awg_config':" + JSONObject.quote(AWG) + "}]}";
    parsed = Configs.parse(bundle);
    assertEquals("N k W amneziawg", parsed.get(0).get("tag") + " " + parsed.get(0).get("_kaa_server_key") + " "
        + parsed.get(1).get("tag") + " " + parsed.get(1).get("type"));
    // Any other bundle version is rejected. An insecure flag in a link query or in a JSON TLS
    // block marks the input unsafe.
    assertEquals(INVALID_CONFIGURATION, kind(() -> Configs.parse(bundle.replace(":1,", ":2,"))));
    assertEquals(UNSAFE_CONFIGURATION, kind(() -> Configs.parse(links.replace("sid=1", "sid=1&insecure=1"))));
    assertEquals(UNSAFE_CONFIGURATION, kind(() -> Configs.parse("{'outbounds':[{'type':'vless','server':'s','tls':{'enabled':true,'insecure':true}}]}")));
    // A JSON config with no proxy outbound yields the no-configurations kind; an empty object only
    // has to throw.
    assertEquals(NO_CONFIGURATIONS, kind(() -> Configs.parse("{'outbounds':[{'type':'direct'}]}")));
    assertThrows(Exception.class, () -> Configs.parse("{}"));
  }

  @Test
  public void idAndPreferredIndex() throws Exception {
    // The id ignores the fragment name, so two links that differ only there share an id.
    assertEquals(Configs.id(node(REALITY + "A")), Configs.id(node(REALITY + "B")));
    JSONObject hy = node("hy2://p@h.vendor.example#H"), un = node("vmess://x#U"),
        tls = node("vless://u@t.vendor.example?security=tls#T");
    // List order is Hysteria2, unsupported, TLS, Reality; the cases below use it.
    List<JSONObject> list = Arrays.asList(hy, un, tls, node(REALITY + "R"));
    // With no saved id or name the Reality node wins. A matching id beats the name, and a name
    // alone picks by tag. A saved id that is missing, even with a name, or that points at an
    // unsupported node falls back to Reality.
    assertEquals(3, Configs.preferredIndex(list, "", ""));
    assertEquals(2, Configs.preferredIndex(list, Configs.id(tls), "H"));
    assertEquals(0, Configs.preferredIndex(list, "", "H"));
    assertEquals(3, Configs.preferredIndex(list, "sha256:gone", "H"));
    assertEquals(3, Configs.preferredIndex(list, Configs.id(un), ""));
    // Without a Reality node the first supported one is chosen: Hysteria2 at 0, or TLS at 1 once
    // Hysteria2 is cut off.
    assertEquals(0, Configs.preferredIndex(list.subList(0, 3), "", ""));
    assertEquals(1, Configs.preferredIndex(list.subList(1, 3), "", ""));
  }

  @Test
  public void awgRejections() throws Exception {
    // The base config must parse, so each rejection comes from its single change: an unknown key,
    // a /33 prefix, an endpoint without a port, or a second peer.
    AwgConfig.parse(AWG);
    for (String bad : new String[] {AWG.replace("Address", "Foo=1\nAddress"), AWG.replace("/32", "/33"),
        AWG.replace(":51820", ""), AWG + "\n[Peer]\nPublicKey=" + K})
      assertThrows(bad, IllegalArgumentException.class, () -> AwgConfig.parse(bad));
  }

  @Test
  public void filterAndCountry() throws Exception {
    // Country names and labels need I18n set up with the application before the presentation is
    // built.
    I18n.init(RuntimeEnvironment.getApplication());
    // items() builds presentation entries from the supplied nodes; each entry's index is its
    // position in that list.
    var items = new LocationPresentation(() -> Arrays.asList(
        Api.obj("type", "vless", "tag", "🇳🇱 Amsterdam"), Api.obj("type", "hysteria2", "tag", "🇩🇪 Berlin LTE"),
        Api.obj("type", "vless", "tag", "Backup"))).items();
    // A flag emoji becomes a country code and is removed from the title; a tag without one belongs
    // to OTHER.
    assertEquals("NL Amsterdam OTHER", items.get(0).countryCode + " " + items.get(0).title + " " + items.get(2).countryCode);
    // A flag whose second character is not a regional indicator does not count as a country.
    assertEquals("OTHER", LocationPresentation.country("🇳x Paris"));
    // Each row gives a query, a mode and the expected concatenated indexes. Modes 1 to 3 keep
    // Amsterdam, Backup and Berlin respectively. "germ" finds Berlin though its tag lacks that
    // text, and the query is trimmed. The protocol type also matches. "berlin" in mode 1 finds
    // nothing, so the query and the mode must both match.
    String[][] cases = {{"", "0", "012"}, {"", "1", "0"}, {"", "2", "2"}, {"", "3", "1"}, {"germ", "0", "1"},
        {" Amster ", "0", "0"}, {"hysteria", "0", "1"}, {"berlin", "1", ""}};
    for (String[] c : cases) {
      String found = "";
      for (var item : LocationPresentation.filter(items, c[0], Integer.parseInt(c[1]))) found += item.index;
      assertEquals(c[2], found);
    }
  }

  @Test
  public void ticketsFreshnessLinks() throws Exception {
    CatalogRefresh catalog = new CatalogRefresh();
    // A ticket stays current until invalidate. After it, neither the old ticket nor null is
    // current, a new ticket is, and requireCurrent on the old ticket throws Cancelled.
    var old = catalog.ticket();
    catalog.requireCurrent(old);
    catalog.invalidate();
    assertFalse(catalog.current(old) || catalog.current(null));
    assertTrue(catalog.current(catalog.ticket()));
    assertThrows(CatalogRefresh.Cancelled.class, () -> catalog.requireCurrent(old));
    // now is five maximum ages, so every probe stays positive. A zero save time is never fresh,
    // and neither is a future one. An age equal to the limit is stale, while one millisecond less
    // is fresh.
    long max = ConnectionCache.MAX_AGE_MILLIS, now = 5 * max;
    assertFalse(ConnectionCache.isFresh(0, 1) || ConnectionCache.isFresh(now + 1, now) || ConnectionCache.isFresh(now - max, now));
    assertTrue(ConnectionCache.isFresh(now, now) && ConnectionCache.isFresh(now - max + 1, now));
    // A link must be https and have a host.
    assertEquals(INVALID_LINK, kind(() -> SubscriptionFetch.fetch("http://a.example/")));
    assertEquals(INVALID_LINK, kind(() -> SubscriptionFetch.fetch("https:///a")));
  }
}
