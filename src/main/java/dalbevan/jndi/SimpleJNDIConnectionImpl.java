/*
 * Implements JNDIConnection by forwarding each call to one DirContext supplied at construction,
 * passing arguments and results through unchanged and letting NamingException propagate. Only
 * close differs: it logs failures as warnings instead of throwing. JNDISource.connect builds one
 * of these around a fresh InitialDirContext for each mapper.
 */
package dalbevan.jndi;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Just wrapps the DirContext into our classes.
 * Errors while closing the context are logged as warnings.
 */
public class SimpleJNDIConnectionImpl implements JNDIConnection {

    /**
     * Protected so subclasses can reach the context directly; getDirectory exposes it to other
     * callers as well.
     */
    protected DirContext _directory;

    private static final Log LOG = LogFactory.getLog (SimpleJNDIConnectionImpl.class);

    public SimpleJNDIConnectionImpl (DirContext dirc) {
        _directory = dirc;
    }

    public DirContext getDirectory() {
        return _directory;
    }

    public void createSubcontext (Name aName, Attributes someAttributes) throws NamingException {
        _directory.createSubcontext (aName, someAttributes);
    }

    public void destroySubcontext (Name aName) throws NamingException {
        _directory.destroySubcontext (aName);
    }

    /**
     * someNames selects which attributes of the named entry are returned, as with
     * DirContext.getAttributes.
     */
    public Attributes getAttributes (Name name, String[] someNames) throws NamingException {
        return _directory.getAttributes (name, someNames);
    }

    public String getNameInNamespace() throws NamingException {
        return _directory.getNameInNamespace();
    }

    public NameParser getNameParser (String aString) throws NamingException {
        return _directory.getNameParser (aString);
    }

    public void modifyAttributes (Name aName, ModificationItem[] someModificationItems) throws NamingException {
        _directory.modifyAttributes (aName, someModificationItems);
    }

    public void rename (Name oldName, Name newName) throws NamingException {
        _directory.rename (oldName, newName);
    }

    /**
     * aString is the search filter and someSearchControls sets scope and limits, as with
     * DirContext.search.
     */
    public NamingEnumeration search(Name aName, String aString, SearchControls someSearchControls) throws NamingException {
       return _directory.search (aName, aString, someSearchControls);
    }

    public void close() {
        // The NamingException is swallowed after logging, so JNDISource.release still goes on to
        // clear the mapper's directory and environment.
        try {
            _directory.close();
        } catch (NamingException e) {
          LOG.warn ("Error in closing context", e);
        }
    }
}
