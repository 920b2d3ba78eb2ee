package com.cyrenia.storm.configuration;

import java.io.Serializable;

/**
 * This class contains the Kafka connection information read from the
 * configuration json file.
 */
public class KafkaConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private String connectionString;
	private String groupId;

	public String getConnectionString() {
		return connectionString;
	}

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * Performs sanity checks on the Kafka configuration
	 */
	public void validate() {
		// Validate fields
		if (connectionString == null || connectionString.isEmpty()) {
			throw new RuntimeException(ConfigurationConstants.KAFKA_CONNECTION_STRING_ERROR);
		}
		if (groupId == null || groupId.isEmpty()) {
			throw new RuntimeException(ConfigurationConstants.KAFKA_GROUP_ID_ERROR);
		}
	}

	// Provide a toString() method for this class:
	@Override
	public String toString() {
		return "KafkaConfiguration [connectionString=" + connectionString + ", groupId=" + groupId +  "]";
	}
}
