/*
 * Unit tests of storage rules that need no database: routing by the factory, which intervals
 * validate, table naming, when the two caches ask for a write, and UTC date handling in
 * StorageDate. Every group shares one guid and the 10:30 UTC time on day 5 of 2026, so expected
 * names end in 2026_5. Both caches are process-wide singletons, so the cache tests key on a fresh
 * random guid to avoid entries left by other tests.
 */
package com.cyrenia.storm.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrenia.storm.metrics.MetricGroup;
import com.cyrenia.storm.storage.cassandra.CassandraContainerMetricsStorage;
import com.cyrenia.storm.storage.cassandra.CassandraMetricStorage;
import com.cyrenia.storm.storage.cassandra.CassandraProcessDataStorage;
import com.cyrenia.storm.storage.cassandra.CassandraPropertiesStorage;
import com.cyrenia.storm.storage.cassandra.CassandraStorageManagerFactory;

import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class StorageRulesTest {

    private static final Date JANUARY_5 = new Date(1767609000000L); // 2026-01-05 10:30:00 UTC

    /**
     * Adds one metric of value 1 unless metric is null. A property without "=" throws
     * ArrayIndexOutOfBoundsException, and one with a second "=" is cut there, so "a=b=c" stores a
     * as b.
     */
    private static MetricGroup group(String name, int interval, String metric, String... properties) {
        MetricGroup group = new MetricGroup(name, "guid-1", JANUARY_5);
        group.setExpectedInterval(interval);
        if (metric != null) {
            group.addMetric(metric, 1);
        }
        for (String property : properties) {
            group.addProperty(property.split("=")[0], property.split("=")[1]);
        }
        return group;
    }

    private static Storage route(MetricGroup group) {
        return CassandraStorageManagerFactory.getInstance().getStorage(group);
    }

    @Test
    void groupsAreRoutedToTheirStorage() {
        Storage metrics = CassandraMetricStorage.getInstance();
        Storage properties = CassandraPropertiesStorage.getInstance();
        // Process_Data goes to process storage only with a PID property and to metric storage
        // without one. Docker with Container_ID goes to container metrics, but adding Resource
        // leaves no storage at all (null).
        assertSame(CassandraProcessDataStorage.getInstance(), route(group("Process_Data", 60000, "CPU", "PID=1")));
        assertSame(metrics, route(group("Process_Data", 60000, "CPU")));
        assertSame(CassandraContainerMetricsStorage.getInstance(), route(group("Docker", 60000, "Memory", "Container_ID=c1")));
        assertSame(properties, route(group("Container_Properties", 60000, null, "Container_ID=c1", "Image=x")));
        assertNull(route(group("Docker", 60000, "Memory", "Container_ID=c1", "Resource=eth0")));
        assertSame(metrics, route(group("CPU", 60000, "Utilization", "Model=x86")));
        assertSame(properties, route(group("System_Properties", 60000, null, "node_name=a")));
        // A group with neither metrics nor properties still routes to metric storage, while an
        // empty group name gets none.
        assertSame(metrics, route(group("CPU", 60000, null)));
        assertNull(route(group("", 60000, "Utilization")));
    }

    @Test
    void onlySupportedExpectedIntervalsAreValid() {
        // The nine listed intervals run from one second to one hour. 45000 falls between listed
        // values and 0 is not listed, so neither validates. The interval is passed as the failure
        // message.
        for (int interval : new int[] {1000, 2000, 5000, 15000, 30000, 60000, 300000, 900000, 3600000}) {
            assertTrue(group("CPU", interval, "Utilization").validate(), "" + interval);
        }
        assertFalse(group("CPU", 45000, "Utilization").validate());
        assertFalse(group("CPU", 0, "Utilization").validate());
    }

    @Test
    void subMinuteIntervalsAreStoredAs1000InTableNames() {
        // Intervals under 60000 (15000, 30000) share the 1000 table, and 60000 keeps its own
        // number. Process and properties tables carry only year and day.
        assertEquals("resource_metrics_1000_2026_5", CassandraMetricStorage.getInstance().getCollectionName(group("CPU", 15000, null)));
        assertEquals("resource_metrics_60000_2026_5", CassandraMetricStorage.getInstance().getCollectionName(group("CPU", 60000, null)));
        assertEquals("container_metrics_1000_2026_5", CassandraContainerMetricsStorage.getInstance().getCollectionName(group("Docker", 30000, null)));
        assertEquals("process_data_2026_5", CassandraProcessDataStorage.getInstance().getCollectionName(group("Process_Data", 15000, null)));
        assertEquals("properties_data_2026_5", CassandraPropertiesStorage.getInstance().getCollectionName(group("CPU", 15000, null)));
    }

    @Test
    void collectionRatesAreStoredForNewOrChangedMinuteIntervals() {
        CollectionRateCache cache = CollectionRateCache.getInstance();
        String guid = UUID.randomUUID().toString();
        // 30000 is sub-minute, so no rate is stored, and 60000 is new for this guid. Once cached,
        // 60000 is not stored again, but a changed interval (300000) or another group (Memory) is.
        assertFalse(cache.storeRate(guid, "CPU", 30000));
        assertTrue(cache.storeRate(guid, "CPU", 60000));
        cache.addIntervalToCache(guid, "CPU", 60000);
        assertFalse(cache.storeRate(guid, "CPU", 60000));
        assertTrue(cache.storeRate(guid, "CPU", 300000));
        assertTrue(cache.storeRate(guid, "Memory", 60000));
    }

    @Test
    void highResolutionCalendarIsStoredOncePerHourForSubMinuteIntervals() {
        HighResolutionCalendarCache cache = HighResolutionCalendarCache.getInstance();
        String guid = UUID.randomUUID().toString();
        long time = JANUARY_5.getTime();
        // Only sub-minute intervals store a calendar, so 60000 and 0 give false. After 10:30 is
        // cached, 10:59 falls in that hour, while 11:00 starts the next.
        assertFalse(cache.storeHighResolutionCalendar(guid, 60000, time));
        assertFalse(cache.storeHighResolutionCalendar(guid, 0, time));
        assertTrue(cache.storeHighResolutionCalendar(guid, 15000, time));
        cache.addHighResolutionCalendarToCache(guid, time);
        assertFalse(cache.storeHighResolutionCalendar(guid, 15000, time + 29 * 60000));
        assertTrue(cache.storeHighResolutionCalendar(guid, 15000, time + 30 * 60000));
    }

    @Test
    void theCachesKeepWhatSeveralWorkerThreadsAddAtOnce() throws Exception {
        CollectionRateCache rates = CollectionRateCache.getInstance();
        HighResolutionCalendarCache calendars = HighResolutionCalendarCache.getInstance();
        String run = UUID.randomUUID().toString();
        long time = JANUARY_5.getTime();
        // Four threads add 20000 distinct guids each, 80000 entries per cache, and any write lost
        // to a race shows up below as true.
        Thread[] workers = new Thread[4];
        for (int w = 0; w < workers.length; w++) {
            String worker = run + "-" + w + "-";
            workers[w] = new Thread(() -> {
                for (int i = 0; i < 20000; i++) {
                    rates.addIntervalToCache(worker + i, "CPU", 60000);
                    calendars.addHighResolutionCalendarToCache(worker + i, time);
                }
            });
            // Daemon threads and the 60-second join cap keep a stuck worker from hanging the run.
            // A join that times out does not fail, so the asserts catch an unfinished worker.
            workers[w].setDaemon(true);
            workers[w].start();
        }
        for (Thread worker : workers) {
            worker.join(60000);
        }
        for (int w = 0; w < workers.length; w++) {
            for (int i = 0; i < 20000; i++) {
                assertFalse(rates.storeRate(run + "-" + w + "-" + i, "CPU", 60000));
                assertFalse(calendars.storeHighResolutionCalendar(run + "-" + w + "-" + i, 15000, time));
            }
        }
    }

    @Test
    void storageDatesAreUtcDaysAndHours() {
        // Days are unpadded UTC days of the year: 5 January is 2026_5 and 16 December is 2026_350.
        // null gives "0_0" instead of throwing.
        assertEquals("2026_5", StorageDate.dayOfYear(JANUARY_5));
        assertEquals("2026_350", StorageDate.dayOfYear(new Date(1797465599000L))); // 2026-12-16 23:59:59 UTC
        assertEquals("0_0", StorageDate.dayOfYear(null));
        // 10:30 truncates to 10:00. The parser takes whole seconds with a UTC suffix, so the same
        // time with milliseconds gives null.
        assertEquals(new Date(1767607200000L), StorageDate.getStartTimeOfHour(JANUARY_5));
        assertEquals(JANUARY_5, StorageDate.convertStringToDate("2026-01-05 10:30:00 UTC"));
        assertNull(StorageDate.convertStringToDate("2026-01-05 10:30:00.000 UTC"));
    }
}
