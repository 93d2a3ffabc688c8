package jvl.api.internal;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import jvl.api.ApiException;
import jvl.protocol.Msg;

/**
 * Conexión interna persistente con el daemon: los callbacks del daemon llegan al cliente
 * por esta misma conexión, sin polling.
 */
public final class DaemonConnection implements Closeable {

    private final Socket socket;
    private final BufferedReader in;
    private final PrintWriter out;
    private final Thread listenerThread;
    // para correr callbacks en paralelo sin bloquear el listener
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "jvl-api-worker");
        t.setDaemon(true);
        return t;
    });

    /** respuestas - futuro|promesa esperando su corrId */
    private final Map<String, CompletableFuture<Msg>> pending = new ConcurrentHashMap<>();

    /** Contador de correlación (id unico de cada request). */
    private volatile long corrCounter = 0;

    private volatile boolean closed = false;

    /** Callback para mensajes que no responden a una request pendiente (callbacks/push del daemon). */
    private volatile Consumer<Msg> pushHandler = m -> {};

    public DaemonConnection() {
        try {
            this.socket = new Socket();
            socket.connect(new InetSocketAddress("127.0.0.1", 8842), 3000);
            this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // No autoflush here. sendRaw flushes under the same lock as the write, so lines from
            // different threads never interleave.
            this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), false);
        } catch (IOException e) {
            throw new ApiException("Could not connect to JVL (is the service running? try 'jvl' from a terminal to check).", e);
        }
        // hilo que escucha todo lo que llegue del daemon; por él nos enteramos de las respuestas y callbacks (llegan por esta misma conexion)
        this.listenerThread = new Thread(this::listenLoop, "jvl-api-listener");
        this.listenerThread.setDaemon(true);
        this.listenerThread.start();
    }

    public void setPushHandler(Consumer<Msg> h) {
        this.pushHandler = (h != null) ? h : m -> {};
    }

    /**
     * synchronized because ++ on a volatile is not atomic. Ids look like "3-81234567890", and the
     * nanoTime suffix makes ids from separate connections unlikely to collide.
     */
    private synchronized String nextCorrId() {      // crea el id de correlacion (a cada request se le asigna un ID) para poder saber que respuesta pertenece a que request
        corrCounter++;
        return corrCounter + "-" + System.nanoTime();
    }

    // enviamos req y si el daemon responde con ese mismo corrId a tiempo, lo entregamos; si no lanzamos excepcion
    public Msg request(Msg msg, long timeoutMs) {
        String corrId = nextCorrId();
        msg.set("corrId", corrId);
        CompletableFuture<Msg> fut = new CompletableFuture<>();
        // The future is registered before sending, so a reply that comes back before get() is
        // called still finds it.
        pending.put(corrId, fut);
        sendRaw(msg);
        try {
            return fut.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            pending.remove(corrId);
            throw new ApiException("Timeout: JVL did not respond in time (" + timeoutMs + "ms) to " + msg.type());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException("Interrupted while waiting for a response from JVL", e);
        } catch (ExecutionException e) {
            // Reached when the listener fails the future on disconnect. The cause is the
            // listener's ApiException.
            throw new ApiException("Error in request to JVL", e.getCause());
        } finally {
            pending.remove(corrId);
        }
    }

    // enviar a JVL
    public void sendRaw(Msg msg) {
        if (closed) throw new ApiException("JVL connection already closed");
        synchronized (out) {
            out.println(msg.toLine());
            out.flush();
            // PrintWriter keeps write errors to itself: a broken socket is reported here.
            if (out.checkError()) throw new ApiException("Connection to JVL was interrupted");
        }
    }

    /** Hilo de escucha: lee todo lo del daemon y distribuye (con corrId pendiente es respuesta a request, lo demás es cb / evento push) */
    private void listenLoop() {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) continue;
                Msg msg;
                try {
                    msg = Msg.fromLine(line);
                } catch (Exception ex) { // linea mal formada
                    continue;
                }
                String corrId = msg.getString("corrId");
                // A reply whose corrId is no longer pending, such as one that arrives after
                // request() timed out and removed it, falls through to the push handler instead of
                // being dropped.
                if (corrId != null && pending.containsKey(corrId)) {
                    CompletableFuture<Msg> fut = pending.remove(corrId);
                    if (fut != null) fut.complete(msg);
                } else {
                    // Pushes run on the worker pool so a slow handler never holds up reading
                    // replies that other requests wait for. Handler exceptions are dropped.
                    workers.submit(() -> {
                        try { pushHandler.accept(msg); } catch (Exception ignore) { }
                    });
                }
            }
        } catch (IOException e) {
            // conexión cerrada / error de lectura
        } finally {
            // Runs on EOF and on read errors, including the one close() causes. Every waiting
            // request fails at once instead of sitting until its timeout, and later sendRaw calls
            // throw.
            closed = true;
            for (CompletableFuture<Msg> f : pending.values()) {
                f.completeExceptionally(new ApiException("Connection to JVL was interrupted"));
            }
            pending.clear();
        }
    }

    public boolean isOpen() {
        return !closed && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void close() {
        if (socket.isClosed()) return;
        closed = true;
        // Closing the socket makes the blocked readLine fail, so the listener's cleanup still
        // runs.
        try { socket.close(); } catch (IOException ignore) { }
        workers.shutdownNow();
    }
}
