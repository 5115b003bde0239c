/*
 * Checks JNDISource against a live in-memory directory. setUp gives each test a fresh server on a
 * free port and a source holding the LDAP parameters and a people prototype; each test starts the
 * source itself. The tests cover the mapper environment built by create, what release undoes, the
 * refusal of unknown mappers and of create after stop, plain directory operations through a
 * mapper's connection, and which common mappers enter each mapper's input chain.
 */
package dalbevan.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import dalbevan.core.MapperException;
import dalbevan.jndi.mappers.JNDIMapper;

public class JNDISourceTest {

    private InMemoryDirectoryServer server;

    /**
     * A field initialiser, so JUnit's fresh instance per test method gives every test its own
     * unstarted source.
     */
    private JNDISource source = new JNDISource ("test");

    @Before
    public void setUp () throws Exception {
        server = TestDirectory.start (0);
        source.addParameters (TestDirectory.parameters ());
        source.add ("people", new JNDIMapper ("people"));
    }

    @After
    public void tearDown () {
        server.shutDown (true);
    }

    @Test
    public void createsAndReleasesMappersWhileStarted () throws Exception {
        // This variable has no value in the start environment, so the test expects it to stay as
        // written.
        source.addParameters (Collections.singletonMap ("note", "${missing}"));
        Map env = TestDirectory.environment (server);
        source.start (env);
        final Map callerEnv = new HashMap ();
        // The test expects the caller's provider URL to lose to the source's substituted one,
        // while the caller's other keys pass into the mapper's environment.
        callerEnv.put (Context.PROVIDER_URL, "ldap://elsewhere");
        callerEnv.put ("caller", "kept");

        JNDIMapper mapper = (JNDIMapper) source.create ("people", callerEnv);
        assertEquals ("ldap://" + env.get ("host") + ":" + env.get ("port") + "/" + TestDirectory.BASE,
                      mapper.getEnvironment ().get (Context.PROVIDER_URL));
        assertEquals ("${missing}", mapper.getEnvironment ().get ("note"));
        assertEquals ("kept", mapper.getEnvironment ().get ("caller"));
        // Shows the connection really reaches the server: TestDirectory gives alice the cn alice.
        assertEquals ("alice", mapper.getDirectory ().getAttributes (new LdapName ("uid=alice,ou=people"), null).get ("cn").get ());

        source.release (mapper);
        assertNull (mapper.getDirectory ());
        assertTrue (mapper.getEnvironment ().isEmpty ());
        // A mapper this source did not create is refused with a MapperException.
        assertThrows (MapperException.class, () -> source.release (new JNDIMapper ("unknown")));

        source.stop ();
        assertThrows (IllegalStateException.class, () -> source.create ("people", callerEnv));
    }

    @Test
    public void directoryOperations () throws Exception {
        source.start (TestDirectory.environment (server));
        JNDIMapper mapper = (JNDIMapper) source.create ("people", new HashMap ());
        JNDIConnection dir = mapper.getDirectory ();
        Name people = new LdapName ("ou=people");
        Name dave = new LdapName ("uid=dave,ou=people");
        Name david = new LdapName ("uid=david,ou=people");
        SearchControls controls = new SearchControls ();

        BasicAttributes attrs = new BasicAttributes (true);
        attrs.put ("objectClass", "inetOrgPerson");
        attrs.put ("uid", "dave");
        attrs.put ("cn", "Dave");
        attrs.put ("sn", "Jones");
        dir.createSubcontext (dave, attrs);
        dir.modifyAttributes (dave, new ModificationItem[] {
            new ModificationItem (DirContext.REPLACE_ATTRIBUTE, new BasicAttribute ("sn", "Brown"))});
        assertEquals ("Brown", dir.getAttributes (dave, new String[] {"sn"}).get ("sn").get ());

        dir.rename (dave, david);
        NamingEnumeration found = dir.search (people, "(sn=Brown)", controls);
        // Search results are named relative to the searched context, so the renamed entry shows as
        // uid=david.
        assertEquals ("uid=david", ((SearchResult) found.next ()).getName ());
        assertFalse (found.hasMore ());

        dir.destroySubcontext (david);
        assertFalse (dir.search (people, "(sn=Brown)", controls).hasMore ());
        source.release (mapper);
    }

    @Test
    public void commonMappersReachMappersAddedAfterThem () {
        JNDIMapper common = new JNDIMapper ("common");
        JNDIMapper later = new JNDIMapper ("later");
        JNDIMapper first = new JNDIMapper ("first");
        JNDIMapper second = new JNDIMapper ("second");

        // Order matters: common is added before first, and later only between first and second. So
        // first's chain holds only common, while second's holds common and then later.
        source.addMapper (common);
        source.add ("first", first);
        source.addMappers (Collections.singletonList (later));
        source.add ("second", second);

        assertEquals (Arrays.asList (new Object[] {common}), new ArrayList (first.getInputChain ().getMappers ()));
        assertEquals (Arrays.asList (new Object[] {common, later}), new ArrayList (second.getInputChain ().getMappers ()));
    }
}
