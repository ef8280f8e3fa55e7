// Stand-in for Minecraft 1.21's Language (net.minecraft.locale), written from the mod's callers.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** English translations read from every assets/{minecraft,customnpcs,zenvania}/lang/en_us.json on the class path. */
public final class Language {
    private static final String[] NAMESPACES = {"minecraft", "customnpcs", "zenvania"};
    private static volatile Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) { this.table = table; }

    /**
     * Loads once, on first call, and then always returns this English table, unlike the game's
     * instance, which follows the selected language and can be replaced.
     */
    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) instance = load();
            }
        }
        return instance;
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }

    private static Language load() {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        try {
            for (String ns : NAMESPACES) {
                for (URL url : Collections.list(loader.getResources("assets/" + ns + "/lang/en_us.json"))) {
                    try (InputStream in = url.openStream()) {
                        table.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), url.toString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Language(Map.copyOf(table));
    }

    /** Reads a flat JSON object whose values are all strings. */
    static Map<String, String> parse(String json, String source) {
        Map<String, String> map = new HashMap<>();
        int[] pos = {0};
        expect(json, pos, '{', source);
        if (peek(json, pos) == '}') return map;
        while (true) {
            String key = string(json, pos, source);
            expect(json, pos, ':', source);
            // Values are kept as written, while the game's loader rewrites %d and %f style
            // specifiers to %s.
            map.put(key, string(json, pos, source));
            char c = peek(json, pos);
            pos[0]++;
            if (c == '}') return map;
            if (c != ',') throw new IllegalArgumentException(source + ": expected ',' or '}' at " + (pos[0] - 1));
        }
    }

    private static char peek(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
        if (pos[0] >= s.length()) throw new IllegalArgumentException("unexpected end of JSON");
        return s.charAt(pos[0]);
    }

    private static void expect(String s, int[] pos, char c, String source) {
        if (peek(s, pos) != c) throw new IllegalArgumentException(source + ": expected '" + c + "' at " + pos[0]);
        pos[0]++;
    }

    private static String string(String s, int[] pos, String source) {
        expect(s, pos, '"', source);
        StringBuilder sb = new StringBuilder();
        for (char c; (c = s.charAt(pos[0]++)) != '"'; ) {
            if (c != '\\') { sb.append(c); continue; }
            char e = s.charAt(pos[0]++);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> { sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; }
                default -> sb.append(e);
            }
        }
        return sb.toString();
    }
}
