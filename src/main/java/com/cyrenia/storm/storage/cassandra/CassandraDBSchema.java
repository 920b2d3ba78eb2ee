package com.cyrenia.storm.storage.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.cyrenia.storm.metrics.Metric;
import com.cyrenia.storm.metrics.MetricGroup;
import com.cyrenia.storm.storage.BaseStorage;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that run CQL against a CqlSession. They hold DDL for the keyspace, the shared
 * meta_data tables and the per-collection metric, process and property tables. They also hold
 * pairs of methods: one prepares an UPDATE or INSERT, the other binds a MetricGroup or plain
 * values to its named markers, and each bind method must use exactly the marker names of its
 * prepare method. Most metadata updates add to set or map columns with +, so repeated writes for a
 * guid accumulate groups, types or metrics instead of replacing them.
 */
public class CassandraDBSchema {
	 private static final Logger LOG = LoggerFactory.getLogger(CassandraDBSchema.class);
	
	public static void dropKeySpace(final CqlSession session, final String keySpaceName) {
		String command = "DROP KEYSPACE IF EXISTS " + keySpaceName;
		// The drop runs with a 60000 ms per-statement timeout in place of the driver's configured
		// request timeout.
		final SimpleStatement statement = SimpleStatement.newInstance(command).setTimeout(Duration.ofMillis(60000));
		session.execute(statement);
		LOG.info("KEYSPACE '" + keySpaceName + "' has been deleted.");
	}
	
	public static void createKeySpace(final CqlSession session, final String keySpaceName, final int replicationFactor) {
		// IF NOT EXISTS leaves an existing keyspace and its replication settings unchanged;
		// SimpleStrategy places replicas without regard to data centers.
		String command = "CREATE KEYSPACE IF NOT EXISTS " + keySpaceName + " WITH replication = {" + "'class': 'SimpleStrategy', 'replication_factor' : " + replicationFactor + "}";
		session.execute(command);
		LOG.info("KEYSPACE '" + keySpaceName + "' has been created.");
	}
	
	public static boolean tableHasColumn(final CqlSession session, final String keySpaceName, final String tableName, final String columnName) {
		boolean hasColumn = false;
		try {
			// Each Optional.get throws when the keyspace or table is absent; the catch logs that
			// and the method reports false, the same as for a missing column.
			hasColumn = session.getMetadata().getKeyspace(keySpaceName).get().getTable(tableName).get().getColumn(columnName).isPresent();
		} catch (Exception e) {
			LOG.error(e.toString());
		}
		return hasColumn;
	}
	
	public static void addColumnToTable(final CqlSession session, final String tableName, final String columnName, final String columnType) {
		// ALTER TABLE ADD fails if the column already exists, so callers check with tableHasColumn
		// first, as alterMetaData does.
		final String command = "ALTER TABLE " + tableName + " ADD " + columnName + " " + columnType;
		session.execute(command);
		LOG.info(tableName + " has been altered: Added column " + columnName + " with type " + columnType + ".");
	}
	
	public static void createMetaData(final CqlSession session) {
		// guid alone is the primary key, so each system has one row; g, virtual_type and
		// system_type are sets so the update statements below can add elements.
		final String command = "CREATE TABLE IF NOT EXISTS " + "meta_data" + " ("
				+ "guid" + " text,"
				+ "host" + " text,"
				+ "g" + " set<text>,"
				+ "virtual_host_id" + " text,"
				+ "virtual_type" + " set<text>,"
				+ "system_type" + " set<text>,"
				+ "PRIMARY KEY (" + "guid" + ")"
				+ ");";
		session.execute(command);
		LOG.info("meta_data" + " has been created.");
	}
	
	// Adds the system_type column to meta_data if it is missing
	public static void alterMetaData(final CqlSession session, final String keySpaceName) {
		if (!tableHasColumn(session, keySpaceName, "meta_data", "system_type")) {
			CassandraDBSchema.addColumnToTable(session, "meta_data", "system_type", "set<text>");
		}
	}
	
	public static void createMetaDataMetrics(final CqlSession session) {
		// The partition key is the pair guid and g; m maps each metric name to a flag that the two
		// metric binders set to false or true.
		final String command = "CREATE TABLE IF NOT EXISTS " + "meta_data_metrics" + " ("
				+ "guid" + " text,"
				+ "g" + " text,"
				+ "m" + " map<text, boolean>,"
				+ "r" + " set<text>,"
				+ "PRIMARY KEY ((" + "guid" + ", " + "g" + "))"
				+ ");";
		session.execute(command);
		LOG.info("meta_data_metrics" + " has been created.");
	}
	
	public static void createMetaDataCollectionRates(final CqlSession session) {
		// guid is the partition key with time and g clustering, so one row records the interval
		// for each group at each time.
		final String command = "CREATE TABLE IF NOT EXISTS " + "meta_data_collection_rates" + " ("
				+ "guid" + " text,"
				+ "time" + " timestamp,"
				+ "g" + " text,"
				+ "interval" + " int,"
				+ "PRIMARY KEY (" + "guid" + ", " + "time" + ", " + "g" + ")"
				+ ");";
		session.execute(command);
		LOG.info("meta_data_collection_rates" + " has been created");
	}
	
	public static void createMetaDataHighResolutionCalendar(final CqlSession session) {
		// One row per guid and time; the binder truncates time to the hour, so each hour appears
		// once.
		final String command ="CREATE TABLE IF NOT EXISTS " + "meta_data_high_res_calendar" + " ("
				+ "guid" + " text,"
				+ "time" + " timestamp,"
				+ "PRIMARY KEY (" + "guid" + ", " + "time" + ")"
				+ ");";
		session.execute(command);
		LOG.info("meta_data_high_res_calendar" + " has been created.");
	}
	
	public static void createResourceMetrics(final CqlSession session, final String name) {
		// Partition key (guid, g, m) keeps each metric series together, with rows ordered by time
		// and then by resource r.
		final String command = "CREATE TABLE IF NOT EXISTS " + name + " ("
				+ "guid" + " text,"
				+ "g" + " text,"
				+ "m" + " text,"
				+ "time" + " timestamp,"
				+ "r" + " text,"
				+ "v" + " double,"
				+ "count" + " int,"
				+ "PRIMARY KEY ((" + "guid" + ", " + "g" + ", " + "m" + "), " + "time" + ", " + "r" + ")"
				+ ")";
		session.execute(command);
		LOG.info(name + " has been created.");
	}
	
	public static void createContainerMetrics(final CqlSession session, final String name) {
		// Same layout as the resource table, with cid as a clustering column between time and r;
		// the UPDATE in CassandraContainerMetricsStorage names all six key columns.
		final String command = "CREATE TABLE IF NOT EXISTS " + name + " ("
				+ "guid" + " text,"
				+ "g" + " text,"
				+ "m" + " text,"
				+ "time" + " timestamp,"
				+ "cid" + " text,"
				+ "r" + " text,"
				+ "v" + " double,"
				+ "count" + " int,"
				+ "PRIMARY KEY ((" + "guid" + ", " + "g" + ", " + "m" + "), " + "time" + ", " + "cid" + ", " + "r" + ")"
				+ ")";
		session.execute(command);
		LOG.info(name + " has been created.");
	}
	
	public static void createProcessData(final CqlSession session, final String name) {
		// s and v hold per-process text and numeric values keyed by name; rows cluster by time,
		// PID and Start_Time under each guid.
		final String command = "CREATE TABLE IF NOT EXISTS " + name + " ("
				+ "guid" + " text,"
				+ "time" + " timestamp,"
				+ "PID" + " int,"
				+ "Start_Time" + " timestamp,"
				+ "s map<text, text>,"
				+ "v map<text, double>,"
				+ "PRIMARY KEY (" + "guid" + ", " + "time" + ", " + "PID" + ", " + "Start_Time" + ")"
				+ ")";
		session.execute(command);
		LOG.info(name + " has been created.");
	}
	
	public static void createPropertiesTable(final CqlSession session, final String name) {
		// Partition key (guid, g, r) with time clustering, so the properties for one group and
		// resource form a history over time.
		final String command = "CREATE TABLE IF NOT EXISTS " + name + " ("
				+ "guid" + " text,"
				+ "g" + " text,"
				+ "r" + " text,"
				+ "time" + " timestamp,"
				+ "props map<text, text>,"
				+ "PRIMARY KEY ((" + "guid" + ", " + "g" + ", " + "r" + "), " + "time" + ")"
				+ ")";
		session.execute(command);
		LOG.info(name + " has been created.");
	}
	
	public static PreparedStatement getMetaDataUpdateHostGroupsStatement(final CqlSession session) {
		// host is overwritten while groups are added to the existing g set.
		final String statement = "UPDATE " + "meta_data" + " SET " + "host" + " = :host, "
				+ "g" + " = " + "g" + " + :groups" + " WHERE " + "guid" + " = :guid";
		
		return session.prepare(statement);
	}
	
	public static BoundStatement bindMetaDataUpdateHostGroupsStatement(final PreparedStatement statement, final String guid, final String host,
			final Set<String> groups) {
		return statement
				.bind()
				.setString("guid", guid)
				.setString("host", host)
				.setSet("groups", groups, String.class);
	}
	
	public static PreparedStatement getMetaDataUpdateTypesStatement(final CqlSession session) {
		// Adds the given types to system_type, the column alterMetaData makes sure exists.
		final String statement = "UPDATE " + "meta_data" + " SET " + "system_type" + " = "
				+ "system_type" + " + :system_type" + " WHERE " + "guid" + " = :guid";
		
		return session.prepare(statement);
	}
	
	public static BoundStatement bindMetaDataUpdateTypesStatement(final PreparedStatement statement, final String guid, final Set<String> types) {
		return statement
				.bind()
				.setString("guid", guid)
				.setSet("system_type", types, String.class);
	}
	
	public static PreparedStatement getMetaDataUpdateGroupsStatement(final CqlSession session) {
		final String statement = "UPDATE " + "meta_data" + " SET " + "g" + " = "
				+ "g" + " + :groups" + " WHERE " + "guid" + " = :guid";
		
		return session.prepare(statement);
	}
	
	public static BoundStatement bindMetaDataUpdateGroupsStatement(final PreparedStatement statement, final MetricGroup mg) {
		// Wraps the single group name in a set, since the + on g needs a set value; the guid comes
		// from BaseStorage.getGuid rather than the group's raw guid.
		final Set<String> groups = new HashSet<String>();
		groups.add(mg.getGroupName());
		return statement
				.bind()
				.setString("guid", BaseStorage.getGuid(mg))
				.setSet("groups", groups, String.class);
	}
	
	public static PreparedStatement getMetaDataUpdateVirtualTypeStatement(final CqlSession session) {
		// Adds virtual types to virtual_type; the marker is virttypes, which the binder matches.
		final String statement = "UPDATE " + "meta_data" + " SET " + "virtual_type" + " = "
				+ "virtual_type" + " + :virttypes" + " WHERE " + "guid" + " = :guid";
		
		return session.prepare(statement);
	}
	
	public static BoundStatement bindMetaDataUpdateVirtualTypeStatement(final PreparedStatement statement, final String guid, final Set<String> virttypes) {
		return statement
				.bind()
				.setString("guid", guid)
				.setSet("virttypes", virttypes, String.class);
	}
	
	public static PreparedStatement getMetaDataMetricsUpdateStatement(final CqlSession session) {
		final String statement = "UPDATE " + "meta_data_metrics" + " SET " + "m" + " = "
				+ "m" + " + :metrics WHERE " + "guid" + " = :guid AND " + "g" + " = :group";
		
		return session.prepare(statement);
	}
	
	public static BoundStatement bindMetaDataMetricsUpdateStatement(final PreparedStatement statement, final MetricGroup mg) {
		// Flags every metric of the group, plus the synthetic Interval metric, as false. Map
		// addition overwrites existing keys, so a metric earlier flagged true becomes false.
		// Example: metrics cpu and mem give {cpu=false, mem=false, Interval=false}.
		final Map<String, Boolean> metrics = new HashMap<String, Boolean>();
		
		for (Metric metric : mg.getMetrics()) {
			metrics.put(metric.getMetricName(), Boolean.FALSE);
		}
		
		metrics.put("Interval", Boolean.FALSE);
		
		return statement
				.bind()
				.setString("guid", BaseStorage.getGuid(mg))
				.setString("group", mg.getGroupName())
				.setMap("metrics", metrics, String.class, Boolean.class);
	}
	
	public static PreparedStatement getMetaDataMetricsWithResourcesUpdateStatement(final CqlSession session) {
		final String statement = "UPDATE " + "meta_data_metrics" +
				" SET " + "m" + " = "
				+ "m" + " + :metrics, " + "r" + " = "
				+ "r" + " + :resources WHERE " + "guid" + " = :guid AND " + "g" + " = :group";
		
		return session.prepare(statement);
	}
	
	public static BoundStatement bindMetaDataMetricsWithResourcesUpdateStatement(final PreparedStatement statement, final MetricGroup mg) {
		// Flags metrics true and adds the group's resource to r; unlike the plain variant, no
		// Interval entry is added.
		final Map<String, Boolean> metrics = new HashMap<String, Boolean>();
		for (Metric metric : mg.getMetrics()) {
			metrics.put(metric.getMetricName(), Boolean.TRUE);
		}
		
		final Set<String> resources = new HashSet<String>();
		resources.add(mg.getResource());
		
		return statement
				.bind()
				.setString("guid", BaseStorage.getGuid(mg))
				.setString("group", mg.getGroupName())
				.setMap("metrics", metrics, String.class, Boolean.class)
				.setSet("resources", resources, String.class);
	}
	
	public static PreparedStatement getMetaDataCollectionRatesUpdateStatement(final CqlSession session) {
		// Overwrites the interval for one guid, time and group, all taken from the bound group.
		final String statement = "UPDATE " + "meta_data_collection_rates" + " SET "
				+ "interval" + " = :interval WHERE " + "guid" + " = :guid AND " + "time" + " = :time AND "
				+ "g" + " = :group";
		
		return session.prepare(statement);
	}
	
	public static BoundStatement bindMetaDataCollectionRatesUpdateStatement(final PreparedStatement statement, final MetricGroup mg) {
		return statement
				.bind()
				.setString("guid", BaseStorage.getGuid(mg))
				.setString("group", mg.getGroupName())
				.setInt("interval", mg.getExpectedInterval())
				.setInstant("time", mg.getTimestamp().toInstant());
	}
	
	public static PreparedStatement getMetaDataHighResolutionCalendarInsertStatement(final CqlSession session) {
		final String statement = "INSERT INTO " + "meta_data_high_res_calendar" + " (" + "guid" + ", " + "time" + ") VALUES (:guid, :time)";
		return session.prepare(statement);
	}
	
	public static BoundStatement bindMetaDataHighResolutionCalendarInsertStatement(final PreparedStatement statement, final MetricGroup mg) {
		long timestamp = mg.getTimestamp().getTime(); // Epoch time stored in milliseconds
		// Example of the truncation below: a timestamp of 3,725,000 ms gives 3,725,000 % 3,600,000
		// = 125,000, so 3,600,000 is stored; hours are counted from the epoch, so the boundary is
		// a UTC hour.
		return statement
				.bind()
				.setString("guid", BaseStorage.getGuid(mg))
				.setInstant("time", new Date(timestamp - (timestamp % (60 * 60 * 1000))).toInstant()); // Truncate to the start of the hour
	}
}
