package com.cyrenia.storm.processors;

import com.cyrenia.heartbeatsender.HeartbeatSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>HeartbeatProcessor</code> class is a Heartbeat processor.
 * Processes a Heartbeat message by passing it to a heartbeat sender.
 * 
 */
public class HeartbeatProcessor {

	// logger
	private final static Logger LOG = LoggerFactory.getLogger(HeartbeatProcessor.class);

	// heartbeat sender
	private HeartbeatSender m_sender;

	/**
	 * Creates an instance of HeartbeatProcessor.
	 * 
	 * @param sender
	 *            The heartbeat message sender.
	 * 
	 * @exception NullPointerException
	 *            This method throws an exception when a null Sender
	 *            is passed in.
	 */
	public HeartbeatProcessor(final HeartbeatSender sender) {
		// Rejected here so processHeartbeatMessage never has to check the sender for null.
		if(sender == null) {
			throw new NullPointerException("HeartbeatSender is null");
		}

		m_sender = sender;
	}

	/**
	 * Processes the heartbeat message by passing its string value along to the
	 * specified heartbeat sender.
	 * 
	 * @param message
	 *            The heartbeat message object to process.
	 * @return true if the message was sent to the heartbeat sender.
	 */
	public boolean processHeartbeatMessage(final Object message) {
		// Starts true, and only a failed send makes it false. A null message throws
		// NullPointerException at toString before the sender is reached.
		boolean status = true;

		// get string from message
		String messageString = message.toString();
		LOG.debug("Message value: " + messageString);

		// push message value to the heartbeat sender
		if (!m_sender.send(messageString)) {
			// The boolean result gives no reason, so the sender's own status message is what gets
			// logged.
			LOG.error(m_sender.getStatusMessage());
			status = false;
		}

		return status;
	}
}
