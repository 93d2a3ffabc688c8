package jvl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Where JVL keeps its data: the folder {@code .jvl} in the user's home, created when missing. */
public final class JvlPaths {

    private JvlPaths() {
    }

    /** user.home is read at each call, so a changed property is followed. */
    private static Path dir() {
        return created(Paths.get(System.getProperty("user.home"), ".jvl"));
    }

    /** A folder that cannot be created is left to fail the caller's own file access. */
    private static Path created(Path folder) {
        try {
            Files.createDirectories(folder);
        } catch (IOException ignored) {
        }
        return folder;
    }

    public static Path configFile() { return dir().resolve("config.properties"); }

    public static Path lockFile() { return dir().resolve("jvl.lock"); }

    public static Path apisFile() { return dir().resolve("apis.json"); }

    public static Path logsDir() { return created(dir().resolve("logs")); }
}
