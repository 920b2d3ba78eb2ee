/*
 * Deploys MetricSinkBolt through BoltHarness with a keyspace named for this run. It checks that
 * the licence thread starts and clears the bolt's licensed flag, and that the thread ends after
 * cleanup. While unlicensed, a metric tuple is still acked, but its table is never created in
 * Cassandra. The licence thread is found by scanning the stack of every live thread for a
 * LicensingService frame.
 */
package com.cyrenia.storm.bolts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrenia.licensing.LicensingService;
import com.cyrenia.storm.TestConfigurations;
import com.cyrenia.storm.configuration.Configuration;
import com.cyrenia.storm.factories.MetricProcessorFactory;
import com.cyrenia.storm.storage.cassandra.CassandraDBConnection;
import com.cyrenia.storm.storage.cassandra.CassandraDBSchema;
import com.datastax.oss.driver.api.core.CqlSession;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The licence gate against the licence server stand-in, which always refuses, with the Cassandra
 * that services/start runs. Its own JVM: cleanup() closes the process's one database connection.
 */
class MetricSinkBoltIT {

    private static boolean licensingThreadRuns() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(LicensingService.class.getName())));
    }

    @Test
    void whileUnlicensedMetricsAreAckedAndNotStoredUntilCleanup() throws Exception {
        String keyspace = "gate_" + System.currentTimeMillis();
        Configuration configuration = TestConfigurations.read("database.name='" + keyspace + "'");
        BoltHarness<MetricSinkBolt> sink = new BoltHarness<>(new MetricSinkBolt(new MetricProcessorFactory(configuration),
                configuration.getMetric_topology(), configuration.getAdmin(), true));
        // Waits up to 10 s, 100 ms at a time, for the refusal to clear the flag.
        for (int i = 0; i < 100 && sink.bolt._isLicensed.get(); i++) {
            Thread.sleep(100);
        }
        assertFalse(sink.bolt._isLicensed.get());
        // checked once the first check has answered: a thread just started has no stack yet
        assertTrue(licensingThreadRuns());

        String metric = "{\"groupName\": \"CPU\", \"guid\": \"host-1\", \"timestamp\": \"2026-02-01 10:00:00.000 UTC\","
                + " \"expected_interval\": 60000, \"interval\": 60000, \"metrics\": [{\"metricName\": \"Utilization\", \"value\": 1}]}";
        sink.execute(metric);
        assertEquals(List.of("ack:" + metric), sink.calls);
        CqlSession session = CassandraDBConnection.getInstance(configuration.getDatabase(), true).getSession();
        // A null row means the table for this metric was never created, so nothing was stored.
        assertNull(session.execute("SELECT table_name FROM system_schema.tables WHERE keyspace_name = ? AND table_name = ?",
                keyspace, "resource_metrics_60000_2026_32").one());
        // Dropped before cleanup, because cleanup closes the connection that this session belongs
        // to.
        CassandraDBSchema.dropKeySpace(session, keyspace);

        sink.bolt.cleanup();
        // Up to 5 s for the licence thread to stop after cleanup.
        for (int i = 0; i < 50 && licensingThreadRuns(); i++) {
            Thread.sleep(100);
        }
        assertFalse(licensingThreadRuns());
    }
}
