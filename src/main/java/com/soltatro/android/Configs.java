/*
 * Turns imported text into a list of JSON node configs and later turns a chosen node into the
 * payload that starts a connection. parse accepts three inputs: a versioned native profile bundle,
 * a JSON document with an outbounds array, or share links, plain or base64-encoded. Nodes it
 * cannot run are kept but flagged with _kaa_unsupported, and validate rejects supported nodes with
 * insecure TLS settings. id gives each node a stable sha256 identity, which indexOfId and
 * preferredIndex use to pick the node to select. build then wraps amneziawg and xhttp nodes with
 * an _kaa_engine marker, or expands any other node into a full tunnel config.
 */
package com.soltatro.android;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Configs {
  /**
   * Outbound types that parse skips when reading an outbounds array; only entries with some other
   * non-empty type become nodes.
   */
  private static final Set<String> INTERNAL = new HashSet<>(Arrays.asList("selector", "urltest", "direct", "block", "dns", "reject"));

  /**
   * Input that starts with "{" after trimming is read as JSON; anything else is read as share
   * links. Each route throws NO_CONFIGURATIONS when it yields no node.
   */
  static List<JSONObject> parse(String input) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    input = input.trim();
    if (input.startsWith("{")) {
      JSONObject root = new JSONObject(input);
      // Native profile bundle: each entry is either an AmneziaWG config or a single share link.
      if (root.has("kaa_native_version")) {
        // The version must be exactly 1; a missing version reads as 0 through optInt and is
        // rejected.
        if (root.optInt("kaa_native_version") != 1) throw new UserErrors.ArgumentFailure(UserErrors.Kind.INVALID_CONFIGURATION);
        JSONArray profiles = root.getJSONArray("profiles");
        // A bundle with more than 128 profiles is rejected before any profile is parsed.
        if (profiles.length() > 128) throw new UserErrors.ArgumentFailure(UserErrors.Kind.INVALID_CONFIGURATION);
        for (int index = 0; index < profiles.length(); index++) {
          JSONObject profile = profiles.getJSONObject(index);
          List<JSONObject> nodes;
          if ("amneziawg".equals(profile.getString("kind"))) {
            String awgConfig = profile.getString("awg_config");
            // The parse result is discarded; the call only makes an invalid AmneziaWG config abort
            // the whole import.
            AwgConfig.parse(awgConfig);
            nodes = Collections.singletonList(Api.obj("type", "amneziawg", "tag", profile.optString("name", "AmneziaWG"), "awg_config", awgConfig));
          } else {
            // The uri is parsed recursively and must yield exactly one node, so a multi-line or
            // subscription body in one profile is rejected.
            nodes = parse(profile.getString("uri"));
            if (nodes.size() != 1) throw new UserErrors.ArgumentFailure(UserErrors.Kind.INVALID_CONFIGURATION);
          }
          for (JSONObject config : nodes) {
            // A profile name overrides the tag derived from the link; the server key defaults to
            // "" when absent.
            if (profile.has("name")) config.put("tag", profile.getString("name"));
            config.put("_kaa_server_key", profile.optString("key"));
            out.add(config);
          }
        }
        if (out.isEmpty()) throw new UserErrors.ArgumentFailure(UserErrors.Kind.NO_CONFIGURATIONS);
        return out;
      }
      JSONArray outbounds = root.getJSONArray("outbounds");
      for (int index = 0; index < outbounds.length(); index++) {
        // Each outbound is copied through toString so the flags added below never change the
        // parsed root.
        JSONObject outbound = new JSONObject(outbounds.getJSONObject(index).toString());
        String type = outbound.optString("type");
        if (!type.isEmpty() && !INTERNAL.contains(type)) {
          // An unsupported outbound is kept but flagged, and validate then skips it because
          // supported() is false.
          if (!nativeSupported(outbound)) outbound.put("_kaa_unsupported", true);
          validate(outbound);
          out.add(outbound);
        }
      }
    } else {
      // Share links, either plain or as a base64 subscription body.
      String lines = input;
      // Input with no "://" anywhere is taken as a base64 body; the MIME decoder tolerates line
      // breaks, and invalid base64 throws.
      if (!lines.contains("://")) lines = new String(Base64.getMimeDecoder().decode(lines), StandardCharsets.UTF_8);
      for (String raw : lines.split("\\r?\\n")) {
        raw = raw.trim();
        // Lines that do not begin with a scheme followed by "://" are skipped without error.
        if (!raw.matches("[A-Za-z][A-Za-z0-9+.-]*://.*")) continue;
        URI uri = new URI(raw);
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null)
          for (String pair : uri.getRawQuery().split("&")) {
            // A later duplicate parameter overwrites an earlier one, and a key with no "=" maps to
            // "".
            String[] parts = pair.split("=", 2); query.put(decode(parts[0]), parts.length == 2 ? decode(parts[1]) : "");
          }
        // The tag comes from the decoded fragment, else the host, else the protocol name; for
        // example "#My%20Node" gives "My Node".
        String decodedFragment = uri.getRawFragment() == null ? uri.getHost() : decode(uri.getRawFragment());
        String tag = decodedFragment == null || decodedFragment.isBlank() ? protocolName(scheme) : decodedFragment;
        boolean vless="vless".equals(scheme), hy="hysteria2".equals(scheme)||"hy2".equals(scheme);
        String transport=query.getOrDefault("type","tcp"), security=query.getOrDefault("security","");
        // Hysteria2 links are always built; VLESS only with tcp or xhttp transport and reality or
        // tls security, and xhttp must use tls. So "type=ws", or xhttp with reality, falls through
        // to an unsupported entry.
        if((vless||hy)&&(!vless||Arrays.asList("tcp","xhttp").contains(transport)&&Arrays.asList("reality","tls").contains(security)&&(!"xhttp".equals(transport)||"tls".equals(security)))){
          // When both are present, insecure wins over allowInsecure; a value of 1 or true in any
          // case aborts the whole import.
          if(query.getOrDefault("insecure",query.getOrDefault("allowInsecure","0")).matches("(?i)1|true")) throw new UserErrors.ArgumentFailure(UserErrors.Kind.UNSAFE_CONFIGURATION);
          JSONObject tls=Api.obj("enabled",true,"server_name",query.getOrDefault("sni",query.getOrDefault("peer",uri.getHost())));
          // The port defaults to 443 because URI.getPort returns -1 when no port is given.
          JSONObject config=Api.obj("type",vless?"vless":"hysteria2","tag",tag,"server",uri.getHost(),"server_port",uri.getPort()>0?uri.getPort():443,"tls",tls);
          // The extra parameter must be a JSON object and is scanned by rejectUnsafe. The identity
          // is hashed from the link without its fragment, so renaming the node keeps its id.
          if(vless&&"xhttp".equals(transport)){JSONObject extra=new JSONObject(query.getOrDefault("extra","{}"));rejectUnsafe(extra);config.put("transport",Api.obj("type","xhttp","host",query.getOrDefault("host",uri.getHost()),"path",query.getOrDefault("path","/"),"mode",query.getOrDefault("mode","auto"),"extra",extra));tls.put("alpn",new JSONArray(Arrays.asList(query.getOrDefault("alpn","h2,http/1.1").split(","))));config.put("_kaa_identity",hash(raw.split("#",2)[0]));}
          // VLESS takes its uuid from the user info and defaults the uTLS fingerprint to chrome.
          // Hysteria2 instead takes the user info as its password and fixes ALPN to h3.
          if(vless){config.put("uuid",Objects.toString(uri.getUserInfo(),""));config.put("flow",query.getOrDefault("flow",""));tls.put("utls",Api.obj("enabled",true,"fingerprint",query.getOrDefault("fp","chrome")));if("reality".equals(security))tls.put("reality",Api.obj("enabled",true,"public_key",query.get("pbk"),"short_id",query.getOrDefault("sid","")));}
          else{config.put("password",Objects.toString(uri.getUserInfo(),""));tls.put("alpn",new JSONArray().put("h3"));}
          validate(config); out.add(config); continue;
        }
        // Anything else is kept as an unsupported entry, identified by the link without its fragment.
        String display = vless ? ("xhttp".equalsIgnoreCase(transport)?"VLESS · XHTTP":"VLESS · "+transport.toUpperCase(Locale.ROOT)) : protocolName(scheme);
        out.add(Api.obj("type",scheme,"tag",tag,"_kaa_unsupported",true,"_kaa_protocol",display,"_kaa_identity",hash(raw.split("#",2)[0])));
      }
    }
    // Reached for example when every line lacked a scheme, or when the outbounds held only
    // internal types.
    if (out.isEmpty()) throw new UserErrors.ArgumentFailure(UserErrors.Kind.NO_CONFIGURATIONS);
    return out;
  }
  /**
   * Decides whether a node can run: amneziawg needs awg_config, hysteria2 always passes, and vless
   * passes with no transport, tcp (also the default when the type is missing) or xhttp. Every
   * other type fails.
   */
  private static boolean nativeSupported(JSONObject config){String t=config.optString("type");if("amneziawg".equals(t))return config.has("awg_config");if("hysteria2".equals(t))return true;if(!"vless".equals(t))return false;JSONObject transport=config.optJSONObject("transport");return transport==null||"tcp".equals(transport.optString("type","tcp"))||"xhttp".equals(transport.optString("type"));}
  private static void validate(JSONObject config)  {
    // Unsupported nodes pass untouched. For the rest, any failure in the recursive scan becomes
    // UNSAFE_CONFIGURATION, a blank server is invalid, and TLS must be present, enabled and not
    // insecure.
    if(supported(config)){if("amneziawg".equals(config.optString("type"))){try{AwgConfig.parse(config.getString("awg_config"));}catch(Exception e){throw new UserErrors.ArgumentFailure(UserErrors.Kind.INVALID_CONFIGURATION);}return;}try{rejectUnsafe(config);}catch(Exception e){throw new UserErrors.ArgumentFailure(UserErrors.Kind.UNSAFE_CONFIGURATION);}if(config.optString("server").isBlank())throw new UserErrors.ArgumentFailure(UserErrors.Kind.INVALID_CONFIGURATION);JSONObject tls=config.optJSONObject("tls");if(tls==null||!tls.optBoolean("enabled")||tls.optBoolean("insecure"))throw new UserErrors.ArgumentFailure(UserErrors.Kind.UNSAFE_CONFIGURATION);}
  }
  /**
   * A node is supported only if it is non-null, not flagged and natively runnable;
   * unsupportedReason is "" for supported nodes.
   */
  static boolean supported(JSONObject c){return c!=null&&!c.optBoolean("_kaa_unsupported")&&nativeSupported(c);} static String unsupportedReason(JSONObject c){return supported(c)?"":I18n.text(R.string.kaa_message_f32bde33be);}
  static boolean hasSupported(List<JSONObject> configs){for(JSONObject c:configs)if(supported(c))return true;return false;}
  /**
   * The stored link hash is preferred, so the id ignores later edits; otherwise the canonical form
   * is hashed. Both carry the "sha256:" prefix, and a null node gives "".
   */
  static String id(JSONObject config){if(config==null)return "";String stored=config.optString("_kaa_identity");if(!stored.isEmpty())return"sha256:"+stored;return "sha256:"+hash(canonical(config));}
  private static List<String>keys(JSONObject o){List<String>keys=new ArrayList<>();Iterator<String>it=o.keys();while(it.hasNext())keys.add(it.next());return keys;}
  // Stable serialization with sorted keys, ignoring display-only and internal fields.
  private static String canonical(Object v){if(v instanceof JSONObject){JSONObject o=(JSONObject)v;List<String>keys=keys(o);Collections.sort(keys);StringBuilder b=new StringBuilder("{");for(String k:keys){if(k.equals("tag")||k.startsWith("_kaa_")||Arrays.asList("country","country_code","country_name","display_name","sort_order").contains(k))continue;b.append(JSONObject.quote(k)).append(':').append(canonical(o.opt(k))).append(',');}return b.append('}').toString();}if(v instanceof JSONArray){JSONArray a=(JSONArray)v;StringBuilder b=new StringBuilder("[");for(int i=0;i<a.length();i++)b.append(canonical(a.opt(i))).append(',');return b.append(']').toString();}if(v==null||v==JSONObject.NULL)return"null";return v instanceof String?JSONObject.quote((String)v):String.valueOf(v);}
  /**
   * Produces 64 lowercase hex digits; the mask with 255 keeps negative bytes from printing as
   * sign-extended values.
   */
  private static String hash(String value){try{byte[]b=MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}catch(Exception error){throw new IllegalStateException(error);}}
  /**
   * A matching id counts only on a supported node; a null or empty id, or no match, gives -1.
   */
  static int indexOfId(List<JSONObject>configs,String id){if(id==null||id.isEmpty())return -1;for(int i=0;i<configs.size();i++)if(id.equals(id(configs.get(i)))&&supported(configs.get(i)))return i;return -1;}
  /**
   * The tag is used only when no id was given; an id that no longer matches ignores the tag and
   * falls to the default order.
   */
  static int preferredIndex(List<JSONObject>configs,String id,String tag){int by=indexOfId(configs,id);return by>=0?by:preferredIndex(configs,id==null||id.isEmpty()?tag:"");}
  /**
   * Picks the supported node with the given tag, else the first Reality node, then the first
   * hysteria2 node, then the first supported node. It returns 0 otherwise, even for an empty list
   * or one with no supported node.
   */
  static int preferredIndex(List<JSONObject>configs,String selectedTag){
    if(selectedTag!=null&&!selectedTag.isEmpty()){
      for(int i=0;i<configs.size();i++)if(selectedTag.equals(configs.get(i).optString("tag"))&&supported(configs.get(i)))return i;
    }
    for(int i=0;i<configs.size();i++)if(supported(configs.get(i))&&protocolLabel(configs.get(i)).equals("Reality"))return i;
    for(int i=0;i<configs.size();i++)if(supported(configs.get(i))&&configs.get(i).optString("type").equals("hysteria2"))return i;
    for(int i=0;i<configs.size();i++)if(supported(configs.get(i)))return i;
    return 0;
  }
  /**
   * Maps short aliases to display names; any other type is upper-cased, so "trojan" becomes
   * "TROJAN".
   */
  private static String protocolName(String type) {
    switch (type) { case "hysteria2": case "hy2": return "Hysteria2"; case "wireguard": case "wg": return "WireGuard"; case "amneziawg": case "awg": return "AmneziaWG"; default: return type.toUpperCase(Locale.ROOT); }
  }
  /**
   * preferredIndex depends on the exact "Reality" string returned here. A stored label wins, and
   * non-VLESS types go through protocolName. A VLESS node with a non-tcp transport is labelled by
   * its transport, for example "VLESS · XHTTP".
   */
  static String protocolLabel(JSONObject config) {
    if (config == null) return I18n.text(R.string.kaa_message_0d4abb9985);
    if (config.has("_kaa_protocol")) return config.optString("_kaa_protocol");
    String type = config.optString("type");
    if (!"vless".equals(type)) return protocolName(type);
    JSONObject transport = config.optJSONObject("transport");
    if (transport != null && !"tcp".equals(transport.optString("type", "tcp"))) {
      return "VLESS · " + transport.optString("type").toUpperCase(Locale.ROOT);
    }
    JSONObject tls = config.optJSONObject("tls");
    JSONObject reality = tls == null ? null : tls.optJSONObject("reality");
    return reality != null && reality.optBoolean("enabled") ? "Reality" : "VLESS · TLS";
  }
  /**
   * Walks every nested object and array, matching keys in any case. An insecure or allowInsecure
   * flag equal to true or 1 throws, whether it is a string, boolean or number. A non-null
   * downloadSettings must be an object whose security is tls.
   */
  private static void rejectUnsafe(Object value) throws Exception {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      for (String key : keys(object)) {
        String normalized = key.toLowerCase(Locale.ROOT); Object child = object.opt(key);
        if (Arrays.asList("insecure", "allowinsecure").contains(normalized) && String.valueOf(child).matches("(?i)true|1")) throw new UserErrors.ArgumentFailure(UserErrors.Kind.UNSAFE_CONFIGURATION);
        if (normalized.equals("downloadsettings") && child != null && child != JSONObject.NULL) {
          if (!(child instanceof JSONObject)) throw new UserErrors.ArgumentFailure(UserErrors.Kind.UNSAFE_CONFIGURATION);
          JSONObject download = (JSONObject) child;
          boolean tls = false;
          for (String nested : keys(download)) {
            if (nested.equalsIgnoreCase("security")) {
              // Any security value other than tls is rejected.
              if (!"tls".equalsIgnoreCase(download.optString(nested))) throw new UserErrors.ArgumentFailure(UserErrors.Kind.UNSAFE_CONFIGURATION);
              tls = true;
            }
          }
          // A downloadSettings object with no security key at all is also rejected.
          if (!tls) throw new UserErrors.ArgumentFailure(UserErrors.Kind.UNSAFE_CONFIGURATION);
        }
        // Recursion continues into every child, downloadSettings included, so deeper flags are
        // caught too.
        rejectUnsafe(child);
      }
    } else if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value; for (int index = 0; index < array.length(); index++) rejectUnsafe(array.opt(index));
    }
  }
  /**
   * A null value gives ""; URLDecoder turns "+" into a space and throws IllegalArgumentException
   * on a malformed percent escape.
   */
  static String decode(String value) { if (value == null) return ""; try { return URLDecoder.decode(value, "UTF-8"); } catch (UnsupportedEncodingException error) { throw new IllegalStateException(error); } }
  /**
   * Rejects unsupported nodes and validates again before building. AmneziaWG and xhttp nodes are
   * returned wrapped with an _kaa_engine value of "awg" or "xray"; other nodes get a full tunnel
   * config.
   */
  static String build(JSONObject config) throws Exception {
    if (!supported(config)) throw new UserErrors.ArgumentFailure(UserErrors.Kind.INVALID_CONFIGURATION);
    validate(config);
    if ("amneziawg".equals(config.optString("type"))) return Api.obj("_kaa_engine", "awg", "node", config).toString();
    JSONObject transport = config.optJSONObject("transport");
    return transport != null && "xhttp".equals(transport.optString("type")) ? Api.obj("_kaa_engine", "xray", "node", config).toString() : buildBox(config);
  }
  /**
   * Wraps a SOCKS5 outbound on the loopback interface at the given port and credentials in the
   * same tunnel config.
   */
  static String boxForSocks(int port, String username, String password) throws Exception {
    return buildBox(Api.obj("type", "socks", "server", "127.0.0.1", "server_port", port, "version", "5", "username", username, "password", password));
  }
  private static String buildBox(JSONObject source) throws Exception {
    // Works on a copy, so the source node keeps its internal fields; removal iterates over a
    // separate key list.
    JSONObject proxy = new JSONObject(source.toString());
    for (String key : keys(proxy)) {
      if (key.startsWith("_kaa_") || Arrays.asList("country", "country_code", "country_name", "display_name", "sort_order").contains(key)) {
        proxy.remove(key);
      }
    }
    // The fixed tag "vpn" is what the remote DNS detour and the route's final action refer to.
    proxy.put("tag", "vpn");
    // The proxy's server name is resolved by the local "bootstrap" DNS server, not by the DNS
    // server that itself goes through "vpn".
    proxy.put("domain_resolver", "bootstrap");
    JSONObject root = Api.obj("log", Api.obj("level", "warn", "timestamp", true));
    // DNS queries end at a remote server reached through the proxy and resolve only IPv4
    // addresses.
    root.put("dns", Api.obj("servers", new JSONArray().put(Api.obj("type", "local", "tag", "bootstrap")).put(Api.obj("type", "udp", "tag", "remote-dns", "server", "1.1.1.1", "detour", "vpn")), "final", "remote-dns", "strategy", "ipv4_only"));
    // A single tun inbound with small IPv4 and IPv6 ranges, MTU 1400, the gvisor stack and strict
    // automatic routing.
    root.put("inbounds", new JSONArray().put(Api.obj("type", "tun", "tag", "tun-in", "address", new JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"), "mtu", 1400, "auto_route", true, "strict_route", true, "stack", "gvisor")));
    root.put("outbounds", new JSONArray().put(proxy));
    // Traffic is sniffed first so DNS can be hijacked into the DNS config; everything else goes to
    // "vpn".
    root.put("route", Api.obj("rules", new JSONArray().put(Api.obj("action", "sniff")).put(Api.obj("protocol", "dns", "action", "hijack-dns")), "final", "vpn", "auto_detect_interface", true));
    return root.toString();
  }
}
