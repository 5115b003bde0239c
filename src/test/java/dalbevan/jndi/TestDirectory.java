/*
 * Builds the test directory and the two maps a source needs to reach it. start loads a fixed tree
 * and only then opens the listener. parameters names the provider with ${host} and ${port} left
 * open, and environment supplies those two values from the running server. A source started with
 * both maps therefore resolves the URL to this server.
 */
package dalbevan.jndi;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The host's part for tests and the example: UnboundID's in-memory directory server,
 * standing in for a real LDAP server, on the loopback address.
 */
public final class TestDirectory {

    /** The base entry of the directory */
    public static final String BASE = "dc=example,dc=com";

    /**
     * Only static helpers; no instances.
     */
    private TestDirectory () {
    }

    /**
     * Starts a directory with the base entry, ou=people and three people.
     * @param port the port to listen on, or 0 to let the server pick one.
     * @return the listening server.
     * @throws Exception if the server cannot start.
     */
    public static InMemoryDirectoryServer start (int port) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig (BASE);
        // Listens only on the loopback address; port 0 lets the server choose, and environment
        // later reads the port it actually took.
        config.setListenerConfigs (InMemoryListenerConfig.createLDAPConfig ("ldap", InetAddress.getLoopbackAddress(), port, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer (config);
        server.add ("dn: " + BASE, "objectClass: domain", "dc: example");
        server.add ("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        // Each person gets the same value for uid, cn and sn, which the tests rely on when they
        // read cn or uid back.
        String[] people = {"alice", "bob", "carol"};
        for (int i = 0; i < people.length; i++) {
            server.add ("dn: uid=" + people[i] + ",ou=people," + BASE, "objectClass: inetOrgPerson",
                        "uid: " + people[i], "cn: " + people[i], "sn: " + people[i]);
        }
        server.startListening();
        return server;
    }

    /**
     * Source parameters for the JDK's LDAP provider, with the host and port left as variables.
     * @return the parameters.
     */
    public static Map parameters () {
        // A new map on every call, so callers may change their copy without touching each other's;
        // JNDIConnectionFactoryTest overwrites the URL in its copy.
        Map params = new HashMap ();
        params.put (Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        params.put (Context.PROVIDER_URL, "ldap://${host}:${port}/" + BASE);
        return params;
    }

    /**
     * The environment a source starts with, giving the variables of the parameters.
     * @param server the listening server.
     * @return the environment.
     */
    public static Map environment (InMemoryDirectoryServer server) {
        Map env = new HashMap ();
        env.put ("host", InetAddress.getLoopbackAddress().getHostAddress());
        env.put ("port", String.valueOf (server.getListenPort()));
        return env;
    }
}
