/*
 * Checks that Object2LDAP uses the converter registered for a class when there is one, and
 * otherwise falls back to strings through TypeHelper.
 */
package dalbevan.jndi.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Date;

import org.junit.Test;

import dalbevan.utils.TypeHelper;

public class Object2LDAPTest {

    @Test
    public void convertsThroughObjectIOOrStrings () throws Exception {
        final Object2LDAP io = new Object2LDAP ();
        io.setTypeHelper (new TypeHelper ());
        io.setObjectIO (Date.class, new SerializableIO ());

        Date date = new Date (1000);
        // Date has SerializableIO registered for it, so the test expects a byte array back.
        Object stored = io.toLDAP (date);
        assertTrue (stored instanceof byte[]);
        assertEquals (date, io.fromLDAP (Date.class, stored));

        assertEquals ("42", io.toLDAP (Integer.valueOf (42)));
        assertEquals (Integer.valueOf (42), io.fromLDAP (Integer.class, "42"));
        // With no target class, the stored string comes back unchanged.
        assertEquals ("42", io.fromLDAP (null, "42"));
        // Bytes with no converter registered for Integer are expected to fail with IOException.
        assertThrows (IOException.class, () -> io.fromLDAP (Integer.class, new byte[] {42}));
    }
}
