/*
 * Java serialization codec. toLDAP writes the object with an ObjectOutputStream into a byte array.
 * fromLDAP reads it back and requires the result to be an instance of the requested class, checked
 * on the first class resolved from the stream and again on the object read.
 */
package dalbevan.jndi.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Converts any Serializable Object into a byte array
 */
public class SerializableIO implements ObjectIO {
    private static byte[] sample = new byte[0];

    /**
     * Flushing and closing before toByteArray puts buffered block data into the array; an object
     * that is not Serializable makes writeObject throw NotSerializableException, which is an
     * IOException.
     */
    public Object toLDAP (Object o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream dos = new ObjectOutputStream (bos);
        dos.writeObject (o);
        dos.flush();
        dos.close();
        bos.close();
        return bos.toByteArray();
    }

    public Object fromLDAP (Class cls, Object o) throws IOException {
        // The value must be a byte array, or this cast throws ClassCastException.
        byte[] bytes = (byte[]) o;
        ByteArrayInputStream bis = new ByteArrayInputStream (bytes);
        final Class target = cls;
        // Hooks class resolution so that the first class resolved, the root object's class or
        // proxy class, must be assignable to cls; otherwise IllegalArgumentException stops reading
        // before that object is built.
        ObjectInputStream ois = new ObjectInputStream (bis) {
            // Per-stream flag: classes resolved after the first, such as superclasses or field
            // types, are not checked.
            private boolean rootChecked;

            protected Class resolveClass (ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class c = super.resolveClass (desc);
                checkRoot (c);
                return c;
            }

            protected Class resolveProxyClass (String[] interfaces) throws IOException, ClassNotFoundException {
                Class c = super.resolveProxyClass (interfaces);
                checkRoot (c);
                return c;
            }

            /* The first class read from the stream is the class of the root object */
            private void checkRoot (Class c) {
                if (!rootChecked) {
                    rootChecked = true;
                    if (!target.isAssignableFrom (c)) {
                        throw new IllegalArgumentException ("Bad target class");
                    }
                }
            }
        };
        Object ser;

        try {
            ser = ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException ("Cannot find class for deserializing object");
        }

        // Checks the object actually read too, which also covers roots such as Strings that never
        // pass through resolveClass.
        if (!cls.isAssignableFrom (ser.getClass())) {
            throw new IllegalArgumentException ("Bad target class");
        }

        return ser;
    }
}
