package com.cyrenia.storm.commandline;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a convenience class used to parse the command line arguments. It
 * reads through the provided list of arguments and populates the internal
 * {@link Arguments} structure.
 */
public class ArgumentParser {

	private Arguments arguments = null;
	
	// Get an instance of org.slf4j.Logger
	private final static Logger LOG = LoggerFactory.getLogger(ArgumentParser.class);

	/**
	 * Creates a new Argument parser so that the Argument list can be retrieved
	 * later via the {@code getArguments()} method
	 * 
	 * @param args
	 *            - the command line arguments
	 * @throws Exception
	 */
	public ArgumentParser(String args[]) throws Exception {
		
		final String defaultConfigurationFilePath = "./configuration.json"; 

		boolean localmode = false;

		if (args == null || args.length == 0) {
			// If no arguments are provided then launch in local mode
			localmode = true;
		}
		
		String configurationFile;
		
		if (localmode) {
			configurationFile = defaultConfigurationFilePath;
		} else {
		
			configurationFile = args[0];
		
			File f = new File(configurationFile);
			if(!f.exists() || f.isDirectory()) { 
				throw new Exception("An invalid configuration file argument was specified");
			}
		}
		
		LOG.info("Configuration file in use: " + configurationFile);
		
		arguments = new Arguments(localmode, configurationFile);
	}

	/**
	 * Gets the parsed arguments
	 * 
	 * @return Returns the {@code Arguments} for these particular topologies
	 */
	public Arguments getArguments() {
		return arguments;
	}
}
