/*
 * Checks that SerializableIO turns an object into stored bytes and back again, and that reading a
 * list's bytes as an unrelated class such as String fails with IllegalArgumentException.
 */
package dalbevan.jndi.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SerializableIOTest {

    @Test
    public void roundTripsAndRefusesAnotherClass () throws Exception {
        final SerializableIO io = new SerializableIO ();
        List list = new ArrayList (Arrays.asList (new String[] {"a", "b"}));

        final Object bytes = io.toLDAP (list);
        assertEquals (list, io.fromLDAP (List.class, bytes));
        assertThrows (IllegalArgumentException.class, () -> io.fromLDAP (String.class, bytes));
    }
}
