/*
 * Gathers in one place the string names this storage layer uses for the default database, its
 * tables, the keys of stored rows and message properties, message and group names, and virtual
 * host types. Because the class is final with a private constructor, it is used only through its
 * static fields.
 */
package com.cyrenia.storm.storage;

/**
 * The <code>StorageConstants</code> class is a storage constants utility.
 * 
 */
public final class StorageConstants {

	// Database
	public static final String DEFAULT_DATABASE = "metric_stream";	
	
	// Meta data collection
	public static final String META_DATA_METRICS_TABLE = "meta_data_metrics";
	public static final String META_DATA_TABLE = "meta_data";
    /**
     * Matches the collection rates table that CollectionRateCache decides whether to write to.
     */
    public static final String META_DATA_COLL_RATES_TABLE = "meta_data_collection_rates";
    /**
     * Matches the high resolution calendar table written for guids whose interval is under a
     * minute.
     */
    public static final String META_DATA_HIGH_RES_CALENDAR_TABLE = "meta_data_high_res_calendar";

	// Collections
	public static final String RESOURCE_METRICS_COLLECTION = "resource_metrics";
	public static final String CONTAINER_METRICS_COLLECTION = "container_metrics";
	public static final String PROCESS_DATA_TABLE = "process_data";
	public static final String PROPERTIES_DATA_TABLE = "properties_data";


	// Users
	public static final String DEFAULT_USERNAME = "admin";
	public static final String DEFAULT_PASSWORD = "admin";

	// Schema keys
	public static final String SCHEMA_KEY_HOST = "host";
	public static final String SCHEMA_KEY_GUID = "guid";
	/**
	 * Schema keys are mostly one or two letters, so stored records stay compact, and renaming one
	 * changes the stored format.
	 */
	public static final String SCHEMA_KEY_CONTAINER_ID = "cid";
	public static final String SCHEMA_KEY_GROUP = "g";
	public static final String SCHEMA_KEY_PROCESS_ID = "PID";
	public static final String SCHEMA_KEY_INTERVAL = "interval";
	public static final String SCHEMA_KEY_PROCESS_TIME = "time";
	public static final String SCHEMA_KEY_PROCESS_BEGIN_TIME = "Start_Time";
	public static final String SCHEMA_KEY_METRIC = "m";
	public static final String SCHEMA_KEY_RESOURCE = "r";
	public static final String SCHEMA_KEY_STRINGS = "s";
	public static final String SCHEMA_KEY_VALUE = "v";
	public static final String SCHEMA_KEY_COUNT = "count";
	public static final String SCHEMA_KEY_PROPERTIES = "props";
	public static final String SCHEMA_KEY_VIRTUAL_HOST = "virtual_host_id";
	public static final String SCHEMA_KEY_VIRTUAL_TYPE = "virtual_type";

	public static final String HOST_UNKNOWN = "unknown";
	public static final String PROPERTY_KEY_HOST = "node_name";
	public static final String PROPERTY_KEY_RESOURCE = "Resource";
	public static final String PROPERTY_KEY_CONTAINER_ID = "Container_ID";
	public static final String PROPERTY_KEY_NEW_DATA = "new_data";
	public static final String PROPERTY_KEY_SYSTEM_NAME = "System_Name";

	// Message keys
	public static final String MESSAGE_KEY_SYSTEM_PROPERTIES = "System_Properties";
	public static final String MESSAGE_KEY_CONTAINER_PROPERTIES = "Container_Properties";
	/**
	 * BaseStorageManagerFactory compares a group name with this value to route a group either to
	 * process data storage or, when the group has no properties, to metric storage.
	 */
	public static final String MESSAGE_KEY_PROCESS_DATA = "Process_Data";
	public static final String MESSAGE_KEY_WORKLOAD_DATA = "Workload";

	// Metric name keys
	public static final String METRIC_NAME_INTERVAL = "Interval";

	// Group name keys
	public static final String GROUP_NAME_DOCKER = "Docker";
	public static final String GROUP_NAME_POD = "Pod";

    // Virtual Types
    public static final String VIRTUAL_TYPE_DOCKER_HOST = "Docker_Host";
    public static final String VIRTUAL_TYPE_POD_HOST = "Pod_Host";

    //System type, for list of strings and the data type
    public static final String SCHEMA_KEY_SYSTEM_TYPE = "system_type";
    /**
     * This is a CQL type name, giving the type that goes with the system_type key.
     */
    public static final String SCHEMA_KEY_SYSTEM_TYPE_DATATYPE = "set<text>";

	/**
	 * Prevents instantiation of StorageConstants.
	 */
	private StorageConstants() {
	}
}
