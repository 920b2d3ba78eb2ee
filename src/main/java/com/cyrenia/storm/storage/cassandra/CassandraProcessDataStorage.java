/*
 * Writes process detail groups to Cassandra, one table per day of year, by filling in the hooks
 * that CassandraStorage.storeGroup calls. getCollectionName picks the table, getCache and
 * getUpdateStatement give the cached prepared UPDATE, getBoundStatement fills it from the group,
 * and createCollection builds a missing table. After a row is written, storeGroup may call
 * updateMetaData, which records the group and the names of its metrics and properties in the meta
 * data tables. A single instance is created when getInstance is first called.
 */
package com.cyrenia.storm.storage.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.cyrenia.storm.metrics.Metric;
import com.cyrenia.storm.metrics.MetricGroup;
import com.cyrenia.storm.metrics.Property;
import com.cyrenia.storm.storage.StorageDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores Process Detail Group data
 */
public class CassandraProcessDataStorage extends CassandraStorage 
{
	/**
	 * Maps a table name to its prepared UPDATE; CassandraStorage puts null under a name once that
	 * table is found dropped, and getPreparedStatement then returns null with status 1 instead of
	 * preparing the statement again.
	 */
	private  volatile Map<String, PreparedStatement> processDataStatementCache = new HashMap<String, PreparedStatement>();
	
	private CassandraProcessDataStorage() {
		
	}
    
	private static class SingletonHelper{
        private static final CassandraProcessDataStorage instance = new CassandraProcessDataStorage();
    }
	/**
	 * Gets an instance of this singleton
	 * @return
	 */
	public static CassandraProcessDataStorage getInstance() {
		return SingletonHelper.instance;
	}
	
	@Override
	public String getCollectionName(final MetricGroup mg)
	{
		// For example, a timestamp whose dayOfYear is 45 writes to process_data_45.
		final StringBuilder sb = new StringBuilder("process_data_").append(StorageDate.dayOfYear(mg.getTimestamp()));
		return sb.toString();
	}

	@Override
	protected Map<String, PreparedStatement> getCache() {
		return processDataStatementCache;
	}
	
	@Override
	protected String getUpdateStatement(final String collectionName) {	
		final StringBuilder sb = new StringBuilder();
		
		// The placeholder names values, strings, guid, pid, btime and time must match the names
		// set in getBoundStatement, or binding fails.
		sb.append("UPDATE ").append(collectionName).append(" SET ").append("v").append(" =  :values, ")
		.append("s").append(" =  :strings").append(" WHERE ").append("guid")
			.append(" = :guid AND ").append("PID").append(" = :pid AND ").append("Start_Time")
			.append(" = :btime AND ").append("time").append(" = :time");

		return sb.toString();	 
	}
	
	@Override
	protected BoundStatement getBoundStatement(final PreparedStatement statement, final MetricGroup mg) {
		// Throws NumberFormatException if PID is missing or not an integer, so execute is never
		// reached and no row is written.
		final int pid = Integer.parseInt(mg.getPropertyValue("PID"));
		Date beginTime = StorageDate.convertStringToDate(mg.getPropertyValue("Start_Time"));
		if (null == beginTime) {
			// When convertStringToDate gives null, the epoch is bound instead, so btime always has
			// a value.
			beginTime = new Date(0);
		}
		final Map<String,Double> values = new HashMap<String,Double>();
		final Map<String,String> strings = new HashMap<String,String>();
		for (final Metric metric : mg.getMetrics()) {
			values.put(metric.getMetricName(), metric.getValue());
		}
		final List<String> skipProperties = new ArrayList<String>();
		skipProperties.add("PID");
		skipProperties.add("Start_Time");
		// Properties are added after metrics, so a property with a metric's name replaces that
		// metric's value. Numeric text goes to values, so threads="12" becomes 12.0 and "NaN" also
		// parses. Any other text goes to strings, so user="root" is kept as text.
		for (final Property property : mg.getProperties()) {
			if (skipProperties.contains(property.getProperty_Name()))
				continue; // Skip PID and Start Time properties
			try {
				values.put(property.getProperty_Name(),Double.parseDouble(property.getProperty_Value()));
			} catch (final NumberFormatException ex) {
				strings.put(property.getProperty_Name(), property.getProperty_Value());
			}
		}
		return statement.bind().setString("guid",getGuid(mg))
								.setInt("pid",pid)
								.setInstant("btime", beginTime.toInstant())
								.setInstant("time", mg.getTimestamp().toInstant()).setMap("strings", strings, String.class, String.class)
								.setMap("values", values, String.class, Double.class);
	}
	
	@Override
	protected void createCollection(final CqlSession session, final String collectionName) {
		CassandraDBSchema.createProcessData(session, collectionName);
	}
	
	@Override
	protected void updateMetaData(final CqlSession session, final MetricGroup mg) {
		// Nothing is written to the meta data tables unless the group asks for it; when it does,
		// the group info is written before the list of metric names.
		if (mg.updateMetaData()) {
			updateMetaInformation(session, mg);
			updateMetaMetricInformation(session, mg);
		}
	}

	@Override
	protected void updateMetaMetricInformation(final CqlSession session, final MetricGroup mg) {
		final BoundStatement bound = bindMetaDataMetricsUpdateStatement(getMetaDataMetricsPreparedStatement(session), mg);
		execute(session, bound, "meta_data_metrics");
	}
	
	/**
	 * Builds its own binding, in which metric names and property names alike map to true under the
	 * group's guid and name. Text properties kept in strings are therefore listed as well.
	 */
	private BoundStatement bindMetaDataMetricsUpdateStatement(final PreparedStatement statement, final MetricGroup mg) {
		final Map<String,Boolean> metrics = new HashMap<String,Boolean>();
		for (final Metric m : mg.getMetrics()) {
			metrics.put(m.getMetricName(), true);
		}
		for (final Property p : mg.getProperties()) {
			metrics.put(p.getProperty_Name(), true);
		}
		return  statement.bind().setString("guid",getGuid(mg)).setString("group",mg.getGroupName())
	      .setMap("metrics", metrics, String.class, Boolean.class);
	}
}
