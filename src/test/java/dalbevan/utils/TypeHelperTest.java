/*
 * Checks three routes of TypeHelper.convert: a primitive through its wrapper's valueOf, File
 * through its String constructor, and Object refused with a message that names the class.
 */
package dalbevan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class TypeHelperTest {

    @Test
    public void convertsThroughWrapperValueOfOrConstructor () {
        final TypeHelper types = new TypeHelper ();

        assertEquals (Integer.valueOf (7), types.convert (Integer.TYPE, "7"));
        assertEquals (new File ("x"), types.convert (File.class, "x"));
        IllegalArgumentException refused = assertThrows (IllegalArgumentException.class,
            () -> types.convert (Object.class, "x"));
        assertTrue (refused.getMessage ().indexOf ("java.lang.Object") >= 0);
    }
}
