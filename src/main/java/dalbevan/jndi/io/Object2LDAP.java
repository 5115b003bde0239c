/*
 * Converts values between Java and directory form through a registry of ObjectIO converters keyed
 * by class, falling back to String handling. toLDAP looks up the value's exact runtime class; with
 * no converter it passes Strings through and calls toString on anything else. fromLDAP treats a
 * null class as String, then tries a registered converter, then returns a value already of that
 * class, and otherwise parses a String with the TypeHelper.
 */
package dalbevan.jndi.io;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import dalbevan.utils.TypeHelper;
import dalbevan.utils.TypeManipulator;

/**
 * Convert a Object to not abstract type
 * in order mapper to send values to driver.
 */
public class Object2LDAP implements ObjectIO, TypeManipulator {

	private TypeHelper typeHelper;

	/**
	 * Lookups use exact classes, so a converter registered for a superclass or interface is never
	 * found for its subtypes.
	 */
	private Map iomap = new HashMap ();

	public void setObjectIO (Class cls, ObjectIO io) {
		iomap.put (cls, io);
	}

	public ObjectIO getObjectIO (Class cls) {
		return (ObjectIO) iomap.get (cls);
	}

    public Object toLDAP (Object o) throws IOException {
		ObjectIO io = getObjectIO (o.getClass());
		if (io != null)
			return io.toLDAP (o);
        if (o instanceof String)
            return o;
        else
            return o.toString();
    }

    /**
     * Example: fromLDAP(Integer.class, "42") with no Integer converter finds a String, not an
     * Integer, so convert passes "42" to typeHelper.convert.
     */
    public Object fromLDAP (Class cls, Object o) throws IOException {
        if (cls == null)
            return convert (String.class, o);
        else {
		    ObjectIO io = getObjectIO (cls);
			if (io != null)
				return io.fromLDAP (cls, o);
			else
				if (o.getClass() == cls)
				    return o;
				else
					return convert (cls, o);
		}
    }

	/**
	 * Only String input can be converted; anything else, such as a byte array with no registered
	 * converter, raises IOException naming both classes.
	 */
	private Object convert (Class cls, Object o) throws IOException {
		if (o instanceof String) {
			return typeHelper.convert (cls, (String) o);
		}
		else
	    	throw new IOException ("Don't know how to convert from " +  o.getClass() + " to " + cls);
	}
	
    /**
     * Gets current TypeHelper.
     *
     * @return the type helper that can try to convert a String to another object.
     */
    public TypeHelper getTypeHelper() {
        return typeHelper;
    }

    /**
     * Sets a TypeHelper for converting LDAP values.
     * 
     * @param types a type helper.
     */
    public void setTypeHelper (TypeHelper types) {
        // Must be set before fromLDAP reaches convert.
        typeHelper = types;
    }
}
