package jvl.api;

/** Who may connect to an API: anyone, only from the host's working folder, or only the host's OS user. */
public enum ApiScope {
    GLOBAL, LOCAL_FOLDER, USER
}
