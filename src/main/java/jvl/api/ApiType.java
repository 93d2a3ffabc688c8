package jvl.api;

/** Lifetime of an API: kept when its host leaves, removed after its first call, or removed with its host. */
public enum ApiType {
    PERMANENT, ONCE, TEMPORARY
}
