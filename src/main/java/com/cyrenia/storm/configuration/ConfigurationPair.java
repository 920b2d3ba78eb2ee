package com.cyrenia.storm.configuration;

import java.io.Serializable;

/**
 * Class that represents one name/value setting of a topology's configuration
 * list, read from the configuration file as {"name": ..., "value": ...}
 */
public class ConfigurationPair implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	// Provide a toString() method for this class:
	@Override
	public String toString() {
		return "ConfigurationPair [name=" + name + ", value=" + value + "]";
	}
}
