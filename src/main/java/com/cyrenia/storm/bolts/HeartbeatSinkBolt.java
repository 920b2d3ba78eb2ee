package com.cyrenia.storm.bolts;

import com.cyrenia.storm.configuration.TopologyConfiguration;
import com.cyrenia.storm.factories.BaseHeartbeatProcessorFactory;
import com.cyrenia.storm.processors.HeartbeatProcessor;

import java.util.Map;

import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Tuple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storm Bolt responsible for receiving and processing heart beat data
 */
public class HeartbeatSinkBolt extends BaseRichBolt {

	private static final long serialVersionUID = 1L;

	private OutputCollector collector;
	private boolean _ackMessages = false;

	// Get an instance of org.slf4j.Logger
	private final static Logger LOG = LoggerFactory.getLogger(HeartbeatSinkBolt.class);

	// Get an instance of the abstract heartbeat processor factory
	private BaseHeartbeatProcessorFactory _factory;

	// Abstract interface used for data storage
	private transient HeartbeatProcessor _processor;

	/**
	 * Constructor
	 * 
	 * @param factoryClass
	 *            - {@link BaseHeartbeatProcessorFactory}
	 * @param topologyConfig
	 *            - {@link TopologyConfiguration}
	 * 
	 * @throws NullPointerException
	 */
	public HeartbeatSinkBolt(BaseHeartbeatProcessorFactory factoryClass, TopologyConfiguration topologyConfig)
			throws NullPointerException {
		if (factoryClass == null) {
			throw new NullPointerException("HeartbeatProcessorFactory is null");
		}

		if (topologyConfig == null) {
			throw new NullPointerException("TopologyConfiguration is null");
		}

		_factory = factoryClass;

		_ackMessages = topologyConfig.isMessageAcknowledged();

		LOG.info("HeartbeatSinkBolt message acknowledgement state: " + _ackMessages);
	}

	/**
	 * Method that process heart beat data
	 */
	@Override
	public void execute(Tuple tuple) {

		try {
			_processor.processHeartbeatMessage(tuple.getValueByField("value"));
		} catch (Exception ex) {
			LOG.error("Caught exception: " + ex.toString() + " Ignoring message: " + tuple.getValueByField("value"));
		}

		if (_ackMessages)
			collector.ack(tuple);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
		this.collector = collector;
		_processor = _factory.createHeartbeatProcessor();
	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
	}
}
