package com.soltatro.android;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Strict parser for AmneziaWG configs; rejects malformed input. */
final class AwgConfig {
    private static final Set<String> INTERFACE = new HashSet<>(Arrays.asList(
            "privatekey", "address", "dns", "mtu", "listenport",
            "jc", "jmin", "jmax", "s1", "s2", "s3", "s4",
            "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5",
            "headerprotectionkey", "contentpaddingaddition"));
    private static final Set<String> PEER = new HashSet<>(Arrays.asList(
            "publickey", "presharedkey", "allowedips", "endpoint", "persistentkeepalive"));

    final List<String> addresses = new ArrayList<>();
    final List<String> dns = new ArrayList<>();
    final List<String> routes = new ArrayList<>();
    int mtu = 1280;
    String endpoint = "";

    private final LinkedHashMap<String, String> iface = new LinkedHashMap<>();
    private final List<LinkedHashMap<String, String>> peers = new ArrayList<>();

    static AwgConfig parse(String input) throws Exception {
        if (input == null || input.length() > 65_536) throw invalid();
        AwgConfig config = new AwgConfig();
        Map<String, String> section = null;
        boolean tunnelSection = false;
        for (String raw : input.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                if (!config.iface.isEmpty() || section != null) throw invalid();
                tunnelSection = true;
                section = config.iface;
                continue;
            }
            if (line.equalsIgnoreCase("[Peer]")) {
                if (section == null) throw invalid();
                tunnelSection = false;
                LinkedHashMap<String, String> peer = new LinkedHashMap<>();
                config.peers.add(peer);
                section = peer;
                continue;
            }
            int equals = line.indexOf('=');
            if (section == null || equals < 1) throw invalid();
            String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(equals + 1).trim();
            if (value.isEmpty() || value.indexOf('\u0000') >= 0 || value.indexOf('\r') >= 0
                    || section.putIfAbsent(key, value) != null
                    || !(tunnelSection ? INTERFACE : PEER).contains(key)) throw invalid();
        }
        if (!config.iface.containsKey("privatekey") || !config.iface.containsKey("address") || config.peers.size() != 1) throw invalid();
        key(config.iface.get("privatekey"));
        for (String address : split(config.iface.get("address"))) {
            prefix(address);
            config.addresses.add(address);
        }
        if (config.addresses.isEmpty()) throw invalid();
        for (String address : split(config.iface.getOrDefault("dns", "1.1.1.1"))) {
            literal(address);
            config.dns.add(address);
        }
        if (config.iface.containsKey("mtu")) config.mtu = number(config.iface.get("mtu"), 1_280, 9_000);
        Map<String, String> peer = config.peers.get(0);
        if (!peer.containsKey("publickey") || !peer.containsKey("endpoint") || !peer.containsKey("allowedips"))
            throw invalid();
        key(peer.get("publickey"));
        if (peer.containsKey("presharedkey")) key(peer.get("presharedkey"));
        for (String route : split(peer.get("allowedips"))) {
            prefix(route);
            config.routes.add(route);
        }
        if (config.routes.isEmpty()) throw invalid();
        config.endpoint = peer.get("endpoint");
        endpoint(config.endpoint);
        if (peer.containsKey("persistentkeepalive")) number(peer.get("persistentkeepalive"), 0, 65_535);
        if (config.iface.containsKey("listenport")) number(config.iface.get("listenport"), 0, 65_535);
        if (config.iface.containsKey("headerprotectionkey")) key(config.iface.get("headerprotectionkey"));
        for (String name : Arrays.asList("jc", "jmin", "jmax", "s1", "s2", "s3", "s4")) {
            if (config.iface.containsKey(name)) number(config.iface.get(name), 0, 65_535);
        }
        return config;
    }

    private static Exception invalid() { return new IllegalArgumentException("Invalid AWG configuration"); }

    private static List<String> split(String value) {
        List<String> out = new ArrayList<>();
        for (String part : value.split(",")) if (!part.trim().isEmpty()) out.add(part.trim());
        return out;
    }

    private static int number(String value, int min, int max) throws Exception {
        try {
            if (!value.matches("[0-9]{1,10}")) throw invalid();
            long parsed = Long.parseLong(value);
            if (parsed < min || parsed > max) throw invalid();
            return (int) parsed;
        } catch (NumberFormatException ex) { throw invalid(); }
    }

    static String[] prefix(String value) throws Exception {
        String[] parts = value.split("/", -1);
        if (parts.length != 2) throw invalid();
        InetAddress address = literal(parts[0]);
        number(parts[1], 0, address.getAddress().length == 4 ? 32 : 128);
        return parts;
    }

    private static InetAddress literal(String value) throws Exception {
        if (value == null || value.isEmpty() || !value.matches("[0-9A-Fa-f:.]+") || value.indexOf('%') >= 0)
            throw invalid();
        if (value.indexOf(':') < 0) {
            if (!value.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")) throw invalid();
            for (String octet : value.split("\\.")) if (Integer.parseInt(octet) > 255) throw invalid();
        }
        InetAddress address = InetAddress.getByName(value);
        if (address.isAnyLocalAddress() && !value.equals("0.0.0.0") && !value.equals("::")) throw invalid();
        return address;
    }

    private static String key(String encoded) throws Exception {
        try {
            byte[] bytes = Base64.getDecoder().decode(encoded);
            if (bytes.length != 32) throw invalid();
            StringBuilder hex = new StringBuilder();
            for (byte value : bytes) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString();
        } catch (IllegalArgumentException ex) { throw invalid(); }
    }

    private static String[] endpoint(String value) throws Exception {
        String host; String port;
        if (value.startsWith("[")) {
            int close = value.indexOf("]:");
            if (close < 2) throw invalid();
            host = value.substring(1, close); port = value.substring(close + 2);
            literal(host);
        } else {
            int colon = value.lastIndexOf(':');
            if (colon < 1 || value.indexOf(':') != colon) throw invalid();
            host = value.substring(0, colon); port = value.substring(colon + 1);
            if (!host.matches("[A-Za-z0-9.-]{1,253}")) throw invalid();
        }
        number(port, 1, 65_535);
        return new String[]{ host, port };
    }

    String endpointHost() throws Exception { return endpoint(endpoint)[0]; }

    interface Resolver { String resolve(String host) throws Exception; }

    String userspace(Resolver resolver) throws Exception {
        StringBuilder out = new StringBuilder("private_key=").append(key(iface.get("privatekey"))).append('\n');
        Map<String, String> names = new LinkedHashMap<>();
        names.put("listenport", "listen_port");
        names.put("headerprotectionkey", "header_protection_key");
        names.put("contentpaddingaddition", "content_padding_addition");
        for (String key : INTERFACE) if (iface.containsKey(key) && !Arrays.asList("privatekey","address","dns","mtu").contains(key)) {
            String value = iface.get(key);
            if (key.equals("headerprotectionkey")) value = key(value);
            out.append(names.getOrDefault(key, key)).append('=').append(value).append('\n');
        }
        out.append("replace_peers=true\n");
        for (Map<String, String> peer : peers) {
            out.append("public_key=").append(key(peer.get("publickey"))).append('\n');
            if (peer.containsKey("presharedkey")) out.append("preshared_key=").append(key(peer.get("presharedkey"))).append('\n');
            String[] endpoint = endpoint(peer.get("endpoint"));
            String address = resolver.resolve(endpoint[0]);
            literal(address);
            out.append("endpoint=").append(address.contains(":") ? "[" + address + "]" : address)
               .append(':').append(endpoint[1]).append('\n');
            if (peer.containsKey("persistentkeepalive")) out.append("persistent_keepalive_interval=").append(peer.get("persistentkeepalive")).append('\n');
            out.append("replace_allowed_ips=true\n");
            for (String route : split(peer.get("allowedips"))) out.append("allowed_ip=").append(route).append('\n');
        }
        return out.toString();
    }
}
