/*
 * Holds a named mapper's directory connection, its environment map and an input chain of earlier
 * mappers, all set and read through plain accessors with no checks. clone copies the fields
 * shallowly, so a clone starts with the same directory and environment references as its prototype
 * and shares the very same input chain object; it gets its own directory or environment only
 * through later setter calls. The input chain is a private list that keeps insertion order and
 * hands out a read-only view of itself.
 */
package dalbevan.jndi.mappers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import dalbevan.core.Mapper;
import dalbevan.core.MapperCollector;
import dalbevan.jndi.JNDIConnection;

/**
 * A mapper working on a JNDI directory. A source keeps one registered under its
 * name and hands out clones of it, each with its own directory and environment.
 */
public class JNDIMapper implements Mapper, Cloneable {

    private String name;

    private JNDIConnection directory;

    private Map environment;

    private MapperCollector inputChain = new InputChain ();

    /**
     * Builds a mapper with the given name.
     * @param aName the name the mapper is registered under.
     */
    public JNDIMapper (String aName) {
        name = aName;
    }

    /**
     * Gets the mapper name.
     *
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Makes a shallow copy of this mapper.
     *
     * @return the copy.
     */
    public Object clone() {
        // The class implements Cloneable, so Object.clone does not throw here; the catch only
        // satisfies the checked exception.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError (e.toString());
        }
    }

    /**
     * Sets the directory this mapper works on.
     * @param dirc the directory connection.
     * @throws NamingException if the directory cannot be used.
     */
    public void setDirectory (JNDIConnection dirc) throws NamingException {
        // Stores the reference as given, null included; nothing in this body throws the declared
        // NamingException.
        directory = dirc;
    }

    /**
     * Gets the directory this mapper works on.
     *
     * @return the directory connection, or null if none is set.
     */
    public JNDIConnection getDirectory() {
        return directory;
    }

    /**
     * Forgets the directory of this mapper.
     */
    public void clearDirectory() {
        directory = null;
    }

    /**
     * Sets the environment of this mapper.
     * @param env an environment dictionary.
     */
    public void setEnvironment (Map env) {
        environment = env;
    }

    /**
     * Gets the environment of this mapper.
     *
     * @return the environment dictionary.
     */
    public Map getEnvironment() {
        return environment;
    }

    /**
     * Gets the chain of mappers processed before this one.
     *
     * @return the input chain.
     */
    public MapperCollector getInputChain() {
        return inputChain;
    }

    /* Keeps the common mappers in the order they are added */
    private static class InputChain implements MapperCollector {

        private List mappers = new ArrayList ();

        public void addMapper (Mapper mapper) {
            mappers.add (mapper);
        }

        public void addMappers (Collection someMappers) {
            mappers.addAll (someMappers);
        }

        public Collection getMappers() {
            // The view is live: mappers added afterwards show up in a view already handed out, and
            // callers cannot change the list through it.
            return Collections.unmodifiableList (mappers);
        }
    }
}
