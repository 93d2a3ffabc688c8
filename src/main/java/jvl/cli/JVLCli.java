/*
 * Command-line front end that picks a command from the first argument and, for most commands,
 * opens a fresh loopback socket to the daemon on port 8842, sends one Msg line, reads one reply
 * line and prints fields from it. sendToDaemon returns null on any connect, read or timeout
 * failure, and callers read that null as "not running". The -start command launches this same jar
 * with --daemon-run as a background process, and main routes that flag to JvlDaemon.main. The open
 * method is read and written locally through StartupManager, not through the daemon.
 */
package jvl.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jvl.daemon.JvlDaemon;
import jvl.daemon.StartupManager;
import jvl.protocol.Msg;

/**
 * Interfaz de linea de comandos de JVL:
 *
 *   jvl                              - informacion de estado
 *   jvl -version                     - version de JVL
 *   jvl -start                       - arranca el servicio en segundo plano
 *   jvl -openmethod 1|2              - manual o automatico (inicio windows)
 *   jvl -stop                        - para el servicio
 *   jvl -logs                        - registro de actividad desde que arranco el servicio
 *   jvl -api list                    - listar APIs registradas
 *   jvl -api create <nombre>         - crear la reserva de un nombre
 *   jvl -api delete <nombre>         - eliminar una API
 *   jvl -api set type <T> <nombre>   - configurar el tipo de la api
 *   jvl -api set txt <nombre> "texto" - fijar un texto en la api
 *   jvl -api getapi <nombre>         - obtener todo configurado en una api(incluido su texto)
 *   jvl -api call <nombre> <metodo>  - llamar metodo a la api
 */
public final class JVLCli {

    public static void main(String[] args) {
        // With no arguments the status report is shown rather than the help text.
        if (args.length == 0) { printStatus(); return; }
        String cmd = args[0];
        switch (cmd) {
            case "-version":                printVersion();             break;
            case "-start":                  cmdStart();                 break;
            case "-openmethod":             cmdOpenMethod(args);        break;
            // "-versione" and "-openmetod" are accepted as alternate spellings and go to the same
            // handlers as "-version" and "-openmethod".
            case "-versione":               printVersion();             break;
            case "-openmetod":              cmdOpenMethod(args);        break;
            case "-stop":                   cmdStop();                  break;
            case "-logs":                   cmdLogs();                  break;
            case "-api":                    cmdApi(args);               break;
            // The whole args array, including "--daemon-run" itself, is handed to JvlDaemon.main;
            // this is the branch the child process started by cmdStart runs.
            case "--daemon-run":            JvlDaemon.main(args);       break;
            case "-help":
            case "--help":
            case "-h":
            case "-?":                      printHelp(null);            break;
            default:                        printHelp("Unknown command: '" + cmd + "'");
        }
    }

    // estado
    private static void printStatus() {
        // A null reply means the connect or the read failed within 2000 ms, so the service is
        // reported as stopped.
        Msg rep = sendToDaemon(Msg.of("STATUS"), 2000);
        if (rep == null) {
            System.out.println("JVL is not running right now.");
            System.out.println("You can start it with:  jvl -start");
            System.out.println("Or it starts by itself when you open Visual Java, or at Windows startup with:  jvl -openmethod 2");
            return;
        }
        // Missing fields default to 0, so a reply without startTime prints "-" and a missing
        // uptime prints 00:00:00.
        long uptimeMs = rep.getLong("uptimeMs", 0L);
        long pid = rep.getLong("pid", 0L);
        long startTime = rep.getLong("startTime", 0L);
        long memMb = rep.getLong("memoryMb", 0L);
        System.out.println("Java Visual Language " + rep.getString("version", "1.0.0"));
        System.out.println("Status: active");
        System.out.println("PID: " + pid + "   Started: " + formatDateTime(startTime));
        System.out.println("Uptime: " + formatUptime(uptimeMs));
        System.out.println("APIs registered: " + rep.getInt("apis", 0));
        System.out.println("Connections: " + rep.getInt("clients", 0));
        System.out.println("Memory: " + memMb + " MB");
        // Only method 2 is described as automatic; any other value returned by StartupManager is
        // labelled manual.
        System.out.println("Open method: " + StartupManager.getMethod() +
            (StartupManager.getMethod() == 2 ? " (automatic at Windows startup)" : " (manual)"));
    }

    private static String formatUptime(long ms) {
        // Hours are not wrapped at 24: 90061000 ms gives 90061 s, so h=25, m=1, s=1 and the result
        // is "25:01:01".
        long totalSec = ms / 1000;
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    private static String formatDateTime(long epochMs) {
        // Zero or a negative epoch is treated as "no start time reported" and prints "-".
        if (epochMs <= 0) return "-";
        // The time is shown in this machine's default zone, not the daemon's.
        return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(epochMs));
    }

    private static void printVersion() {
        System.out.println("Java Visual Language 1.0.0 (protocol 1)");
    }

    // jvl start
    private static void cmdStart() {
        // ¿ya esta arrancado? entonces no arranco otro
        Msg rep = sendToDaemon(Msg.of("STATUS"), 1500);
        // Any reply, even an error reply, counts as running, so a second daemon is not spawned.
        if (rep != null) {
            System.out.println("JVL is already running (no need to start it again).");
            return;
        }
        try {
            // Relaunches the jar holding this class through main's --daemon-run branch; the child
            // is not waited for and keeps running after this CLI exits.
            ProcessBuilder pb = new ProcessBuilder(javaWindowlessExecutable(), "-jar", currentJarPath(), "--daemon-run");
            // Output and error are discarded, so nothing the daemon prints has to be read by this
            // short-lived process.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            pb.start();
            // Success here only means the process was launched; the daemon can still fail
            // afterwards, which is why the user is told to check with 'jvl'.
            System.out.println("JVL started in the background. Check with 'jvl' in a second to confirm.");
        } catch (IOException e) {
            System.out.println("Could not start JVL: " + e.getMessage());
        }
    }

    /**
     * Devuelve el ejecutable de java que NO abre consola en Windows (javaw.exe),
     * para evitar que aparezcan ventanas de cmd al arrancar el servicio en background.
     * En Linux/macOS devuelve el java normal (no hay ventanas que ocultar alli).
     */
    private static String javaWindowlessExecutable() {
        String javaHome = System.getProperty("java.home");
        File javaw = new File(javaHome, "bin/javaw.exe");
        if (javaw.isFile()) return javaw.getAbsolutePath();
        File javaExe = new File(javaHome, "bin/java.exe");
        if (javaExe.isFile()) return javaExe.getAbsolutePath();
        File unixJava = new File(javaHome, "bin/java");
        if (unixJava.isFile()) return unixJava.getAbsolutePath();
        // When none of the three files exists under the running JVM's home, the bare name "java"
        // is left to the operating system's PATH lookup.
        return "java";
    }

    // jvl -openmethod 1|2
    private static void cmdOpenMethod(String[] args) {
        // Only the exact strings "1" or "2" pass, so the parseInt below cannot throw; a missing or
        // different argument falls through to the usage text.
        if (args.length >= 2 && (args[1].equals("1") || args[1].equals("2"))) {
            int mode = Integer.parseInt(args[1]);
            try {
                StartupManager.setMethod(mode, currentJarPath());
                if (mode == 1) {
                    System.out.println("Open method set to 1: you'll need to start JVL manually (jvl -start).");
                } else {
                    System.out.println("Open method set to 2: JVL will start by itself when Windows boots.");
                }
            } catch (IOException e) {
                System.out.println("Error setting automatic startup: " + e.getMessage());
            }
            return;
        }
        printHelp("Usage: jvl -openmethod 1   (manual startup)\n"
                + "       jvl -openmethod 2   (automatic startup with Windows)");
    }

    private static String currentJarPath() {
        try {
            // Resolves where this class was loaded from, which is the jar when run with -jar;
            // going through toURI decodes escaped characters such as spaces in the path.
            Path p = Paths.get(JVLCli.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return p.toAbsolutePath().toString();
        } catch (Exception e) {
            // Any failure here falls back to the relative name "jvl.jar", which is then resolved
            // against the current working directory.
            return "jvl.jar";
        }
    }

    // jvl -stop
    private static void cmdStop() {
        // Any reply counts as a successful stop; the reply's ok flag is not checked.
        Msg rep = sendToDaemon(Msg.of("STOP"), 3000);
        if (rep == null) System.out.println("JVL is not running.");
        else System.out.println("JVL has been stopped.");
    }

    // jvl -logs
    private static void cmdLogs() {
        Msg rep = sendToDaemon(Msg.of("LOGS"), 2000);
        if (rep == null) { System.out.println("JVL is not running."); return; }
        List<?> lines = rep.getList("lines");
        if (lines.isEmpty()) System.out.println("No activity logged yet.");
        else for (Object o : lines) System.out.println(o);
    }
    // jvl -api ...
    private static void cmdApi(String[] args) {
        // "jvl -api" with no subcommand prints the API usage summary instead of the general help.
        if (args.length < 2) { printApiUsage(); return; }
        String sub = args[1];
        switch (sub) {
            case "list":         apiList();             break;
            case "create":       apiCreate(args);       break;
            case "delete":       apiDelete(args);       break;
            case "set":          apiSet(args);          break;
            case "getapi":       apiGetApi(args);       break;
            case "call":         apiCall(args);         break;
            default:             printHelp("Unknown '-api' subcommand: '" + sub + "'");
        }
    }

    private static void printApiUsage() {
        printHelp("Usage:\n"
            + "  jvl -api list\n"
            + "  jvl -api create <name>\n"
            + "  jvl -api delete <name>\n"
            + "  jvl -api set type PERMANENT|ONCE|TEMPORARY <name>\n"
            + "  jvl -api set txt <name> \"<text>\"\n"
            + "  jvl -api getapi <name>\n"
            + "  jvl -api call <name> <method> [key value ...]");
    }

    // jvl -api list  
    private static void apiList() {
        Msg rep = sendToDaemon(Msg.of("API_LIST"), 2000);
        if (rep == null) { System.out.println("JVL is not running."); return; }
        List<?> apis = rep.getList("apis");
        if (apis.isEmpty()) System.out.println("No APIs registered.");
        else for (Object o : apis) System.out.println(o);
    }

    // jvl -api create <nombre>  
    private static void apiCreate(String[] args) {
        if (args.length < 3) { printHelp("Usage: jvl -api create <name>"); return; }
        String name = args[2];
        // The request carries the caller's working directory and OS user from local system
        // properties, defaulting to empty strings when a property is missing.
        Msg req = Msg.of("API_CREATE")
            .set("name", name)
            .set("ephemeral", true)
            .set("cwd", System.getProperty("user.dir", ""))
            .set("osUser", System.getProperty("user.name", ""));
        Msg rep = sendToDaemon(req, 2000);
        if (rep == null) { System.out.println("JVL is not running."); return; }
        // A reply without an ok field counts as failure, and a missing error text prints as
        // "unknown".
        if (rep.getBool("ok", false)) {
            System.out.println("API '" + name + "' created (waiting for a program to use it with Api.connect/register).");
        } else {
            System.out.println("Error: " + rep.getString("error", "unknown"));
        }
    }

    // jvl -api delete <nombre>  
    private static void apiDelete(String[] args) {
        if (args.length < 3) { printHelp("Usage: jvl -api delete <name>"); return; }
        String name = args[2];
        Msg req = Msg.of("API_DESTROY").set("name", name);
        Msg rep = sendToDaemon(req, 2000);
        if (rep == null) { System.out.println("JVL is not running."); return; }
        if (rep.getBool("ok", false)) {
            System.out.println("API '" + name + "' deleted.");
        } else {
            System.out.println("Error: " + rep.getString("error", "unknown"));
        }
    }

    // jvl -api set ...
    private static void apiSet(String[] args) {
        // "jvl -api set" with no field name prints the API usage summary.
        if (args.length < 3) { printApiUsage(); return; }
        String field = args[2];
        switch (field) {
            case "type": apiSetType(args); break;
            case "txt":  apiSetText(args); break;
            default: printHelp("Unknown '-api set' field: '" + field + "' (use 'type' or 'txt')");
        }
    }

    private static void apiSetType(String[] args) {
        // jvl -api set type PERMANENT|ONCE|TEMPORARY <nombre>
        if (args.length < 5) {
            printHelp("Usage: jvl -api set type PERMANENT|ONCE|TEMPORARY <name>");
            return;
        }
        // The type is uppercased so "once" is accepted, while the error message below echoes what
        // the user typed.
        String type = args[3].toUpperCase();
        String name = args[4];
        // The type is checked locally before connecting, so an invalid value never reaches the
        // daemon.
        if (!type.equals("PERMANENT") && !type.equals("ONCE") && !type.equals("TEMPORARY")) {
            System.out.println("Invalid type: '" + args[3] + "' (use PERMANENT, ONCE or TEMPORARY)");
            return;
        }
        Msg req = Msg.of("ADMIN_SET_TYPE")
            .set("name", name)
            .set("apiType", type);
        Msg rep = sendToDaemon(req, 2000);
        if (rep == null) { System.out.println("JVL is not running."); return; }
        if (rep.getBool("ok", false)) {
            System.out.println("API '" + name + "' type set to " + type + ".");
        } else {
            System.out.println("Error: " + rep.getString("error", "unknown"));
        }
    }

    private static void apiSetText(String[] args) {
        // jvl -api set txt <nombre> "texto"
        if (args.length < 5) {
            printHelp("Usage: jvl -api set txt <name> \"<text>\"");
            return;
        }
        // Here the name is args[3] and the text follows it, the reverse of "set type", where the
        // name comes last.
        String name = args[3];
        // el texto puede ocupar varios argumentos
        StringBuilder sb = new StringBuilder();
        // Every argument from index 4 on is joined with single spaces: "set txt foo hello world"
        // gives the text "hello world"; a quoted argument keeps its inner spacing because the
        // shell passes it as one element.
        for (int i = 4; i < args.length; i++) {
            if (i > 4) sb.append(' ');
            sb.append(args[i]);
        }
        String text = sb.toString();

        Msg req = Msg.of("ADMIN_SET_TEXT")
            .set("name", name)
            .set("text", text);
        Msg rep = sendToDaemon(req, 2000);
        if (rep == null) { System.out.println("JVL is not running."); return; }
        if (rep.getBool("ok", false)) {
            System.out.println("Text set on API '" + name + "'.");
        } else {
            System.out.println("Error: " + rep.getString("error", "unknown"));
        }
    }

    // jvl -api getapi <nombre>  
    private static void apiGetApi(String[] args) {
        if (args.length < 3) { printHelp("Usage: jvl -api getapi <name>"); return; }
        String name = args[2];
        Msg rep = sendToDaemon(Msg.of("API_INFO").set("name", name), 2000);
        if (rep == null) { System.out.println("JVL is not running."); return; }
        // Unlike the other commands, a failure without an error text is reported as "API not
        // found".
        if (!rep.getBool("ok", false)) {
            System.out.println("Error: " + rep.getString("error", "API not found"));
            return;
        }
        System.out.println("Name: " + rep.getString("name"));
        System.out.println("Version: " + rep.getString("version"));
        System.out.println("Owner: " + rep.getString("owner"));
        System.out.println("Description: " + rep.getString("description"));
        System.out.println("Text: " + rep.getString("text"));
        System.out.println("Connections: " + rep.getInt("connections", 0));
        System.out.println("Open (host connected): " + rep.getBool("open", false));
        System.out.println("Scope: " + rep.getString("scope"));
        System.out.println("Type: " + rep.getString("apiType"));
    }

    // jvl -api call <nombre> <metodo> [clave valor ...] 
    private static void apiCall(String[] args) {
        if (args.length < 4) { printHelp("Usage: jvl -api call <name> <method> [key value ...]"); return; }
        String name = args[2];
        String method = args[3];
        Map<String, Object> cliArgs = new LinkedHashMap<>();
        // Arguments after the method are taken in pairs, and a trailing key without a value is
        // dropped: "a 1 b" yields {a=1}; a repeated key keeps its first position but takes the
        // last value.
        for (int i = 4; i + 1 < args.length; i += 2) {
            cliArgs.put(args[i], args[i + 1]); // todo como texto
        }
        Msg req = Msg.of("CALL")
            .set("name", name)
            .set("method", method)
            .set("args", cliArgs);
        // The timeout is longer than for the other commands because the reply carries the called
        // method's result.
        Msg rep = sendToDaemon(req, 8000);
        if (rep == null) { System.out.println("JVL is not running."); return; }
        if (rep.getBool("ok", false)) {
            // The result is printed through its string form, whatever type the daemon returned.
            System.out.println("Result: " + rep.get("result"));
        } else {
            System.out.println("Error: " + rep.getString("error", "unknown"));
        }
    }

    private static void printHelp(String problem) {
        // A null problem prints only the command list, with no leading message or blank line.
        if (problem != null) {
            System.out.println(problem);
            System.out.println();
        }
        System.out.println("Java Visual Language 1.0.0 — available commands:");
        System.out.println();
        System.out.println("  jvl                             Show service status (active, version, uptime, ...)");
        System.out.println("  jvl -version                    Show the JVL version");
        System.out.println("  jvl -start                      Start the JVL service manually, if not already running");
        System.out.println("  jvl -openmethod 1               Manual startup (default)");
        System.out.println("  jvl -openmethod 2               Automatic startup at Windows boot");
        System.out.println("  jvl -stop                       Stop the JVL service");
        System.out.println("  jvl -logs                       Show the activity log since the service started");
        System.out.println("  jvl -api list                   List currently registered APIs");
        System.out.println("  jvl -api create <name>          Reserve the name of a new API");
        System.out.println("  jvl -api delete <name>          Delete an API");
        System.out.println("  jvl -api set type <T> <name>    Set the API type: PERMANENT, ONCE or TEMPORARY");
        System.out.println("  jvl -api set txt <name> \"<t>\"   Set a text value on the API");
        System.out.println("  jvl -api getapi <name>          Show all info about an API (including its text)");
        System.out.println("  jvl -api call <name> <method>   Call a registered method on an API");
        System.out.println("  jvl -help                       Show this help");
    }


    private static Msg sendToDaemon(Msg msg, int timeoutMs) {
        // Each command uses its own socket, closed by try-with-resources after the single reply is
        // read.
        try (Socket s = new Socket()) {
            // The same timeout applies to the connect and again to the read, so the worst-case
            // wait is about twice timeoutMs.
            s.connect(new InetSocketAddress("127.0.0.1", 8842), timeoutMs);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
            // A fixed correlation id is enough because exactly one request is sent per connection.
            msg.set("corrId", "cli");
            out.println(msg.toLine());
            out.flush();
            // The read timeout is set after sending; if nothing arrives in time, readLine throws a
            // SocketTimeoutException, which is an IOException and ends up as null below.
            s.setSoTimeout(timeoutMs);
            String line = in.readLine();
            // The daemon closing the stream without a reply is also reported as null, the same as
            // not running.
            if (line == null) return null;
            return Msg.fromLine(line);
        } catch (IOException e) {
            // Every I/O failure collapses to null, so callers cannot tell a refused connection
            // from a timeout.
            return null;
        }
    }
}
