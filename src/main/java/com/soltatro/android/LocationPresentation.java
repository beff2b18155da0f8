package com.soltatro.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.json.JSONObject;

/** How the nodes read as locations: country from the flag that starts the tag, title, protocol, kind. */
final class LocationPresentation {
    static final int ALL = 0, MAIN = 1, RESERVE = 2, LTE = 3;

    static final class Item {
        final int index;
        final String countryCode;
        final String countryName;
        final String title;
        final String protocol;
        final int kind;

        Item(int index, String countryCode, String countryName, String title, String protocol, int kind) {
            this.index = index;
            this.countryCode = countryCode;
            this.countryName = countryName;
            this.title = title;
            this.protocol = protocol;
            this.kind = kind;
        }
    }

    private final Supplier<List<JSONObject>> nodes;

    LocationPresentation(Supplier<List<JSONObject>> nodes) { this.nodes = nodes; }

    /** One item a node, in node order, so items().get(i).index == i. */
    List<Item> items() {
        List<Item> items = new ArrayList<>();
        List<JSONObject> current = nodes.get();
        for (int index = 0; index < current.size(); index++) items.add(item(index, current.get(index)));
        return items;
    }

    static Item item(int index, JSONObject node) {
        String tag = node.optString("tag").trim();
        String code = country(tag);
        String title = "OTHER".equals(code) ? tag : tag.substring(tag.offsetByCodePoints(0, 2)).trim();
        String protocol = Configs.protocolLabel(node);
        String name = "OTHER".equals(code) ? I18n.text(R.string.kaa_location_other)
                : new Locale("", code).getDisplayCountry(I18n.locale());
        return new Item(index, code, name, title.isEmpty() ? protocol : title, protocol, kind(tag));
    }

    /** Two regional indicator symbols at the start of the tag give the country code, else OTHER. */
    static String country(String tag) {
        if (tag.length() < 4) return "OTHER";
        int first = tag.codePointAt(0), second = tag.codePointAt(Character.charCount(first));
        if (!regional(first) || !regional(second)) return "OTHER";
        return new String(new char[] {(char) ('A' + first - 0x1F1E6), (char) ('A' + second - 0x1F1E6)});
    }

    private static boolean regional(int codePoint) { return codePoint >= 0x1F1E6 && codePoint <= 0x1F1FF; }

    /** LTE and reserve are read from the tag's words; anything else is a main location. */
    static int kind(String tag) {
        String lower = tag.toLowerCase(Locale.ROOT);
        if (lower.matches(".*\\blte\\b.*")) return LTE;
        if (lower.contains("reserve") || lower.contains("резерв") || lower.contains("backup")) return RESERVE;
        return MAIN;
    }

    /** Chips: 0 all, 1 main, 2 reserve, 3 LTE. The query matches the country, the title or the protocol. */
    static List<Item> filter(List<Item> items, String query, int filter) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Item> out = new ArrayList<>();
        for (Item item : items) {
            if (filter != ALL && item.kind != filter) continue;
            if (!needle.isEmpty() && !(item.countryName + "\n" + item.title + "\n" + item.protocol)
                    .toLowerCase(Locale.ROOT).contains(needle)) continue;
            out.add(item);
        }
        return out;
    }
}
