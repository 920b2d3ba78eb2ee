package com.cyrenia.storm.configuration;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Class that reads the configuration file
 */
public class ConfigReader {

	private Configuration config;

	/**
	 * Constructor
	 * 
	 * @param filename
	 *            - the configuration file name to read
	 * @throws Exception
	 *             - An exception that may have occurred
	 * 
	 */
	public ConfigReader(String filename) throws Exception  {
		Gson gson = new Gson();

		try (InputStream inputStream = new FileInputStream(filename);
				Reader inputStreamReader = new InputStreamReader(inputStream)) {
			config = gson.fromJson(inputStreamReader, Configuration.class);
		}
	}

	/**
	 * @return the configuration
	 */
	public Configuration getConfiguration() {
		return config;
	}
}
