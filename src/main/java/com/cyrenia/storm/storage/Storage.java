package com.cyrenia.storm.storage;

import com.cyrenia.storm.metrics.MetricGroup;

/**
 * The <code>Storage</code> interface is a storage system.
 * 
 */
public interface Storage {

	/**
	 * Stores the metric group in the underlying storage system.
	 * 
	 * @param connection
	 *            The database client.
	 * @param metricGroup
	 *            The metric group to store in the database.
	 * @return A status value of the store process.
	 */
	public int store(DatabaseConnection connection, MetricGroup metricGroup);

	/**
	 * Gets the collection name for where metric group data is stored in the
	 * underlying database.
	 * 
	 * @param metricGroup
	 *            The metric group used to determine a collection name specific
	 *            to it.
	 * @return The collection name in the database where metric group data
	 *         should be stored.
	 */
	public String getCollectionName(MetricGroup metricGroup);
}
