package com.cyrenia.storm.storage;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.cyrenia.storm.storage.cassandra.CassandraDBSchema;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A process-wide singleton that remembers the last recorded interval per guid and group, so an
 * unchanged rate is not written again.
 */
public class CollectionRateCache {

    // Map for the intervals. Key is guid_group. Value is integer interval.
    private volatile Map<String, Integer> intervalCache;
    private volatile PreparedStatement ps = null;

    private CollectionRateCache() {
        this.intervalCache = Collections.synchronizedMap(new HashMap<>());
    }

    private static class SingletonHelper {
        private static final CollectionRateCache instance = new CollectionRateCache();
    }

    public static CollectionRateCache getInstance() {
        return SingletonHelper.instance;
    }

    /**
     * If this method returns true, code will store this guid/interval pair in the meta_data_collection_rates table.
     * If the interval != found in the cache.
     * @param guid guid of the metric group
     * @param group name of the metric group
     * @param interval collection interval
     * @return true if the interval should be stored
     */
    public boolean storeRate(String guid, String group, int interval)
    {
        boolean intervalAdded = false;

        //Do not store intervals that are less than minute based.
        if (interval < 60000) {
            // Sub-minute intervals are never recorded as collection rates.
            return false;
        }

        // The key joins guid and group with "_", for example guid "a" and group "CPU" give
        // "a_CPU".
        Integer found = this.intervalCache.get(guid + "_" + group);
        if (null == found) {
            intervalAdded = true;
        }  else if (found != interval){
            intervalAdded = true;
        }
        // Returns true for a new pair or a changed interval. This method does not update the
        // cache, so callers must call addIntervalToCache after storing or the same rate is
        // reported again.
        return intervalAdded;
    }

    public void addIntervalToCache(String guid, String group, int interval){
        intervalCache.put(guid + "_" + group, interval);
    }

    public PreparedStatement getPreparedStatement (CqlSession session) {
        // The statement is prepared once per process. The session passed on later calls is
        // ignored.
        if (ps == null) {
            synchronized (CollectionRateCache.class) { // to protect against concurrent access
                if (ps == null) {
                    ps = CassandraDBSchema.getMetaDataCollectionRatesUpdateStatement(session);
                }
            }
        }
        return ps;
    }

    /**
     * Clears only the intervals and keeps the prepared statement.
     */
    public void clearCacheUnitTestOnly() {
        this.intervalCache.clear();
    }

}
