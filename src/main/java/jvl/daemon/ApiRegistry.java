/*
 * Keeps the daemon's APIs in a concurrent map keyed by name and can write their persistent
 * metadata to the JSON file from JvlPaths.apisFile and read it back. The host link, connections,
 * methods and creation folder and user are not saved, so a record restored from disk has no host.
 * createIfAbsent, saveToDisk and loadFromDisk synchronize on the registry. Plain get, remove and
 * clear rely only on the map's own thread safety.
 */
package jvl.daemon;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jvl.JvlPaths;
import jvl.api.ApiScope;
import jvl.api.ApiType;
import jvl.protocol.Json;

/** Indice delle API come mappa in memoria, con persistenza su disco. Parte del daemon. */
final class ApiRegistry {
    private final Map<String, ApiRecord> apis = new ConcurrentHashMap<>();

    ApiRecord get(String name) { return apis.get(name); }
    boolean exists(String name) { return apis.containsKey(name); }
    Collection<ApiRecord> all() { return apis.values(); }

    /**
     * Returns a sorted copy of the keys, so callers may change it without touching the map.
     */
    List<String> names() {
        List<String> nomi = new ArrayList<>(apis.keySet());
        Collections.sort(nomi);
        return nomi;
    }

    /** Crea (se assente) la voce con owner fornito; ritorna la voce. */
    synchronized ApiRecord createIfAbsent(String name, String owner) {
        // computeIfAbsent is atomic on ConcurrentHashMap. When two clients race for one name, only
        // one record is built and the loser receives the winner's record; onApiCreate detects this
        // by comparing the owner.
        return apis.computeIfAbsent(name, n -> {
            ApiRecord r = new ApiRecord(n);
            r.owner = owner;
            return r;
        });
    }

    void remove(String name) { apis.remove(name); }
    void clear() { apis.clear(); }

    // ---- persistenza su disco ----

    synchronized void saveToDisk() {
        // Each record becomes a map with fixed key order; enums are written by constant name and
        // passwordHash may be null.
        List<Map<String, Object>> lista = new ArrayList<>();
        for (ApiRecord r : apis.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", r.name);
            m.put("version", r.version);
            m.put("description", r.description);
            m.put("text", r.text);
            m.put("owner", r.owner);
            m.put("scope", r.scope.name());
            m.put("apiType", r.apiType.name());
            m.put("passwordHash", r.passwordHash);
            m.put("public", r.isPublic);
            m.put("timeout", r.timeoutMs);
            lista.add(m);
        }
        try {
            // The whole file is overwritten each time. On IOException the in-memory state is
            // unchanged and only a message reaches stderr.
            Files.writeString(JvlPaths.apisFile(), Json.write(lista), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("[JVL] Impossibile salvare le API su disco: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    synchronized void loadFromDisk() {
        Path f = JvlPaths.apisFile();
        // A missing or blank file means there is nothing to load, and existing entries are left
        // untouched.
        if (!Files.exists(f)) return;
        try {
            String json = Files.readString(f, StandardCharsets.UTF_8);
            if (json.isBlank()) return;
            List<Map<String, Object>> lista = (List<Map<String, Object>>) Json.parse(json);
            for (Map<String, Object> m : lista) {
                // A missing name becomes the string "null" through String.valueOf.
                String n = String.valueOf(m.get("name"));
                ApiRecord r = apis.get(n);
                // Existing records are updated in place, so a live host and its connections
                // survive a LOAD; APIs not in the file are kept.
                if (r == null) { r = new ApiRecord(n); apis.put(n, r); }
                r.version = str(m, "version", "1.0");
                r.description = str(m, "description", "");
                r.text = str(m, "text", "");
                r.owner = str(m, "owner", "");
                r.scope = enumOf(ApiScope.class, m, "scope", ApiScope.GLOBAL);
                r.apiType = enumOf(ApiType.class, m, "apiType", ApiType.TEMPORARY);
                Object ph = m.get("passwordHash");
                r.passwordHash = ph == null ? null : String.valueOf(ph);
                Object pb = m.get("public");
                // A missing flag counts as public; any value other than "true" (case-insensitive)
                // gives false.
                r.isPublic = pb == null || Boolean.parseBoolean(String.valueOf(pb));
                Object to = m.get("timeout");
                // The timeout must arrive as a Number from the JSON parser; anything else throws
                // ClassCastException, which is caught below.
                r.timeoutMs = to == null ? 0 : ((Number) to).longValue();
            }
        } catch (Exception e) {
            // Any failure stops the loop: entries applied before it stay applied, and later ones
            // are skipped.
            System.err.println("[JVL] Impossibile caricare le API salvate: " + e.getMessage());
        }
    }

    /**
     * A missing key and a null value both yield def; any other value goes through String.valueOf.
     */
    private static String str(Map<String, Object> m, String k, String def) {
        Object v = m.get(k);
        return v == null ? def : String.valueOf(v);
    }

    /** Come str, per un enum: un nome che non corrisponde a nessuna costante prende il default. */
    private static <E extends Enum<E>> E enumOf(Class<E> type, Map<String, Object> m, String k, E def) {
        try {
            // A missing key passes def.name(), so it yields def without going through the
            // exception.
            return Enum.valueOf(type, str(m, k, def.name()));
        } catch (IllegalArgumentException e) {
            return def;
        }
    }
}
