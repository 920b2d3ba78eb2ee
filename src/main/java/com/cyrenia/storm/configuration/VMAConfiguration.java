package com.cyrenia.storm.configuration;

import java.io.Serializable;

/**
 * All four defaults already pass validate(), so a configuration with nothing set is accepted as it
 * is.
 */
public class VMAConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String connectionString = ConfigurationConstants.VMA_DEFAULT_CONNECTION;

    private String protocol = ConfigurationConstants.HTTP;

    private String user = ConfigurationConstants.VMA_DEFAULT_USERNAME;

    private String password = ConfigurationConstants.VMA_DEFAULT_PASSWORD;

    /**
     * @return the hostname and port for connecting to VMA
     */
    public String getConnectionString()
    {
        return connectionString;
    }

    /**
     * The hostname and port where VMA is running
     * @param connectionString
     */
    public void setConnectionString(String connectionString)
    {
        this.connectionString = connectionString;
    }

    /**
     * @return the protocol
     */
    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    /**
     * @return the vma username
     */
    public String getUser()
    {
        return user;
    }

    /**
     * The VMA username to be used for sending heartbeats
     * @param user
     */
    public void setUser(String user)
    {
        this.user = user;
    }

    /**
     * @return the vma password
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * The VMA password to be used for sending heartbeats
     * @param password
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Ensure the configuration properties were provided
     */
    public void validate()
    {
        if (connectionString == null || connectionString.isEmpty())
        {
            throw new RuntimeException(ConfigurationConstants.VMA_CONNECTION_ERROR);
        }

        if (protocol == null || protocol.isEmpty())
        {
            throw new RuntimeException(ConfigurationConstants.VMA_PROTOCOL_MISSING_ERROR);
        }

        // The comparison is exact and case sensitive, so "HTTPS" is rejected. The null check above
        // keeps this line from throwing NullPointerException.
        if (!protocol.equals(ConfigurationConstants.HTTP) && !protocol.equals(ConfigurationConstants.HTTPS))
        {
            throw new RuntimeException(ConfigurationConstants.VMA_PROTOCOL_INVALID_ERROR);
        }

        if (user == null || user.isEmpty())
        {
            throw new RuntimeException(ConfigurationConstants.VMA_USERNAME_ERROR);
        }

        if (password == null || password.isEmpty())
        {
            throw new RuntimeException(ConfigurationConstants.VMA_PASSWORD_ERROR);
        }
    }

    /**
     * Creates a string representation of the object.
     * Note: the password is masked out.
     * @return the string representation of the object.
     */
    @Override
    public String toString() {
        return "VMAConfiguration [connectionString=" + getProtocol() + "://" + getConnectionString() + ", user=" + getUser() + ", password=********]";
    }
}
