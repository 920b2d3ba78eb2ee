/*
 * Integration tests that push JSON metric messages through MetricProcessor and read the results
 * back from Cassandra. store() builds each message and returns the processor's verdict. one() and
 * tableExists() query over the session that connect() opens once for the class, and dropKeyspace()
 * removes it all afterwards. Tests share the keyspace, so each uses fresh guids and its own UTC
 * day (5 to 11 January 2026), keeping one test's per-day tables from existing when another checks.
 */
package com.cyrenia.storm.storage.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrenia.storm.TestConfigurations;
import com.cyrenia.storm.configuration.Configuration;
import com.cyrenia.storm.factories.MetricProcessorFactory;
import com.cyrenia.storm.processors.MetricProcessor;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.Row;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Metric storage against the Cassandra that services/start runs, behind the licence gate: the
 * processor as MetricProcessorFactory builds it, in a keyspace of this run's own.
 */
class CassandraStorageTest {

    /**
     * Deriving the name from the clock gives each run its own keyspace; two runs started in the
     * same millisecond would share it.
     */
    private static final String KEYSPACE = "storage_" + System.currentTimeMillis();

    private static MetricProcessor processor;
    private static CqlSession session;

    @BeforeAll
    static void connect() throws Exception {
        // The override sets the database name to KEYSPACE, the keyspace the queries below read and
        // dropKeyspace() removes.
        Configuration configuration = TestConfigurations.read("database.name='" + KEYSPACE + "'");
        processor = new MetricProcessorFactory(configuration).createMetricProcessor();
        session = CassandraDBConnection.getInstance(configuration.getDatabase(), true).getSession();
    }

    @AfterAll
    static void dropKeyspace() {
        CassandraDBSchema.dropKeySpace(session, KEYSPACE);
    }

    /** @param metrics "name=value,..."; properties "name=value" each */
    private static boolean store(String group, String guid, String timestamp, int interval, String metrics, String... properties) {
        // expected_interval and interval get the same value, and the timestamp is passed as given,
        // so tests can send times with or without milliseconds.
        JsonObject message = new JsonObject();
        message.addProperty("groupName", group);
        message.addProperty("guid", guid);
        message.addProperty("timestamp", timestamp);
        message.addProperty("expected_interval", interval);
        message.addProperty("interval", interval);
        JsonArray metricList = new JsonArray();
        // An empty metrics string must give no metrics, because "".split(",") yields one empty
        // element that would fail at split("=")[1]. A value that is not a number throws
        // NumberFormatException before the processor is called.
        for (String metric : metrics.isEmpty() ? new String[0] : metrics.split(",")) {
            JsonObject m = new JsonObject();
            m.addProperty("metricName", metric.split("=")[0]);
            m.addProperty("value", Double.parseDouble(metric.split("=")[1]));
            metricList.add(m);
        }
        message.add("metrics", metricList);
        JsonArray propertyList = new JsonArray();
        for (String property : properties) {
            JsonObject p = new JsonObject();
            // Splitting at the first "=" only keeps later ones in the value, so "a=b=c" sends name
            // a with value "b=c".
            p.addProperty("property_name", property.split("=", 2)[0]);
            p.addProperty("property_value", property.split("=", 2)[1]);
            propertyList.add(p);
        }
        message.add("properties", propertyList);
        // true means stored or skipped and false means a failed store, as the last test checks.
        return processor.processMetricMessage(message.toString());
    }

    /**
     * Gives the first row for positional bind values, or null when there is none.
     */
    private static Row one(String cql, Object... values) {
        return session.execute(cql, values).one();
    }

    private static boolean tableExists(String table) {
        return one("SELECT table_name FROM system_schema.tables WHERE keyspace_name = ? AND table_name = ?", KEYSPACE, table) != null;
    }

    private static String newGuid() {
        return "guid-" + UUID.randomUUID();
    }

    @Test
    void resourceMetricsAreStoredWithIntervalRateCalendarMetaDataAndProperties() {
        String guid = newGuid();
        assertTrue(store("CPU", guid, "2026-01-05 10:30:00.000 UTC", 60000, "Utilization=12.5,Idle=87.5", "new_data=true", "Model=x86"));

        String metricRow = "SELECT v, count, r FROM resource_metrics_60000_2026_5 WHERE guid = ? AND g = ? AND m = ? AND time = ?";
        Instant time = Instant.parse("2026-01-05T10:30:00Z");
        assertEquals(12.5, one(metricRow, guid, "CPU", "Utilization", time).getDouble("v"));
        assertEquals(87.5, one(metricRow, guid, "CPU", "Idle", time).getDouble("v"));
        // Next to the sent metrics, an Interval row holds the interval itself, 60000, with count 1
        // and the empty resource "".
        Row interval = one(metricRow, guid, "CPU", "Interval", time);
        assertEquals(60000.0, interval.getDouble("v"));
        assertEquals(1, interval.getInt("count"));
        assertEquals("", interval.getString("r"));

        // A 60000 interval records its rate at the message time. meta_data_metrics maps every
        // metric, Interval included, to false.
        Row rate = one("SELECT g, interval, time FROM meta_data_collection_rates WHERE guid = ?", guid);
        assertEquals("CPU", rate.getString("g"));
        assertEquals(60000, rate.getInt("interval"));
        assertEquals(time, rate.getInstant("time"));
        assertEquals(Set.of("CPU"), one("SELECT g FROM meta_data WHERE guid = ?", guid).getSet("g", String.class));
        assertEquals(Map.of("Utilization", false, "Idle", false, "Interval", false),
                one("SELECT m FROM meta_data_metrics WHERE guid = ? AND g = ?", guid, "CPU").getMap("m", String.class, Boolean.class));
        // Properties are stamped with the hour start, 10:00 for a 10:30 message, and new_data=true
        // is not among the stored props.
        Row properties = one("SELECT time, props FROM properties_data_2026_5 WHERE guid = ? AND g = ? AND r = ?", guid, "CPU", "");
        assertEquals(Instant.parse("2026-01-05T10:00:00Z"), properties.getInstant("time"));
        assertEquals(Map.of("Model", "x86"), properties.getMap("props", String.class, String.class));
        assertEquals(null, one("SELECT time FROM meta_data_high_res_calendar WHERE guid = ?", guid));

        // A sub-minute group: the 1000 table, an hourly calendar row and no collection rate
        String highResolution = newGuid();
        // The calendar row holds 10:00, the hour start of 10:45:10.250.
        assertTrue(store("CPU", highResolution, "2026-01-05 10:45:10.250 UTC", 15000, "Utilization=50"));
        assertEquals(50.0, one("SELECT v FROM resource_metrics_1000_2026_5 WHERE guid = ? AND g = ? AND m = ?",
                highResolution, "CPU", "Utilization").getDouble("v"));
        assertEquals(Instant.parse("2026-01-05T10:00:00Z"),
                one("SELECT time FROM meta_data_high_res_calendar WHERE guid = ?", highResolution).getInstant("time"));
        assertEquals(null, one("SELECT g FROM meta_data_collection_rates WHERE guid = ?", highResolution));
    }

    @Test
    void containerMetricsAreKeyedByContainerAndTagTheDockerHost() {
        String host = newGuid();
        // The Memory row carries container c1 while the Interval row has an empty cid, and the
        // host guid is tagged Docker_Host.
        assertTrue(store("Docker", host, "2026-01-06 08:00:00.000 UTC", 60000, "Memory=100", "Container_ID=c1", "new_data=true"));

        String row = "SELECT cid, v FROM container_metrics_60000_2026_6 WHERE guid = ? AND g = ? AND m = ?";
        Row memory = one(row, host, "Docker", "Memory");
        assertEquals("c1", memory.getString("cid"));
        assertEquals(100.0, memory.getDouble("v"));
        assertEquals("", one(row, host, "Docker", "Interval").getString("cid"));
        Row meta = one("SELECT g, virtual_type FROM meta_data WHERE guid = ?", host);
        assertEquals(Set.of("Docker"), meta.getSet("g", String.class));
        assertEquals(Set.of("Docker_Host"), meta.getSet("virtual_type", String.class));
    }

    @Test
    void processDataIsKeyedByPidAndStartTimeWithNumbersAndStringsApart() {
        String guid = newGuid();
        assertTrue(store("Process_Data", guid, "2026-01-07 09:15:00.000 UTC", 60000, "CPU=1.5",
                "PID=42", "Start_Time=2026-01-07 09:00:00 UTC", "Command=bash", "Threads=3"));

        // PID is bound as int 42, and Start_Time's text becomes an instant. Numbers, the CPU
        // metric and the Threads property alike, meet in v as doubles, and text like Command goes
        // to s. PID and Start_Time are in neither map.
        Row process = one("SELECT start_time, v, s FROM process_data_2026_7 WHERE guid = ? AND time = ? AND pid = ?",
                guid, Instant.parse("2026-01-07T09:15:00Z"), 42);
        assertEquals(Instant.parse("2026-01-07T09:00:00Z"), process.getInstant("start_time"));
        assertEquals(Map.of("CPU", 1.5, "Threads", 3.0), process.getMap("v", String.class, Double.class));
        assertEquals(Map.of("Command", "bash"), process.getMap("s", String.class, String.class));
    }

    @Test
    void systemPropertiesAreStoredHourlyAndDescribeTheHost() {
        String guid = newGuid();
        assertTrue(store("System_Properties", guid, "2026-01-08 11:20:00.000 UTC", 60000, "",
                "node_name=host-a", "System_Name=Linux", "Virtualization=VMware", "new_data=true"));

        // 11:20 is stored under 11:00. In meta_data, node_name also fills host, System_Name fills
        // system_type and Virtualization fills virtual_type.
        Row properties = one("SELECT time, props FROM properties_data_2026_8 WHERE guid = ? AND g = ? AND r = ?",
                guid, "System_Properties", "");
        assertEquals(Instant.parse("2026-01-08T11:00:00Z"), properties.getInstant("time"));
        assertEquals(Map.of("node_name", "host-a", "System_Name", "Linux", "Virtualization", "VMware"),
                properties.getMap("props", String.class, String.class));
        Row meta = one("SELECT host, g, system_type, virtual_type FROM meta_data WHERE guid = ?", guid);
        assertEquals("host-a", meta.getString("host"));
        assertEquals(Set.of("System_Properties"), meta.getSet("g", String.class));
        assertEquals(Set.of("Linux"), meta.getSet("system_type", String.class));
        assertEquals(Set.of("VMware"), meta.getSet("virtual_type", String.class));
    }

    @Test
    void schemaIsMadeAtConnectAndPerDayTablesOnFirstUseButNotAfterADrop() {
        // The four metadata tables must exist without this test storing anything.
        Set<String> tables = session.execute("SELECT table_name FROM system_schema.tables WHERE keyspace_name = ?", KEYSPACE)
                .all().stream().map(row -> row.getString("table_name")).collect(Collectors.toSet());
        assertTrue(tables.containsAll(Set.of("meta_data", "meta_data_metrics", "meta_data_collection_rates", "meta_data_high_res_calendar")), tables.toString());

        String table = "resource_metrics_60000_2026_9";
        // No other test uses day 9, so its table is absent until this first store.
        assertFalse(tableExists(table));
        // Without milliseconds in the timestamp
        assertTrue(store("CPU", newGuid(), "2026-01-09 10:00:00 UTC", 60000, "Utilization=1"));
        assertTrue(tableExists(table));

        // After a drop made outside the processor, stores still report success but the table is
        // not recreated.
        session.execute("DROP TABLE " + table);
        assertTrue(store("CPU", newGuid(), "2026-01-09 10:01:00 UTC", 60000, "Utilization=2"));
        assertTrue(store("CPU", newGuid(), "2026-01-09 10:02:00 UTC", 60000, "Utilization=3"));
        assertFalse(tableExists(table));
    }

    @Test
    void skippedGroupsAreAcceptedAndAFailedStoreIsNot() {
        // A body that is not a group and a group with the invalid 45000 interval both return true
        // yet store nothing, and no day-10 table appears.
        assertTrue(processor.processMetricMessage("not a metric group"));
        assertTrue(store("CPU", newGuid(), "2026-01-10 10:00:00.000 UTC", 45000, "Utilization=1"));
        assertFalse(tableExists("resource_metrics_1000_2026_10"));

        // A table that the UPDATE does not fit: the statement cannot be prepared
        session.execute("CREATE TABLE resource_metrics_60000_2026_11 (guid text PRIMARY KEY)");
        assertFalse(store("CPU", newGuid(), "2026-01-11 10:00:00.000 UTC", 60000, "Utilization=1"));
    }
}
