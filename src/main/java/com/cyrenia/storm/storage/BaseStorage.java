package com.cyrenia.storm.storage;

import com.cyrenia.storm.metrics.MetricGroup;

/**
 * Base storage class.
 */
public abstract class BaseStorage implements Storage {

    /**
     * Gets the guid.  If not forced to return guid, return containerID first if available.
     * @param group MetricGroup
     * @return guid
     */
    public static String getGuid(MetricGroup group) {
        // A container ID takes precedence over the guid unless the group forces the guid. Without
        // a container ID, the guid is returned either way.
        if (!group.getForceUseOfGuid()) {
            String containerID = group.getContainerID();
            if (containerID != null) {
                return containerID;
            }
        }

        return group.getGuid();
    }

    /**
     * Stores intervals under a minute as 1000 ms.
     * @param interval interval of the metric
     * @return integer value to be used for storing the interval
     */
    protected int getStorageInterval(int interval){
        // Every sub-minute interval collapses to 1000, so 15000 is stored as 1000 while 60000
        // stays 60000.
        return interval < 60000 ? 1000 : interval;
    }

}
