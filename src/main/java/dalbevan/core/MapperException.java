/*
 * Checked exception at the root of this library's mapper failures; the configuration and technical
 * exceptions extend it, so one catch of it covers both.
 */
package dalbevan.core;

/**
 * Thrown when a mapper, or the source that creates it, fails.
 */
public class MapperException extends Exception {

    /**
     * Builds an exception with a message.
     * @param message the message.
     */
    public MapperException (String message) {
        super (message);
    }

    /**
     * Builds an exception with a message and its cause.
     * @param message the message.
     * @param cause the cause.
     */
    public MapperException (String message, Throwable cause) {
        super (message, cause);
    }
}
