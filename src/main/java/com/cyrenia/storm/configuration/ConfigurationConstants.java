/*
 * Shared string and number constants for the configuration classes: defaults that getters or field
 * initializers fall back to, limits that validate methods check against, and the exception
 * messages those methods throw. The class is final with a private constructor, so it is used only
 * through its static fields.
 */
package com.cyrenia.storm.configuration;

/**
 * This class contains all of the constants and shared values used across all of
 * the configuration objects and export apps as well
 *
 */
public final class ConfigurationConstants {

	/**
	 * Hiding the constructor
	 */
	private ConfigurationConstants() {
	}

	/**
	 * AdminConfiguration.validate accepts only these two exact lower-case values as a protocol,
	 * and HTTPS is its default.
	 */
	public static final String HTTPS = "https";
	public static final String HTTP = "http";

	// Kafka
	public static final String KAFKA_MISSING_ERROR = "Kafka configuration was not provided";

	// Topology
	public static final String METRIC_TOPOLOGY_MISSING_ERROR = "Metric topology configuration was not provided";
	public static final String HEARTBEAT_TOPOLOGY_MISSING_ERROR = "Heartbeat topology configuration was not provided";

	// Database
	public static final String DBCONFIG_MISSING_ERROR = "Database configuration was not provided";

	// VMA
	public static final String VMA_MISSING_ERROR = "VMA configuration was not provided";

	// Admin
	public static final String ADMIN_MISSING_ERROR = "Administration server configuration was not provided";

	// Kafka
	public static final String KAFKA_GROUP_ID_ERROR = "The group id was not configured";
	public static final String KAFKA_CONNECTION_STRING_ERROR = "A kafka connection string was not provided";

	// For Cassandra DB
	public static final String DATABASE_CONNECTION_ERROR = "Database connection information was not provided";
	public static final String DATABASE_HOST_ERROR = "A database host was not provided";
	public static final String DATABASE_NAME_ERROR = "A database name was not provided";
	/**
	 * Ends with a separator because DatabaseConfiguration.validate appends the rejected type to
	 * it, giving for example "The database type is not supported: mysql".
	 */
	public static final String DATABASE_TYPE_ERROR = "The database type is not supported: ";
	public static final String DATABASE_USERNAME_ERROR = "A user was not provided for connecting to the database";
	public static final String DATABASE_PASSWORD_ERROR = "A password was not provided for connecting to the database";
	public static final String DATABASE_TYPE_CASSANDRA = "cassandradb";
	/**
	 * The default type is the only entry in DatabaseConfiguration's supported list, so a
	 * configuration with no type set passes the type check.
	 */
	public static final String DATABASE_DEFAULT_TYPE = DATABASE_TYPE_CASSANDRA;
	public static final String DATABASE_DEFAULT_DATA_CENTER = "datacenter1";
	/**
	 * Both port bounds are inclusive in DatabaseConfiguration.validate: 0 and 65535 pass, while -1
	 * and 65536 throw.
	 */
	public static final int MINIMUM_PORT_VALUE = 0;
	public static final int MAXIMUM_PORT_VALUE = 65535;
	/**
	 * DatabaseConfiguration.getConnectionTimeout substitutes this whenever the stored timeout is
	 * zero or negative.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 30000;

	// For Cassandra DB
	public static final String CASSANDRA_CONNECTION_ERROR = "Cassandra connection information was not provided";
	public static final String CASSANDRA_DATABASE_NAME_ERROR = "A Cassandra database name was not provided";

	// Metric Topology
	public static final int TOPOLOGY_DEFAULT_SPOUT_PARALLELISM_HINT = 1;
	public static final int TOPOLOGY_DEFAULT_SINK_BOLT_PARALLELISM_HINT = 1;
	public static final int TOPOLOGY_DEFAULT_NUMBER_OF_WORKERS = 1;
	/**
	 * For whole numbers a minimum of 1 is the same bound the matching messages state as greater
	 * than zero.
	 */
	public static final int TOPOLOGY_MINIMUM_PARALLELISM_HINT = 1;
	public static final int TOPOLOGY_MINIMUM_NUMBER_OF_WORKERS = 1;
	public static final int TOPOLOGY_DEFAULT_MAX_SPOUT_PENDING = 50000;

	public static final String TOPOLOGY_KAFKA_TOPIC_NAME_ERROR = "A kafka topic name was not provided to a topology";
	public static final String TOPOLOGY_SPOUT_PARALLELISM_HINT_ERROR = "Topology spout parallelism hints must be greater than zero";
	public static final String TOPOLOGY_SINK_BOLT_HINT_ERROR = "Topology sink bolt parallelism hints must be greater than zero";
	public static final String TOPOLOGY_NUMBER_OF_WORKERS_ERROR = "Topology number of workers must be greater than zero";
	public static final String TOPOLOGY_MAX_SPOUT_PENDING_ERROR = "Topology max spout pending must be greater than zero";

	// Metric Spout
	public static final int SPOUT_RETRY_DEFAULT_INITIAL_DELAY_MS = 128;
	public static final int SPOUT_RETRY_DEFAULT_DELAY_PERIOD_MS = 2;
	public static final int SPOUT_RETRY_DEFAULT_MAX_DELAY_MS = 60000;
	public static final int SPOUT_RETRY_DEFAULT_MAX_RETRY = Integer.MAX_VALUE;

	/**
	 * These messages hold only the setting name, and SPOUT_RETRY_VALUE_ZERO_ERROR holds the
	 * condition text separately, so neither is a full sentence on its own.
	 */
	public static final String SPOUT_RETRY_INITIAL_DELAY_ERROR = "Spout retry initial delay";
	public static final String SPOUT_RETRY_DELAY_PERIOD_ERROR = "Spout retry delay period";
	public static final String SPOUT_RETRY_MAX_RETRY_ERROR = "Spout retry max retry";
	public static final String SPOUT_RETRY_MAX_DELAY_ERROR = "Spout retry max delay";
	public static final String SPOUT_RETRY_VALUE_ZERO_ERROR = "must be greater than zero";
	public static final String SPOUT_RETRY_ERROR = "A spout retry configuration was not provided to a topology";

	// For VMA REST API
	public static final String VMA_DEFAULT_USERNAME = "admin";
	public static final String VMA_DEFAULT_PASSWORD = "admin";
	public static final String VMA_DEFAULT_CONNECTION = "localhost:80";
	public static final String VMA_CONNECTION_ERROR = "A hostname:port was not provided for connecting to VMA";
	public static final String VMA_PROTOCOL_MISSING_ERROR = "A protocol for connecting to VMA was not provided.";
	/**
	 * Built by concatenating compile-time constants, so it is itself a compile-time constant
	 * naming the two accepted protocols.
	 */
	public static final String VMA_PROTOCOL_INVALID_ERROR = "The protocol for connecting to VMA was invalid.  Valid values are '"
			+ HTTP + "' or '" + HTTPS + "'";
	public static final String VMA_USERNAME_ERROR = "A username was not provided for connecting to VMA";
	public static final String VMA_PASSWORD_ERROR = "A password was not provided for connecting to VMA";

	// For Administration Server REST API
	public static final String ADMIN_DEFAULT_CONNECTION = "localhost/admin";
	public static final String ADMIN_CONNECTION_ERROR = "A hostname[:port] was not provided for connecting to the administration server";
	public static final String ADMIN_PROTOCOL_MISSING_ERROR = "A protocol for connecting to the administration server was not provided.";
	/**
	 * Built the same way as the VMA message, so both list exactly the HTTP and HTTPS values.
	 */
	public static final String ADMIN_PROTOCOL_INVALID_ERROR = "The protocol for connecting to the administration server was invalid.  Valid values are '"
			+ HTTP + "' or '" + HTTPS + "'";

}
