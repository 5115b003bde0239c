package dalbevan.jndi;

import java.util.Map;

import dalbevan.core.Mapper;
import dalbevan.core.MapperException;

/**
 * Modifies a version of an object in target source.
 * This mapping will be used to change values of differents
 * attributes in an Object, and to execute then a modification
 * in source, from passed values in OIF.
 */
public interface ModifyMapper extends Mapper {

    /**
     * Modifies an object version in source.
     * @param o the Object that has been mapped from source.
     * @param environment an environment dictionary.
     * @return the modified Object that will be replaced in source. 
     * This is usually the modified Object, except if the Object needs
     * to be abandonned.
     * @throws dalbevan.core.MapperException if an error occurs during modification.
      */
     Object modify  (Object o, Map environment) throws MapperException;
}
