package com.cyrenia.storm.storage.cassandra;

import com.cyrenia.storm.storage.BaseStorageManagerFactory;

/**
 * Used to get a storage manager implemented for Cassandra database
 *
 */
public class CassandraStorageManagerFactory extends BaseStorageManagerFactory
{
	
	/**
	 * Wires in each storage singleton, so first use of the factory also initializes those storage
	 * classes.
	 */
	private CassandraStorageManagerFactory()
	{
		m_metricStorage = CassandraMetricStorage.getInstance();
		m_propertiesStorage = CassandraPropertiesStorage.getInstance();
		m_processDataStorage = CassandraProcessDataStorage.getInstance();
		m_containerMetricStorage = CassandraContainerMetricsStorage.getInstance();
	}
		
	/**
	 * Holder idiom: JVM class initialization makes creation lazy and thread-safe without explicit
	 * locking.
	 */
	private static class SingletonHelper{
        private static final CassandraStorageManagerFactory instance = new CassandraStorageManagerFactory();
    }
	/**
	 * Gets an instance of this singleton
	 * @return
	 */
	public static CassandraStorageManagerFactory getInstance() {
		return SingletonHelper.instance;
	}
	

}
