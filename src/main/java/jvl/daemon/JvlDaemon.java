package jvl.daemon;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jvl.JvlPaths;

/**
 * The local JVL service. It holds the TCP server on 127.0.0.1:8842, accepts client
 * connections, removes APIs whose inactivity timeout has expired and keeps a rolling
 * log of events.
 */
public final class JvlDaemon {

    /** The registry of APIs, shared by all the clients. */
    final ApiRegistry registry = new ApiRegistry();

    /** Currently open client connections. */
    final Set<ClientHandler> clients = new CopyOnWriteArraySet<>();

    /** Pending calls: call id -> client that is waiting. */
    final ConcurrentHashMap<String, ClientHandler> pendingCalls = new ConcurrentHashMap<>();

    /** Instant of start-up. */
    final long startTime = System.currentTimeMillis();

    /** Rolling log (max LOG_CAPACITY entries). */
    private static final int LOG_CAPACITY = 500;
    /**
     * LinkedList makes remove(0) cheap for trimming the oldest entry. The synchronized wrapper
     * only guards single calls, so the add-and-trim and the copy lock on logBuffer explicitly.
     */
    private final List<String> logBuffer = Collections.synchronizedList(new LinkedList<>());

    private ServerSocket serverSocket;
    private volatile boolean running = false;
    /**
     * Each connection gets a thread. Daemon threads keep open connections from holding the JVM
     * alive after the main loop ends.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "jvl-connection");
        t.setDaemon(true);
        return t;
    });

    public static void main(String[] args) {
        new JvlDaemon().start();
    }

    /** Starts the service: one single instance, server socket, housekeeping, main loop. */
    public void start() {
        // Any process accepting a connection on 8842 within 500 ms counts as a running instance.
        if (isAnotherInstanceAlive()) {
            System.out.println("[JVL] Another instance of the service is already running. Exiting.");
            return;
        }

        // The registry is loaded before the socket opens, so the first client already sees the
        // persisted APIs.
        registry.loadFromDisk();

        try {
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress("127.0.0.1", 8842));
        } catch (IOException e) {
            System.out.println("[JVL] Could not open port 8842: " + e.getMessage());
            return;
        }
        // This is set only after a successful bind, and it gates the accept loop, housekeeping and
        // the shutdown hook's save.
        running = true;
        writeLockFile();

        // Safety net: save the APIs when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(this::onJvmShutdown));

        startHousekeeping();

        System.out.println("=======================================");
        System.out.println(" Java Visual Language 1.0.0");
        System.out.println(" JVL service started on 127.0.0.1:8842");
        System.out.println(" " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
        System.out.println("=======================================");
        log("JVL service started (v1.0.0), PID " + ProcessHandle.current().pid());

        acceptLoop(); // blocks while the service is running
    }

    private void acceptLoop() {
        while (running) {
            try {
                // This blocks until a client connects. Closing serverSocket in requestShutdown
                // makes it throw, and running being false keeps that quiet.
                Socket socket = serverSocket.accept();
                ClientHandler handler = new ClientHandler(this, socket);
                // The handler is added before it is submitted, so an unregisterClient call from a
                // connection that closes at once cannot run before the add and leave a stale
                // entry.
                clients.add(handler);
                pool.submit(handler);
            } catch (IOException e) {
                if (running) {
                    System.out.println("[JVL] Error accepting a connection: " + e.getMessage());
                }
            }
        }
    }

    /** Called when a connection closes. The service NEVER stops here: APIs keep living on their own. */
    void unregisterClient(ClientHandler client) {
        clients.remove(client);
    }

    /** Stops the service: saves the APIs, closes all connections and exits. */
    void requestShutdown() {
        System.out.println("[JVL] Shutdown requested. Saving APIs and closing...");
        log("Shutdown requested");
        // This is cleared first so the loops stop and the shutdown hook run by System.exit skips a
        // second save and lock-file delete.
        running = false;
        registry.saveToDisk();
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (ClientHandler client : clients) {
            client.closeQuietly();
        }
        deleteLockFile();
        pool.shutdownNow();
        System.exit(0);
    }

    private void onJvmShutdown() {
        if (running) {
            registry.saveToDisk();
            deleteLockFile();
        }
    }

    /** Removes APIs whose inactivity timeout has expired (0 = never). */
    private void startHousekeeping() {
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.currentTimeMillis();
                for (ApiRecord api : registry.all()) {
                    // A timeout of 0 or less never expires. For example, timeoutMs 60000 with the
                    // last activity 61 s ago is removed. With the 5 s sleep, removal can lag
                    // expiry by up to about 5 s.
                    if (api.timeoutMs > 0 && now - api.lastActivity > api.timeoutMs) {
                        System.out.println("[JVL] API '" + api.name + "' deleted due to inactivity (timeout).");
                        log("API '" + api.name + "' deleted due to inactivity timeout");
                        registry.remove(api.name);
                    }
                }
            }
        }, "jvl-housekeeping");
        t.setDaemon(true);
        t.start();
    }

    /** Adds a timestamped line to the service's rolling log. */
    void log(String text) {
        String stamp = "[" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "] " + text;
        synchronized (logBuffer) {
            logBuffer.add(stamp);
            // This keeps at most LOG_CAPACITY (500) entries by dropping the oldest.
            while (logBuffer.size() > LOG_CAPACITY) {
                logBuffer.remove(0);
            }
        }
    }

    List<String> logSnapshot() {
        synchronized (logBuffer) {
            // The copy is taken under the lock so callers can iterate it without holding
            // logBuffer.
            return new LinkedList<>(logBuffer);
        }
    }

    /** True if another service is already listening on the port: refuses a second instance. */
    private boolean isAnotherInstanceAlive() {
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress("127.0.0.1", 8842), 500);
            return true; // someone responds: a service is already running
        } catch (IOException e) {
            return false; // nobody responds: we are the first instance
        }
    }

    private void writeLockFile() {
        try {
            // The file holds the PID, a newline, then the start time in epoch milliseconds.
            // Failures are ignored and the service runs without it.
            Files.writeString(JvlPaths.lockFile(), ProcessHandle.current().pid() + "\n" + startTime,
                    StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    private void deleteLockFile() {
        try {
            Files.deleteIfExists(JvlPaths.lockFile());
        } catch (IOException ignored) {
        }
    }
}
