/*
 * Stores a MetricGroup as one row per metric in a Cassandra table chosen by the subclass, then
 * records related metadata. storeGroup fetches a prepared statement for the collection and binds
 * every metric through the three-argument getBoundStatement. For groups without a resource it also
 * adds a synthetic Interval metric and updates the collection-rate and hourly calendar tables.
 * After the metric writes succeed it hands properties to a separate storage and, if allowed,
 * updates metadata with GUID forcing switched on around the call.
 */
package com.cyrenia.storm.storage.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.cyrenia.storm.metrics.Metric;
import com.cyrenia.storm.metrics.MetricGroup;
import com.cyrenia.storm.metrics.Property;
import com.cyrenia.storm.storage.CollectionRateCache;
import com.cyrenia.storm.storage.HighResolutionCalendarCache;

import java.util.ArrayList;
import java.util.List;

public abstract class CassandraMetricGroupStorage extends CassandraStorage {
	/**
	 * Process-wide caches whose answers decide whether a rate or calendar row is written.
	 */
	private volatile CollectionRateCache collectionRateCache = CollectionRateCache.getInstance();
	private volatile HighResolutionCalendarCache highResCalCache = HighResolutionCalendarCache.getInstance();
	
	@Override
	protected int storeGroup(final CassandraDBConnection connection, final MetricGroup group) {
		int storedMetricsCount = 0;
		CqlSession session = connection.getSession();
		String collectionName = getCollectionName(group);
		
		StoreStatus status = new StoreStatus();
		PreparedStatement statement = getPreparedStatement(session, collectionName, status);
		// A null statement ends the store with the code getPreparedStatement left in status.
		if (null == statement) {
			return status.getStatus();
		}
		
		List<BoundStatement> statements = new ArrayList<>();
		for (Metric metric : group.getMetrics()) {
			statements.add(getBoundStatement(statement, group, metric));
			storedMetricsCount += 1;
		}
		
		// Example: three metrics and no resource give four rows and a return of 4; with a resource
		// the result is 3. The rate and calendar updates run before the metric execute, so they do
		// not depend on its outcome.
		if (null == group.getResource()) {
			Metric interval = new Metric("Interval", group.getInterval());
			statements.add(getBoundStatement(statement, group, interval));
			storedMetricsCount += 1;
			updateCollectionRate(session, group);
			updateHighResolutionCalendar(session, group);
		}
		
		// A failed execute reports 0 and skips properties and metadata.
		if (!execute(session, statements, collectionName)) {
			return 0;
		}
		
		storeProperties(connection, group);
		
		if (group.isAllowMetaDataUpdate()) {
			setForceUseOfGuid(group, true);
			updateMetaData(session, group);
			setForceUseOfGuid(group, false);
		}
		
		return storedMetricsCount;
	}
	
	protected void storeProperties(final CassandraDBConnection connection, final MetricGroup group) {
		if (group.getProperties().isEmpty()) {
			return;
		}
		if (group.updateMetaData()) {
			// Properties go into a new group keyed by getGuid(group), with the resource added as a
			// Resource property. Metadata updates are turned off on the copy, and the factory
			// picks the storage that fits it.
			MetricGroup propertiesGroup = new MetricGroup(group.getGroupName(), getGuid(group), group.getTimestamp());
			for (Property property : group.getProperties()) {
				propertiesGroup.addProperty(property.getProperty_Name(), property.getProperty_Value());
			}
			
			String resource = group.getResource();
			if (resource != null) {
				propertiesGroup.addProperty("Resource", resource);
			}
			
			propertiesGroup.setAllowMetaDataUpdate(false);
			CassandraStorageManagerFactory.getInstance().getStorage(propertiesGroup).store(connection, propertiesGroup);
		}
	}
	
	@Override
	protected BoundStatement getBoundStatement(final PreparedStatement statement, final MetricGroup mg) {
		// Metrics are bound one at a time through the overload that takes a Metric
		throw new RuntimeException(CassandraMetricGroupStorage.class.getName() + " does not support this calling signature.");
	}
	
	protected BoundStatement getBoundStatement(final PreparedStatement statement, final MetricGroup mg, final Metric metric) {
		String resource = mg.getResource();
		// r is a clustering column in the metric tables, so a null resource becomes the empty
		// string; the markers must match the subclass's UPDATE text.
		if (null == resource) {
			resource = "";
		}
		return statement.bind()
				.setString("guid", getGuid(mg))
				.setString("group", mg.getGroupName())
				.setString("metric", metric.getMetricName())
				.setString("resource", resource)
				.setInstant("time", mg.getTimestamp().toInstant())
				.setDouble("value", metric.getValue())
				.setInt("count", 1);
	}
	
	private void updateCollectionRate(final CqlSession session, final MetricGroup group) {
		// The && short-circuits, so execute runs only when storeRate returns true; getGuid is read
		// here while forcing is on.
		setForceUseOfGuid(group, true);
		//CollectionRate update
		if (collectionRateCache.storeRate(getGuid(group), group.getGroupName(), group.getExpectedInterval()) &&
				execute(session, CassandraDBSchema.bindMetaDataCollectionRatesUpdateStatement(collectionRateCache.getPreparedStatement(session), group), "meta_data_collection_rates")) {
			collectionRateCache.addIntervalToCache(getGuid(group), group.getGroupName(), group.getExpectedInterval()); //Add to cache ONLY IF update successful
		}
		setForceUseOfGuid(group, false);
	}
	
	private void updateHighResolutionCalendar(final CqlSession session, final MetricGroup group) {
		setForceUseOfGuid(group, true);
		// This path passes group.getGuid() directly to the cache, and as with rates, only a
		// successful insert is recorded in the cache.
		if (highResCalCache.storeHighResolutionCalendar(group.getGuid(), group.getExpectedInterval(), group.getTimestamp().getTime()) &&
				execute(session, CassandraDBSchema.bindMetaDataHighResolutionCalendarInsertStatement(highResCalCache.getPreparedStatement(session), group), "meta_data_high_res_calendar")) {
			highResCalCache.addHighResolutionCalendarToCache(group.getGuid(), group.getTimestamp().getTime());
		}
		setForceUseOfGuid(group, false);
	}
	
	// Does nothing by default; subclasses override it to switch the group's GUID handling
	protected void setForceUseOfGuid(final MetricGroup group, final boolean value) {
	}
}
