/*
 * Writes resource and system property groups to Cassandra as text maps of name to value, one table
 * per day of year, through the hooks that CassandraStorage.storeGroup calls. Each row's time is
 * the start of the hour, so repeated stores within one hour update the same row. After a write,
 * updateMetaData uses the group name to choose which meta data to record. System_Properties
 * records host groups plus system and virtualization types, Container_Properties records nothing,
 * and any other group records group and resource metric meta data. The single instance is made on
 * the first getInstance call.
 */
package com.cyrenia.storm.storage.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.cyrenia.storm.metrics.MetricGroup;
import com.cyrenia.storm.metrics.Property;
import com.cyrenia.storm.storage.StorageDate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores Resource and System group data for a day
 */
public class CassandraPropertiesStorage extends CassandraStorage 
{	
	/**
	 * Maps a table name to its prepared UPDATE; a null value under a name that is present marks a
	 * dropped table, which getPreparedStatement reports with status 1.
	 */
	private  volatile Map<String, PreparedStatement> propertiesUpdateStatementCache = new HashMap<String, PreparedStatement>();

	private CassandraPropertiesStorage()
	{
		
	}
    
	private static final Logger LOG = LoggerFactory.getLogger(CassandraPropertiesStorage.class);
	private static class SingletonHelper{
        private static final CassandraPropertiesStorage instance = new CassandraPropertiesStorage();
    }
	/**
	 * Gets an instance of this singleton
	 * @return
	 */
	public static CassandraPropertiesStorage getInstance() {
		return SingletonHelper.instance;
	}
	
	@Override
	public String getCollectionName(final MetricGroup mg)
	{
		// For example, dayOfYear 300 gives properties_data_300.
		final StringBuilder sb = new StringBuilder("properties_data_").append(StorageDate.dayOfYear(mg.getTimestamp()));
		return sb.toString();
	}
			
	@Override
	protected Map<String, PreparedStatement> getCache() {
		return propertiesUpdateStatementCache;
	}
	
	@Override
	protected String getUpdateStatement(final String collectionName) {
		final StringBuilder sb = new StringBuilder();
		// guid, g, r and time all appear in the WHERE clause, so together they name the row; a
		// later update with the same four values replaces the whole props map.
		sb.append("UPDATE ").append(collectionName).append(" SET ").append("props")
			.append(" =  :props").append(" WHERE ").append("guid").append(" = :guid AND ")
			.append("g").append(" = :group AND ").append("r").append(" = :resource AND ")
			.append("time").append(" = :time");
		
		return sb.toString();	 
	}
	
	@Override
	protected BoundStatement getBoundStatement(final PreparedStatement statement, final MetricGroup mg) {
		String resource = mg.getResource();	
		// r is a key column in the UPDATE's WHERE clause, where null cannot be bound, so a group
		// without a resource uses the empty string.
		if (null == resource) 
			resource = ""; // Store empty string instead of null for resource
		final Map<String,String> properties = new HashMap<String,String>();
		for (final Property property : mg.getProperties()) {
			// When a property name appears twice, the value of its last occurrence is kept.
			properties.put(property.getProperty_Name(), property.getProperty_Value());
		}
		// Only need to store the properties once an hour
		return statement.bind().setString("guid",getGuid(mg)).setString("group",mg.getGroupName())
		      .setString("resource", resource).setInstant("time", StorageDate.getStartTimeOfHour(mg.getTimestamp()).toInstant())
		      .setMap("props", properties, String.class, String.class);
	}
	
	@Override
	protected void createCollection(final CqlSession session, final String collectionName) {
		CassandraDBSchema.createPropertiesTable(session, collectionName);
	}
	
	@Override
	protected void updateMetaData(final CqlSession session, final MetricGroup group) {
		if (group.updateMetaData()) {
			// The group names are compared exactly, case included, so only System_Properties
			// writes host group and type meta data.
			if ("System_Properties".equals(group.getGroupName()))	{
				updateMetaInformationSystemProperties(session, group);
			}
			else if ("Container_Properties".equals(group.getGroupName())) {
				updateMetaInformationContainerProperties(session, group);
			}
			else {
				// Other groups always use the resource variant of the metric meta data, even when
				// getResource is null, whereas the CassandraStorage default picks the variant by
				// whether the resource is null.
				updateMetaInformation(session, group);
				updateMetaMetricResourcesInformation(session, group);
			}
		}
	}
	
	protected void updateMetaInformationContainerProperties(final CqlSession session, final MetricGroup mg) {
		
	}
	protected void updateMetaInformationSystemProperties(final CqlSession session, final MetricGroup mg) {
		final Set<String> groups = new HashSet<String>(); 
		groups.add(mg.getGroupName());
		// Adds this group name to the host's group set, keyed by guid and the node_name property.
		// It is written before the type checks, so it happens even when both values below are
		// empty.
		BoundStatement bound = CassandraDBSchema.bindMetaDataUpdateHostGroupsStatement(getMetaDataUpdateHostGroupsPreparedStatement(session), getGuid(mg),mg.getPropertyValue("node_name"),groups);
		execute(session, bound, "meta_data");
		
		final String systemName = mg.getPropertyValue("System_Name");
		
		// An empty System_Name skips the type write and only logs a warning; the row itself has
		// already been stored.
		if (!systemName.isEmpty()) {
			final Set<String> types = new HashSet<String>(); 
			types.add(systemName);
			bound = CassandraDBSchema.bindMetaDataUpdateTypesStatement(getMetaDataUpdateSystemTypePreparedStatement(session), getGuid(mg),types);
			execute(session, bound, "meta_data");
		}
		else {
			LOG.warn("System_Name value was empty, meta data system type was not populated for " + mg.getGuid());
		}
		
		final String virtualizationTypeValue = mg.getPropertyValue("Virtualization");
		if (!virtualizationTypeValue.isEmpty()) {
			final Set<String> virttypes = new HashSet<String>(); 
			virttypes.add(virtualizationTypeValue);
			// As with System_Name, the virtualization type is added as a one-element set and
			// written to meta_data only when it is not empty.
			bound = CassandraDBSchema.bindMetaDataUpdateVirtualTypeStatement(getMetaDataUpdateVirtualTypePreparedStatement(session), mg.getGuid(), virttypes);
			execute(session, bound, "meta_data");
		}
		
		else {
			LOG.warn("Virtualization value was empty, meta data virtualization type was not populated for " + mg.getGuid());
		}
	}
}
