/*
 * Declares the directory operations that mappers perform: naming lookups, entry creation, search,
 * deletion, attribute modification, renaming and attribute reads. Each mirrors the DirContext
 * method of the same name and arguments and reports failures as NamingException. JNDISource gives
 * every mapper it creates its own instance, built by SimpleJNDIConnectionImpl around a new
 * InitialDirContext, and calls close when that mapper is released.
 */
package dalbevan.jndi;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * This interface mimics some methods from the JNDI API DirContext.
 * It should help developpers to work with other reductions from ldap API than
 * JNDI.
 */
public interface JNDIConnection {

    /**
     * Return the value of the current naming namespace.
     * @return the directory naming.
     * @throws NamingException
     */
    public String getNameInNamespace() throws NamingException;

    /**
     * Get the directory name parser.
     * @param aString a directory name
     * @return its naming.
     * @throws NamingException
     */
    public NameParser getNameParser (String aString) throws NamingException;

    /**
     * Creates a new Subcontext from directory.
     * @param aName
     * @param someAttributes
     * @throws NamingException
     */
    void createSubcontext (Name aName, Attributes someAttributes) throws NamingException;

    /**
     * Searches directory for specific attributes.
     * @param aName
     * @param aString
     * @param someSearchControls
     * @return the search results.
     * @throws NamingException
     */
    public NamingEnumeration search(Name aName, String aString, SearchControls someSearchControls) throws NamingException;

    /**
     * Destroys a subcontext from directory.
     * @param aName
     * @throws NamingException
     */
    void destroySubcontext (Name aName) throws NamingException;

    /**
     * Modifies some attributes from directory.
     * @param aName
     * @param someModificationItems
     * @throws NamingException
     */
    void modifyAttributes (Name aName, ModificationItem[] someModificationItems) throws NamingException;

    /**
     * Renames an entry in directory.
     * @param oldName
     * @param newName
     * @throws NamingException
     */
    void rename (Name oldName, Name newName) throws NamingException;

    /**
     * Returns the attributes of the names passed as arguments.
     * @param name
     * @param attributes
     * @return the requested attributes.
     * @throws NamingException
     */
    Attributes getAttributes(Name name, String[] attributes) throws NamingException;

    /**
     * Declares no checked exception, so implementations must deal with close failures themselves;
     * SimpleJNDIConnectionImpl logs them. JNDISource.release calls this and then clears the
     * mapper's directory reference.
     */
    void close();
}
