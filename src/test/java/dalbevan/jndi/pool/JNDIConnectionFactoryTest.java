/*
 * Checks JNDIConnectionFactory's open-connection count and its limit, with no source around it.
 */
package dalbevan.jndi.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.directory.DirContext;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import dalbevan.jndi.TestDirectory;
import dalbevan.utils.VariableSubstitution;

public class JNDIConnectionFactoryTest {

    @Test
    public void noContextPastTheMaximum () throws Exception {
        InMemoryDirectoryServer server = TestDirectory.start (0);
        Map env = TestDirectory.parameters ();
        // No source start happens here, so the ${host} and ${port} variables are substituted
        // before the factory sees the URL.
        env.put (Context.PROVIDER_URL, new VariableSubstitution ().replaceVars (
            TestDirectory.environment (server), (String) env.get (Context.PROVIDER_URL)));
        final JNDIConnectionFactory factory = new JNDIConnectionFactory (env);
        factory.setMaximumConnection (1);

        DirContext ctx = factory.connect ();
        assertNotNull (ctx);
        // At the maximum, connect is expected to return null rather than throw or wait.
        assertNull (factory.connect ());
        factory.disconnect (ctx);
        assertEquals (0, factory.getCurrentConnection ());

        server.shutDown (true);
        assertThrows (CommunicationException.class, () -> factory.connect ());
        // A connection that fails to open is expected not to be counted.
        assertEquals (0, factory.getCurrentConnection ());
    }
}
