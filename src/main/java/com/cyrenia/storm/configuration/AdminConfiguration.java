/*
 * Holds the administration server endpoint as a connection string and a protocol, both set to
 * defaults so a file that omits them still validates; validate rejects empty values and any
 * protocol but the two accepted schemes.
 */
package com.cyrenia.storm.configuration;

import java.io.Serializable;

/**
 * Class that represents Administration configuration information read from the
 * configuration file
 */
public class AdminConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private String connectionString = ConfigurationConstants.ADMIN_DEFAULT_CONNECTION;
	private String protocol = ConfigurationConstants.HTTPS;

	public String getConnectionString() {
		return connectionString;
	}

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * Performs sanity checks on the administration configuration
	 */
	public void validate() {
		if (connectionString == null || connectionString.isEmpty()) {
			throw new RuntimeException(ConfigurationConstants.ADMIN_CONNECTION_ERROR);
		}

		if (protocol == null || protocol.isEmpty()) {
			throw new RuntimeException(ConfigurationConstants.ADMIN_PROTOCOL_MISSING_ERROR);
		} else {
			// The comparison is exact and case-sensitive, so "HTTPS" or "Http" is rejected.
			if (!protocol.equals(ConfigurationConstants.HTTP) && !protocol.equals(ConfigurationConstants.HTTPS)) {
				throw new RuntimeException(ConfigurationConstants.ADMIN_PROTOCOL_INVALID_ERROR);
			}
		}
	}

	// Provide a toString() method for this class:
	@Override
	public String toString() {
		// Prints the protocol and connection joined by "://", so a connection string that already
		// carries a scheme would show it twice.
		return "AdminConfiguration [connectionString=" + getProtocol() + "://" + getConnectionString() + "]";
	}
}
