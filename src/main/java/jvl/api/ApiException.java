package jvl.api;

/** Error of a JVL operation, such as a lost or refused connection to the service. */
public class ApiException extends RuntimeException {

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
