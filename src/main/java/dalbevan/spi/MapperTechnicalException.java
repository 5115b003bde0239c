/*
 * Checked MapperException for technical failures at run time, apart from configuration errors;
 * both constructors pass straight to the parent, so catching MapperException also catches this
 * one.
 */
package dalbevan.spi;

import dalbevan.core.MapperException;

/**
 * Thrown when a source meets a technical failure, such as a lost connection.
 */
public class MapperTechnicalException extends MapperException {

    /**
     * Builds an exception with a message.
     * @param message the message.
     */
    public MapperTechnicalException (String message) {
        super (message);
    }

    /**
     * Builds an exception with a message and its cause.
     * @param message the message.
     * @param cause the cause.
     */
    public MapperTechnicalException (String message, Throwable cause) {
        super (message, cause);
    }
}
