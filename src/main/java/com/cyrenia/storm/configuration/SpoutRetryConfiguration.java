/*
 * Holds four retry settings for a spout (initial delay, delay period, retry count and maximum
 * delay), each starting from a shared default. The setters accept any int, so validate() must run
 * after the last setter. validate() then enforces a single rule: every value is at least 1.
 */
package com.cyrenia.storm.configuration;

import java.io.Serializable;

public class SpoutRetryConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int initialDelayMs = ConfigurationConstants.SPOUT_RETRY_DEFAULT_INITIAL_DELAY_MS;

    private int delayPeriodMs = ConfigurationConstants.SPOUT_RETRY_DEFAULT_DELAY_PERIOD_MS;

    private int maxRetries = ConfigurationConstants.SPOUT_RETRY_DEFAULT_MAX_RETRY;

    private int maxDelayMs = ConfigurationConstants.SPOUT_RETRY_DEFAULT_MAX_DELAY_MS;

    public int getInitialDelayMs()
    {
        return initialDelayMs;
    }

    public void setInitialDelayMs(int initialDelayMs)
    {
        this.initialDelayMs = initialDelayMs;
    }

    public int getDelayPeriodMs()
    {
        return delayPeriodMs;
    }

    public void setDelayPeriodMs(int delayPeriodMs)
    {
        this.delayPeriodMs = delayPeriodMs;
    }

    public int getMaxRetries()
    {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries)
    {
        this.maxRetries = maxRetries;
    }

    public int getMaxDelayMs()
    {
        return maxDelayMs;
    }

    public void setMaxDelayMs(int maxDelayMs)
    {
        this.maxDelayMs = maxDelayMs;
    }

    /**
     * The four checks run in a fixed order, and the first failure throws. The message therefore
     * names only one field. For example, initialDelayMs 0 and maxRetries -1 together report only
     * the initial-delay error.
     */
    public void validate()
    {
        checkValue(ConfigurationConstants.SPOUT_RETRY_INITIAL_DELAY_ERROR, initialDelayMs);
        checkValue(ConfigurationConstants.SPOUT_RETRY_DELAY_PERIOD_ERROR, delayPeriodMs);
        checkValue(ConfigurationConstants.SPOUT_RETRY_MAX_RETRY_ERROR, maxRetries);
        checkValue(ConfigurationConstants.SPOUT_RETRY_MAX_DELAY_ERROR, maxDelayMs);
    }

    /**
     * Zero and negative values are both rejected. For value 0 and name N, the message is N, a
     * space, then the shared zero-value error text.
     */
    private void checkValue(String name, int value)
    {
        if (value < 1)
        {
            throw new RuntimeException(name + " " + ConfigurationConstants.SPOUT_RETRY_VALUE_ZERO_ERROR);
        }
    }

    @Override
    public String toString()
    {
        return "SpoutRetryConfiguration [initialDelay=" + initialDelayMs
                + ", delayPeriod=" + delayPeriodMs + ", maxRetries="
                + maxRetries + ", maxDelayMs=" + maxDelayMs + "]";
    }
}
