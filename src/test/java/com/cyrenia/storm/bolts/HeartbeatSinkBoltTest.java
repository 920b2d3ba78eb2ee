/*
 * Exercises heartbeat forwarding. HeartbeatSinkBolt is deployed through BoltHarness with a
 * processor factory built from the vma and admin settings, fed Kafka messages, and judged by the
 * acks it records and by what the collector printed. HeartbeatSender is also driven directly to
 * check the status code and message it keeps after each send, including when no token could be
 * obtained and when the collector's certificate is not trusted. The last test starts its own HTTPS
 * collector on a free port and sets JVM-wide trust-store properties, clearing them afterwards.
 */
package com.cyrenia.storm.bolts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrenia.heartbeatsender.HeartbeatSender;
import com.cyrenia.storm.TestConfigurations;
import com.cyrenia.storm.configuration.Configuration;
import com.cyrenia.storm.factories.HeartbeatProcessorFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Heartbeat forwarding to the administration server and collector API stand-in that services/start runs. */
class HeartbeatSinkBoltTest {

    /**
     * The edits adjust the default test configuration; both the factory and the topology settings
     * are then taken from that one Configuration.
     */
    private static BoltHarness<HeartbeatSinkBolt> deploy(String edits) throws Exception {
        Configuration configuration = TestConfigurations.read(edits);
        return new BoltHarness<>(new HeartbeatSinkBolt(new HeartbeatProcessorFactory(configuration.getVma(), configuration.getAdmin()),
                configuration.getHeartbeat_topology()));
    }

    @Test
    void heartbeatsArePostedWithTheAdministrationServersTokenAndAcked() throws Exception {
        BoltHarness<HeartbeatSinkBolt> sink = deploy("");
        // A random guid makes this heartbeat's line in the collector output unique, so output left
        // by other runs cannot satisfy the check.
        String heartbeat = "{\"guid\": \"" + UUID.randomUUID() + "\", \"status\": \"running\"}";
        sink.execute(heartbeat);
        // Exactly one recorded call: the tuple was acked once and never failed.
        assertEquals(List.of("ack:" + heartbeat), sink.calls);
        assertTrue(TestConfigurations.collectorPrinted(heartbeat));

        // A refused post is logged and the tuple still acked
        sink.execute("not json");
        // The second tuple is acked after the first, and no fail call appears.
        assertEquals(List.of("ack:" + heartbeat, "ack:not json"), sink.calls);
    }

    @Test
    void withoutAcknowledgementNothingIsAcked() throws Exception {
        BoltHarness<HeartbeatSinkBolt> sink = deploy("heartbeat_topology.messageAcknowledged=false");
        String heartbeat = "{\"guid\": \"" + UUID.randomUUID() + "\"}";
        sink.execute(heartbeat);
        // The heartbeat is still forwarded; only the ack is withheld, so the recorded calls stay
        // empty.
        assertTrue(TestConfigurations.collectorPrinted(heartbeat));
        assertEquals(List.of(), sink.calls);
    }

    @Test
    void theSenderReportsWhyASendFailed() throws Exception {
        Configuration configuration = TestConfigurations.read("");
        // The constructor already contacts the administration server for a token, as the failure
        // message checked further down shows.
        HeartbeatSender sender = new HeartbeatSender(configuration.getVma(), configuration.getAdmin());
        // The collector answers 400, and its JSON error body becomes the sender's status message
        // verbatim.
        assertFalse(sender.send("not json"));
        assertEquals(400, sender.getStatusCode());
        assertEquals("{\"error\": \"the body is not JSON\"}", sender.getStatusMessage());
        // An empty JSON object is accepted with 201, and send returns true.
        assertTrue(sender.send("{}"));
        assertEquals(201, sender.getStatusCode());
        // An empty message is not sent: the last status stays
        assertFalse(sender.send(""));
        assertEquals(201, sender.getStatusCode());

        // Port 1 on the loopback address, where no server is expected, so no token can be
        // obtained.
        Configuration noServer = TestConfigurations.read("admin.connectionString='127.0.0.1:1/admin'");
        HeartbeatSender withoutToken = new HeartbeatSender(noServer.getVma(), noServer.getAdmin());
        assertEquals("OAuth authentication failed during initialization", withoutToken.getStatusMessage());
        assertFalse(withoutToken.send("{}"));
        // Without a token, the sender reports code -1 and a message of its own instead of an HTTP
        // status.
        assertEquals(-1, withoutToken.getStatusCode());
        assertEquals("No OAuth token available", withoutToken.getStatusMessage());
    }

    @Test
    void anHttpsCollectorIsReachedOnlyWithACertificateThatTheJvmTrusts(@TempDir Path directory) throws Exception {
        // A collector with a certificate for 127.0.0.1 that it signed itself
        Path keys = directory.resolve("collector.p12");
        char[] password = "changeit".toCharArray();
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keyalg", "RSA", "-alias", "collector", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-keystore", keys.toString(), "-storepass", "changeit").inheritIO().start().waitFor());
        KeyStore keyStore = KeyStore.getInstance(keys.toFile(), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // The null trust managers and random source take the defaults; a server only needs its key
        // managers here.
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which is read back below for the
        // configuration.
        HttpsServer collector = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.setHttpsConfigurator(new HttpsConfigurator(context));
        // Drains the request and answers every post on the collector path with 201; length -1
        // sends no response body.
        collector.createContext("/collectors/api/collectors", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        collector.start();
        Configuration configuration = TestConfigurations.read(
                "vma.protocol='https';vma.connectionString='127.0.0.1:" + collector.getAddress().getPort() + "'");
        try {
            // Under the default trust store the self-signed certificate is refused during the
            // handshake. This is reported as code -1, with the exception's text as the message.
            HeartbeatSender untrusted = new HeartbeatSender(configuration.getVma(), configuration.getAdmin());
            assertFalse(untrusted.send("{}"));
            assertEquals(-1, untrusted.getStatusCode());
            assertTrue(untrusted.getStatusMessage().startsWith("javax.net.ssl.SSLHandshakeException"), untrusted.getStatusMessage());

            // Once the certificate is in the JVM's trust store, heartbeats go through
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("collector", keyStore.getCertificate("collector"));
            Path trustStore = directory.resolve("trusted.p12");
            try (OutputStream out = Files.newOutputStream(trustStore)) {
                trusted.store(out, password);
            }
            // These are JVM-wide properties, which is why finally clears them: otherwise later
            // tests in the same JVM would keep using this trust store.
            System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            HeartbeatSender sender = new HeartbeatSender(configuration.getVma(), configuration.getAdmin());
            // If the send fails, the status message is shown as the failure text.
            assertTrue(sender.send("{}"), sender.getStatusMessage());
            assertEquals(201, sender.getStatusCode());
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            collector.stop(0);
        }
    }
}
