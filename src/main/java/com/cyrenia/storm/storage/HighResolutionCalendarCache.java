package com.cyrenia.storm.storage;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.cyrenia.storm.storage.cassandra.CassandraDBSchema;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A process-wide singleton that records, per guid, the start of the hour last written to the
 * high-resolution calendar.
 */
public class HighResolutionCalendarCache {
    // Map to capture the latest high resolution calendar stored for a given guid.
    // Key is guid. Value is the start of the hour of the stored timestamp.
    private volatile Map<String, Long> highResolutionCalendarCache;
    
    private volatile PreparedStatement ps = null;

    private HighResolutionCalendarCache() {
        highResolutionCalendarCache = Collections.synchronizedMap(new HashMap<String, Long>());
    }

    private static class SingletonHelper {
        private static final HighResolutionCalendarCache instance = new HighResolutionCalendarCache();
    }

    public static HighResolutionCalendarCache getInstance() {
        return SingletonHelper.instance;
    }
    
    /**
     * If this method returns true, code will store this guid in the meta_data_high_res_calendar table.
     * 1) If the interval is under a minute
     * 2) The guid has not been seen before OR guid exists in cache but current timestamp is not in the same hour as the value in the cache.
     * @param guid guid of the metric group
     * @param interval collection interval
     * @param timestamp timestamp in milliseconds
     * @return true if the high resolution calendar should be stored
     */
    public boolean storeHighResolutionCalendar(String guid, int interval, long timestamp) {
        boolean isHighResolution = false;

        //Store intervals that are less than minute based.
        if (interval > 0 && interval < 60000) {
            Long found = highResolutionCalendarCache.get(guid);
            
            if (null == found) {
                isHighResolution = true;
            } else if (found != timestamp - (timestamp % 3600000L)) { //Compare the timestamp to the start of the hour
                isHighResolution = true;
            }
        }    
        
        return isHighResolution;
    }
 
    
    public void addHighResolutionCalendarToCache(String guid, long timestamp) {
        // The hour start is stored rather than the raw timestamp, so later timestamps in the same
        // hour compare equal.
        highResolutionCalendarCache.put(guid, timestamp - (timestamp  % 3600000L)); //Put the start of the current hour in the cache
    }
    
    public PreparedStatement getPreparedStatement (CqlSession session) {
        // The statement is prepared once per process. The session passed on later calls is
        // ignored.
        if (ps == null) {
            synchronized (HighResolutionCalendarCache.class) { // to protect against concurrent access
                if (ps == null) {
                    ps = CassandraDBSchema.getMetaDataHighResolutionCalendarInsertStatement(session);
                }
            }
        }
        return ps;
    }

    public void clearCacheUnitTestOnly() {
        highResolutionCalendarCache.clear();
    }

}
