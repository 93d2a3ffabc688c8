/*
 * Serves one daemon socket connection on its own thread. It reads newline-terminated frames and
 * dispatches each by type to a handler, which answers with a frame echoing the request's corrId.
 * The same object is also a push target: other connections' threads call push to deliver
 * CALL_INVOKE, MESSAGE, EVENT and connect notices, so writes are serialized on this. A call
 * travels from client CALL to host CALL_INVOKE to host CALL_RESULT, back to the caller through
 * daemon.pendingCalls keyed by corrId. cleanupOnDisconnect undoes hostOf, clientOf and the
 * records' host and connections links.
 */
package jvl.daemon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import jvl.JvlPaths;
import jvl.api.ApiScope;
import jvl.api.ApiType;
import jvl.protocol.Msg;

/** Gestisce una connessione socket: un thread per client, riceve frame newline-terminati. */
final class ClientHandler implements Runnable {
    /**
     * The first eight characters of a random UUID; used as clientId in notices and in the owner
     * tag "process-" + id.
     */
    final String id = UUID.randomUUID().toString().substring(0, 8);

    private final JvlDaemon daemon;
    private final Socket socket;
    private BufferedReader in;
    /**
     * Both streams are created in run; until then out is null and push drops frames silently.
     */
    private PrintWriter out;

    /** Se questa connessione ha creato (ovvero ospita) una API, la sua voce. */
    volatile ApiRecord hostOf;
    /** Se questa connessione e' collegata a una API come client, la sua voce. */
    volatile ApiRecord clientOf;

    ClientHandler(JvlDaemon daemon, Socket socket) {
        this.daemon = daemon;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // Autoflush is off because push flushes after every line itself.
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), false);
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) continue;
                Msg msg;
                try {
                    msg = Msg.fromLine(line);
                } catch (Exception e) {
                    continue; // frame malformato: ignora
                }
                try {
                    handle(msg);
                } catch (Exception e) {
                    // Any handler exception, for example IllegalArgumentException from
                    // ApiScope.valueOf in SET_SCOPE, becomes an ERROR frame carrying the request's
                    // corrId, and the loop keeps reading; the error text may be "null".
                    reply(msg, Msg.of("ERROR").set("ok", false).set("error", String.valueOf(e.getMessage())));
                }
            }
        } catch (IOException ignored) {
            // connessione chiusa dal client o I/O interrotto
        } finally {
            // Runs on clean end of stream and on I/O failure alike, so every exit path detaches
            // this connection from its APIs.
            cleanupOnDisconnect();
        }
    }

    // ---- smistamento comandi ----

    private void handle(Msg msg) {
        // Frames from one connection are handled one at a time on this thread, so a slow handler
        // such as WAIT_FOR delays every later frame from the same client.
        switch (msg.type()) {
            // DAEMON
            case "STATUS"  -> onStatus(msg);
            case "VERSION" -> reply(msg, Msg.of("VERSION").set("ok", true).set("version", "1.0.0"));
            case "STOP"    -> onStop(msg);
            case "LOGS"    -> onLogs(msg);

            // GESTIONE API
            case "API_CREATE"     -> onApiCreate(msg);
            case "API_DESTROY"    -> onApiDestroy(msg);
            case "API_EXISTS"     -> onApiExists(msg);
            case "API_CONNECT"    -> onApiConnect(msg);
            case "API_DISCONNECT" -> onApiDisconnect(msg);
            case "API_LIST"       -> onApiList(msg);
            case "API_INFO"       -> onApiInfo(msg);

            // FUNZIONI (lato host / lato client)
            case "REGISTER"    -> onRegister(msg);
            case "UNREGISTER"  -> onUnregister(msg);
            case "GET_METHODS" -> onGetMethods(msg);
            case "CALL"        -> onCall(msg);
            case "CALL_RESULT" -> onCallResult(msg);

            // COMUNICAZIONE
            case "SEND"        -> onSend(msg);
            case "BROADCAST"   -> onBroadcast(msg);
            case "WAIT_FOR"    -> onWaitFor(msg);
            case "GET_CLIENTS" -> onGetClients(msg);

            // LOG
            case "LOG" -> onLog(msg);

            // GESTIONE API - settaggio parametri (solo l'host)
            case "SET_VERSION"     -> onSetField(msg, r -> r.version = msg.getString("version", r.version));
            case "SET_DESCRIPTION" -> onSetField(msg, r -> r.description = msg.getString("description", r.description));
            // A missing password removes protection; otherwise only its digest is stored.
            case "SET_PASSWORD"    -> onSetField(msg, r -> r.passwordHash = (msg.getString("password") == null
                    ? null : ApiRecord.hash(msg.getString("password"))));
            case "SET_PUBLIC"      -> onSetField(msg, r -> r.isPublic = msg.getBool("public", true));
            // An unknown scope or type name throws inside the setter; run turns it into an ERROR
            // reply and the record keeps its old value.
            case "SET_SCOPE"       -> onSetField(msg, r -> r.scope = ApiScope.valueOf(msg.getString("scope", "GLOBAL")));
            case "SET_TYPE"        -> onSetField(msg, r -> r.apiType = ApiType.valueOf(msg.getString("apiType", "TEMPORARY")));
            // A missing timeout resets it to 0.
            case "SET_TIMEOUT"     -> onSetField(msg, r -> r.timeoutMs = msg.getLong("timeout", 0L));
            case "ADMIN_SET_TYPE"  -> onAdminSetType(msg);
            case "ADMIN_SET_TEXT"  -> onAdminSetText(msg);

            // SISTEMA
            case "PING"        -> reply(msg, Msg.of("PONG").set("ok", true));
            // Empties the registry without notifying hosts or clients; hostOf and clientOf in
            // handlers keep pointing at the removed records.
            case "DESTROY_ALL" -> { daemon.registry.clear(); reply(msg, Msg.of("DESTROY_ALL").set("ok", true)); }
            case "RESTART"     -> onRestart(msg);
            // SAVE and LOAD always reply ok, because the registry only prints disk errors to
            // stderr.
            case "SAVE"        -> { daemon.registry.saveToDisk(); reply(msg, Msg.of("SAVE").set("ok", true)); }
            case "LOAD"        -> { daemon.registry.loadFromDisk(); reply(msg, Msg.of("LOAD").set("ok", true)); }

            default -> reply(msg, Msg.of("ERROR").set("ok", false).set("error", "Unknown command: " + msg.type()));
        }
    }

    // ---- DAEMON ----

    private void onStatus(Msg msg) {
        long uptime = System.currentTimeMillis() - daemon.startTime;
        // Used heap in whole MiB, rounded down: 157,286,400 bytes gives 150.
        long memMb = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024);
        reply(msg, Msg.of("STATUS")
            .set("ok", true)
            .set("alive", true)
            .set("version", "1.0.0")
            .set("pid", ProcessHandle.current().pid())
            .set("startTime", daemon.startTime)
            .set("uptimeMs", uptime)
            .set("apis", daemon.registry.all().size())
            .set("clients", daemon.clients.size())
            .set("memoryMb", memMb));
    }

    private void onStop(Msg msg) {
        // The reply goes out first so the client receives it; shutdown then runs on its own
        // thread, so this handler thread does not run it.
        reply(msg, Msg.of("STOP").set("ok", true));
        new Thread(daemon::requestShutdown, "jvl-stop").start();
    }

    private void onLogs(Msg msg) {
        reply(msg, Msg.of("LOGS").set("ok", true).set("lines", daemon.logSnapshot()));
    }

    // ---- GESTIONE API ----

    private void onApiCreate(Msg msg) {
        String name = msg.getString("name");
        if (name == null || name.isBlank()) {
            reply(msg, Msg.of("API_CREATE").set("ok", false).set("error", "missing name"));
            return;
        }
        // Quick check for a clear error; the race with a concurrent create is settled by the owner
        // test below.
        if (daemon.registry.exists(name)) {
            reply(msg, Msg.of("API_CREATE").set("ok", false).set("error", "an API with this name already exists"));
            return;
        }
        boolean ephemeral = msg.getBool("ephemeral", false);
        ApiRecord rec = daemon.registry.createIfAbsent(name, "process-" + id);
        if (!rec.owner.equals("process-" + id)) { // creata da un altro client dopo il controllo qui sopra
            reply(msg, Msg.of("API_CREATE").set("ok", false).set("error", "an API with this name already exists"));
            return;
        }
        rec.createdCwd = msg.getString("cwd", "");
        rec.createdUser = msg.getString("osUser", "");
        // An ephemeral create only reserves the name: host stays null, so calls fail with "not
        // connected", and cleanupOnDisconnect, which matches on host, never removes it.
        if (!ephemeral) {
            rec.host = this;
            rec.connections.add(this);
            // If this connection already hosted another API, hostOf now tracks only the new one;
            // the old record keeps host == this and is still handled at disconnect.
            this.hostOf = rec;
        }
        daemon.log("API '" + name + "' created" + (ephemeral ? " (reserved, no host)" : ""));
        reply(msg, Msg.of("API_CREATE").set("ok", true));
    }

    private void onApiDestroy(Msg msg) {
        String name = msg.getString("name");
        if (!daemon.registry.exists(name)) {
            reply(msg, Msg.of("API_DESTROY").set("ok", false).set("error", "API not found"));
            return;
        }
        daemon.registry.remove(name);
        daemon.log("API '" + name + "' deleted");
        reply(msg, Msg.of("API_DESTROY").set("ok", true));
    }

    private void onApiExists(Msg msg) {
        reply(msg, Msg.of("API_EXISTS").set("ok", true).set("exists", daemon.registry.exists(msg.getString("name"))));
    }

    private void onApiConnect(Msg msg) {
        String name = msg.getString("name");
        ApiRecord rec = daemon.registry.get(name);
        if (rec == null) {
            reply(msg, Msg.of("API_CONNECT").set("ok", false).set("error", "API not found"));
            return;
        }
        // The password is checked before scope, so a wrong password is reported even when the
        // folder or user also differs.
        if (!rec.checkPassword(msg.getString("password"))) {
            reply(msg, Msg.of("API_CONNECT").set("ok", false).set("error", "wrong password"));
            return;
        }
        // LOCAL_FOLDER needs exact string equality of working folders; a missing cwd compares as
        // "".
        if (rec.scope == ApiScope.LOCAL_FOLDER && !Objects.equals(rec.createdCwd, msg.getString("cwd", ""))) {
            reply(msg, Msg.of("API_CONNECT").set("ok", false)
                    .set("error", "private API: different working folder than the host (LOCAL_FOLDER scope)"));
            return;
        }
        if (rec.scope == ApiScope.USER && !Objects.equals(rec.createdUser, msg.getString("osUser", ""))) {
            reply(msg, Msg.of("API_CONNECT").set("ok", false)
                    .set("error", "private API: different OS user than the host (USER scope)"));
            return;
        }
        // Moving to a different API first leaves the old one and notifies its host, so a
        // connection is a client of at most one API. Reconnecting to the same API skips this; the
        // set add does nothing, but the host still gets ON_CONNECT again.
        if (clientOf != null && clientOf != rec) {
            clientOf.connections.remove(this);
            if (clientOf.host != null) clientOf.host.push(Msg.of("ON_DISCONNECT").set("clientId", id));
        }
        rec.connections.add(this);
        this.clientOf = rec;
        rec.touch();
        if (rec.host != null) {
            rec.host.push(Msg.of("ON_CONNECT").set("clientId", id));
        }
        reply(msg, Msg.of("API_CONNECT").set("ok", true));
    }

    private void onApiDisconnect(Msg msg) {
        // Without a current API this only replies ok.
        if (clientOf != null) {
            clientOf.connections.remove(this);
            if (clientOf.host != null) {
                clientOf.host.push(Msg.of("ON_DISCONNECT").set("clientId", id));
            }
            clientOf = null;
        }
        reply(msg, Msg.of("API_DISCONNECT").set("ok", true));
    }

    /**
     * Non-public APIs are left out of the list only; API_EXISTS, API_INFO and API_CONNECT still
     * find them by name.
     */
    private void onApiList(Msg msg) {
        List<String> pubbliche = new ArrayList<>();
        for (ApiRecord r : daemon.registry.all()) {
            if (r.isPublic) pubbliche.add(r.name);
        }
        Collections.sort(pubbliche);
        reply(msg, Msg.of("API_LIST").set("ok", true).set("apis", pubbliche));
    }

    private void onApiInfo(Msg msg) {
        ApiRecord r = daemon.registry.get(msg.getString("name"));
        if (r == null) {
            reply(msg, Msg.of("API_INFO").set("ok", false).set("error", "API not found"));
            return;
        }
        // The connections count includes the host, and open is true only while a host connection
        // is attached.
        reply(msg, Msg.of("API_INFO").set("ok", true)
            .set("name", r.name)
            .set("version", r.version)
            .set("owner", r.owner)
            .set("description", r.description)
            .set("text", r.text)
            .set("connections", r.connections.size())
            .set("open", r.host != null)
            .set("scope", r.scope.name())
            .set("apiType", r.apiType.name()));
    }

    // ---- FUNZIONI ----

    private void onRegister(Msg msg) {
        // Only the connection whose hostOf has this exact name passes; others, including connected
        // clients, get an error.
        ApiRecord r = requireHostOf(msg.getString("name"));
        if (r == null) {
            reply(msg, Msg.of("REGISTER").set("ok", false).set("error", "only the host can register functions"));
            return;
        }
        // The set ignores duplicate registrations.
        r.methods.add(msg.getString("method"));
        reply(msg, Msg.of("REGISTER").set("ok", true));
    }

    private void onUnregister(Msg msg) {
        ApiRecord r = requireHostOf(msg.getString("name"));
        if (r == null) {
            reply(msg, Msg.of("UNREGISTER").set("ok", false).set("error", "only the host can remove functions"));
            return;
        }
        r.methods.remove(msg.getString("method"));
        reply(msg, Msg.of("UNREGISTER").set("ok", true));
    }

    private void onGetMethods(Msg msg) {
        ApiRecord r = daemon.registry.get(msg.getString("name"));
        // An unknown API gives an empty list rather than an error; the copy keeps the reply apart
        // from later registrations.
        List<String> metodi = r == null ? List.of() : new ArrayList<>(r.methods);
        reply(msg, Msg.of("GET_METHODS").set("ok", true).set("methods", metodi));
    }

    private void onCall(Msg msg) {
        String name = msg.getString("name");
        String method = msg.getString("method");
        // The client's corrId is both the pendingCalls key and the id echoed in CALL_INVOKE, so
        // the host's CALL_RESULT can be routed back. A second put with the same corrId replaces
        // the first caller.
        String corrId = msg.getString("corrId");
        ApiRecord r = daemon.registry.get(name);
        if (r == null) {
            // Failures answer as CALL_RESULT with the request's corrId, so the client's waiting
            // call completes the same way a host answer would.
            reply(msg, Msg.of("CALL_RESULT").set("ok", false).set("error", "API not found"));
            return;
        }
        if (r.host == null) {
            reply(msg, Msg.of("CALL_RESULT").set("ok", false)
                    .set("error", "the host of '" + name + "' is not connected"));
            return;
        }
        if (!r.methods.contains(method)) {
            reply(msg, Msg.of("CALL_RESULT").set("ok", false)
                    .set("error", "method '" + method + "' is not registered"));
            return;
        }
        // On success nothing is replied here; the answer arrives later through onCallResult.
        r.touch();
        daemon.pendingCalls.put(corrId, this);
        r.host.push(Msg.of("CALL_INVOKE")
                .set("method", method)
                .set("args", msg.getMap("args"))
                .set("clientId", id)
                .set("corrId", corrId));
        daemon.log("CALL " + name + "." + method);
        // tipo ONCE: la API viene eliminata dopo la PRIMA invocazione
        if (r.apiType == ApiType.ONCE) {
            daemon.registry.remove(name);
            daemon.log("API '" + name + "' deleted (ONCE type, call completed)");
        }
    }

    private void onCallResult(Msg msg) {
        String corrId = msg.getString("corrId");
        // Removing the entry makes delivery one-shot: a second CALL_RESULT with the same corrId is
        // dropped.
        ClientHandler richiedente = daemon.pendingCalls.remove(corrId);
        if (richiedente == null) return; // nessuna chiamata in attesa con questo corrId
        Msg out = Msg.of("CALL_RESULT")
                .set("corrId", corrId)
                .set("ok", msg.getBool("ok", false));
        if (msg.getBool("ok", false)) {
            out.set("result", msg.get("result"));
        } else {
            out.set("error", msg.getString("error", "unknown error"));
        }
        // Written from this thread into the caller's socket under the caller's lock; corrId is set
        // explicitly because this is not a reply to the caller's own frame.
        richiedente.push(out);
    }

    // ---- COMUNICAZIONE ----

    private void onSend(Msg msg) {
        ApiRecord r = daemon.registry.get(msg.getString("name"));
        // SEND and BROADCAST never reply, even for an unknown API, so clients must not wait for an
        // answer.
        if (r == null) return; // nessuna risposta richiesta
        r.touch();
        Msg push = Msg.of("MESSAGE").set("channel", msg.getString("channel", ""))
                .set("message", msg.getString("message"));
        // Every connection except the sender, host included, receives the same frame.
        // CopyOnWriteArraySet iterates a snapshot, so concurrent connects and disconnects do not
        // disturb the loop.
        for (ClientHandler c : r.connections) {
            if (c != this) c.push(push);
        }
    }

    private void onBroadcast(Msg msg) {
        ApiRecord r = daemon.registry.get(msg.getString("name"));
        if (r == null) return;
        // Unlike SEND, this does not call touch, so lastActivity stays unchanged.
        Msg push = Msg.of("EVENT").set("event", msg.getString("event"));
        for (ClientHandler c : r.connections) {
            if (c != this) c.push(push);
        }
    }

    private void onWaitFor(Msg msg) {
        String name = msg.getString("name");
        // Polls every 100 ms until the name exists or the timeout passes (default 30000 ms). With
        // timeout 250 there are about three polls after the first check. An interrupt stops early,
        // and found reports the last check.
        long timeout = msg.getLong("timeout", 30_000L);
        long limite = System.currentTimeMillis() + timeout;
        boolean trovato = daemon.registry.exists(name);
        while (!trovato && System.currentTimeMillis() < limite) {
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
            trovato = daemon.registry.exists(name);
        }
        reply(msg, Msg.of("WAIT_FOR").set("ok", true).set("found", trovato));
    }

    private void onGetClients(Msg msg) {
        ApiRecord r = daemon.registry.get(msg.getString("name"));
        List<String> ids = new ArrayList<>();
        if (r != null) {
            // The host's id is listed too, since it is part of connections.
            for (ClientHandler c : r.connections) ids.add(c.id);
        }
        reply(msg, Msg.of("GET_CLIENTS").set("ok", true).set("clients", ids));
    }

    // ---- LOG ----

    private void onLog(Msg msg) {
        String name = msg.getString("name");
        // Time of day to the second.
        String testo = "[" + LocalTime.now().withNano(0) + "] " + msg.getString("message");
        System.out.println("[JVL][" + name + "] " + testo);
        daemon.log("[" + name + "] " + msg.getString("message"));
        // i separatori di percorso nel nome non devono uscire dalla cartella dei log
        String file = (name + ".log").replace('/', '_').replace('\\', '_');
        try {
            Files.writeString(JvlPaths.logsDir().resolve(file), testo + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
        // A failed file write is ignored and the reply is still ok.
        reply(msg, Msg.of("LOG").set("ok", true));
    }

    // ---- GESTIONE API: settaggi e controlli ----

    /** Applica un settaggio alla API gestita da questo client (solo l'host). */
    private void onSetField(Msg msg, FieldSetter setter) {
        ApiRecord r = requireHostOf(msg.getString("name"));
        if (r == null) {
            reply(msg, Msg.of(msg.type()).set("ok", false).set("error", "only the host can change this setting"));
            return;
        }
        // If the setter throws, no ok reply is sent; run reports the exception instead.
        setter.apply(r);
        reply(msg, Msg.of(msg.type()).set("ok", true));
    }

    /** Amministrazione: cambia il tipo di una API (anche senza esserne l'host). */
    private void onAdminSetType(Msg msg) {
        // No host check is made here: any connection may change the type of any API.
        ApiRecord r = daemon.registry.get(msg.getString("name"));
        if (r == null) {
            reply(msg, Msg.of("ADMIN_SET_TYPE").set("ok", false).set("error", "API not found"));
            return;
        }
        try {
            // A missing apiType means TEMPORARY; an invalid name is rejected and the old type
            // kept.
            r.apiType = ApiType.valueOf(msg.getString("apiType", "TEMPORARY"));
        } catch (IllegalArgumentException e) {
            reply(msg, Msg.of("ADMIN_SET_TYPE").set("ok", false)
                    .set("error", "invalid type (use PERMANENT, ONCE or TEMPORARY)"));
            return;
        }
        daemon.log("API '" + r.name + "' type set to " + r.apiType);
        reply(msg, Msg.of("ADMIN_SET_TYPE").set("ok", true));
    }

    /** Amministrazione: imposta/aggiorna il testo descrittivo di una API. */
    private void onAdminSetText(Msg msg) {
        ApiRecord r = daemon.registry.get(msg.getString("name"));
        if (r == null) {
            reply(msg, Msg.of("ADMIN_SET_TEXT").set("ok", false).set("error", "API not found"));
            return;
        }
        // A missing text clears it to "".
        r.text = msg.getString("text", "");
        daemon.log("API '" + r.name + "' text updated");
        reply(msg, Msg.of("ADMIN_SET_TEXT").set("ok", true));
    }

    /** Notifica ai client collegati il riavvio della API (solo l'host). */
    private void onRestart(Msg msg) {
        ApiRecord r = requireHostOf(msg.getString("name"));
        if (r == null) {
            reply(msg, Msg.of("RESTART").set("ok", false).set("error", "only the host can restart the API"));
            return;
        }
        r.touch();
        // Every connection except the host itself gets the event.
        Msg push = Msg.of("EVENT").set("event", "restart");
        for (ClientHandler c : r.connections) {
            if (c != this) c.push(push);
        }
        reply(msg, Msg.of("RESTART").set("ok", true));
    }

    private ApiRecord requireHostOf(String name) {
        // Only the single API in hostOf counts, and only when the name matches exactly.
        return (hostOf != null && hostOf.name.equals(name)) ? hostOf : null;
    }

    /**
     * Target type for the SET_* lambdas in handle.
     */
    private interface FieldSetter { void apply(ApiRecord r); }

    // ---- I/O ----

    private void reply(Msg request, Msg response) {
        // Echoing corrId lets the client match replies to requests; a request without one gets a
        // bare reply.
        String corrId = request.getString("corrId");
        if (corrId != null) {
            response.set("corrId", corrId);
        }
        push(response);
    }

    /** Invia un frame al client. Sincronizzato: piu' thread possono scrivere. */
    void push(Msg msg) {
        // The lock on this serializes this thread's replies with pushes from other connections'
        // threads, so frames never interleave on the stream.
        synchronized (this) {
            if (out == null) return;
            out.println(msg.toLine());
            out.flush();
        }
    }

    void closeQuietly() {
        // Closing the socket makes a pending readLine in run fail, which leads into
        // cleanupOnDisconnect.
        try { socket.close(); } catch (IOException ignored) {
        }
    }

    private void cleanupOnDisconnect() {
        // per ogni API ancora registrata che ospita: stacca l'host e rimuovi la API se non e' PERMANENT
        for (ApiRecord hosted : daemon.registry.all()) {
            if (hosted.host != this) continue;
            hosted.connections.remove(this);
            hosted.host = null;
            // PERMANENT APIs stay registered without a host; calls then fail with "not connected".
            if (hosted.apiType != ApiType.PERMANENT) {
                daemon.registry.remove(hosted.name);
                daemon.log("API '" + hosted.name + "' deleted (host disconnected)");
            }
        }
        // se era connesso a una API come client: rimuovilo e avvisa l'host
        if (clientOf != null) {
            clientOf.connections.remove(this);
            if (clientOf.host != null) {
                clientOf.host.push(Msg.of("ON_DISCONNECT").set("clientId", id));
            }
        }
        // After the API links are released, the connection leaves the daemon's client set and the
        // socket is closed.
        daemon.unregisterClient(this);
        closeQuietly();
    }
}
