/*
 * Checked MapperException for start parameters a source cannot use; JNDIPooledSourceTest expects
 * it for a bad pool size, timeout or retry count, or a bad factory class.
 */
package dalbevan.manager;

import dalbevan.core.MapperException;

/**
 * Thrown when a source cannot be configured from its parameters.
 */
public class MapperConfigurationException extends MapperException {

    /**
     * Builds an exception with a message.
     * @param message the message.
     */
    public MapperConfigurationException (String message) {
        super (message);
    }

    /**
     * Builds an exception with a message and its cause.
     * @param message the message.
     * @param cause the cause.
     */
    public MapperConfigurationException (String message, Throwable cause) {
        super (message, cause);
    }
}
