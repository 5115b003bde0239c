package dalbevan.core;

/**
 * A mapper, known to its source by its name.
 */
public interface Mapper {

    /**
     * Gets the mapper name.
     *
     * @return the name this mapper is registered under.
     */
    String getName();
}
