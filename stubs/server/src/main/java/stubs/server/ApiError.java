// Part of the stand-in for the app's server (stubs/server): an error answer {code, msg}.
package stubs.server;

/** Thrown by a route: the server answers {@code {code, msg}} (HTTP 200). */
public class ApiError extends RuntimeException {
    public final String code;

    public ApiError(String code, String msg) {
        super(msg);
        this.code = code;
    }
}
