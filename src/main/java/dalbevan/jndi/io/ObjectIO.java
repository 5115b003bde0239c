package dalbevan.jndi.io;

import java.io.IOException;

/**
 * Object converters intecepted at I/O of mappers working with JNDI driver.
 */
public interface ObjectIO {
    /**
     * Converts an Object to non-abstract value (e.g. byte array), allowing
     * mapper to publish correctly a Java value to driver.
     *
     * @param o the object to convert.
     *
     * @return a new object transfered to target.
     */
    Object toLDAP (Object o) throws IOException;

    /**
     * Converts a target value to a real Java object.
     *
     * @param cls the java target class that object should be mapped to.
     * @param target value of target mapper.
     *
     * @return the argument object converted to a Java object.
     * Some implementations could just accept only some defined output classes.
     */
    Object fromLDAP (Class cls, Object target) throws IOException;

}
