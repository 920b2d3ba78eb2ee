package com.cyrenia.storm.bolts;

import com.cyrenia.licensing.LicensingService;
import com.cyrenia.storm.configuration.AdminConfiguration;
import com.cyrenia.storm.configuration.TopologyConfiguration;
import com.cyrenia.storm.factories.BaseMetricProcessorFactory;
import com.cyrenia.storm.processors.MetricProcessor;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Tuple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storm Bolt responsible for receiving and processing Metric data
 */
public class MetricSinkBolt extends BaseRichBolt {

	private static final long serialVersionUID = 1L;

	private OutputCollector collector;
	private boolean _ackMessages = true;

	// Get an instance of org.slf4j.Logger
	private final static Logger LOG = LoggerFactory.getLogger(MetricSinkBolt.class);

	// Get an instance of the abstract metric processor factory
	private BaseMetricProcessorFactory _factory;

	// Metric licensing thread
	private Thread _licensingThread = null;

	// Flag indicating metric licensing status
	AtomicBoolean _isLicensed;

	// Contains connection details for accessing administration server
	// REST API service.
	private AdminConfiguration _adminConfig;

	// Abstract interface used for data storage
	private transient MetricProcessor _processor;

	// Process statistics logging time duration in milliseconds
	final private long _logInterval = 60000;

	private long _executeTotalTime = 0;
	private long _messageCount = 0;
	private long _failCount = 0;
	private long _prevLogTime = System.currentTimeMillis();
	private long _nextLogTime = _prevLogTime + _logInterval;

	/**
	 * Constructor
	 * 
	 * @param factoryClass
	 *            - {@link BaseMetricProcessorFactory}
	 * @param topologyConfig
	 *            - {@link TopologyConfiguration}
	 * @param adminConfig
	 *            - {@link AdminConfiguration}
	 * @param initialLicenseState
	 *            - started licensed state
	 * 
	 * @throws NullPointerException
	 */
	public MetricSinkBolt(BaseMetricProcessorFactory factoryClass, TopologyConfiguration topologyConfig,
			AdminConfiguration adminConfig, boolean initialLicenseState) throws NullPointerException {
		if (factoryClass == null) {
			throw new NullPointerException("MetricProcessorFactory is null");
		}

		if (topologyConfig == null) {
			throw new NullPointerException("TopologyConfiguration is null");
		}

		if (adminConfig == null) {
			throw new NullPointerException("AdminConfiguration is null");
		}

		_factory = factoryClass;
		_ackMessages = topologyConfig.isMessageAcknowledged();
		_adminConfig = adminConfig;
		_isLicensed = new AtomicBoolean(initialLicenseState);

		LOG.info("MetricSinkBolt message acknowledgement state: " + _ackMessages);
	}

	/**
	 * process metric data
	 */
	@Override
	public void execute(Tuple tuple) {

		boolean status = true;
		long startExecute = System.currentTimeMillis();

		// If licensing is enabled and we're not currently licensed, do not
		// process any messages from Kafka.
		if (null != _licensingThread && !_isLicensed.get()) {
			collector.ack(tuple);
			return;
		}

		try {
			status = _processor.processMetricMessage(tuple.getValueByField("value"));
		} catch (Exception ex) {
			// Log the message that failed and count it as a failure
			LOG.error("Caught exception: " + ex.toString() + " Ignoring message: " + tuple.getValueByField("value"));
			_failCount++;
		}

		if (_ackMessages) {
			if (status)
				collector.ack(tuple);
			else {
				// Fail the tuple so the spout can replay it
				collector.fail(tuple);
				_failCount++;
			}
		}

		_messageCount++;
		_executeTotalTime += System.currentTimeMillis() - startExecute;

		if (startExecute >= _nextLogTime) {
			long elapsedTime = startExecute - _prevLogTime;
			LOG.info("Bolt status - executeTime: " + _executeTotalTime + " elapsedTime: " + elapsedTime + " messages: "
					+ _messageCount + " failed: " + _failCount + " average: " + (double) _executeTotalTime / _messageCount
					+ " capacity: " + (double) _executeTotalTime / elapsedTime);

			_messageCount = 0;
			_executeTotalTime = 0;
			_failCount = 0;

			_prevLogTime = System.currentTimeMillis();
			_nextLogTime = _prevLogTime + _logInterval;
		}
	}

	/**
	 * Create an instance of a licensing thread if licensing is enabled
	 * 
	 */
	protected void createLicenseThread() {
		// Licensing is disabled only when VITYL_LICENSING is set to DEACTIVATE
		String licensingState = System.getenv("VITYL_LICENSING");
		if (null != licensingState && (null == licensingState || licensingState.equals("DEACTIVATE"))) {
			LOG.info("Licensing is not enabled");
			_isLicensed.set(true);
		} else {
			_licensingThread = new Thread(new LicensingService(_isLicensed, _adminConfig));
			_licensingThread.start();
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
		this.collector = collector;
		_processor = _factory.createMetricProcessor();
		createLicenseThread();
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
	}

	/**
	 * Cleanup on termination
	 * 
	 */
	@Override
	public void cleanup() {
		_processor.cleanup();
		if (null != _licensingThread)
			_licensingThread.interrupt();
	}
}
