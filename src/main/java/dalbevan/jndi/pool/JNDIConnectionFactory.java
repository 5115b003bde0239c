package dalbevan.jndi.pool;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Counts open contexts and refuses new ones past a limit, which is 20 until setMaximumConnection
 * is called.
 */
public class JNDIConnectionFactory implements ConnectionFactory {
    private static final Log log = LogFactory.getLog(JNDIConnectionFactory.class);
    /**
     * Kept by reference, so later changes to the map are seen by the next connect.
     */
    private Map env;
    private int maximumConnection;
    private int currentConnection;

    public JNDIConnectionFactory(Map env) {
        this.env = env;
        currentConnection = 0;
        maximumConnection = 20;
    }

    /**
     * Connect to the JNDI source with this factory's environment properties.
     * Before connecting, will check if maximum number of connection is reached.
     * Will add 1 to the current connection number. If the number of connection is
     * maximum, this method returns null.
     *
     * @return a DirContext connected
     *
     * @throws NamingException if connection creation failed
     * @see DirContext
     * @see InitialDirContext
     */
    public synchronized DirContext connect() throws NamingException {
        if (log.isDebugEnabled())
            log.debug("connecting with env: " + env);
        // Check if valid
        if (currentConnection >= maximumConnection) {
            if (log.isDebugEnabled())
                log.debug("Maximum connection " + maximumConnection + " reached");
            // Null rather than an exception lets a pooled caller wait and retry.
            return null;
        }
        // The count rises only after the context is built, so a failed connection does not use up
        // a slot.
        DirContext ctx = new InitialDirContext(new Hashtable(env));
        currentConnection++;
        if (log.isDebugEnabled())
            log.debug("done connecting: " + ctx);
        return ctx;
    }

    /**
     * Disconnect the JNDI source. Close the connection and reduce the number of established connections.
     *
     * @param ctx the context to close
     * @throws NamingException if closing failed
     */
    public synchronized void disconnect(DirContext ctx) throws NamingException {
        if (log.isDebugEnabled())
            log.debug("disconnecting " + ctx);
        ctx.close();
        // If close throws, the count is left unchanged and the slot stays used.
        currentConnection--;
    }

    /**
     * Get the maximum number of connection.
     * This is the maximum connection number the factory will try to establish.
     * @return maximum number of JNDI connections
     */
    public int getMaximumConnection() {
        return maximumConnection;
    }

    /**
     * Set maximum connection limit.
     * @param maximumConnection the maximum limit (0 means zero connection will be established)
     */
    public void setMaximumConnection(int maximumConnection) {
        // Lowering the limit below the current count does not close anything. It only blocks new
        // connections.
        this.maximumConnection = maximumConnection;
    }

    /**
     * Get the current number of established connections.
     * @return number of established connections
     */
    public int getCurrentConnection() {
        return currentConnection;
    }
}
