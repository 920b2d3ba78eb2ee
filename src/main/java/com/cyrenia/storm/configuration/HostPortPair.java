package com.cyrenia.storm.configuration;

import java.io.Serializable;

/**
 * Class that represents one database address, read from the configuration
 * file as {"host": ..., "port": ...}
 */
public class HostPortPair implements Serializable {

	private static final long serialVersionUID = 1L;

	private String host;
	private int port;

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	// Provide a toString() method for this class:
	@Override
	public String toString() {
		return "HostPortPair [host=" + host + ", port=" + port + "]";
	}
}
