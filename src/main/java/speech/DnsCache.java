/*
 * Caches DNS answers per hostname for the whole process. A fresh stored address list is returned
 * as is; otherwise the name is resolved through InetAddress.getAllByName and the new list is
 * stored. One shared instance is created lazily under the class lock, and every read and write of
 * the map happens under the map's own lock.
 */
package speech;

import android.os.SystemClock;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DnsCache {
    private final Map<String, CacheEntry> cache = new HashMap<>();

    private DnsCache() { }

    private static DnsCache instance = null;
    /**
     * Checking and creating inside the class lock means threads that race on the first call still
     * get one shared instance.
     */
    public static DnsCache getInstance() {
        synchronized (DnsCache.class) {
            if(instance==null) {
                instance = new DnsCache();
            }
            return instance;
        }
    }

    static class CacheEntry {
        long timestamp;
        List<InetAddress> addresses;
        public CacheEntry(List<InetAddress> addresses) {
            this.addresses = addresses;
            // elapsedRealtime counts from boot and includes deep sleep, so changes to the wall
            // clock don't affect the age of an entry.
            timestamp = SystemClock.elapsedRealtime();
        }
    }

    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null) throw new UnknownHostException("hostname == null");
        synchronized (cache) {
            CacheEntry entry = cache.get(hostname);
            // Cached entries stay valid for 12 hours.
            if (entry != null && SystemClock.elapsedRealtime() - entry.timestamp < 24 * 60 * 60 * 1000 / 2) {
                Logger.info("DnsCacheManager", "Dns cache hit");
                return entry.addresses;
            }
            // The network query runs while the cache lock is held, so lookups for any other host
            // wait until it returns.
            return queryNetwork(hostname);
        }

    }

    private List<InetAddress> queryNetwork(String hostname) throws UnknownHostException {
        Logger.info("DnsCacheManager", "Dns cache miss");
        // If resolution fails, the UnknownHostException propagates and the old stale entry, if
        // any, stays in the map.
        List<InetAddress> addresses = Arrays.asList(InetAddress.getAllByName(hostname));
        CacheEntry entry = new CacheEntry(addresses);
        cache.put(hostname, entry);
        return addresses;
    }
}
