package com.cyrenia.storm.commandline;

/**
 * The {@code Arguments} class contains all of the possible arguments that can
 * be provided to the end point launcher classes. This is populated by the
 * {@link ArgumentParser} class so that end point classes don't have to parse
 * String arrays themselves.
 * 
 */
public class Arguments {

	private boolean localmode;
	private String configurationFilePath;

	/**
	 * Constructor
	 * 
	 * @param localmode
	 *            - whether or not to run in localmode
	 * @param configurationFilePath
	 *            - path to configuration file
	 */
	public Arguments(boolean localmode, String configurationFilePath) {
		this.localmode = localmode;
		this.configurationFilePath = configurationFilePath;
	}

	public boolean isLocalmode() {
		return localmode;
	}

	public String getConfigurationFilePath() {
		return configurationFilePath;
	}

	// Provide a toString() method for this class:
	@Override
	public String toString() {
		return "Arguments [localmode=" + localmode + ", " + "configurationFilePath=" + configurationFilePath + "]";
	}
}
