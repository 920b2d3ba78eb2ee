/*
 * Runs the built topology jar in child JVMs, each in its own temporary directory, with all output
 * going to output.log there. The tests check that log and what reached the collector. Each test
 * first writes a configuration whose Kafka group and topics are unique to the run, and puts one
 * heartbeat on the heartbeat topic, so the topology only has this run's message to forward. One
 * test runs the program without arguments and reads the log until both local runs complete. The
 * other starts it under LocalCluster with a configuration file and inspects the settings each
 * topology was submitted with.
 */
package com.cyrenia.storm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

/**
 * The README's local-mode and cluster-submit commands on the built topology jar, against the
 * servers that services/start runs.
 */
class StormIT {

    /**
     * Absolute, because the child processes run with the temporary directory as their working
     * directory and receive this path as an argument.
     */
    private static final Path JAR = Path.of("target", "storm-topologies-1.0.0.jar").toAbsolutePath();

    private static String classpath() throws Exception {
        // The jar comes first, then the dependency classpath kept in target/classpath.txt; trim
        // drops a trailing newline so the last entry stays a valid path.
        return JAR + File.pathSeparator + Files.readString(Path.of("target", "classpath.txt")).trim();
    }

    private static Process java(Path directory, String... arguments) throws Exception {
        // Uses the java launcher of the JVM running the tests, so the child runs on the same Java
        // installation.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(arguments));
        // Standard error is merged into output.log, so log lines from either stream can be
        // searched in one file.
        return new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true)
                .redirectOutput(directory.resolve("output.log").toFile()).start();
    }

    /** A configuration with Kafka topics and a group of this run's own, and a heartbeat waiting on its topic */
    private static String waitingHeartbeat(String run, Path configuration, String edits) throws Exception {
        // The group id and both topic names carry the run's name, so offsets and messages left by
        // earlier runs are not read. The edits are appended after these three and may add or
        // override settings, which is why a non-empty edits string starts with ';'.
        Files.copy(TestConfigurations.write("kafka.groupId='" + run + "';metric_topology.kafkaTopicName='metrics-" + run
                + "';heartbeat_topology.kafkaTopicName='heartbeats-" + run + "'" + edits), configuration);
        String heartbeat = "{\"guid\": \"" + run + "\", \"status\": \"running\"}";
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", "127.0.0.1:9092"),
                new StringSerializer(), new StringSerializer())) {
            // get() blocks until Kafka has accepted the record, so the heartbeat is on the topic
            // before the program starts.
            producer.send(new ProducerRecord<>("heartbeats-" + run, heartbeat)).get();
        }
        return heartbeat;
    }

    @Test
    void localModeRunsTheMetricThenTheHeartbeatTopology() throws Exception {
        Path directory = Files.createTempDirectory("local-mode");
        // No argument is passed below, so the program reads configuration.json from its working
        // directory; that is why the file is written there.
        String heartbeat = waitingHeartbeat("local-" + System.currentTimeMillis(), directory.resolve("configuration.json"), "");
        Process storm = java(directory, "-cp", classpath(), Storm.class.getName());
        String complete = "********** LOCAL TEST RUN COMPLETE **********";
        String output = "";
        try {
            // Storm's local cluster leaves a thread behind, so the JVM is ended after the second run
            for (int i = 0; i < 1800 && output.split(Pattern.quote(complete), -1).length < 3 && storm.isAlive(); i++) {
                Thread.sleep(100);
                output = Files.readString(directory.resolve("output.log"));
            }
        } finally {
            // In finally, so no child JVM outlives the test even when reading the log or sleeping
            // throws.
            storm.destroyForcibly();
        }
        // The whole log is the failure message, so a failing run shows what the child printed.
        assertEquals(3, output.split(Pattern.quote(complete), -1).length, output);
        // The position of the first marker separates the two runs: the metric topology's
        // components must be logged before it and the heartbeat sink after it.
        int metricRun = output.indexOf(complete);
        assertTrue(output.indexOf("Preparing bolt metric_sink_bolt") < metricRun, output);
        assertTrue(output.indexOf("Opening spout kafka_metric_spout") < metricRun, output);
        assertTrue(output.indexOf("Preparing bolt heartbeat_sink_bolt") > metricRun, output);
        // The heartbeat sent before start must reach the collector, which shows the heartbeat
        // topology read it from Kafka and forwarded it.
        assertTrue(TestConfigurations.collectorPrinted(heartbeat), heartbeat);
    }

    private static JsonObject submitted(String output, String topology) {
        // The capture runs from the first brace after "with conf" to the last brace on that line,
        // because '.' does not match a line break.
        Matcher submission = Pattern.compile("Submitting topology " + topology + " in distributed mode with conf (\\{.*\\})").matcher(output);
        assertTrue(submission.find(), output);
        return JsonParser.parseString(submission.group(1)).getAsJsonObject();
    }

    @Test
    void clusterSubmitSendsBothTopologiesWithTheirSettingsAndTheyRun() throws Exception {
        Path directory = Files.createTempDirectory("cluster-submit");
        Path configuration = directory.resolve("cluster.json");
        // Cluster settings for the metric topology: two workers, a pending limit of 100, no
        // acknowledgement, Storm metrics logged, and four name/value pairs.
        String heartbeat = waitingHeartbeat("cluster-" + System.currentTimeMillis(), configuration,
                ";metric_topology.numberOfWorkers=2;metric_topology.maxSpoutPending=100;metric_topology.messageAcknowledged=false"
                + ";metric_topology.logStormMetrics=true;metric_topology.configuration=[{'name': 'topology.message.timeout.secs', 'value': '45'},"
                + " {'name': 'topology.custom.setting', 'value': 'text'}, {'name': 'spout.offset.commit.period', 'value': '5000'},"
                + " {'name': 'topology.builtin.metrics.bucket.size.secs', 'value': '5'}]");
        // storm.jar names the jar to submit, and java.library.path points at the native libraries
        // under target that the Sigar CPU metric checked below needs. LocalCluster is the main
        // class, and the program's class and the configuration path follow as its arguments.
        Process storm = java(directory, "-Dstorm.jar=" + JAR, "-Djava.library.path=" + Path.of("target", "native", "resources").toAbsolutePath(),
                "-cp", classpath(), "org.apache.storm.LocalCluster", Storm.class.getName(), configuration.toString());
        // Up to 3 minutes; the process has to end by itself, with exit code 0, after both
        // submissions.
        assertTrue(storm.waitFor(180, TimeUnit.SECONDS));
        String output = Files.readString(directory.resolve("output.log"));
        assertEquals(0, storm.exitValue(), output);

        JsonObject metric = submitted(output, "VitylMetricTopology");
        assertEquals(2, metric.get("topology.workers").getAsInt());
        assertEquals(100, metric.get("topology.max.spout.pending").getAsInt());
        // Zero ackers follows from messageAcknowledged=false.
        assertEquals(0, metric.get("topology.acker.executors").getAsInt());
        // The timeout arrives as a JSON number and is compared as the text 45, while the custom
        // setting stays a string. The commit period pair is not among the submitted settings.
        assertEquals("45", metric.get("topology.message.timeout.secs").getAsJsonPrimitive().getAsNumber().toString());
        assertEquals("text", metric.get("topology.custom.setting").getAsString());
        assertFalse(metric.has("spout.offset.commit.period"));
        // logStormMetrics=true is what registers the logging consumer and the CPU worker metric.
        assertEquals("org.apache.storm.metric.LoggingMetricsConsumer",
                metric.getAsJsonArray("topology.metrics.consumer.register").get(0).getAsJsonObject().get("class").getAsString());
        assertEquals("org.apache.storm.metrics.sigar.CPUMetric", metric.getAsJsonObject("topology.worker.metrics").get("CPU").getAsString());
        // the CPU data points of both workers reach the consumer, which runs in one of them
        Matcher cpu = Pattern.compile("LoggingMetricsConsumer - \\d+\\s+(\\S+)\\s+\\S+\\s+CPU\\s").matcher(output);
        Set<String> workers = new HashSet<>();
        while (cpu.find()) {
            workers.add(cpu.group(1));
        }
        assertEquals(2, workers.size(), output);

        JsonObject heartbeatTopology = submitted(output, "VitylHeartbeatTopology");
        // The heartbeat topology had no edits, so it keeps the defaults: one worker, one acker and
        // no metrics consumer.
        assertEquals(1, heartbeatTopology.get("topology.workers").getAsInt());
        assertEquals(1, heartbeatTopology.get("topology.acker.executors").getAsInt());
        assertFalse(heartbeatTopology.has("topology.metrics.consumer.register"));
        assertTrue(TestConfigurations.collectorPrinted(heartbeat), heartbeat);
    }
}
