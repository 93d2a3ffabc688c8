package jvl.api.internal;

import static jvl.TestService.cli;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import jvl.JvlPaths;
import jvl.TestService;
import jvl.protocol.Msg;

/** The service's protocol, as programs reach it through DaemonConnection. */
@ExtendWith(TestService.class)
class DaemonConnectionTest {

    /** A connection that collects its pushes and answers each CALL_INVOKE with "method args". */
    private static DaemonConnection connect(BlockingQueue<Msg> pushes) {
        DaemonConnection c = new DaemonConnection();
        c.setPushHandler(push -> {
            pushes.add(push);
            if (push.type().equals("CALL_INVOKE")) {
                c.sendRaw(Msg.of("CALL_RESULT").set("corrId", push.getString("corrId")).set("ok", true)
                    .set("result", push.getString("method") + " " + push.getMap("args")));
            }
        });
        return c;
    }

    /** Hosts the API 'name' from folder /work/host as OS user ana, with the method echo. */
    private static DaemonConnection host(String name, BlockingQueue<Msg> pushes) {
        DaemonConnection c = connect(pushes);
        assertOk(c, Msg.of("API_CREATE").set("name", name).set("cwd", "/work/host").set("osUser", "ana"));
        assertOk(c, Msg.of("REGISTER").set("name", name).set("method", "echo"));
        return c;
    }

    private static Msg send(DaemonConnection c, Msg msg) {
        return c.request(msg, 8000);
    }

    private static Msg assertOk(DaemonConnection c, Msg msg) {
        Msg reply = send(c, msg);
        assertTrue(reply.getBool("ok", false), reply.toLine());
        return reply;
    }

    private static String error(DaemonConnection c, Msg msg) {
        Msg reply = send(c, msg);
        assertFalse(reply.getBool("ok", true), reply.toLine());
        return reply.getString("error");
    }

    /** Takes the first push of this type, waiting up to 5 s; pushes run in parallel, so order is not kept. */
    private static Msg next(BlockingQueue<Msg> pushes, String type) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (Msg m : pushes) {
                if (m.type().equals(type) && pushes.remove(m)) return m;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type + " push in " + pushes);
    }

    private static boolean exists(DaemonConnection c, String name) {
        return assertOk(c, Msg.of("API_EXISTS").set("name", name)).getBool("exists", false);
    }

    /** Waits up to 15 s for the condition, which the service meets in its own time. */
    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean(), what);
    }

    private static Msg call(String name, String method) {
        return Msg.of("CALL").set("name", name).set("method", method).set("args", Map.of("x", 1L));
    }

    @Test
    void hostingAndCalls() throws Exception {
        BlockingQueue<Msg> pushes = new LinkedBlockingQueue<>();
        try (DaemonConnection host = host("calc", pushes); DaemonConnection user = new DaemonConnection()) {
            assertEquals("echo {x=1}", assertOk(user, call("calc", "echo")).get("result"));
            assertEquals("Result: echo {text=hi}\n", cli("-api", "call", "calc", "echo", "text", "hi"));
            assertEquals(List.of("echo"), assertOk(user, Msg.of("GET_METHODS").set("name", "calc")).getList("methods"));

            assertEquals("only the host can register functions",
                error(user, Msg.of("REGISTER").set("name", "calc").set("method", "steal")));
            assertEquals("only the host can change this setting",
                error(user, Msg.of("SET_VERSION").set("name", "calc").set("version", "9")));
            assertOk(host, Msg.of("UNREGISTER").set("name", "calc").set("method", "echo"));
            assertEquals("method 'echo' is not registered", error(user, call("calc", "echo")));

            assertOk(host, Msg.of("REGISTER").set("name", "calc").set("method", "echo"));
            assertOk(host, Msg.of("SET_TYPE").set("name", "calc").set("apiType", "ONCE"));
            assertOk(user, call("calc", "echo"));
            assertFalse(exists(user, "calc"));
            assertEquals("API not found", error(user, call("calc", "echo")));
        }
        cli("-api", "create", "hostless");
        assertEquals("Error: the host of 'hostless' is not connected\n", cli("-api", "call", "hostless", "echo"));
    }

    @Test
    void connecting() throws Exception {
        BlockingQueue<Msg> pushes = new LinkedBlockingQueue<>();
        try (DaemonConnection host = host("club", pushes); DaemonConnection user = new DaemonConnection()) {
            assertOk(host, Msg.of("SET_PASSWORD").set("name", "club").set("password", "secret"));
            Msg join = Msg.of("API_CONNECT").set("name", "club").set("cwd", "/work/host").set("osUser", "ana");
            assertEquals("wrong password", error(user, join.set("password", "guess")));
            assertOk(user, join.set("password", "secret"));
            String clientId = next(pushes, "ON_CONNECT").getString("clientId");
            assertEquals(2, assertOk(user, Msg.of("GET_CLIENTS").set("name", "club")).getList("clients").size());
            assertTrue(assertOk(host, Msg.of("GET_CLIENTS").set("name", "club")).getList("clients").contains(clientId));
            assertOk(user, Msg.of("API_DISCONNECT"));
            assertEquals(clientId, next(pushes, "ON_DISCONNECT").getString("clientId"));

            assertOk(host, Msg.of("SET_SCOPE").set("name", "club").set("scope", "LOCAL_FOLDER"));
            assertTrue(error(user, join.set("cwd", "/elsewhere")).contains("LOCAL_FOLDER"));
            assertOk(user, join.set("cwd", "/work/host"));
            assertOk(host, Msg.of("SET_SCOPE").set("name", "club").set("scope", "USER"));
            assertTrue(error(user, join.set("osUser", "bob")).contains("USER"));
            assertOk(user, join.set("osUser", "ana"));

            assertTrue(exists(user, "club"));
            assertFalse(exists(user, "nobody"));
            CompletableFuture<Msg> waiting = CompletableFuture.supplyAsync(
                () -> send(user, Msg.of("WAIT_FOR").set("name", "later").set("timeout", 5000L)));
            Thread.sleep(300);
            cli("-api", "create", "later");
            assertTrue(waiting.get().getBool("found", false));
            assertFalse(assertOk(user, Msg.of("WAIT_FOR").set("name", "never").set("timeout", 300L)).getBool("found", true));
        }
    }

    @Test
    void pingVersionAndUnknownTypes() {
        try (DaemonConnection c = new DaemonConnection()) {
            assertEquals("PONG", assertOk(c, Msg.of("PING")).type());
            assertEquals("1.0.0", assertOk(c, Msg.of("VERSION")).getString("version"));
            Msg reply = send(c, Msg.of("NOPE"));
            assertEquals("ERROR", reply.type());
            assertEquals("Unknown command: NOPE", reply.getString("error"));
        }
    }

    @Test
    void messagesReachTheOtherConnections() throws Exception {
        BlockingQueue<Msg> atHost = new LinkedBlockingQueue<>();
        BlockingQueue<Msg> atA = new LinkedBlockingQueue<>();
        BlockingQueue<Msg> atB = new LinkedBlockingQueue<>();
        try (DaemonConnection host = host("chat", atHost); DaemonConnection a = connect(atA);
             DaemonConnection b = connect(atB)) {
            assertOk(a, Msg.of("API_CONNECT").set("name", "chat"));
            assertOk(b, Msg.of("API_CONNECT").set("name", "chat"));
            a.sendRaw(Msg.of("SEND").set("name", "chat").set("channel", "news").set("message", "hi"));
            a.sendRaw(Msg.of("BROADCAST").set("name", "chat").set("event", "bell"));
            for (BlockingQueue<Msg> other : List.of(atHost, atB)) {
                Msg message = next(other, "MESSAGE");
                assertEquals("news", message.getString("channel"));
                assertEquals("hi", message.getString("message"));
                assertEquals("bell", next(other, "EVENT").getString("event"));
            }
            assertOk(host, Msg.of("RESTART").set("name", "chat"));
            assertEquals("restart", next(atA, "EVENT").getString("event"));
            assertEquals("restart", next(atB, "EVENT").getString("event"));
            assertTrue(atA.stream().noneMatch(m -> m.type().equals("MESSAGE") || m.type().equals("EVENT")), atA.toString());
        }
    }

    @Test
    void lifetimes() throws Exception {
        try (DaemonConnection user = new DaemonConnection()) {
            DaemonConnection temporary = host("brief", new LinkedBlockingQueue<>());
            DaemonConnection permanent = host("lasting", new LinkedBlockingQueue<>());
            assertOk(permanent, Msg.of("SET_TYPE").set("name", "lasting").set("apiType", "PERMANENT"));
            temporary.close();
            permanent.close();
            await(() -> !exists(user, "brief"), "the TEMPORARY API is removed");
            await(() -> cli("-api", "getapi", "lasting").contains("Open (host connected): false"), "the host left");
            assertTrue(exists(user, "lasting"));

            DaemonConnection twice = host("spare", new LinkedBlockingQueue<>());
            assertOk(twice, Msg.of("API_CREATE").set("name", "reused"));
            assertOk(twice, Msg.of("REGISTER").set("name", "reused").set("method", "echo"));
            assertOk(twice, Msg.of("SET_TYPE").set("name", "reused").set("apiType", "ONCE"));
            assertOk(user, call("reused", "echo"));
            try (DaemonConnection newer = host("reused", new LinkedBlockingQueue<>())) {
                twice.close();
                await(() -> !exists(user, "spare"), "every API of the host goes with it");
                assertTrue(exists(user, "reused"), "another host's API of the same name stays");
            }

            try (DaemonConnection idle = host("idle", new LinkedBlockingQueue<>())) {
                assertOk(idle, Msg.of("SET_TIMEOUT").set("name", "idle").set("timeout", 500L));
                await(() -> !exists(idle, "idle"), "the idle API is removed");
            }
        }
    }

    @Test
    void logGoesToTheApiFileAndTheServiceLog() throws Exception {
        try (DaemonConnection c = new DaemonConnection()) {
            assertOk(c, Msg.of("LOG").set("name", "diary").set("message", "first entry"));
        }
        String file = Files.readString(JvlPaths.logsDir().resolve("diary.log"), StandardCharsets.UTF_8);
        assertTrue(file.endsWith("] first entry" + System.lineSeparator()), file);
        assertTrue(cli("-logs").contains("] [diary] first entry\n"));
    }

    @Test
    void savedApisComeBackAfterARestart() throws Exception {
        try (DaemonConnection host = host("kept", new LinkedBlockingQueue<>())) {
            assertOk(host, Msg.of("SET_TYPE").set("name", "kept").set("apiType", "PERMANENT"));
            assertOk(host, Msg.of("SET_SCOPE").set("name", "kept").set("scope", "USER"));
            cli("-api", "set", "txt", "kept", "saved words");
            assertOk(host, Msg.of("SAVE"));
        }
        TestService.stop();
        TestService.start();
        assertTrue(cli("-api", "list").contains("kept\n"));
        String info = cli("-api", "getapi", "kept");
        assertTrue(info.contains("Text: saved words\n") && info.contains("Scope: USER\nType: PERMANENT\n"), info);

        try (DaemonConnection c = new DaemonConnection()) {
            assertOk(c, Msg.of("DESTROY_ALL"));
            assertEquals("No APIs registered.\n", cli("-api", "list"));
            assertOk(c, Msg.of("LOAD"));
            assertTrue(cli("-api", "list").contains("kept\n"));
            assertOk(c, Msg.of("DESTROY_ALL"));
            Files.writeString(JvlPaths.apisFile(), "[{\"name\":\"odd\",\"scope\":\"NOWHERE\"},{\"name\":\"next\"}]");
            assertOk(c, Msg.of("LOAD"));
            assertTrue(exists(c, "next"), "an entry after one with an unknown scope is loaded");
            assertOk(c, Msg.of("DESTROY_ALL"));
        }
    }
}
