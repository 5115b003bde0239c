package dalbevan.jndi;

import java.util.Map;

import dalbevan.core.Mapper;
import dalbevan.core.MapperException;

/**
 * Marks a version of an object for deletion, if this object exists in target source.
 */
public interface DeleteMapper extends Mapper {

    /**
     * Deletes an object from its source.
     * @param o The Object that has been mapped from target.
     * @param environment an environnement dictionary.
     * @return the Object that has been deleted from the collection.
     * If the object could not be safely deleted, it should return <code>null</code>.
     * @throws dalbevan.core.MapperException if an execution error occurs.
      */
    Object delete (Map o, Map environment) throws MapperException;
}
