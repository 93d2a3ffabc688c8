package jvl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import jvl.cli.JVLCli;

/**
 * Runs the service as a child JVM, as the jar does, and the command line in this JVM. As an
 * extension, it keeps the service running for each test of a class and stops it after the class.
 */
public final class TestService implements BeforeEachCallback, AfterAllCallback {

    private static Process service;

    static {
        // every run starts from an empty registry
        try {
            Files.deleteIfExists(JvlPaths.apisFile());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void beforeEach(ExtensionContext context) throws Exception {
        start();
    }

    @Override
    public void afterAll(ExtensionContext context) throws Exception {
        stop();
    }

    /** Starts the service unless it already answers, and waits until it does. */
    public static void start() throws Exception {
        if (answers()) return;
        service = childJvm("--daemon-run").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && service.isAlive() && !answers(); i++) Thread.sleep(100);
        assertTrue(answers(), "the service did not start");
    }

    /** Stops the service with 'jvl -stop', waits until its JVM has ended and gives what -stop printed. */
    public static String stop() throws Exception {
        String out = cli("-stop");
        if (service != null) assertTrue(service.waitFor(10, TimeUnit.SECONDS), "the service did not end");
        service = null;
        return out;
    }

    /** 'java -Duser.home=<this home> -cp <test classpath> jvl.cli.JVLCli args...'. */
    public static ProcessBuilder childJvm(String... args) {
        List<String> command = new ArrayList<>(List.of(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + System.getProperty("user.home"),
            "-cp", System.getProperty("java.class.path"), JVLCli.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command);
    }

    /** What 'jvl args...' prints. */
    public static String cli(String... args) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            JVLCli.main(args);
        } finally {
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static boolean answers() {
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress("127.0.0.1", 8842), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
