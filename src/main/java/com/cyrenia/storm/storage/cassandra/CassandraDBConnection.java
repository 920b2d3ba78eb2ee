/*
 * Holds one lazily created Cassandra session for the process. The first getInstance call stores
 * the configuration and flag in static fields and then touches the holder class, whose constructor
 * connects with retries and, when asked, creates the keyspace and metadata tables. Later
 * getInstance calls overwrite the static fields but return the same instance, so they do not
 * reconnect. disconnect closes the session, after which getSession returns null.
 */
package com.cyrenia.storm.storage.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.CqlSessionBuilder;
import com.datastax.oss.driver.api.core.config.DefaultDriverOption;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;
import com.cyrenia.storm.configuration.DatabaseConfiguration;
import com.cyrenia.storm.configuration.HostPortPair;
import com.cyrenia.storm.storage.DatabaseConnection;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraDBConnection implements DatabaseConnection {
	private static final Logger LOG = LoggerFactory.getLogger(CassandraDBConnection.class);
	private static DatabaseConfiguration configuration;
	private static boolean createDatabase;
	private volatile CqlSession session;
	
	private CassandraDBConnection() {
		// Connection failures are logged; the session then stays null
		try {
			connectToDatabase();
		} catch (Exception e) {
			LOG.error("Failed to create Cassandra connection: " + e);
		}
	}
	
	private static class SingletonHelper {
		private static final CassandraDBConnection instance = new CassandraDBConnection();
	}
	
	/**
	 * The fields must be set before SingletonHelper is touched, because touching it runs the
	 * constructor that reads them.
	 */
	public static CassandraDBConnection getInstance(final DatabaseConfiguration configuration, final boolean createDatabase) {
		CassandraDBConnection.configuration = configuration;
		CassandraDBConnection.createDatabase = createDatabase;
		return CassandraDBConnection.SingletonHelper.instance;
	}
	
	@Override
	public synchronized void disconnect() {
		if (session != null) {
			session.close();
			session = null;
		}
	}
	
	public CqlSession getSession() {
		return session;
	}
	
	private void connectToDatabase() throws NullPointerException {
		// A null configuration, or a null or empty host list, ends in the NullPointerException
		// below, which the constructor logs.
		if (null != configuration && null != configuration.getConnection() && !configuration.getConnection().isEmpty()) {
			DriverConfigLoader driverConfig = DriverConfigLoader.programmaticBuilder()
					.withDuration(DefaultDriverOption.CONNECTION_CONNECT_TIMEOUT, Duration.ofMillis(configuration.getConnectionTimeout()))
					.withBoolean(DefaultDriverOption.REQUEST_WARN_IF_SET_KEYSPACE, false)
					.build();
			
			CqlSessionBuilder builder = CqlSession.builder()
					.addContactPoints(getConnection())
					.withConfigLoader(driverConfig)
					.withLocalDatacenter(configuration.getDataCenter());
			if (configuration.getAuthentication()) {
				builder = builder.withAuthCredentials(configuration.getUser(), configuration.getPassword());
			}
			
			// The count is the number of retries after the first try: with 2, the build runs up to
			// three times with two 60-second waits, and the third failure is rethrown.
			int retryAttempts = configuration.getConnectionRetryAttempts();
			while (session == null) {
				try {
					session = builder.build();
				} catch (Exception exception) {
					if (retryAttempts-- <= 0) {
						throw exception;
					}
					
					try {
						// Wait for the database to come up before retrying
						LOG.info("No Cassandra hosts currently available...retry in 60 seconds");
						Thread.sleep(60000); //60000 milliseconds is one minute
					} catch (InterruptedException e) {
						// Ignore and continue to try and connect
					}
				}
			}
			
			if (createDatabase) {
				CassandraDBSchema.createKeySpace(session, configuration.getName(), 1);
				// USE switches the session to the new keyspace so the unqualified table names in
				// the following statements resolve there; alterMetaData must follow createMetaData
				// because it inspects that table.
				session.execute("USE " + configuration.getName());
				CassandraDBSchema.createMetaData(session);
				CassandraDBSchema.alterMetaData(session, configuration.getName());
				CassandraDBSchema.createMetaDataMetrics(session);
				CassandraDBSchema.createMetaDataCollectionRates(session);
				CassandraDBSchema.createMetaDataHighResolutionCalendar(session);
			}
		}
		else {
			throw new NullPointerException("Cassandra database configuration is missing information.");
		}
	}
	
	/**
	 * Turns each configured host and port into a contact point; InetSocketAddress tries to resolve
	 * the host name as it is built.
	 */
	private List<InetSocketAddress> getConnection() {
		List<InetSocketAddress> socketAddresses = new ArrayList<>();
		for (HostPortPair hp : configuration.getConnection()) {
			socketAddresses.add(new InetSocketAddress(hp.getHost(), hp.getPort()));
		}
		return socketAddresses;
	}
}
