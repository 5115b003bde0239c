package dalbevan.jndi;

import java.util.Map;

import dalbevan.core.Mapper;
import dalbevan.core.MapperException;

/**
 * Checks if an Object is known to exist in target source.
 * An application is supposed to find if a value that has been acquicred
 * somewhere else in the application has it counterpart in a particuliar source.
 */
public interface CompareMapper extends Mapper {

    /**
     * Tells if an Object exists in target source.
     * @param o the Object to search.
     * @param environment an environment dictionary.
     * @return true if the application code could match <code>o</code>
     * with a counterpart in the target source. Otherwise, it should
     * return false. If there is an error in execution, an exception
     * should be thrown.
     * @throws dalbevan.core.MapperException if anything goes wrong during search.
      */
    boolean compare (Object o, Map environment) throws MapperException;
}
