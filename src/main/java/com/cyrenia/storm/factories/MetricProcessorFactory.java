/*
 * Builds a metric processor for the database type named in the configuration. Only the Cassandra
 * type is supported, and any other type throws.
 */
package com.cyrenia.storm.factories;

import com.cyrenia.storm.configuration.Configuration;
import com.cyrenia.storm.configuration.ConfigurationConstants;
import com.cyrenia.storm.configuration.DatabaseConfiguration;
import com.cyrenia.storm.processors.MetricProcessor;
import com.cyrenia.storm.storage.cassandra.CassandraDBConnection;
import com.cyrenia.storm.storage.cassandra.CassandraStorageManagerFactory;

public class MetricProcessorFactory extends BaseMetricProcessorFactory
{
    private static final long serialVersionUID = 1L;

    public MetricProcessorFactory(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public MetricProcessor createMetricProcessor()
    {
        DatabaseConfiguration database = m_configuration.getDatabase();

        // The type match is case-sensitive. A null database, or a null type, raises a
        // NullPointerException here instead of the type error.
        if (database.getType().equals(ConfigurationConstants.DATABASE_TYPE_CASSANDRA))
        {
            return new MetricProcessor(CassandraDBConnection.getInstance(m_configuration.getDatabase(), true),
                                       CassandraStorageManagerFactory.getInstance());
        }
        else
        {
            // The message is the shared error text with the unsupported type appended. For
            // example, a type of "mysql" yields that text followed by mysql.
            throw new RuntimeException(ConfigurationConstants.DATABASE_TYPE_ERROR + database.getType());
        }
    }

}
