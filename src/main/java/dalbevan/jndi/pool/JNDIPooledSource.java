package dalbevan.jndi.pool;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EmptyStackException;
import java.util.Map;
import java.util.Stack;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import dalbevan.jndi.JNDIConnection;
import dalbevan.jndi.JNDISource;
import dalbevan.jndi.SimpleJNDIConnectionImpl;
import dalbevan.manager.MapperConfigurationException;
import dalbevan.spi.MapperTechnicalException;
import dalbevan.utils.TypeHelper;

/**
 * A source that reuses directory contexts kept on a stack, so the most recently released one is
 * handed out first.
 */
public class JNDIPooledSource extends JNDISource {

    private static final Log log = LogFactory.getLog(JNDIPooledSource.class);

    /** The stack of connections */
    private Stack pool;
    /** Maximum number of connections */
    private int maxPoolSize;
    /** Minimum number of connections */
    private int minPoolSize;
    /** Connection retry handling */
    private int retry;
    /** Waiting time when no connection is available */
    private long timeout = DEFAULT_TIMEOUT;
    /** Pooling source statistics */
    private PoolingStats stats = new PoolingStats();
    /** The current connection factory */
    private ConnectionFactory factory;
    /** Default value for maximum connection number */
    public static final int DEFAULT_MAX_POOL = 20;
    /** Default value for minimum connection number */
    public static final int DEFAULT_MIN_POOL = 10;
    /** Default value for connection acquisition timeout */
    public static final long DEFAULT_TIMEOUT = 300;
    /** Property for maximum connection number */
    public static final String MAX_POOL_SIZE = "jndi.connection.pool.maxPoolSize";
    /** Property for minimum connection number */
    public static final String MIN_POOL_SIZE = "jndi.connection.pool.minPoolSize";
    /** Property for connection acquisition timeout */
    public static final String TIMEOUT = "jndi.connection.pool.timeout";
    /** Property for retry handling */
    public static final String RETRY = "jndi.connection.pool.retry";
    /** Property for connection factory class */
    public static final String FACTORY = "jndi.connection.pool.factory";




    public JNDIPooledSource(String name) {
        super(name);
    }

    public JNDIPooledSource() {
        super("pooled");
    }

    public void start(Map params) throws MapperConfigurationException {
        if (log.isDebugEnabled())
            log.debug("[" + getName() + "] starting pooled source with parameters " + params);
        if (log.isInfoEnabled())
            log.info("[" + getName() + "] starting pooled source");

        super.start(params);
        Map env = getCurrent();
        // Pool properties must be String values. Any other type fails this cast with a
        // ClassCastException.
        String s = (String) env.get(MIN_POOL_SIZE);
        if (s == null)
            minPoolSize = DEFAULT_MIN_POOL;
        else {
            try {
                minPoolSize = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new MapperConfigurationException("Error in minimum size: " + s, e);
            }
        }
        s = (String) env.get(MAX_POOL_SIZE);
        if (s == null)
            maxPoolSize = DEFAULT_MAX_POOL;
        else {
            try {
                maxPoolSize = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new MapperConfigurationException("Error in maximum size: " + s, e);
            }
        }
        s = (String) env.get(TIMEOUT);
        if (s == null)
            timeout = DEFAULT_TIMEOUT;
        else {
            try {
                // Parsed as an int, so values beyond int range are rejected although the field is
                // a long.
                timeout = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new MapperConfigurationException("Error in timeout: " + s, e);
            }
        }
        s = (String) env.get(RETRY);
        if (s == null)
            retry = -1;
        else {
            try {
                retry = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new MapperConfigurationException("Error in retry: " + s, e);
            }
        }
        s = (String) env.get(FACTORY);
        if (s == null)
            factory = new JNDIConnectionFactory(env);
        else {
            try {
                Class cl = Class.forName(s);
                // A custom factory must declare a constructor taking a Map. It receives the whole
                // environment, including these pool properties.
                Constructor ctor = cl.getDeclaredConstructor(new Class[]{Map.class});
                factory = (ConnectionFactory) ctor.newInstance(new Object[]{env});
            } catch (NoSuchMethodException e) {
                // If there is no constructor then error
                throw new MapperConfigurationException("No constructor for connection factory");
            } catch (ClassNotFoundException e) {
                throw new MapperConfigurationException("Connection factory class " + s + " was not found");
            } catch (Exception e) {
                throw new MapperConfigurationException("Error in constructing connection factory", e);
            }
        }
        try {
            validate();
        } catch (Exception e) {
            throw new MapperConfigurationException("Got exception while configuring pool", e);
        }

        if (log.isDebugEnabled())
            log.debug("[" + getName() + "] done starting pooled source with parameters : " + new TypeHelper().toMap(this));
        if (log.isInfoEnabled())
            log.info("[" + getName() + "] done starting pooled source");
    }

    /**
     * Defaults give min 10 and max 20. The factory limit is set before prefilling, so the
     * prefilled connections count toward it.
     */
    private void validate() throws Exception {
        if (minPoolSize <= 0)
            throw new IllegalArgumentException("Minimum size must be greater than 0");
        if (maxPoolSize < minPoolSize) {
            throw new IllegalArgumentException("Maximum size must be greater than minimum size");
        }
        if (timeout < 0) throw new IllegalArgumentException("Timeout must be greater than or equal to 0");
        factory.setMaximumConnection(maxPoolSize);
        pool = new Stack();
        // fill the pool with min connections
        for (int i = 0; i < minPoolSize; i++) {
            // A failure here closes the connections already opened and aborts start, wrapped in a
            // MapperConfigurationException.
            try {
                pool.push(factory.connect());
            } catch (Exception e) {
                closeAll();
                throw e;
            }
        }
    }

    /**
     * Stop the connection pool, closing all connections.
     */
    public void stop() {
        super.stop();
        closeAll();
        if (log.isInfoEnabled())
            log.info("[" + getName() + "] done stopping pooled source");
    }

    /**
     * Gives a connection from cache, if this one is empty, establish
     * one connection. If connection is exhausted, this method waits
     * for a caller to release a connection. Caller is blocked until a connection is released,
     * or until timeout is reached. This blocking is done in a "naive" way (calling .wait(timeout)).
     *
     * @return a connection from cache or a new connection established
     */
    protected JNDIConnection connect() throws MapperTechnicalException {
        // Order is pool first, then factory, then a wait of up to timeout ms before trying again.
        // A timeout of 0 waits until notified.
        DirContext ctx = null;
        while (ctx == null) {
            // loop until a connection is obtained
            try {
                // The pool lock guards only the stack. Waiting uses this object's monitor, which
                // close and closeAll notify.
                synchronized (pool) {
                    ctx = (DirContext) pool.pop();
                }
            } catch (EmptyStackException e) { // When there is no more connection in cache
                try {
                    ctx = factory.connect();
                } catch (Exception ex) { // when opening connection failed
                    throw new MapperTechnicalException("Error in creating connection from factory", ex);
                }
            } catch (NullPointerException e) { // when pool has been closed
                // After closeAll the pool field is null, so synchronizing on it throws here.
                throw new MapperTechnicalException("Pool closed while trying to connect");
            }
            // Check if we have a connection
            if (ctx != null)
                break;

            // Otherwise, wait
            try {
                synchronized (this) {
                    stats.contention++;
                    wait(timeout);
                }
            } catch (InterruptedException e) {
                // Interruption stops the wait; the flag is kept for the caller.
                Thread.currentThread().interrupt();
                throw new MapperTechnicalException("Interrupted while waiting for a connection", e);
            }
        }
        // Only successful acquisitions are counted.
        synchronized (this) {
            stats.requests++;
        }
        return wrapDirContext(ctx);
    }

    /**
     * Close all connections established with JNDI.
     * This method uses .notifyAll(), therefore all blocking calls
     * to connect() will fail once the pool has been closed.
     */
    public void closeAll() {
        Stack stack = pool;
        // Already closed, or never filled
        if (stack == null)
            return;
        synchronized (stack) {
            // pop until an empty stack exception, ie when the stack is empty
            while (true) {
                DirContext ctx = null;
                try {
                    ctx = (DirContext) stack.pop();
                    factory.disconnect(ctx);
                } catch (EmptyStackException e) {
                    // Clearing the pool makes every later connect fail as closed.
                    pool = null;
                    break;
                } catch (Exception e) {
                    log.warn("Error in disconnecting " + ctx, e);
                }
            }
        }
        synchronized (this) {
            // Wakes waiting callers so they retry and find the pool closed.
            notifyAll();
        }
    }


    /**
     * Close method used to release connection resource.
     *
     * @param ctx the actual DirContext to close
     */
    protected void close(DirContext ctx) {
        // Push the connection back into the stack, unless closeAll has dropped it meanwhile
        Stack stack = pool;
        boolean pushed = false;
        if (stack != null && stack.size() < maxPoolSize) {
            synchronized (stack) {
                pushed = stack == pool;
                if (pushed)
                    stack.push(ctx);
            }
        }
        if (!pushed) {
            // if stack is closed or full, disposeOf connection
            try {
                factory.disconnect(ctx);
            } catch (Exception e) {
                log.warn("Error in disconnecting " + ctx, e);
            }
        }
        synchronized (this) {
            stats.releases++;
            // Wakes one or more callers waiting in connect.
            notifyAll();
        }
    }

    private DirContext destroyAndCreate(DirContext ctxToDestroy) throws MapperTechnicalException {
        try {
            // A disconnect failure is only logged, so a replacement is still attempted.
            factory.disconnect(ctxToDestroy);
        } catch (Exception e) {
            log.warn("Error in disconnecting for destroy" + ctxToDestroy, e);
        }
        try {
            return factory.connect();
        } catch (Exception e) {
            throw new MapperTechnicalException("Error in creating connection from factory", e);
        }
    }


    /**
     * Create a wrapper object that is returned by this current pool.
     * If retry >= 0, the connection is wrapped into a proxy and is therefore
     * able to perform reconnection in case of communication exception.
     *
     * @param ctxToWrap the context to wrap
     * @return the wrapping connection
     */
    private JNDIConnection wrapDirContext(DirContext ctxToWrap) {
        // retry is used as the delay in ms before one reconnect, not as a count of attempts.
        if (retry >= 0) {
            HaHandler handler = new HaHandler(ctxToWrap, retry);
            return (JNDIConnection) Proxy.newProxyInstance(this.getClass().getClassLoader(),
                    new Class[]{JNDIConnection.class}, handler);
        }
        return new PooledJndiConnection(ctxToWrap);
    }

    public Map collectStatistics() {
        return new TypeHelper().toMap(stats);
    }

    public ConnectionFactory getFactory() {
        return factory;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public long getTimeout() {
        return timeout;
    }

    private class PooledJndiConnection extends SimpleJNDIConnectionImpl {
        public PooledJndiConnection(DirContext dirc) {
            super(dirc);
        }

        public void close() {
            // Returns the context to the pool instead of closing it, once only.
            if (_directory != null)
                JNDIPooledSource.this.close(_directory);
            _directory = null;
        }
    }

    private class HaHandler implements InvocationHandler {
        DirContext _directory;
        int _delay;

        private HaHandler(DirContext directory, int delay) {
            _directory = directory;
            _delay = delay;
        }

        public DirContext getDirectory() {
            return _directory;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Matched by name only, so any close overload returns the context to the pool, once only.
            if (method.getName().equals("close")) {
                if (_directory != null)
                    JNDIPooledSource.this.close(_directory);
                _directory = null;
                return null;
            }
            // Methods are looked up on DirContext by name and parameter types. A method DirContext
            // lacks throws NoSuchMethodException.
            Method dirContextMethod = DirContext.class.getMethod(method.getName(), method.getParameterTypes());
            try {
                return dirContextMethod.invoke(_directory, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // Only a CommunicationException triggers one reconnect and one retry. Other causes
                // are rethrown unwrapped.
                if (cause instanceof CommunicationException) {
                    log.error("Communication exception catched, retrying after " + _delay + " ms", cause);
                    Thread.sleep(_delay);
                    try {
                        // The replacement stays with this handler, so a later close pools the new
                        // context.
                        _directory = destroyAndCreate(_directory);
                    } catch (MapperTechnicalException mte) {
                        log.error("Exception during reconnect", mte);
                        throw new NamingException("Erreur technique lors de la reconnection");
                    }
                    try {
                        return dirContextMethod.invoke(_directory, args);
                    } catch (InvocationTargetException retryEx) {
                        // A failure on the retry is thrown as is, with no further attempt.
                        throw retryEx.getCause();
                    }
                } else {
                    throw cause;
                }
            }
        }
    }

}
