package com.cyrenia.storm.configuration;

import java.io.Serializable;

/**
 * Serializable retry settings for the spout. validate() requires every value to be at least 1, and
 * each setter accepts any int until then.
 */
public class SpoutRetryConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int initialDelayMs = 128;

    private int delayPeriodMs = 2;

    /**
     * Integer.MAX_VALUE leaves retries effectively unbounded while still passing validate().
     */
    private int maxRetries = Integer.MAX_VALUE;

    private int maxDelayMs = 60000;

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

    public void validate()
    {
        checkValue("Spout retry initial delay", initialDelayMs);
        checkValue("Spout retry delay period", delayPeriodMs);
        checkValue("Spout retry max retry", maxRetries);
        checkValue("Spout retry max delay", maxDelayMs);
    }

    private void checkValue(String name, int value)
    {
        // Zero and negative values both fail, so no setting can be switched off by setting it to
        // 0.
        if (value < 1)
        {
            throw new RuntimeException(name + " " + "must be greater than zero");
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
