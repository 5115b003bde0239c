/*
 * Keeps named prototype mappers and hands out clones, each with its own directory connection and
 * environment map. addParameters, add and addMapper configure the source. start copies the
 * parameters, substitutes environment variables into them and marks the source bound. create works
 * only while bound: it clones a prototype, connects using the substituted parameters as the
 * InitialDirContext environment, and merges them into the caller's environment. release closes a
 * mapper's connection and empties its environment, and stop unbinds the source and drops the
 * substituted parameters.
 */
package dalbevan.jndi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import dalbevan.core.Mapper;
import dalbevan.core.MapperCollector;
import dalbevan.core.MapperException;
import dalbevan.jndi.mappers.JNDIMapper;
import dalbevan.manager.MapperConfigurationException;
import dalbevan.spi.MapperTechnicalException;
import dalbevan.spi.Source;
import dalbevan.utils.VariableSubstitution;

/**
 * The JDNI source is based on an in-built JNDI tree for managing mappings.
 */
public class JNDISource implements Source, MapperCollector {

    private static final Log log = LogFactory.getLog (JNDISource.class);

    /**
     * True from start until stop; create throws IllegalStateException while it is false.
     */
    private boolean bound;

    /**
     * Raw parameters as given to addParameters; start works on a copy, so each start substitutes
     * from these unchanged values again.
     */
    private Map parameters = new HashMap ();

    /**
     * Prototypes by name; create hands out clones only, and release checks a mapper's name against
     * these keys.
     */
    private Map mapperMatrix = new HashMap ();

    private VariableSubstitution subst = new VariableSubstitution ();

    /**
     * Substituted parameters: null before the first start and after stop, used as the connection
     * environment and merged into every mapper environment.
     */
    private Map current;

    private String name;

    /**
     * Common mappers, passed to each prototype's input chain when add is called.
     */
    private List mappers = new ArrayList ();

    /**
     * Builds a JNDISource with the given name.
     * @param aName a name.
     */
    public JNDISource (String aName) {
        name = aName;
    }

    /**
     * Builds an unamed JNDI source. Same as <code>JNDISource("");</code>.
     */
    public JNDISource () {
        this ("");
    }

    /**
     * Binds the source with JNDI variables. All parameters
    * got from method <code>addParameters</code> will be bound to variables,
    * substituted from values in environment.
     * @param environment a map with parameters.
     * @throws dalbevan.manager.MapperConfigurationException if binding fails.
    */
    public void start (Map environment) throws MapperConfigurationException {
        // Substitution works on this copy so the configured parameters stay intact; every value
        // must be a String or the cast below throws ClassCastException.
        current = new HashMap (parameters);

        /* Substitute variables in current parameter values */

        Iterator i = current.entrySet().iterator();

        // Each value is replaced in place with setValue, which is allowed while iterating a
        // HashMap entry set, unlike put; replaceVars receives the environment and the raw value.
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            String value = (String) entry.getValue();
            value = subst.replaceVars (environment, value);
            entry.setValue (value);
        }

        // Logged through masked so the security credentials value never reaches the log.
        if (log.isDebugEnabled())
          log.debug ("[" + name + "] starting with environment " + masked (current));

        if (log.isInfoEnabled())
          log.info ("[" + name + "] started");

        /* The source is now bound */
        bound = true;
    }

    /**
     * Connects to directory. The JNDI target is this method's return value.
     *
     * @return the JNDI directory.
     */
    protected JNDIConnection connect () throws MapperTechnicalException {
      // Every call opens a new directory context; InitialDirContext takes a Hashtable, so current
      // is copied into one. Subclasses may override this to supply another JNDIConnection.
      try {
          return new SimpleJNDIConnectionImpl (new InitialDirContext (new Hashtable (current)));
      } catch (NamingException e) {
        throw new MapperTechnicalException ("Error while trying to connect to source ", e);
      }
    }

    /**
     * Unbinds the source. After this call, no more mappers can be created from
     * this source. To reuse the source, it is just necessary to post the method 
     * <code>start</code>.
     */
    public void stop () {

        /* After stopping this source, no mappers can be created */
        bound = false;
        // Mappers created earlier keep their own connections and environment copies; only connect
        // and getCurrent lose their parameters.
        current = null;

        if (log.isInfoEnabled())
          log.info ("[" + name + "] stopped");
    }

    /**
     * Creates a new mapper. An initial mapper has been previously created, and
     * this source will keep a reference to it, allowing to clone this object
     * in order to create mappers for the forseeable execution of this source.
     *
     * @param mapperName the name of mapper to create.
     * @return a new mapper.
     * @throws dalbevan.core.MapperException if created failed.
     */
    public synchronized Mapper create (String mapperName, Map environment) throws MapperException {
        // Checked first, so no clone or connection is made for a stopped source.
        if (!bound) {
            throw new IllegalStateException ("This source is not opened for business. Come back later");
        }

        /* Gets mapper with the name specified */
        JNDIMapper base = (JNDIMapper) mapperMatrix.get (mapperName);
        // An unknown name fails here, before cloning; the prototype itself is never returned, so
        // the setDirectory and setEnvironment calls below change only the clone.
        if (base == null) {
            throw new IllegalArgumentException ("Mapper named " + mapperName + " is unknown");
        }

        /* Keeps a private reference of this mapper */
        JNDIMapper jm = (JNDIMapper) base.clone();

        if (log.isDebugEnabled())
          log.info ("[" + name + "] creating mapper " + mapperName);

        // One connection per created mapper; a connect failure reaches the caller as
        // MapperTechnicalException.
        try {
            /* When creating the new mapper, a new directory
             * should be passed to the mapper being created. */
            JNDIConnection dirc = connect();

            /* Pass directory to the mapper */
            jm.setDirectory (dirc);
        } catch (NamingException e) {
            throw new MapperTechnicalException ("Cannot instantiate mapper " + mapperName, e);
        }

        /* Assuming a mapper will be used with a certain environment parameters
         * This maps will be passed to mapper at creation time
         */
        Map env = new HashMap (environment);

        /* Put current source environement in mapper's environment; source
         * parameters override received values with the same key.
         */
        env.putAll (current);
        // The map starts from the caller's environment and then takes current on top, so on a
        // shared key the source parameter wins: caller {a=1, b=2} and current {b=3} give {a=1,
        // b=3}.
        jm.setEnvironment (env);

        if (log.isDebugEnabled())
          log.info ("[" + name + "] created mapper " + mapperName + " with env " + masked (env));

        // The returned mapper holds an open connection that should be given back through release.
        return jm;
    }

    /**
     * Releases a mapper. This means that the mapper will be abandonned properly.
     *
     * @param mapper the mapper to release.
     * @throws dalbevan.core.MapperException if releasing goes wrong.
     */
    public void release (Mapper mapper) throws MapperException {
        // Only JNDIMapper instances are accepted; a name that is not a key of mapperMatrix raises
        // MapperException before anything is closed. The bound flag is not checked, so release
        // also works after stop.
        JNDIMapper jm = (JNDIMapper) mapper;

        if (!mapperMatrix.containsKey (jm.getName())) {
            throw new MapperException ("[" + name + "] unknown mapper " + jm + " in this source ");
        }

        /* Close the directory */
        jm.getDirectory().close();
        // Close comes first, then the reference is dropped; the environment cleared next is the
        // map set in create, emptied in place.
        jm.clearDirectory();

        /* Destroy whole environment as well */
        jm.getEnvironment().clear();

        if (log.isDebugEnabled())
          log.info ("[" + name + "] released mapper " + mapper.getName());
    }

    /**
     * Adds a mapper to source. This mapper is kept in an initial state in order
     * to clone other similar mappers.
     * @param mapperName mapper name.
     * @param jm the mapper.
     */
    public void add (String mapperName, JNDIMapper jm) {
        // Adding again under the same name replaces the previous prototype.
        mapperMatrix.put (mapperName, jm);
        jm.getInputChain().addMappers (mappers);
    }

    /**
     * Adds a map of parameters to source. The map should contain
     * variables passed (key,values) to JNDI at directory's creation.
     * These variables should contain mandatory information for directory
     * connection.
     * @param env the parameter map.
     */
    public void addParameters (Map env) {
        // Later keys override earlier ones; changes take effect at the next start, because start
        // copies this map.
        parameters.putAll (env);
    }

    /**
     * Gets the source name. This name has been assigned to source when created
     * ant registered in mappler.
     *
     * @return the source name (a.k.a meaning that it is unnamed if its name is an empty String).
     */
    public String getName() {
        return name;
    }

    /**
     * Adds a common mapper to source. The mapping will be processed before
     * any query search is executed.
     * @param mapper the mapper.
     */
    public void addMapper (Mapper mapper) {
        mappers.add (mapper);
    }

    /**
     * Adds a collection of common mappers.
     * @param someMappers some mappers.
     * @see #addMapper
     */
    public void addMappers (Collection someMappers) {
        mappers.addAll (someMappers);
    }

    /**
     * Gets the mappers of this source.
     *
     * @return the common chain of mappers.
     */
    public Collection getMappers() {
        // Read-only view of the live list, so later addMapper calls show through it.
        return Collections.unmodifiableList (mappers);
    }

    /**
     * Gives subclasses access to the parameters used for
     * connections of the mappers created by this source.
     * @return the current environment parameters in effect
     * for this connection.
     */
    protected Map getCurrent () {
        // Null when the source is not started.
        return current;
    }

    /* Copy of an environment with the credentials hidden, for logging */
    private static Map masked (Map env) {
        // Works on a copy so that logging never alters the map used for connecting; only the
        // Context.SECURITY_CREDENTIALS value is replaced.
        Map copy = new HashMap (env);
        if (copy.containsKey (Context.SECURITY_CREDENTIALS))
            copy.put (Context.SECURITY_CREDENTIALS, "****");
        return copy;
    }
}
