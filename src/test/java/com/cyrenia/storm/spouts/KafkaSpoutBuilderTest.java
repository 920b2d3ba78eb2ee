/*
 * Builds a KafkaSpout from the metric topology settings of an edited test configuration. It reads
 * back the KafkaSpoutConfig the spout was given through reflection on the spout's private field.
 * One test checks that the offset strategy, retry timing, group, servers and output fields reach
 * that config. The other checks which spout.offset.commit.period values are taken and which fall
 * back to the default.
 */
package com.cyrenia.storm.spouts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyrenia.storm.TestConfigurations;
import com.cyrenia.storm.configuration.Configuration;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.storm.kafka.spout.FirstPollOffsetStrategy;
import org.apache.storm.kafka.spout.KafkaSpout;
import org.apache.storm.kafka.spout.KafkaSpoutConfig;
import org.apache.storm.kafka.spout.KafkaSpoutRetryExponentialBackoff;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class KafkaSpoutBuilderTest {

    private static KafkaSpoutConfig<?, ?> spoutConfig(String edits) throws Exception {
        Configuration configuration = TestConfigurations.read(edits);
        KafkaSpout<String, String> spout = new KafkaSpoutBuilder(configuration.getKafka()).buildSpout(configuration.getMetric_topology());
        // getDeclaredField throws if KafkaSpout has no field by this name; setAccessible is needed
        // because the field is private.
        Field field = KafkaSpout.class.getDeclaredField("kafkaSpoutConfig");
        field.setAccessible(true);
        return (KafkaSpoutConfig<?, ?>) field.get(spout);
    }

    @Test
    void topologyOptionsReachTheSpout() throws Exception {
        KafkaSpoutConfig<?, ?> config = spoutConfig("metric_topology.startingWithLatestMessage=true;"
                + "metric_topology.spoutRetryConfiguration={'initialDelayMs': 500, 'delayPeriodMs': 3, 'maxRetries': 7, 'maxDelayMs': 9000};"
                + "metric_topology.configuration=[{'name': 'spout.offset.commit.period', 'value': '5000'}]");
        assertEquals(FirstPollOffsetStrategy.LATEST, config.getFirstPollOffsetStrategy());
        assertEquals(5000, config.getOffsetsCommitPeriodMs());
        assertEquals(KafkaSpoutConfig.ProcessingGuarantee.AT_LEAST_ONCE, config.getProcessingGuarantee());
        assertEquals("tests", config.getConsumerGroupId());
        assertEquals("127.0.0.1:9092", config.getKafkaProps().get("bootstrap.servers"));
        // Each tuple carries partition, offset and value, in that order; the sink bolts read the
        // value field.
        assertEquals(List.of("partition", "offset", "value"), config.getTranslator().getFieldsFor("test-metrics").toList());
        KafkaSpoutRetryExponentialBackoff expected = new KafkaSpoutRetryExponentialBackoff(
                KafkaSpoutRetryExponentialBackoff.TimeInterval.milliSeconds(500), KafkaSpoutRetryExponentialBackoff.TimeInterval.milliSeconds(3),
                7, KafkaSpoutRetryExponentialBackoff.TimeInterval.milliSeconds(9000));
        // The builder's retry service is compared by its text with one made from the same four
        // settings: 500 ms initial delay, 3 ms period, 7 retries and 9000 ms maximum delay.
        assertEquals(expected.toString(), config.getRetryService().toString());

        // Without startingWithLatestMessage, the spout starts from the earliest uncommitted
        // offset.
        assertEquals(FirstPollOffsetStrategy.UNCOMMITTED_EARLIEST, spoutConfig("").getFirstPollOffsetStrategy());
    }

    /**
     * The rows show that 2000 to 30000 ms, both ends included, is accepted. 1999, 30001, a
     * non-number or a missing value fall back to 10000, as does an absent or empty list. Of two
     * entries, the first one wins.
     */
    @ParameterizedTest
    @CsvSource({"'', 10000", "'[]', 10000", "'[{\"name\": \"spout.offset.commit.period\", \"value\": \"2000\"}]', 2000",
        "'[{\"name\": \"spout.offset.commit.period\", \"value\": \"30000\"}]', 30000",
        "'[{\"name\": \"spout.offset.commit.period\", \"value\": \"1999\"}]', 10000",
        "'[{\"name\": \"spout.offset.commit.period\", \"value\": \"30001\"}]', 10000",
        "'[{\"name\": \"spout.offset.commit.period\", \"value\": \"abc\"}]', 10000",
        "'[{\"name\": \"spout.offset.commit.period\"}]', 10000",
        "'[{\"name\": \"spout.offset.commit.period\", \"value\": \"4000\"}, {\"name\": \"spout.offset.commit.period\", \"value\": \"6000\"}]', 4000"})
    void offsetCommitPeriodIsUsedWithinItsBoundsOnly(String pairs, long expected) throws Exception {
        // An empty row means no edit, so the default file, which has no configuration list, is
        // used.
        assertEquals(expected, spoutConfig(pairs.isEmpty() ? "" : "metric_topology.configuration=" + pairs).getOffsetsCommitPeriodMs());
    }
}
