package jvl.daemon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import jvl.JvlPaths;

/**
 * Manages the automatic start-up with Windows.
 *
 * <p>JVL supports two methods:</p>
 * <ul>
 *   <li>method 1 (default): no start-up script;</li>
 *   <li>method 2: a script in the user's "Startup" folder starts the service when you log in.</li>
 * </ul>
 */
public final class StartupManager {

    private StartupManager() {
    }

    /** Startup folder of the current Windows user (%APPDATA%\...\Startup). */
    private static Path startupFolder() {
        String appData = System.getenv("APPDATA");
        // APPDATA is unset outside Windows. Method 2 then throws, and other methods skip the
        // script removal.
        if (appData == null) {
            return null;
        }
        return Paths.get(appData, "Microsoft", "Windows", "Start Menu", "Programs", "Startup");
    }

    private static Path startupScript() {
        Path folder = startupFolder();
        return folder == null ? null : folder.resolve("JVL.bat");
    }

    /**
     * Sets the start-up method. Method 2 writes the script to launch; every other
     * method removes any existing script.
     *
     * @param method  1 or 2
     * @param jarPath path of this JAR (to launch the service)
     */
    public static void setMethod(int method, String jarPath) throws IOException {
        // The method is saved before the script is touched, so it stays recorded even if writing
        // or deleting the script fails.
        saveConfig(method);

        Path script = startupScript();
        if (method == 2) {
            if (script == null) {
                throw new IOException("Could not locate the Windows Startup folder (%APPDATA%).");
            }
            // javaw = Java without console: the service starts silently behind the scenes.
            String content = "@echo off\r\n"
                    + "chcp 65001 >nul\r\n"
                    + "start \"\" javaw -jar \"" + jarPath + "\" --daemon-run\r\n";
            // The first quoted argument to start is the window title, so the quoted JAR path is
            // not taken as the title. The lines end in CRLF for cmd, and chcp 65001 makes cmd read
            // the lines after it as UTF-8, the charset of the file, so a non-ASCII JAR path stays intact.
            Files.writeString(script, content, StandardCharsets.UTF_8);
        } else if (script != null) {
            Files.deleteIfExists(script);
        }
    }

    /** Start-up method currently chosen (1 by default). */
    public static int getMethod() {
        Properties props = loadConfig();
        // A stored value that is not an integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(props.getProperty("openmetod", "1"));
    }

    // ---------- configuration file (openmetod=<number>) ----------

    private static void saveConfig(int method) throws IOException {
        // Existing properties are reloaded so keys other than openmetod survive the rewrite.
        Properties props = loadConfig();
        props.setProperty("openmetod", String.valueOf(method));
        try (OutputStream out = Files.newOutputStream(JvlPaths.configFile())) {
            props.store(out, "Configurazione JVL");
        }
    }

    private static Properties loadConfig() {
        Properties props = new Properties();
        Path config = JvlPaths.configFile();
        if (Files.exists(config)) {
            // An unreadable file is treated as empty, so the defaults apply.
            try (InputStream in = Files.newInputStream(config)) {
                props.load(in);
            } catch (IOException ignored) {
            }
        }
        return props;
    }
}
