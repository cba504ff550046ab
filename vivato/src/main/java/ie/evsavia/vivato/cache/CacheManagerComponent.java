/*
 * Holds one ehcache CacheManager between start and stop and hands out caches by name, adding a
 * cache the first time a name is asked for. The methods share the manager under the component's
 * lock, so check-and-add in getCache cannot race with another call or with stop.
 */
package ie.evsavia.vivato.cache;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.VivatoComponentException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

/**
 * Named ehcache caches, made with the default cache settings on first use.
 */
public class CacheManagerComponent extends AbstractVivatoComponent {

    private CacheManager cacheManager;

    public synchronized void start() throws VivatoComponentException {
        try {
            // Uses ehcache's own default configuration; a restart makes a new manager, and caches
            // taken from the old one belong to a manager that was shut down.
            cacheManager = new CacheManager();
        } catch (Exception e) {
            throw new VivatoComponentException("Cannot create the cache manager", e);
        }
        setStarted(true);
    }

    public synchronized void stop() {
        if (cacheManager != null) {
            cacheManager.shutdown();
            cacheManager = null;
        }
        setStarted(false);
    }

    public synchronized Cache getCache(String name) throws VivatoComponentException {
        // Before start or after stop there is no manager, so asking for a cache fails.
        if (cacheManager == null) {
            throw new VivatoComponentException(getName() + " is not started", null);
        }
        try {
            if (!cacheManager.cacheExists(name)) {
                // A new cache takes the manager's default cache settings.
                cacheManager.addCache(name);
            }
            return cacheManager.getCache(name);
        } catch (Exception e) {
            throw new VivatoComponentException("Cannot make the cache " + name, e);
        }
    }
}
