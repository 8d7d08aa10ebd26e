// Part of the stand-in for the app's server (stubs/server): one handler of a URL path.
package stubs.server;

/** Answers one path; the returned object becomes {@code data} of the success envelope (see {@link StubServer}). */
public interface Route {
    Object handle(Call c) throws Exception;
}
