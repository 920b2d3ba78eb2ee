package com.cyrenia.storm.storage;

import com.cyrenia.storm.metrics.MetricGroup;

/**
 * Base Manager Factory class.
 */
public class BaseStorageManagerFactory  implements StorageManagerFactory {

    protected Storage m_metricStorage = null;
    protected Storage m_processDataStorage = null;
    protected Storage m_propertiesStorage = null;
    protected Storage m_containerMetricStorage = null;

    /**
     * Return the appropriate storage instance.
     *
     * @param mg
     *            metric group from which storage instance is determined
     * @return Storage
     */
    @Override
    public Storage getStorage(MetricGroup mg) {

        String groupName = mg.getGroupName();
        // A null or empty group name means no storage, and the caller stores nothing.
        if (null == groupName || (groupName.length() == 0)) {
            return null;
        }

        // This runs before any of the property checks below, which all read the group's properties
        // after it.
        mg.preProcessProperties();

        if (groupName.equals(StorageConstants.MESSAGE_KEY_PROCESS_DATA)) {
            // Process data that has no properties is routed to metric storage.
            if (mg.getProperties().isEmpty()) {
                return m_metricStorage;
            }
            return m_processDataStorage;
        }

        // Groups with a container ID are stored only when they have no resource, with metrics
        // checked before properties. Every other container case returns null.
        if (mg.getContainerID() != null) {
            if (null == mg.getResource()) {
                if (!mg.getMetrics().isEmpty()) {
                    return m_containerMetricStorage;
                }
                if (!mg.getProperties().isEmpty()) {
                    return m_propertiesStorage;
                }
            }

            return null; //We currently do not process metrics with a resource and container
        }

        if (!mg.getMetrics().isEmpty()) {
            return m_metricStorage;
        }

        if (!mg.getProperties().isEmpty()) {
            return m_propertiesStorage;
        }

        // Groups with neither metrics nor properties still go to metric storage.
        return m_metricStorage;
    }
}
