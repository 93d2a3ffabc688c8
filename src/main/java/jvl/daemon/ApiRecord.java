/*
 * Holds the live state of one API hosted by the daemon, together with its password check. Metadata
 * fields are saved by ApiRegistry. The runtime fields are not saved: the host link, connections,
 * methods, creation folder and user, and timestamps. Fields are volatile or concurrent sets
 * because several connection threads read and write the same record.
 */
package jvl.daemon;

import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jvl.api.ApiScope;
import jvl.api.ApiType;

/** Stato di una API ospitata dal daemon. Gestito solo dalla JVM del daemon. */
final class ApiRecord {
    final String name;
    volatile String version = "1.0";
    volatile String description = "";
    volatile String text = "";
    volatile String owner = "";
    volatile ApiScope scope = ApiScope.GLOBAL;
    volatile ApiType apiType = ApiType.TEMPORARY;
    /**
     * When set, this holds the lowercase hex digest made by hash, never the plain password; null
     * turns the check in checkPassword off.
     */
    volatile String passwordHash = null; // null = nessuna password
    volatile boolean isPublic = true;
    volatile long timeoutMs = 0;          // 0 = nessun timeout di inattivita'
    volatile long createdAt = System.currentTimeMillis();
    /**
     * Both timestamps are epoch milliseconds; touch refreshes only lastActivity, when a client
     * connects, calls, sends or restarts.
     */
    volatile long lastActivity = System.currentTimeMillis();
    /** Cartella di lavoro del processo host: per il controllo dello scope LOCAL_FOLDER. */
    volatile String createdCwd = "";
    /** Utente OS del processo host: per il controllo dello scope USER. */
    volatile String createdUser = "";

    /** Connessione del processo che ha invocato api.create: riceve CALL_INVOKE. Null = segnaposto. */
    volatile ClientHandler host;
    /**
     * Method names registered by the host, kept in insertion order; onCall rejects any name not
     * present here.
     */
    final Set<String> methods = new LinkedHashSet<>();
    /** Tutte le connessioni (incluso l'host) registrate sulla API: per SEND/BROADCAST/GET_CLIENTS. */
    final Set<ClientHandler> connections = new CopyOnWriteArraySet<>();

    ApiRecord(String name) { this.name = name; }

    void touch() { this.lastActivity = System.currentTimeMillis(); }

    /**
     * With no password set, every attempt passes, including null. With one set, a null attempt
     * fails; otherwise the stored digest must equal the digest of the attempt.
     */
    boolean checkPassword(String plain) {
        if (passwordHash == null) return true;
        if (plain == null) return false;
        return passwordHash.equals(hash(plain));
    }

    /**
     * The SHA-256 digest has 32 bytes, each formatted as two hex digits, giving 64 characters. The
     * format treats a byte as unsigned, so 0x0a becomes "0a" and -1 becomes "ff".
     */
    static String hash(String plain) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(plain.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // If the digest cannot be computed, the hex of String.hashCode is returned instead,
            // which is shorter than 64 characters.
            return Integer.toHexString(plain.hashCode());
        }
    }
}
