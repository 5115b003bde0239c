/*
 * Contract for opening and closing directory contexts, plus a connection-limit setter.
 */
package dalbevan.jndi.pool;

import javax.naming.directory.DirContext;

public interface ConnectionFactory {
    DirContext connect() throws Exception;
    void disconnect(DirContext ctx) throws Exception;
    void setMaximumConnection(int maxConnection);
}
