/*
 * Top-level holder for the parsed configuration file, with one object per section that Gson fills
 * from the JSON keys matching the field names. The metric and heartbeat sections are therefore
 * read from the keys metric_topology and heartbeat_topology. validate walks the sections in a
 * fixed order and calls each section's own validate, and toString chains the sections' own
 * toString output.
 */
package com.cyrenia.storm.configuration;

import java.io.Serializable;

/**
 * Class that represents all configuration fields read from the configuration 
 * that might be needed
 */
public class Configuration implements Serializable {
	private static final long serialVersionUID = 1L;

	private KafkaConfiguration kafka;
	private DatabaseConfiguration database;
	/**
	 * Both topology sections share one type, so the same TopologyConfiguration.validate rules
	 * apply to each.
	 */
	private TopologyConfiguration metric_topology;
	private TopologyConfiguration heartbeat_topology;
	private VMAConfiguration vma;
	private AdminConfiguration admin;

	public TopologyConfiguration getMetric_topology() {
		return metric_topology;
	}
	public void setMetric_topology(TopologyConfiguration topology) {
		this.metric_topology = topology;
	}

	public TopologyConfiguration getHeartbeat_topology() {
		return heartbeat_topology;
	}

	public void setHeartbeat_topology(TopologyConfiguration topology) {
		this.heartbeat_topology = topology;
	}
	
	public KafkaConfiguration getKafka() {
		return kafka;
	}

	public void setKafka(KafkaConfiguration kafka) {
		this.kafka = kafka;
	}

	public DatabaseConfiguration getDatabase() {
		return database;
	}

	public void setDatabase(DatabaseConfiguration database) {
		this.database = database;
	}

	public VMAConfiguration getVma() {
		return vma;
	}

	public void setVma(VMAConfiguration vma) {
		this.vma = vma;
	}

	public AdminConfiguration getAdmin() {
		return admin;
	}

	public void setAdmin(AdminConfiguration admin) {
		this.admin = admin;
	}

	/**
	 * Performs sanity checks on the configuration settings
	 */
	public void validate() {

		// Each section is first checked for null, because a key absent from the file leaves its
		// field null, and is then validated; the first failure throws, so later sections go
		// unchecked.
		if (kafka == null) {
			throw new RuntimeException(ConfigurationConstants.KAFKA_MISSING_ERROR);
		}
		kafka.validate();

		if (database == null) {
			throw new RuntimeException(ConfigurationConstants.DBCONFIG_MISSING_ERROR);
		}
		database.validate();

		if (metric_topology == null) {
			throw new RuntimeException(ConfigurationConstants.METRIC_TOPOLOGY_MISSING_ERROR);
		}
		metric_topology.validate();

		if (heartbeat_topology == null) {
			throw new RuntimeException(ConfigurationConstants.HEARTBEAT_TOPOLOGY_MISSING_ERROR);
		}

		heartbeat_topology.validate();

		if (vma == null) {
			throw new RuntimeException(ConfigurationConstants.VMA_MISSING_ERROR);
		}

		vma.validate();

		if (admin == null) {
			throw new RuntimeException(ConfigurationConstants.ADMIN_MISSING_ERROR);
		}

		admin.validate();
	}

	/**
	 * @return A string representation of the configuration.
	 */
	@Override
	public String toString() {
		// Relies on each section's toString, so the database password stays masked; a missing
		// section prints as null.
		return "Configuration [kafka=" + kafka + ", database=" + database +
				", metric_topology=" + metric_topology + ", heartbeat_topology=" + heartbeat_topology + ", vma=" + getVma() +
				", admin=" + getAdmin() + "]";
	}

}
