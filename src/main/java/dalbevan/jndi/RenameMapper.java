package dalbevan.jndi;

import java.util.Map;

import dalbevan.core.Mapper;
import dalbevan.core.MapperException;

/**
 * Renames an Object or changes its a set of attibutes values.
 */
public interface RenameMapper extends Mapper {

    /**
     * Renames/changes an object
     * @param o the Object that has been mapped from target.
     * @param environment an environment dictionnary.
     * @return the Object that has been renamed.
     * @throws dalbevan.core.MapperException if the Object cannot be opened,
     * or if something bad happen during object manipulation.
      */
     Object rename  (Object o, Map environment) throws MapperException;
}
