package com.cyrenia.storm.storage;

import com.cyrenia.storm.metrics.MetricGroup;

/**
 * The <code>StorageManagerFactory</code> interface is a storage manager
 * factory.
 * 
 */
public interface StorageManagerFactory {

	/**
	 * Return the appropriate storage instance.
	 * 
	 * @param mg
	 *            metric group from which storage instance is determined
	 * @return Storage
	 */
	public Storage getStorage(MetricGroup mg);

}
