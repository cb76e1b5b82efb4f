/*
 * A checked exception. The tests find it as the cause of a task's RuntimeException after a wrong
 * password or a stopped admin server.
 */
package kr.co.zalvevik.eversafe.wrapping.exceptions;

/**
 * Login to the Eversafe Admin server failed.
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
