/*
 * Writes container metrics to Cassandra through a singleton that plugs into
 * CassandraMetricGroupStorage. It names one table per storage interval and day of year, supplies
 * the UPDATE text whose key columns match the container_metrics schema, and binds each metric into
 * that UPDATE, filling the container ID as well. It passes GUID forcing on to the group, where the
 * base class does nothing.
 */
package com.cyrenia.storm.storage.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.cyrenia.storm.metrics.Metric;
import com.cyrenia.storm.metrics.MetricGroup;
import com.cyrenia.storm.storage.StorageDate;

import java.util.HashMap;
import java.util.Map;

public class CassandraContainerMetricsStorage extends CassandraMetricGroupStorage {
	/**
	 * Prepared statements keyed by string, handed to the base class through getCache.
	 */
	private volatile Map<String, PreparedStatement> updateStatementCache = new HashMap<>();
	
	private CassandraContainerMetricsStorage() { }
	
	private static class SingletonHelper {
		private static final CassandraContainerMetricsStorage instance = new CassandraContainerMetricsStorage();
	}
	
	public static CassandraContainerMetricsStorage getInstance() {
		return SingletonHelper.instance;
	}
	
	@Override
	protected Map<String, PreparedStatement> getCache() {
		return updateStatementCache;
	}
	
	@Override
	protected String getUpdateStatement(final String collectionName) {
		// Every primary-key column of the container table (guid, g, m, time, cid, r) is named in
		// the WHERE clause, because a Cassandra UPDATE upserts on the full key. The marker names
		// must match those bound in getBoundStatement.
		return "UPDATE " + collectionName + 
				" SET " + "v" + " =  :value, " + "count" + " =  :count" +
				" WHERE " + "guid" + " = :guid" +
				" AND " + "g" + " = :group" +
				" AND " + "m" + " = :metric" +
				" AND " + "time" + " = :time" +
				" AND " + "cid" + " = :cid" +
				" AND " + "r" + " = :resource";
	}
	
	@Override
	protected void createCollection(final CqlSession session, final String collectionName) {
		CassandraDBSchema.createContainerMetrics(session, collectionName);
	}
	
	@Override
	public String getCollectionName(final MetricGroup mg) {
		return "container_metrics_" + getStorageInterval(mg.getExpectedInterval()) + "_" + StorageDate.dayOfYear(mg.getTimestamp());
	}
	
	@Override
	protected BoundStatement getBoundStatement(final PreparedStatement statement, final MetricGroup mg, final Metric metric) {
		String resource = mg.getResource();
		// r is a clustering column, so a null resource is stored as the empty string.
		if (null == resource) {
			resource = "";
		}
		
		String cid = mg.getContainerID();
		// The synthetic Interval metric is stored with an empty cid, so it lands on one row per
		// time and resource whichever container the group came from.
		if ("Interval".equals(metric.getMetricName())) {
			cid = "";
		}
		
		return statement.bind()
				.setString("guid", mg.getGuid())
				.setString("group", mg.getGroupName())
				.setString("metric", metric.getMetricName())
				.setInstant("time", mg.getTimestamp().toInstant())
				.setString("cid", cid)
				.setString("resource", resource)
				.setDouble("value", metric.getValue())
				.setInt("count", 1);
	}
	
	@Override
	protected void setForceUseOfGuid(final MetricGroup group, final boolean value) {
		group.setForceUseOfGuid(value);
	}
}
