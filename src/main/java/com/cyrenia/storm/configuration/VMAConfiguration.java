package com.cyrenia.storm.configuration;

import java.io.Serializable;

/**
 * All four defaults already pass validate(), so a configuration with nothing set is accepted as it
 * is.
 */
public class VMAConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String connectionString = "localhost:80";

    private String protocol = "http";

    private String user = "admin";

    private String password = "admin";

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
            throw new RuntimeException("A hostname:port was not provided for connecting to VMA");
        }

        if (protocol == null || protocol.isEmpty())
        {
            throw new RuntimeException("A protocol for connecting to VMA was not provided.");
        }

        // The comparison is exact and case sensitive, so "HTTPS" is rejected. The null check above
        // keeps this line from throwing NullPointerException.
        if (!protocol.equals("http") && !protocol.equals("https"))
        {
            throw new RuntimeException("The protocol for connecting to VMA was invalid.  Valid values are 'http' or 'https'");
        }

        if (user == null || user.isEmpty())
        {
            throw new RuntimeException("A username was not provided for connecting to VMA");
        }

        if (password == null || password.isEmpty())
        {
            throw new RuntimeException("A password was not provided for connecting to VMA");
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
