/*
 * Runs the whole flow against a throwaway in-memory directory. The pooled source gets the LDAP
 * parameters and a pool setting, registers a people prototype and starts with the server's host
 * and port. It then hands out a mapper whose connection searches ou=people. The mapper is released
 * before the statistics are printed, and the source stops before the server shuts down.
 */
package dalbevan.jndi;

import java.util.Collections;
import java.util.HashMap;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import dalbevan.jndi.mappers.JNDIMapper;
import dalbevan.jndi.pool.JNDIPooledSource;

/**
 * The library end to end: a pooled source searching the people of a directory.
 * UnboundID's in-memory directory stands in for a real LDAP server.
 */
public class Example {

    /**
     * Runs the example.
     * @param args not used.
     * @throws Exception if anything fails.
     */
    public static void main (String[] args) throws Exception {
        /* The host's part: a directory with a base entry and a few people */
        InMemoryDirectoryServer server = TestDirectory.start (0);

        /* The caller's part: the provider URL takes ${host} and ${port} from start's environment */
        JNDIPooledSource source = new JNDIPooledSource ("example");
        source.addParameters (TestDirectory.parameters ());
        source.addParameters (Collections.singletonMap (JNDIPooledSource.MIN_POOL_SIZE, "1"));
        // Registered before start; create later asks for it by this name.
        source.add ("people", new JNDIMapper ("people"));
        source.start (TestDirectory.environment (server));

        JNDIMapper mapper = (JNDIMapper) source.create ("people", new HashMap ());
        // The name is relative to the base entry in the provider URL, and the filter matches the
        // three people TestDirectory adds.
        NamingEnumeration found = mapper.getDirectory().search (new LdapName ("ou=people"), "(objectClass=inetOrgPerson)", new SearchControls ());
        while (found.hasMore()) {
            SearchResult person = (SearchResult) found.next();
            System.out.println ("found " + person.getName() + ", cn " + person.getAttributes().get ("cn").get());
        }
        source.release (mapper);

        System.out.println ("statistics " + source.collectStatistics());
        source.stop();
        server.shutDown (true);
    }
}
