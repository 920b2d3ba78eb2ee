package com.cyrenia.storm.storage.cassandra;

import com.datastax.oss.driver.api.core.AllNodesFailedException;
import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.AsyncResultSet;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.ColumnDefinition;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.servererrors.InvalidQueryException;
import com.datastax.oss.driver.api.core.servererrors.QueryValidationException;
import com.cyrenia.storm.metrics.MetricGroup;
import com.cyrenia.storm.storage.BaseStorage;
import com.cyrenia.storm.storage.DatabaseConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the BaseStorage class to provide Cassandra DB storage of Metric Groups
 *
 */
public abstract class CassandraStorage extends BaseStorage {
	private static final Logger LOG = LoggerFactory.getLogger(CassandraStorage.class);
	/**
	 * These are shared by all subclasses and prepared lazily once with double-checked locking.
	 * volatile is needed so other threads see a fully built statement.
	 */
	private static volatile PreparedStatement metaDataGroupsPreparedStatement = null;
	private static volatile PreparedStatement metaDataVirtualTypePreparedStatement = null;
	private static volatile PreparedStatement metaDataMetricsPreparedStatement = null;
	private static volatile PreparedStatement metaDataMetricsResourcesPreparedStatement = null;
	private static volatile PreparedStatement metaDataUpdateHostGroupsPreparedStatement = null;
	private static volatile PreparedStatement metaDataUpdateSystemTypePreparedStatement = null;
	/**
	 * Epoch millis before which the no-host error is not logged again. It is shared by all storage
	 * instances.
	 */
	protected static volatile long logNoHostAvailableMessage = 0;
	
	/**
	 *  Stores the status of the preparation of the statement
	 *
	 */
	protected class StoreStatus
	{
		private int _status = 0;
		
		public StoreStatus() {
		}
		
		public void setStatus(final int status)
		{
			_status = status;
		}
		public int getStatus()
		{
			return _status;
		}
	}
	
	/**
	 *  Gets the cache of prepared statements for which to use when updating storage.
	 * @return Cache of prepared statements
	 */
	protected abstract Map<String, PreparedStatement> getCache();
	
	/**
	 *  Gets the UPDATE statement for which to use when updating storage.
	 * @return The statement used to to update storage
	 */
	protected abstract String getUpdateStatement(final String collectionName);
	
	/**
	 * Gets the BoundStatement that is used when executing an insert
	 * @param statement the associated prepared statement
	 * @param mg the MetricGroup to store
	 * @return the bound statement
	 */
	protected abstract BoundStatement getBoundStatement(final PreparedStatement statement, final MetricGroup mg);
	
	/**
	 * Creates the necessary Cassandra DB collection if it does not exist for the specified 
	 * collection name.
	 * @param session the Cassandra session
	 * @param collectionName the name of the collection
	 */
	protected abstract void createCollection(final CqlSession session, final String collectionName);
	
	
	/**
	 * Per-variable failures are swallowed so that logging a bad statement never throws.
	 */
	private void logBoundStatement(final BoundStatement bound) {
		//Useful to determine if a bound statement had an issue, but can't always depend on being able to get the types of the variables.
		final String statement = bound.getPreparedStatement().getQuery();
		LOG.info(statement);
		for (final ColumnDefinition def : bound.getPreparedStatement().getVariableDefinitions()) {
			try {
				final CqlIdentifier name = def.getName();
				LOG.info("   " + name + " = " + bound.getObject(name).toString());
			} catch (final Exception x) { // Can't always depend on getting the type of the variables (name or object can be null, throws NPE)
			}
		}
	}
	
	private void clearPreparedStatement(final String collectionName) {
		LOG.info("The " + collectionName + " table has been removed, removing the prepared statement from the cache.");
		// Putting null instead of removing the key makes getPreparedStatement return null with
		// status 1 from now on, rather than preparing again and recreating the table.
		synchronized (CassandraStorage.class) {
				// Failed execution, remove prepared statement for cache
				// The table has been removed, update the cache to reflect this
				getCache().put(collectionName, null);
		}
	}
	/**
	 * Throws an exception if the specified DatabaseConnection is not supported by this handler
	 * @param connection the connection to validate
	 */
	protected void validateDatabaseConnection(final DatabaseConnection connection)
	{
		if (connection instanceof CassandraDBConnection)
			return;
		
		throw new RuntimeException(connection.getClass().getName() + " is not supported for Cassandra.");
	}
	
	/**
	 * Stores the specified MetricGroup
	 * @param connection the database connection
	 * @param mg the MetricGroup to store
	 * @return the number of metric groups stored
	 */
	@Override
	public int store(final DatabaseConnection connection, final MetricGroup mg) {
		// A null connection or group stores nothing and returns 0.
		if (null == connection || null == mg)
			return 0;
		
		//Confirm that it is ok to continue to process the data
		validateDatabaseConnection(connection);
		
		return storeGroup((CassandraDBConnection) connection, mg);
	}
		
	/**
	 * Performs an insert of the specified MetricGroup
	 * @param connection the Cassandra DB connection pool
	 * @param mg the MetricGroup to store
	 * @return the number of MetricGroups stored
	 */	
	protected int storeGroup(final CassandraDBConnection connection, final MetricGroup mg) {
		//default return value if we can't store the group
		int count = 0;
		final CqlSession session = connection.getSession();
		final String collectionName = getCollectionName(mg);
		final StoreStatus status = new StoreStatus();
		
		final PreparedStatement statement = getPreparedStatement(session, collectionName, status);
		// A null statement means either preparation failed (status 0) or the table was dropped
		// (status 1).
		if (null == statement)
			return status.getStatus();
		
		if (!execute(session, getBoundStatement(statement, mg), collectionName))
			return 0; // There was an exception, return as though nothing was stored
		
		++count;
		
		// Meta data is written only after the main row succeeded.
		if (mg.isAllowMetaDataUpdate())
			updateMetaData(session, mg);
		
		return count;
	}
	
	protected PreparedStatement getPreparedStatement(final CqlSession session, final String collectionName, final StoreStatus status) {
		status.setStatus(0);
		// Fast path without the lock.
		PreparedStatement ps = getCache().get(collectionName);
		if (null == ps)
		{
			synchronized (CassandraStorage.class) {
				// Checked again under the lock so only one thread prepares, and possibly creates,
				// the table.
				ps = getCache().get(collectionName);
				if (ps == null) {
					// A present key with a null value is the marker left by
					// clearPreparedStatement.
					if (getCache().containsKey(collectionName)) {
						status.setStatus(1); // The table needs to be created still
						return null;
					}
					ps = getUpdateStatement(session, collectionName);
					// On failure nothing is cached, so the next store tries again.
					if (null != ps) {
						getCache().put(collectionName, ps);		
						LOG.info("Added prepared statement to the statement cache for collection: " + collectionName);
					}
				}
				return ps;
			}	
		}
		return ps;
	}
	
	private PreparedStatement getUpdateStatement(final CqlSession session, final String collectionName) {
		final String statement = getUpdateStatement(collectionName);
		PreparedStatement ps = null;
		// The first missing-table failure ("unconfigured table <name>", or "table <name> does not
		// exist" from Cassandra 4.1 and later) creates the table and retries once. A second
		// failure, or any other error, is logged and returns null.
		int attempts = 2;
		while (true) { // Allow this to retry if a table did not exist and a fix was put in place
			
			try
			{
				ps = session.prepare(statement);
			}
			catch (final Exception e) {
				if (--attempts != 0 && (e.getMessage().startsWith("unconfigured table " + collectionName)
						|| e.getMessage().startsWith("table " + collectionName + " does not exist"))) {
					LOG.info(collectionName + " did not exist attempting to create it.");
					createCollection(session, collectionName);
					continue;
				}
				else {				
					LOG.error(e.toString());
					break;
				}
			}
			break;
		}
		return ps;
	}
		
	protected boolean execute(final CqlSession session, final BoundStatement statement, final String collectionName) {
		final List<BoundStatement> statements = new ArrayList<BoundStatement>();
		statements.add(statement);
		return execute(session, statements, collectionName);
	}
	
	/**
	 * All statements are started before any is awaited, and results are joined in order. The first
	 * failure stops the waiting but not the statements already sent.
	 */
	protected boolean execute(final CqlSession session, final List<BoundStatement> statements, final String collectionName) {
		boolean status = true;
		final List<CompletableFuture<AsyncResultSet>> futures = new ArrayList<CompletableFuture<AsyncResultSet>>();
		for (final BoundStatement statement : statements) {
			futures.add(session.executeAsync(statement).toCompletableFuture());
		}
		final int count = futures.size();
		for (int i = 0; i < count; i++) {
			try {
				futures.get(i).join();
			} catch (final CompletionException exception) {
				final Throwable cause = exception.getCause();
				if ( cause instanceof AllNodesFailedException ) {
					final long currentTime = System.currentTimeMillis();
					if (logNoHostAvailableMessage < currentTime) {
						LOG.error(cause.getMessage());
						// 10 * 60 * 1000 = 600000 ms, so the error is logged at most once every
						// ten minutes.
						logNoHostAvailableMessage = currentTime + (10 * 60 * 1000); // Don't log this message again until after 10 minutes
					}
					status = false;
					break;
				} else if (cause instanceof InvalidQueryException) {
					// A dropped table ("unconfigured table", or "table <name> does not exist" from
					// Cassandra 4.1 and later) clears the cached statement and leaves status true.
					if (cause.getMessage().contains("unconfigured table")
							|| cause.getMessage().contains("table " + collectionName + " does not exist")) {
						clearPreparedStatement(collectionName);
						break;
					}
					else {
						LOG.error(cause.getMessage());
						logBoundStatement(statements.get(i));
						status = false;
						break;
					}
				} else if ( cause instanceof QueryValidationException ) { // Probably the data provided is no good (i.e. a negative TTL value was used)
					LOG.error(cause.getMessage());
					logBoundStatement(statements.get(i));
					break;
				} else {
					LOG.error(cause.getMessage());
					status = false;
					break;
				}
			}
		}
		futures.clear();
		return status;
	}
	
	protected void updateMetaData(final CqlSession session, final MetricGroup group) {
		// Groups without a resource use the metrics statement. Groups with a resource use the
		// statement that includes resources.
		if (group.updateMetaData()) {
			updateMetaInformation(session, group);
			if (null == group.getResource())
				updateMetaMetricInformation(session, group);
			else 
				updateMetaMetricResourcesInformation(session, group);
		}
	}
	
	protected PreparedStatement getMetaDataUpdateGroupsPreparedStatement(final CqlSession session) {
		if (null == metaDataGroupsPreparedStatement) {
			synchronized (CassandraStorage.class) {
				if (null == metaDataGroupsPreparedStatement) {
					metaDataGroupsPreparedStatement = CassandraDBSchema.getMetaDataUpdateGroupsStatement(session);
				}
			}
		}
		return metaDataGroupsPreparedStatement;
	}
	
	protected PreparedStatement getMetaDataUpdateVirtualTypePreparedStatement(final CqlSession session) {
		if (null == metaDataVirtualTypePreparedStatement) {
			synchronized (CassandraStorage.class) {
				if (null == metaDataVirtualTypePreparedStatement) {
					metaDataVirtualTypePreparedStatement = CassandraDBSchema.getMetaDataUpdateVirtualTypeStatement(session);
				}
			}
		}
		return metaDataVirtualTypePreparedStatement;
	}
	
	protected PreparedStatement getMetaDataMetricsPreparedStatement(final CqlSession session) {
		if (null == metaDataMetricsPreparedStatement) {
			synchronized (CassandraStorage.class) {
				if (null == metaDataMetricsPreparedStatement) {
					metaDataMetricsPreparedStatement = CassandraDBSchema.getMetaDataMetricsUpdateStatement(session);
				}
			}
		}
		return metaDataMetricsPreparedStatement;
	}
	
	
	protected PreparedStatement getMetaDataMetricsResourcesPreparedStatement(final CqlSession session) {
		if (null == metaDataMetricsResourcesPreparedStatement) {
			synchronized (CassandraStorage.class) {
				if (null == metaDataMetricsResourcesPreparedStatement) {
					metaDataMetricsResourcesPreparedStatement = CassandraDBSchema.getMetaDataMetricsWithResourcesUpdateStatement(session);
				}
			}
		}
		return metaDataMetricsResourcesPreparedStatement;
	}
	
	protected PreparedStatement getMetaDataUpdateHostGroupsPreparedStatement(final CqlSession session) {
		if (null == metaDataUpdateHostGroupsPreparedStatement) {
			synchronized (CassandraStorage.class) {
				if (null == metaDataUpdateHostGroupsPreparedStatement) {
					metaDataUpdateHostGroupsPreparedStatement = CassandraDBSchema.getMetaDataUpdateHostGroupsStatement(session);
				}
			}
		}
		return metaDataUpdateHostGroupsPreparedStatement;
	}
	
	protected PreparedStatement getMetaDataUpdateSystemTypePreparedStatement(final CqlSession session) {
		if (null == metaDataUpdateSystemTypePreparedStatement) {
			synchronized (CassandraStorage.class) {
				if (null == metaDataUpdateSystemTypePreparedStatement) {
					metaDataUpdateSystemTypePreparedStatement = CassandraDBSchema.getMetaDataUpdateTypesStatement(session);
				}
			}
		}
		return metaDataUpdateSystemTypePreparedStatement;
	}
	
	protected void updateMetaMetricInformation(final CqlSession session, final MetricGroup group) {	
		
		final BoundStatement bound = CassandraDBSchema.bindMetaDataMetricsUpdateStatement(getMetaDataMetricsPreparedStatement(session), group);
		
		execute(session, bound, "meta_data_metrics");
	}
	
	protected void updateMetaMetricResourcesInformation(final CqlSession session, final MetricGroup group) {
		
		final BoundStatement bound = CassandraDBSchema.bindMetaDataMetricsWithResourcesUpdateStatement(getMetaDataMetricsResourcesPreparedStatement(session), group);
		
		execute(session, bound, "meta_data_metrics");
	}
	
	protected void updateMetaInformation(final CqlSession session, final MetricGroup group) {
		BoundStatement bound = CassandraDBSchema.bindMetaDataUpdateGroupsStatement(getMetaDataUpdateGroupsPreparedStatement(session), group);
		
		execute(session, bound, "meta_data");
		
		// Docker and Pod groups also tag the host with a fixed virtualization type.
		if (group.getGroupName().equals("Docker")) {
			final Set<String> virttypes = new HashSet<String>(); 
			virttypes.add("Docker_Host");
			bound = CassandraDBSchema.bindMetaDataUpdateVirtualTypeStatement(getMetaDataUpdateVirtualTypePreparedStatement(session), group.getGuid(), virttypes);
			execute(session, bound, "meta_data");
		}
		
		if (group.getGroupName().equals("Pod")) {
			final Set<String> virttypes = new HashSet<String>(); 
			virttypes.add("Pod_Host");
			bound = CassandraDBSchema.bindMetaDataUpdateVirtualTypeStatement(getMetaDataUpdateVirtualTypePreparedStatement(session), group.getGuid(), virttypes);
			execute(session, bound, "meta_data");
		}
	}
}
