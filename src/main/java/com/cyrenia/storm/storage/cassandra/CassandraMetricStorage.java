/*
 * Supplies the parts a Cassandra-backed store needs for per-group metric rows: a per-instance
 * cache of prepared statements, the CQL UPDATE text for a named table, the call that creates that
 * table, and a table name that depends on the storage interval and the day of year. Only one
 * instance exists, and it is created on the first getInstance call when the JVM initialises
 * SingletonHelper.
 */
package com.cyrenia.storm.storage.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.cyrenia.storm.metrics.MetricGroup;
import com.cyrenia.storm.storage.StorageDate;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores Metric Group data
 */
public class CassandraMetricStorage extends CassandraMetricGroupStorage 
{	
	/**
	 * Maps a table name to its prepared UPDATE; getCache returns this same map, so every lookup
	 * through it shares one cache for each table.
	 */
	private  volatile Map<String, PreparedStatement> updateStatementCache = new HashMap<String, PreparedStatement>();
		
	private CassandraMetricStorage()
	{
		
	}
    
	private static class SingletonHelper{
        private static final CassandraMetricStorage instance = new CassandraMetricStorage();
    }
	/**
	 * Gets an instance of this singleton
	 * @return
	 */
	public static CassandraMetricStorage getInstance() {
		return SingletonHelper.instance;
	}
	
	@Override
	protected Map<String, PreparedStatement> getCache()
	{
		return updateStatementCache;
	}
	
	@Override
	protected String getUpdateStatement(final String collectionName) {
		final StringBuilder sb = new StringBuilder();
		// The named placeholders value, count, guid, group, metric, time and resource are the
		// names a bound statement for this text must set.
		sb.append("UPDATE ").append(collectionName).append(" SET ").append("v").append(" =  :value, ")
		.append("count").append(" =  :count").append(" WHERE ").append("guid")
			.append(" = :guid AND ").append("g").append(" = :group AND ").append("m")
			.append(" = :metric AND ").append("time").append(" = :time AND ")
			.append("r").append(" = :resource");

		return sb.toString();
	}
	
	@Override
	protected void createCollection(final CqlSession session, final String collectionName) {
		CassandraDBSchema.createResourceMetrics(session, collectionName);
	}
	
	@Override
	public String getCollectionName(final MetricGroup mg) {
		// For example, if getStorageInterval returns 60 and dayOfYear returns 123, the name is
		// resource_metrics_60_123, so each interval and day gets its own table.
		final StringBuilder sb = new StringBuilder("resource_metrics_").append(getStorageInterval(mg.getExpectedInterval())).append("_").append(StorageDate.dayOfYear(mg.getTimestamp()));
		return sb.toString();
	}

}
