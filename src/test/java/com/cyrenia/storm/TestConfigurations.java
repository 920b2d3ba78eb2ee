package com.cyrenia.storm;

import com.cyrenia.storm.configuration.ConfigReader;
import com.cyrenia.storm.configuration.Configuration;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes a configuration file, a valid one for the servers that services/start runs with the
 * given edits applied, and reads it through ConfigReader as the program does; and reads what the
 * collector API stand-in printed.
 */
public final class TestConfigurations {

    private static final String VALID = "{"
            + "'kafka': {'connectionString': '127.0.0.1:9092', 'groupId': 'tests'},"
            + "'database': {'connection': [{'host': '127.0.0.1', 'port': 9042}], 'name': 'tests',"
            + " 'type': 'cassandradb', 'retryAttempts': 0},"
            + "'metric_topology': {'enabled': true, 'kafkaTopicName': 'test-metrics'},"
            + "'heartbeat_topology': {'enabled': true, 'kafkaTopicName': 'test-heartbeats'},"
            + "'vma': {'connectionString': '127.0.0.1:8181', 'protocol': 'http'},"
            + "'admin': {'connectionString': '127.0.0.1:8180/admin', 'protocol': 'http'}}";

    private static final Path COLLECTOR_OUTPUT = Path.of("services", "run", "stub.log");

    private TestConfigurations() {
    }

    /** @return whether the collector API stand-in printed the heartbeat, waiting up to 5 s */
    public static boolean collectorPrinted(String heartbeat) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (Files.readString(COLLECTOR_OUTPUT).contains("Heartbeat: " + heartbeat)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * @param edits "path=json" pairs separated by ';', the path dotted with list indexes as
     *              numbers, for example "database.connection.0.port=70000"
     * @return the configuration file
     */
    public static Path write(String edits) throws Exception {
        JsonObject root = JsonParser.parseString(VALID).getAsJsonObject();
        for (String edit : edits.isEmpty() ? new String[0] : edits.split(";")) {
            String[] pathAndValue = edit.split("=", 2);
            String[] keys = pathAndValue[0].trim().split("\\.");
            JsonElement parent = root;
            for (int i = 0; i < keys.length - 1; i++) {
                parent = parent.isJsonArray() ? parent.getAsJsonArray().get(Integer.parseInt(keys[i]))
                        : parent.getAsJsonObject().get(keys[i]);
            }
            parent.getAsJsonObject().add(keys[keys.length - 1], JsonParser.parseString(pathAndValue[1]));
        }
        Path file = Files.createTempFile("configuration", ".json");
        Files.writeString(file, root.toString());
        file.toFile().deleteOnExit();
        return file;
    }

    public static Configuration read(String edits) throws Exception {
        return new ConfigReader(write(edits).toString()).getConfiguration();
    }
}
