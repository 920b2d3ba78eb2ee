package com.cyrenia.storm.processors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrenia.storm.metrics.MetricGroup;
import com.cyrenia.storm.storage.DatabaseConnection;
import com.cyrenia.storm.storage.Storage;
import com.cyrenia.storm.storage.StorageManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>MetricProcessor</code> class is a Metric message processor.
 * Parses the Metric message into a MetricGroup instance then sends it into
 * the configured database.
 * 
 */
public class MetricProcessor {

	// logger
	private final static Logger LOG = LoggerFactory
			.getLogger(MetricProcessor.class);

	// database connection
	private DatabaseConnection m_connection;
	// storage manager
	private StorageManagerFactory m_factory;

	/**
	 * These two parsers differ only in date format. m_gsonMS, with milliseconds, is tried first
	 * and m_gson is the fallback.
	 */
	private Gson m_gsonMS;
	private Gson m_gson;

	/**
	 * Creates a MetricGroup object using a couple GSON parsers to extract the message.  Both parsers are created
	 * using the same DateFormat (but one includes milliseconds).
	 * @param message is the GSON serialized message.
	 * @return the MetricGroup object or null if not able to reconstruct it from the message.
	 */
	private MetricGroup getMetricGroup (Object message) {
		MetricGroup mg = null;
		String exceptionMessage = null;

		try {
			mg = m_gsonMS.fromJson(message.toString(), MetricGroup.class);
		}
		catch (Exception e) {
			// The failure text is kept so it can be logged if the fallback parser fails as well.
			exceptionMessage = e.toString();
		}

		// A result from the millisecond parser is returned without trying the second format.
		if (mg != null)
			return mg;

		try {
			mg = m_gson.fromJson(message.toString(), MetricGroup.class);
		}
		catch (Exception e) {
			exceptionMessage += (' ' + e.toString());
		}

		// Both parsers failed. A null return makes processMetricMessage store nothing.
		if (mg == null) {
			LOG.warn("Unable to parse MetricGroup message using:  " + message.toString());
			LOG.warn("Exception caught: " + exceptionMessage);
		}

		return mg;
	}

	/**
	 * Creates an instance of MetricProcessor.
	 * 
	 * @param connection
	 *            The database connection.
	 * @param factory
	 *            The database storage manager factory.
	 * 
	 * @exception NullPointerException
	 *            This method throws an exception when a null connection or
	 *            factory is passed in.
	 */
	public MetricProcessor(final DatabaseConnection connection,
			final StorageManagerFactory factory) throws NullPointerException {
		// The factory is checked first, so when both arguments are null the message names the
		// factory.
		if(factory == null) {
			throw new NullPointerException("StorageManagerFactory is null");
		}
		else if(connection == null) {
			throw new NullPointerException("Connection is null");
		}
		m_connection = connection;
		m_factory = factory;

		// The two formats must differ only in the ".SSS" milliseconds part for the fallback in
		// getMetricGroup to make sense.
		m_gsonMS = new GsonBuilder().setDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS z").create();
		m_gson = new GsonBuilder().setDateFormat("yyyy-MM-dd' 'HH:mm:ss z").create();
	}

	/**
	 * Processes the metric message by parsing the JSON string into a MetricGroup.
	 * The metric group is validated to have the minimum fields required to be
	 * stored. After that the metric group is pushed to the database.
	 * 
	 * @param message
	 *            The metric message object to process.
	 * @return false if storing the metric group returned zero, otherwise true.
	 */
	public boolean processMetricMessage(final Object message) {
		boolean status = true;
		LOG.debug("Message value: " + message.toString());

		// first attempt to create a MetricGroup from the message value
		// string
		MetricGroup mg = getMetricGroup(message);

		// Unparsable or invalid groups, and groups with no storage, are skipped but still return
		// true. Only a store returning zero gives false.
		if(null != mg && mg.validate()) {
			// get the storage for the metric group
			Storage storeMessage = m_factory.getStorage(mg);
			if(null != storeMessage && storeMessage.store(m_connection, mg) == 0) {
				status = false;
			}
		}

		return status;
	}

	/**
	 * Clean up and close the database resources.
	 */
	public void cleanup() {
		m_connection.disconnect();
	}
}
