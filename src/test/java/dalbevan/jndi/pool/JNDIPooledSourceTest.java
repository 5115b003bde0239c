/*
 * Checks JNDIPooledSource's pool against a live in-memory directory. pooled layers a settings map
 * of pool keys over the LDAP parameters, registers a people prototype and starts the source. The
 * tests cover reuse of released connections and waiting for one, handing out a closed connection
 * only once, refusal of bad settings, use of a named factory, reconnecting after the server
 * restarts, and closing connections released after stop.
 */
package dalbevan.jndi.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Name;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import dalbevan.jndi.SimpleJNDIConnectionImpl;
import dalbevan.jndi.TestDirectory;
import dalbevan.jndi.mappers.JNDIMapper;
import dalbevan.manager.MapperConfigurationException;

public class JNDIPooledSourceTest {

    /**
     * Reassigned by the retry test, so tearDown shuts down whichever server is current.
     */
    private InMemoryDirectoryServer server;

    @Before
    public void setUp () throws Exception {
        server = TestDirectory.start (0);
    }

    @After
    public void tearDown () {
        server.shutDown (true);
    }

    @Test
    public void poolReusesReleasedConnectionsAndMakesCallersWait () throws Exception {
        final JNDIPooledSource source = pooled (settings (new String[] {
            JNDIPooledSource.MIN_POOL_SIZE, "2", JNDIPooledSource.MAX_POOL_SIZE, "2", JNDIPooledSource.TIMEOUT, "20"}));
        JNDIConnectionFactory factory = (JNDIConnectionFactory) source.getFactory ();
        // The minimum of 2 is expected to be opened at start, before any create.
        assertEquals (2, factory.getCurrentConnection ());

        final JNDIMapper first = create (source);
        JNDIMapper second = create (source);
        Thread releaser = new Thread () {
            public void run () {
                try {
                    Thread.sleep (200);
                    source.release (first);
                } catch (Exception e) {
                    throw new RuntimeException (e);
                }
            }
        };
        // Taken before the releaser starts, while first still holds its connection.
        DirContext firstContext = context (first);
        releaser.start ();
        // Both connections are out and the maximum is 2, so this call is expected to wait until
        // the releaser gives back first's connection after 200 ms, within the timeout setting.
        JNDIMapper third = create (source);
        releaser.join ();

        // The same DirContext object shows the released connection was reused, and the count of 2
        // shows no new one was opened.
        assertSame (firstContext, context (third));
        assertEquals (2, factory.getCurrentConnection ());
        Map stats = source.collectStatistics ();
        // Three creates so far but only one release, and the third create's wait is expected to
        // show up as contention.
        assertEquals (Integer.valueOf (3), stats.get ("requests"));
        assertEquals (Integer.valueOf (1), stats.get ("releases"));
        assertTrue (((Integer) stats.get ("contention")).intValue () > 0);
        source.release (second);
        source.release (third);
        source.stop ();
    }

    @Test
    public void connectionClosedTwiceReturnsToThePoolOnce () throws Exception {
        String[] retries = {null, "0"};
        for (int i = 0; i < retries.length; i++) {
            Map settings = settings (new String[] {JNDIPooledSource.MIN_POOL_SIZE, "1", JNDIPooledSource.MAX_POOL_SIZE, "3"});
            if (retries[i] != null)
                settings.put (JNDIPooledSource.RETRY, retries[i]);
            JNDIPooledSource source = pooled (settings);
            JNDIMapper mapper = create (source);
            // The caller closes the connection itself before releasing the mapper.
            mapper.getDirectory ().close ();
            source.release (mapper);

            JNDIMapper first = create (source);
            JNDIMapper second = create (source);
            first.getDirectory ().getAttributes (new LdapName ("ou=people"), null);
            // If the closed connection went back to the pool twice, both creates could get it; the
            // count of 2 expects two distinct connections.
            assertEquals (2, ((JNDIConnectionFactory) source.getFactory ()).getCurrentConnection ());
            source.release (first);
            source.release (second);
            source.stop ();
        }
    }

    @Test
    public void configurationErrorsAndCustomFactory () throws Exception {
        String[][] bad = {
            {JNDIPooledSource.MIN_POOL_SIZE, "x"}, {JNDIPooledSource.MAX_POOL_SIZE, "x"},
            {JNDIPooledSource.TIMEOUT, "x"}, {JNDIPooledSource.RETRY, "x"},
            {JNDIPooledSource.MIN_POOL_SIZE, "0"}, {JNDIPooledSource.MAX_POOL_SIZE, "5"},
            {JNDIPooledSource.TIMEOUT, "-1"}, {JNDIPooledSource.FACTORY, "dalbevan.jndi.pool.NoSuchFactory"},
            {JNDIPooledSource.FACTORY, Object.class.getName ()}};
        // Each bad setting gets a fresh source, and start is expected to refuse it. fail sits
        // inside the try, but it throws an AssertionError, which this catch does not take.
        for (int i = 0; i < bad.length; i++) {
            try {
                pooled (settings (bad[i]));
                fail ("accepted " + bad[i][0] + "=" + bad[i][1]);
            } catch (MapperConfigurationException expected) {
            }
        }

        JNDIPooledSource source = pooled (settings (new String[] {JNDIPooledSource.FACTORY, CustomFactory.class.getName (),
            JNDIPooledSource.MIN_POOL_SIZE, "1", JNDIPooledSource.MAX_POOL_SIZE, "1"}));
        // The source is expected to build the named class rather than the default factory, and to
        // open its one minimum connection.
        assertEquals (CustomFactory.class, source.getFactory ().getClass ());
        assertEquals (1, ((CustomFactory) source.getFactory ()).getCurrentConnection ());
        source.stop ();
    }

    @Test
    public void retryReconnectsAfterTheDirectoryCameBack () throws Exception {
        server.shutDown (true);
        // Binds port 0 on loopback to learn a free port, then frees it, so the directory can
        // restart on the fixed port named in the source's URL.
        ServerSocket socket = new ServerSocket (0, 1, InetAddress.getLoopbackAddress ());
        int port = socket.getLocalPort ();
        socket.close ();
        server = TestDirectory.start (port);
        JNDIPooledSource source = pooled (settings (new String[] {
            JNDIPooledSource.MIN_POOL_SIZE, "1", JNDIPooledSource.MAX_POOL_SIZE, "1", JNDIPooledSource.RETRY, "10"}));
        JNDIMapper mapper = create (source);
        Name alice = new LdapName ("uid=alice,ou=people");
        mapper.getDirectory ().getAttributes (alice, null);

        server.shutDown (true);
        Thread.sleep (500);
        server.startListening ();
        // The connection was opened before the shutdown; once the server listens again on the same
        // port, the test expects the read to succeed under the RETRY setting of 10.
        assertEquals ("alice", mapper.getDirectory ().getAttributes (alice, new String[] {"uid"}).get ("uid").get ());
        source.release (mapper);
        source.stop ();
    }

    @Test
    public void connectionReleasedAfterStopIsClosed () throws Exception {
        final JNDIPooledSource source = pooled (settings (new String[] {
            JNDIPooledSource.MIN_POOL_SIZE, "1", JNDIPooledSource.MAX_POOL_SIZE, "1"}));
        JNDIConnectionFactory factory = (JNDIConnectionFactory) source.getFactory ();
        JNDIMapper mapper = create (source);

        source.stop ();
        // Released after stop, the connection is expected to be closed rather than pooled, which
        // brings the count to 0.
        source.release (mapper);
        assertEquals (0, factory.getCurrentConnection ());
        assertThrows (IllegalStateException.class, () -> create (source));
    }

    /** A factory named in the settings, to see that it is the one used */
    public static class CustomFactory extends JNDIConnectionFactory {
        /**
         * Adds nothing to JNDIConnectionFactory; only its class shows whether the FACTORY setting
         * was used.
         */
        public CustomFactory (Map env) {
            super (env);
        }
    }

    private JNDIPooledSource pooled (Map settings) throws Exception {
        JNDIPooledSource source = new JNDIPooledSource ();
        source.addParameters (TestDirectory.parameters ());
        source.addParameters (settings);
        source.add ("people", new JNDIMapper ("people"));
        source.start (TestDirectory.environment (server));
        return source;
    }

    private static Map settings (String[] pairs) {
        Map settings = new HashMap ();
        // Reads key-value pairs in turn: {"a", "1", "b", "2"} gives a=1 and b=2; an odd-length
        // array ends in ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2)
            settings.put (pairs[i], pairs[i + 1]);
        return settings;
    }

    private static JNDIMapper create (JNDIPooledSource source) throws Exception {
        return (JNDIMapper) source.create ("people", new HashMap ());
    }

    private static DirContext context (JNDIMapper mapper) {
        // Casts to SimpleJNDIConnectionImpl to reach the raw DirContext, so tests can compare
        // connections by identity.
        return ((SimpleJNDIConnectionImpl) mapper.getDirectory ()).getDirectory ();
    }
}
