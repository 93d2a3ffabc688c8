/*
 * Holds one protocol message as a key-value map whose "type" entry names it, built either from a
 * type with chained set calls or from one line read by Json.parseObject. Typed getters read
 * entries leniently, converting text and falling back to defaults, and toLine writes the map back
 * out through Json.write.
 */
package jvl.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple message in the JVL protocol: an object with at least the {@code type} field.
 */
public final class Msg {

    private final Map<String, Object> data;

    public Msg(String type) {
        this.data = new LinkedHashMap<>();
        this.data.put("type", type);
    }

    /**
     * Wraps the parsed map itself, so later set calls change that same map.
     */
    private Msg(Map<String, Object> data) {
        this.data = data;
    }

    public static Msg of(String type) {
        return new Msg(type);
    }

    public static Msg fromLine(String line) {
        return new Msg(Json.parseObject(line));
    }

    public Msg set(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public String type() {
        // A missing type yields the string "null", not null.
        return String.valueOf(data.get("type"));
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v == null ? null : String.valueOf(v);
    }

    public String getString(String key, String def) {
        String v = getString(key);
        return v == null ? def : v;
    }

    public boolean getBool(String key, boolean def) {
        Object v = data.get(key);
        if (v == null) return def;
        if (v instanceof Boolean b) return b;
        // Other values count as true only when their text is "true", ignoring case.
        return Boolean.parseBoolean(String.valueOf(v));
    }

    public long getLong(String key, long def) {
        Object v = data.get(key);
        if (v == null) return def;
        // Fractions truncate toward zero: 3.9 gives 3; unparsable text returns def.
        if (v instanceof Number n) return n.longValue();
        try {
            return Long.parseLong(String.valueOf(v));
        } catch (Exception e) {
            return def;
        }
    }

    public int getInt(String key, int def) {
        // The cast keeps the low 32 bits, so 4294967297 becomes 1.
        return (int) getLong(key, def);
    }

    public Object get(String key) {
        return data.get(key);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap(String key) {
        Object v = data.get(key);
        if (v instanceof Map) return (Map<String, Object>) v;
        // This fallback map is not stored, so writes to it are lost.
        return new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public List<Object> getList(String key) {
        Object v = data.get(key);
        if (v instanceof List) return (List<Object>) v;
        return new ArrayList<>();
    }

    /** Single-line JSON representation of the message. */
    public String toLine() {
        return Json.write(data);
    }

    public Map<String, Object> raw() {
        // The live map is returned, so edits through it show up in toLine.
        return data;
    }
}
