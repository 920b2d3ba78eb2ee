/*
 * Builds the Kafka spout that feeds a Storm topology from one Kafka topic, combining broker and
 * consumer-group settings from the Kafka configuration with per-topology settings. buildSpout
 * derives an exponential retry policy, a translator that turns each record into a partition,
 * offset and value tuple, and the offset to start at on first poll. It then adds the offset commit
 * period from the topology's name/value pairs and requests at-least-once processing. The builder
 * keeps only the Kafka configuration, so one instance can build spouts for several topologies.
 */
package com.cyrenia.storm.spouts;

import com.cyrenia.storm.configuration.ConfigurationPair;
import com.cyrenia.storm.configuration.KafkaConfiguration;
import com.cyrenia.storm.configuration.SpoutRetryConfiguration;
import com.cyrenia.storm.configuration.TopologyConfiguration;

import org.apache.storm.kafka.spout.ByTopicRecordTranslator;
import org.apache.storm.kafka.spout.FirstPollOffsetStrategy;
import org.apache.storm.kafka.spout.KafkaSpout;
import org.apache.storm.kafka.spout.KafkaSpoutConfig;
import org.apache.storm.kafka.spout.KafkaSpoutRetryExponentialBackoff;
import org.apache.storm.kafka.spout.KafkaSpoutRetryService;
import org.apache.storm.tuple.Fields;
import org.apache.storm.tuple.Values;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaSpoutBuilder {

    private KafkaConfiguration kafkaConfig;
    private final static Logger LOG = LoggerFactory.getLogger(KafkaSpoutBuilder.class);

    public KafkaSpoutBuilder(KafkaConfiguration kafkaConfig) {
        this.kafkaConfig = kafkaConfig;
    }

    public KafkaSpout<String, String> buildSpout(TopologyConfiguration topologyConfig) {
        SpoutRetryConfiguration src = topologyConfig.getSpoutRetryConfiguration();
        // The initial delay, delay period and maximum delay are all read as milliseconds, and the
        // maximum retry count caps how often a failed tuple is replayed.
        KafkaSpoutRetryService kafkaSpoutRetryService = new KafkaSpoutRetryExponentialBackoff(KafkaSpoutRetryExponentialBackoff.TimeInterval.milliSeconds(src.getInitialDelayMs()),
                KafkaSpoutRetryExponentialBackoff.TimeInterval.milliSeconds(src.getDelayPeriodMs()),
                src.getMaxRetries(), KafkaSpoutRetryExponentialBackoff.TimeInterval.milliSeconds(src.getMaxDelayMs()));

        /**
         * This lambda translates a record --> partition, offset, value
         */
        ByTopicRecordTranslator<String, String> trans = new ByTopicRecordTranslator<>(
                r -> new Values(r.partition(), r.offset(), r.value()),
                new Fields("partition", "offset", "value"), topologyConfig.getKafkaTopicName());

        final FirstPollOffsetStrategy offsetStrategy;
        // UNCOMMITTED_EARLIEST resumes from the group's committed offset when one exists and
        // otherwise starts at the earliest record, while LATEST starts at the end of the
        // partition.
        if (topologyConfig.isStartingWithLatestMessage()) {
            offsetStrategy  = FirstPollOffsetStrategy.LATEST;
        } else {
            offsetStrategy  = FirstPollOffsetStrategy.UNCOMMITTED_EARLIEST;
        }

        // Using the configured group.id ties committed offsets to that consumer group, so a
        // restarted topology with the same group resumes where the commits left off.
        final KafkaSpoutConfig<String, String> spoutConf = KafkaSpoutConfig.builder(kafkaConfig.getConnectionString(), topologyConfig.getKafkaTopicName())
                .setProp("group.id", kafkaConfig.getGroupId())
                .setOffsetCommitPeriodMs(getOffsetCommitPeriodMs(topologyConfig))
                .setFirstPollOffsetStrategy(offsetStrategy)
                .setRetry(kafkaSpoutRetryService)
                .setRecordTranslator(trans)
                .setProcessingGuarantee(KafkaSpoutConfig.ProcessingGuarantee.AT_LEAST_ONCE)
                .build();

        LOG.info("Topology for topic '" + topologyConfig.getKafkaTopicName() + "' using latest topic message: " + topologyConfig.isStartingWithLatestMessage());

        return new KafkaSpout<String, String>(spoutConf);

    }

    /**
     * Scans the topology pairs and the first one named spout.offset.commit.period decides the
     * result. For example, 15000 is returned as is, 500 is out of range and gives 10000, and a
     * non-numeric value such as abc fails parsing and also gives 10000.
     */
    private long getOffsetCommitPeriodMs(TopologyConfiguration topologyConfig) {
        final long defValue = 10000;
        for (ConfigurationPair pair : topologyConfig.getConfiguration()) {
            if (pair.getName().equals("spout.offset.commit.period")) {
                try {
                    Long value = Long.parseLong(pair.getValue());
                    // Both bounds are inclusive, so 2000 and 30000 are accepted.
                    if (value < 2000 || value > 30000) {
                        LOG.warn("spout.offset.commit.period value: " + value +
                                " is not valid.  Valid values are in the range of 2000 to 30000. Using default value: " + defValue);
                        return defValue;
                    } else {
                        return value;
                    }
                } catch (Exception ex) {
                    LOG.warn("spout.offset.commit.period value: " + pair.getValue() +
                            " is not valid. Using default value: " + defValue);
                    return defValue;
                }
            }
        }

        // With no matching pair, the 10000 ms default applies.
        return defValue;
    }
}
