/*
 * Database section of the configuration: a list of host and port pairs plus name, credentials,
 * type, data center, timeout and retry settings. Several getters fill in a default on first read
 * and store it back in the field, so later reads and toString see the same value. validate checks
 * hosts and ports, the name and the supported type, and checks credentials only when
 * authentication is on.
 */
package com.cyrenia.storm.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that represents database configuration information read from the
 * configuration file
 */
public class DatabaseConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<HostPortPair> connection = new ArrayList<>();
	private String name;
	private String user;
	private String password;
	private String type;
	private String dataCenter;
	private int connectionTimeout;
	/**
	 * Gson reads this from the JSON key retryAttempts, the field name, not the name the getter and
	 * setter use; when the key is absent the limit stays Integer.MAX_VALUE.
	 */
	private int retryAttempts = Integer.MAX_VALUE;
	private boolean authentication;

	public List<HostPortPair> getConnection() {
		return connection;
	}

	public void setConnection(List<HostPortPair> connection) {
		this.connection = connection;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getType() {
		// Stores the default in the field, so an unset type reads as the Cassandra type and passes
		// validate.
		if (type == null)
			type = ConfigurationConstants.DATABASE_DEFAULT_TYPE;

		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getConnectionTimeout() {
		// Zero, which is the int default when the key is missing, or any negative value is
		// replaced and stored; for example -5 becomes 30000.
		if (connectionTimeout <= 0)
			connectionTimeout = ConfigurationConstants.DEFAULT_CONNECTION_TIMEOUT;
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getConnectionRetryAttempts() {
		return retryAttempts;
	}

	public void setConnectionRetryAttempts(int retryAttempts) {
		this.retryAttempts = retryAttempts;
	}

	public boolean getAuthentication() {
		return authentication;
	}

	public void setAuthentication(boolean authentication) {
		this.authentication = authentication;
	}

	public String getDataCenter() {
		if (dataCenter == null)
			dataCenter = ConfigurationConstants.DATABASE_DEFAULT_DATA_CENTER;
		return dataCenter;
	}

	public void setDataCenter(String dataCenter) {
		this.dataCenter = dataCenter;
	}

	/**
	 * Performs sanity checks on the database configuration
	 */
	public void validate() {
		// A null list and an empty list fail alike; otherwise every address needs a non-empty host
		// and a port from 0 to 65535, and the first bad entry throws.
		if (connection == null || connection.isEmpty()) {
			throw new RuntimeException(ConfigurationConstants.DATABASE_CONNECTION_ERROR);
		} else {
			for (HostPortPair address : connection) {
				String host = address.getHost();
				if (host == null || host.isEmpty()) {
					throw new RuntimeException(ConfigurationConstants.DATABASE_HOST_ERROR);
				} else {
					int port = address.getPort();
					if (port < ConfigurationConstants.MINIMUM_PORT_VALUE
							|| port > ConfigurationConstants.MAXIMUM_PORT_VALUE) {
						throw new RuntimeException(
								"The database port value " + port + " for host '" + host + "' is invalid");
					}
				}
			}
		}

		// Validate fields
		if (name == null || name.isEmpty()) {
			throw new RuntimeException(ConfigurationConstants.DATABASE_NAME_ERROR);
		}

		List<String> supportedDBTypes = new ArrayList<>();
		supportedDBTypes.add(ConfigurationConstants.DATABASE_TYPE_CASSANDRA);
		// contains uses equals, so the check is case-sensitive: "CassandraDB" is rejected, while
		// an unset type passes through the default.
		if (!supportedDBTypes.contains(getType())) {
			throw new RuntimeException(ConfigurationConstants.DATABASE_TYPE_ERROR + getType());
		} else {
			// These fields are mandatory for any type of processor
			if (authentication) {
				// User and password are required only when authentication is true; with it off,
				// both may be null.
				if (user == null || user.isEmpty()) {
					throw new RuntimeException(ConfigurationConstants.DATABASE_USERNAME_ERROR);
				}

				if (password == null || password.isEmpty()) {
					throw new RuntimeException(ConfigurationConstants.DATABASE_PASSWORD_ERROR);
				}
			}
		}
	}

	// Provide a toString() method for this class:
	@Override
	public String toString() {
		// Calls the defaulting getters, so printing an unvalidated object also stores the
		// defaults; the password is never printed.
		return "DatabaseConfiguration [connection=" + getConnection() + ", type=" + getType() + ", "
				+ "connectionTimeout=" + getConnectionTimeout() + ", name=" + getName() + ", "
				+ "dataCenter=" + getDataCenter() + ", authentication=" + getAuthentication() + ", "
				+ "user=" + getUser() + ", password=********]";
	}
}
