/*
 * Turns configuration strings into typed values through reflection, and reads a bean's readable
 * properties into a map. convert tries these in order: the string unchanged for a String target,
 * then a static valueOf(String) on the class or its wrapper, then a String constructor. Every
 * reflection failure leaves as an IllegalArgumentException. The only state is the fixed wrappers
 * table.
 */
package dalbevan.utils;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts strings to other types, and reads beans as maps.
 */
public class TypeHelper {

    /**
     * Primitive classes declare no methods or constructors to find by reflection, so each one is
     * looked up here as its wrapper; filled once at class load and only read after.
     */
    private static final Map wrappers = new HashMap ();

    static {
        wrappers.put (Boolean.TYPE, Boolean.class);
        wrappers.put (Byte.TYPE, Byte.class);
        wrappers.put (Character.TYPE, Character.class);
        wrappers.put (Short.TYPE, Short.class);
        wrappers.put (Integer.TYPE, Integer.class);
        wrappers.put (Long.TYPE, Long.class);
        wrappers.put (Float.TYPE, Float.class);
        wrappers.put (Double.TYPE, Double.class);
    }

    /**
     * Converts a string to a class: a String is kept as is, a primitive class
     * goes through its wrapper, any other class through its static
     * <code>valueOf(String)</code> or its String constructor.
     *
     * @param cls the target class.
     * @param value the string to convert.
     * @return the converted value.
     * @throws IllegalArgumentException if the class cannot be built from a string,
     * or refuses the value.
     */
    public Object convert (Class cls, String value) {
        if (cls == String.class)
            return value;
        // For example, int becomes Integer, so convert(Integer.TYPE, "7") ends in
        // Integer.valueOf("7") and returns the Integer 7.
        Class target = cls.isPrimitive() ? (Class) wrappers.get (cls) : cls;
        try {
            try {
                Method valueOf = target.getMethod ("valueOf", new Class[] {String.class});
                // A non-static valueOf is skipped, and the code goes on to the constructor as it
                // does when no valueOf exists; that is how a File is built from its path.
                if (Modifier.isStatic (valueOf.getModifiers()))
                    return valueOf.invoke (null, new Object[] {value});
            } catch (NoSuchMethodException e) {
                /* Try the constructor */
            }
            return target.getConstructor (new Class[] {String.class}).newInstance (new Object[] {value});
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException ("Cannot convert a String to " + cls.getName());
        } catch (Exception e) {
            throw new IllegalArgumentException ("Cannot convert " + value + " to " + cls.getName(), e);
        }
    }

    /**
     * Reads the readable properties of a bean, leaving out <code>class</code>.
     *
     * @param bean the bean.
     * @return a map of property values by property name.
     * @throws IllegalArgumentException if the bean cannot be read.
     */
    public Map toMap (Object bean) {
        Map map = new HashMap ();
        try {
            // Object.class as the stop class keeps Object's getClass out of the descriptors, so no
            // class entry appears.
            PropertyDescriptor[] props = Introspector.getBeanInfo (bean.getClass(), Object.class).getPropertyDescriptors();
            for (int i = 0; i < props.length; i++) {
                Method read = props[i].getReadMethod();
                // Write-only properties have no read method and are left out.
                if (read != null)
                    map.put (props[i].getName(), read.invoke (bean, new Object[0]));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException ("Cannot read bean " + bean.getClass().getName(), e);
        }
        return map;
    }
}
