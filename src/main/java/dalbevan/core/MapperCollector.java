package dalbevan.core;

import java.util.Collection;

/**
 * An object that keeps a chain of mappers.
 */
public interface MapperCollector {

    /**
     * Adds a mapper to the chain.
     * @param mapper the mapper.
     */
    void addMapper (Mapper mapper);

    /**
     * Adds a collection of mappers to the chain.
     * @param someMappers some mappers.
     */
    void addMappers (Collection someMappers);

    /**
     * Gets the mappers of the chain.
     *
     * @return the mappers, in the order they were added.
     */
    Collection getMappers();
}
