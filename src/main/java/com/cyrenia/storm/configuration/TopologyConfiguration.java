package com.cyrenia.storm.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable topology settings. validate() checks only the topic name, the four counts and the
 * retry settings; enabled, the flags and the configuration pairs are never checked.
 */
public class TopologyConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;

    private boolean enabled = false;

    private String kafkaTopicName;

    private int spoutParallelismHint = 1;

    private int sinkBoltParallelismHint = 1;

    private int numberOfWorkers = 1;

    private boolean messageAcknowledged = true;

    private boolean startingWithLatestMessage = false;

    private int maxSpoutPending = 50000;

    /**
     * The default instance means the null check in validate() only fails if a caller explicitly
     * sets null.
     */
    private SpoutRetryConfiguration spoutRetryConfiguration = new SpoutRetryConfiguration();

    /**
     * getConfiguration returns this same list and setConfiguration stores the given reference, so
     * edits through either one change this configuration.
     */
    private List<ConfigurationPair> configuration = new ArrayList<ConfigurationPair>();

    private boolean logStormMetrics = false;

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getKafkaTopicName()
    {
        return kafkaTopicName;
    }

    public void setKafkaTopicName(String kafkaTopicName)
    {
        this.kafkaTopicName = kafkaTopicName;
    }

    public int getSpoutParallelismHint()
    {
        return spoutParallelismHint;
    }

    public void setSpoutParallelismHint(int spoutParallelismHint)
    {
        this.spoutParallelismHint = spoutParallelismHint;
    }

    public int getSinkBoltParallelismHint()
    {
        return sinkBoltParallelismHint;
    }

    public void setSinkBoltParallelismHint(int sinkBoltParallelismHint)
    {
        this.sinkBoltParallelismHint = sinkBoltParallelismHint;
    }

    public int getNumberOfWorkers()
    {
        return numberOfWorkers;
    }

    public void setNumberOfWorkers(int numberOfWorkers)
    {
        this.numberOfWorkers = numberOfWorkers;
    }

    public boolean isMessageAcknowledged()
    {
        return messageAcknowledged;
    }

    public void setMessageAcknowledged(boolean messageAcknowledged)
    {
        this.messageAcknowledged = messageAcknowledged;
    }

    public boolean isStartingWithLatestMessage()
    {
        return startingWithLatestMessage;
    }

    public void setStartingWithLatestMessage(boolean startingWithLatestMessage)
    {
        this.startingWithLatestMessage = startingWithLatestMessage;
    }

    public int getMaxSpoutPending()
    {
        return maxSpoutPending;
    }

    public void setMaxSpoutPending(int maxSpoutPending)
    {
        this.maxSpoutPending = maxSpoutPending;
    }

    public SpoutRetryConfiguration getSpoutRetryConfiguration()
    {
        return spoutRetryConfiguration;
    }

    public void setSpoutRetryConfiguration(
            SpoutRetryConfiguration spoutRetryConfiguration)
    {
        this.spoutRetryConfiguration = spoutRetryConfiguration;
    }

    public List<ConfigurationPair> getConfiguration()
    {
        return configuration;
    }

    public void setConfiguration(List<ConfigurationPair> configuration)
    {
        this.configuration = configuration;
    }

    public boolean isLogStormMetrics()
    {
        return logStormMetrics;
    }

    public void setLogStormMetrics(boolean logStormMetrics)
    {
        this.logStormMetrics = logStormMetrics;
    }

    /**
     * Checks stop at the first failure. A null or empty topic name fails before any count is
     * looked at, even if the counts are also invalid.
     */
    public void validate()
    {
        if (kafkaTopicName != null && !kafkaTopicName.isEmpty())
        {
            if (spoutParallelismHint < 1)
            {
                throw new RuntimeException(
                        "Topology spout parallelism hints must be greater than zero");
            }

            if (sinkBoltParallelismHint < 1)
            {
                throw new RuntimeException(
                        "Topology sink bolt parallelism hints must be greater than zero");
            }

            if (numberOfWorkers < 1)
            {
                throw new RuntimeException(
                        "Topology number of workers must be greater than zero");
            }

            // The default of 50000 passes, but 0 is rejected rather than treated as unlimited.
            if (maxSpoutPending < 1)
            {
                throw new RuntimeException(
                        "Topology max spout pending must be greater than zero");
            }

            if (spoutRetryConfiguration == null)
            {
                throw new RuntimeException(
                        "A spout retry configuration was not provided to a topology");
            }
            else
            {
                // Delegating here means a retry value below 1 also fails topology validation, with
                // the retry configuration's own message.
                spoutRetryConfiguration.validate();
            }
        }
        else
        {
            throw new RuntimeException(
                    "A kafka topic name was not provided to a topology");
        }
    }

    @Override
    public String toString()
    {
        return "TopologyConfiguration [enabled=" + enabled
                + ", kafkaTopicName=" + kafkaTopicName
                + ", spoutParallelismHint=" + spoutParallelismHint
                + ", sinkBoltParallelismHint=" + sinkBoltParallelismHint
                + ", numberOfWorkers=" + numberOfWorkers
                + ", messageAcknowledged=" + messageAcknowledged
                + ", startingWithLatestMessage=" + startingWithLatestMessage
                + ", maxSpoutPending=" + maxSpoutPending
                + ", spoutRetry=" + spoutRetryConfiguration
                + ", logStormMetrics=" + logStormMetrics
                + ", configuration=" + configuration + "]";
    }
}
