/*
 * Collects the settings for a topology that reads one Kafka topic. These cover spout and sink-bolt
 * parallelism, worker count, acknowledgement and start-position flags, maximum pending spout
 * tuples, a nested retry configuration, extra key/value pairs and a metrics-logging flag. The
 * setters accept anything. validate() first requires a topic name, then checks the numeric bounds,
 * then hands off to the nested retry configuration's own validate().
 */
package com.cyrenia.storm.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TopologyConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, and validate() never reads it, so a disabled configuration is still fully
     * validated.
     */
    private boolean enabled = false;

    /**
     * This field has no default. A new instance fails validate() with the topic-name error until a
     * non-empty name is set.
     */
    private String kafkaTopicName;

    private int spoutParallelismHint = ConfigurationConstants.TOPOLOGY_DEFAULT_SPOUT_PARALLELISM_HINT;

    private int sinkBoltParallelismHint = ConfigurationConstants.TOPOLOGY_DEFAULT_SINK_BOLT_PARALLELISM_HINT;

    private int numberOfWorkers = ConfigurationConstants.TOPOLOGY_DEFAULT_NUMBER_OF_WORKERS;

    private boolean messageAcknowledged = true;

    private boolean startingWithLatestMessage = false;

    private int maxSpoutPending = ConfigurationConstants.TOPOLOGY_DEFAULT_MAX_SPOUT_PENDING;

    /**
     * Each instance starts with its own retry configuration holding default values.
     * setSpoutRetryConfiguration may replace it with null, which validate() then rejects.
     */
    private SpoutRetryConfiguration spoutRetryConfiguration = new SpoutRetryConfiguration();

    /**
     * Starts empty, and the getter hands back this same list, so callers can add pairs to it in
     * place. The setter stores whatever list it is given, and validate() never checks it,
     * including for null.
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
     * Any failed check throws a RuntimeException and skips the remaining checks. For example, an
     * empty topic name always yields the topic-name error, whatever the other values are. A topic
     * of "events" with maxSpoutPending 0 yields the max-spout-pending error once the parallelism
     * and worker checks have passed.
     */
    public void validate()
    {
        // Only null and the empty string are rejected here. A name made only of spaces passes.
        if (kafkaTopicName != null && !kafkaTopicName.isEmpty())
        {
            if (spoutParallelismHint < ConfigurationConstants.TOPOLOGY_MINIMUM_PARALLELISM_HINT)
            {
                throw new RuntimeException(
                        ConfigurationConstants.TOPOLOGY_SPOUT_PARALLELISM_HINT_ERROR);
            }

            if (sinkBoltParallelismHint < ConfigurationConstants.TOPOLOGY_MINIMUM_PARALLELISM_HINT)
            {
                throw new RuntimeException(
                        ConfigurationConstants.TOPOLOGY_SINK_BOLT_HINT_ERROR);
            }

            if (numberOfWorkers < ConfigurationConstants.TOPOLOGY_MINIMUM_NUMBER_OF_WORKERS)
            {
                throw new RuntimeException(
                        ConfigurationConstants.TOPOLOGY_NUMBER_OF_WORKERS_ERROR);
            }

            // Unlike the checks above, this bound is a literal 1 rather than a shared constant.
            // Any value of 0 or below fails.
            if (maxSpoutPending < 1)
            {
                throw new RuntimeException(
                        ConfigurationConstants.TOPOLOGY_MAX_SPOUT_PENDING_ERROR);
            }

            // The null check comes before delegating so that a missing retry configuration gives
            // its own error message rather than a NullPointerException.
            if (spoutRetryConfiguration == null)
            {
                throw new RuntimeException(
                        ConfigurationConstants.SPOUT_RETRY_ERROR);
            }
            else
            {
                spoutRetryConfiguration.validate();
            }
        }
        else
        {
            throw new RuntimeException(
                    ConfigurationConstants.TOPOLOGY_KAFKA_TOPIC_NAME_ERROR);
        }
    }

    @Override
    public String toString()
    {
        // The retry configuration is printed through its own toString(), or as null if it is
        // absent. The pairs list is printed through the list's toString().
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
