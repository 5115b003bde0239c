/*
 * Counts waits for a free connection, connections handed out and connections returned; the pooled
 * source increments these fields directly while holding its own lock.
 */
package dalbevan.jndi.pool;

public final class PoolingStats {
    /**
     * Volatile so that reads without that lock see the current counts.
     */
    volatile int contention;
    volatile int requests;
    volatile int releases;

    public int getContention() {
        return contention;
    }

    public void setContention(int contention) {
        this.contention = contention;
    }

    public int getReleases() {
        return releases;
    }

    public void setReleases(int releases) {
        this.releases = releases;
    }

    public int getRequests() {
        return requests;
    }

    public void setRequests(int requests) {
        this.requests = requests;
    }
}
