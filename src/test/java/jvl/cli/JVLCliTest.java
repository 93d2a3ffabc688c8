package jvl.cli;

import static jvl.TestService.cli;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import jvl.TestService;

/** Each command of 'jvl -help' against the service running in its own JVM. */
@ExtendWith(TestService.class)
class JVLCliTest {

    @Test
    void statusShowsTheRunningService() {
        String out = cli();
        assertTrue(out.contains("Java Visual Language 1.0.0\nStatus: active\nPID: "), out);
        assertTrue(out.contains("APIs registered: ") && out.contains("Open method: "), out);
    }

    @Test
    void versionAndItsAlias() {
        assertEquals("Java Visual Language 1.0.0 (protocol 1)\n", cli("-version"));
        assertEquals(cli("-version"), cli("-versione"));
    }

    @Test
    void startIsRefusedWhileTheServiceRuns() {
        assertTrue(cli("-start").startsWith("JVL is already running"));
    }

    @Test
    void stopEndsTheService() throws Exception {
        assertEquals("JVL has been stopped.\n", TestService.stop());
        assertTrue(cli().startsWith("JVL is not running right now."));
        assertEquals("JVL is not running.\n", cli("-stop"));
    }

    @Test
    void openMethodOneAndABadValue() {
        assertTrue(cli("-openmethod", "1").startsWith("Open method set to 1"));
        assertTrue(cli().contains("Open method: 1 (manual)"));
        assertTrue(cli("-openmetod", "3").startsWith("Usage: jvl -openmethod 1"));
    }

    @Test
    void openMethodTwoWritesTheStartupScript(@TempDir Path appData) throws Exception {
        Path folder = Files.createDirectories(appData.resolve("Microsoft/Windows/Start Menu/Programs/Startup"));
        Path script = folder.resolve("JVL.bat");
        assertTrue(runWithAppData(appData, "2").startsWith("Open method set to 2"));
        String bat = Files.readString(script, StandardCharsets.UTF_8);
        Path classes = Paths.get(JVLCli.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        assertTrue(bat.contains("-jar \"" + classes.toAbsolutePath() + "\" --daemon-run\r\n"), bat);
        assertTrue(cli().contains("Open method: 2 (automatic at Windows startup)"));

        assertTrue(runWithAppData(appData, "1").startsWith("Open method set to 1"));
        assertFalse(Files.exists(script));
    }

    private static String runWithAppData(Path appData, String method) throws Exception {
        ProcessBuilder pb = TestService.childJvm("-openmethod", method).redirectErrorStream(true);
        pb.environment().put("APPDATA", appData.toString());
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    void logsShowTheActivity() {
        cli("-api", "create", "logged");
        assertTrue(cli("-logs").contains("API 'logged' created (reserved, no host)"));
    }

    @Test
    void apiListIsSorted() {
        cli("-api", "create", "list-b");
        cli("-api", "create", "list-a");
        assertTrue(cli("-api", "list").contains("list-a\nlist-b\n"));
    }

    @Test
    void apiCreateRefusesATakenName() {
        assertTrue(cli("-api", "create", "taken").startsWith("API 'taken' created"));
        assertEquals("Error: an API with this name already exists\n", cli("-api", "create", "taken"));
    }

    @Test
    void apiDeleteRefusesAnUnknownName() {
        cli("-api", "create", "gone");
        assertEquals("API 'gone' deleted.\n", cli("-api", "delete", "gone"));
        assertEquals("Error: API not found\n", cli("-api", "delete", "gone"));
    }

    @Test
    void apiSetTypeInAnyCaseAndRefusesOtherWords() {
        cli("-api", "create", "typed");
        assertEquals("API 'typed' type set to ONCE.\n", cli("-api", "set", "type", "once", "typed"));
        assertTrue(cli("-api", "getapi", "typed").contains("Type: ONCE"));
        assertTrue(cli("-api", "set", "type", "forever", "typed").startsWith("Invalid type: 'forever'"));
    }

    @Test
    void apiSetTxtJoinsTheWords() {
        cli("-api", "create", "texted");
        assertEquals("Text set on API 'texted'.\n", cli("-api", "set", "txt", "texted", "hello", "big  world"));
        assertTrue(cli("-api", "getapi", "texted").contains("Text: hello big  world\n"));
    }

    @Test
    void apiGetapiShowsEveryField() {
        cli("-api", "create", "shown");
        String out = cli("-api", "getapi", "shown");
        assertTrue(out.startsWith("Name: shown\nVersion: 1.0\nOwner: process-"), out);
        assertTrue(out.endsWith("Description: \nText: \nConnections: 0\nOpen (host connected): false\n"
            + "Scope: GLOBAL\nType: TEMPORARY\n"), out);
    }

    @Test
    void helpAndUnknownCommands() {
        assertTrue(cli("-help").startsWith("Java Visual Language 1.0.0 — available commands:"));
        assertEquals(cli("-help"), cli("-?"));
        assertTrue(cli("-bogus").startsWith("Unknown command: '-bogus'\n\nJava Visual Language"));
        assertTrue(cli("-api", "bogus").startsWith("Unknown '-api' subcommand: 'bogus'"));
    }
}
