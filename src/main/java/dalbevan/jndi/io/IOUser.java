package dalbevan.jndi.io;

/**
 * An object that has a reference to an input-output converter.
 */
public interface IOUser {
    /**
     * Sets an ObjectIO for input/output conversions.
     *
     * @param converter the converter.
     */
    void setConverter (ObjectIO converter);

    /**
     * Gets current ObjectIO.
     *
     * @return the object converter that has been set on this mapper.
     */
    ObjectIO getConverter();
}
