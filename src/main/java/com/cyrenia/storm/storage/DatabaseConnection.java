package com.cyrenia.storm.storage;

/**
 * The <code>DatabaseConnection</code> class is a base database connection.
 * 
 */
public interface DatabaseConnection {

	/**
	 * Disconnects from the database.
	 */
	public abstract void disconnect();
}
