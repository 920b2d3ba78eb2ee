/*
 * Checks how command-line arguments and configuration files become a Configuration, and how
 * validate() rejects each kind of bad setting. The files come from TestConfigurations, which
 * applies path=value edits to a complete default. The parameterized test changes one or two
 * settings per row and expects the exact message of the RuntimeException that validate() throws.
 * The last test starts the program in a child JVM on the test classpath and checks that argument,
 * read and validation failures each end it with exit code 1 and print their message.
 */
package com.cyrenia.storm.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrenia.storm.Storm;
import com.cyrenia.storm.TestConfigurations;
import com.cyrenia.storm.commandline.ArgumentParser;
import com.cyrenia.storm.commandline.Arguments;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ConfigurationTest {

    @Test
    void argumentsChooseLocalModeOrAnExistingFile() throws Exception {
        // With no arguments the parser chooses local mode and the configuration.json in the
        // working directory.
        Arguments local = new ArgumentParser(new String[0]).getArguments();
        assertTrue(local.isLocalmode());
        assertEquals("./configuration.json", local.getConfigurationFilePath());

        Path file = TestConfigurations.write("");
        Arguments cluster = new ArgumentParser(new String[] {file.toString()}).getArguments();
        // A path to an existing file selects cluster mode and is kept exactly as given.
        assertEquals(false, cluster.isLocalmode());
        assertEquals(file.toString(), cluster.getConfigurationFilePath());

        // A missing file and a directory are both refused by the constructor itself, with the same
        // message.
        for (String invalid : new String[] {file + ".missing", file.getParent().toString()}) {
            Exception e = assertThrows(Exception.class, () -> new ArgumentParser(new String[] {invalid}));
            assertEquals("An invalid configuration file argument was specified", e.getMessage());
        }
    }

    @Test
    void validConfigurationPassesWithItsListsRead() throws Exception {
        // The value 1 is written as a JSON number yet reads back as the string "1" below;
        // retryAttempts is read back through getConnectionRetryAttempts.
        Configuration configuration = TestConfigurations.read(
                "metric_topology.configuration=[{'name': 'topology.debug', 'value': 1}];database.retryAttempts=3");
        // Must not throw for the default file plus these edits.
        configuration.validate();
        // The connection list is read as HostPortPair objects; 9042 is the default port.
        assertEquals("127.0.0.1", configuration.getDatabase().getConnection().get(0).getHost());
        assertEquals(9042, configuration.getDatabase().getConnection().get(0).getPort());
        assertEquals(3, configuration.getDatabase().getConnectionRetryAttempts());
        ConfigurationPair pair = configuration.getMetric_topology().getConfiguration().get(0);
        assertEquals("topology.debug", pair.getName());
        assertEquals("1", pair.getValue());
    }

    /**
     * Each row gives the edits, a '|', then the expected message. Several edits are joined by ';',
     * and the JSON uses single quotes, which Gson's lenient parser accepts. 65536 is one above the
     * highest TCP port, and 'HTTPS' is refused while 'http' or 'https' pass. With
     * authentication=true a user is demanded first, then a password.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "kafka=null | Kafka configuration was not provided",
        "database=null | Database configuration was not provided",
        "metric_topology=null | Metric topology configuration was not provided",
        "heartbeat_topology=null | Heartbeat topology configuration was not provided",
        "vma=null | VMA configuration was not provided",
        "admin=null | Administration server configuration was not provided",
        "kafka.connectionString='' | A kafka connection string was not provided",
        "kafka.groupId=null | The group id was not configured",
        "database.connection=[] | Database connection information was not provided",
        "database.connection.0.host='' | A database host was not provided",
        "database.connection.0.port=65536 | The database port value 65536 for host '127.0.0.1' is invalid",
        "database.name=null | A database name was not provided",
        "database.type='mysql' | The database type is not supported: mysql",
        "database.authentication=true | A user was not provided for connecting to the database",
        "database.authentication=true;database.user='u' | A password was not provided for connecting to the database",
        "metric_topology.kafkaTopicName=null | A kafka topic name was not provided to a topology",
        "metric_topology.spoutParallelismHint=0 | Topology spout parallelism hints must be greater than zero",
        "metric_topology.sinkBoltParallelismHint=0 | Topology sink bolt parallelism hints must be greater than zero",
        "heartbeat_topology.numberOfWorkers=0 | Topology number of workers must be greater than zero",
        "heartbeat_topology.maxSpoutPending=0 | Topology max spout pending must be greater than zero",
        "heartbeat_topology.spoutRetryConfiguration=null | A spout retry configuration was not provided to a topology",
        "heartbeat_topology.spoutRetryConfiguration={'initialDelayMs': 0} | Spout retry initial delay must be greater than zero",
        "heartbeat_topology.spoutRetryConfiguration={'delayPeriodMs': 0} | Spout retry delay period must be greater than zero",
        "heartbeat_topology.spoutRetryConfiguration={'maxRetries': 0} | Spout retry max retry must be greater than zero",
        "heartbeat_topology.spoutRetryConfiguration={'maxDelayMs': 0} | Spout retry max delay must be greater than zero",
        "vma.connectionString='' | A hostname:port was not provided for connecting to VMA",
        "vma.protocol=null | A protocol for connecting to VMA was not provided.",
        "vma.protocol='HTTPS' | The protocol for connecting to VMA was invalid.  Valid values are 'http' or 'https'",
        "vma.user='' | A username was not provided for connecting to VMA",
        "vma.password='' | A password was not provided for connecting to VMA",
        "admin.connectionString='' | A hostname[:port] was not provided for connecting to the administration server",
        "admin.protocol='' | A protocol for connecting to the administration server was not provided.",
        "admin.protocol='ftp' | The protocol for connecting to the administration server was invalid.  Valid values are 'http' or 'https'",
    })
    void invalidConfigurationIsRejectedWithItsMessage(String edits, String message) throws Exception {
        // Reading must succeed for every row, so each fault is caught by validate() rather than
        // while the file is parsed.
        Configuration configuration = TestConfigurations.read(edits);
        // The exact message is compared, so rewording a check fails here.
        RuntimeException e = assertThrows(RuntimeException.class, configuration::validate);
        assertEquals(message, e.getMessage());
    }

    @Test
    void stormExitsWithOneOnAConfigurationError() throws Exception {
        // A file that exists but is not JSON passes the argument check and fails only while it is
        // read.
        Path notJson = Files.createTempFile("configuration", ".json");
        Files.writeString(notJson, "{ not json");
        Path noAdmin = TestConfigurations.write("admin=null");
        // Each case pairs a path argument with text expected in the output. A directory fails
        // argument parsing, bad JSON fails reading, and a missing admin section fails validation.
        String[][] cases = {
            {notJson.getParent().toString(), "An invalid configuration file argument was specified"},
            {notJson.toString(), "Configuration file read failure"},
            {noAdmin.toString(), "Administration server configuration was not provided"},
        };
        for (String[] c : cases) {
            // The child uses this JVM's java launcher and classpath, so it runs the classes under
            // test.
            Process storm = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("java.class.path"), Storm.class.getName(), c[0])
                    .redirectErrorStream(true).start();
            // The output is read to the end of the stream before waitFor, so a full output pipe
            // cannot block the child.
            String output = new String(storm.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(1, storm.waitFor(), output);
            assertTrue(output.contains(c[1]), output);
        }
    }
}
