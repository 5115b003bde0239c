package dalbevan.jndi;

import java.util.Map;

import dalbevan.core.Mapper;
import dalbevan.core.MapperException;

/**
 * Write a new and naked Object to the target.
 * This kind of Mapper is used to add a some naked objects in a source.
 * For instance, a FileSoureImpl could be used to add a new file in a file source
 * directory. The object should be filled with all information needed for its creation in
 * its target collection.
 */
public interface AddMapper extends Mapper {

    /**
     * Creates a new Object in the target source.
     *
     * @param o the Object to create in source.
     * @param env an environment dictionary.
     * @return the Object created in target source.
     * @throws dalbevan.core.MapperException if creation fails.
      */
    Object add (Object o, Map env) throws MapperException;
}
