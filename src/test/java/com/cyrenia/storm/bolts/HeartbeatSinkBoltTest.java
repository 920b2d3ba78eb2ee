package com.cyrenia.storm.bolts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrenia.heartbeatsender.HeartbeatSender;
import com.cyrenia.storm.TestConfigurations;
import com.cyrenia.storm.configuration.Configuration;
import com.cyrenia.storm.factories.HeartbeatProcessorFactory;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Heartbeat forwarding to the administration server and collector API stand-in that services/start runs. */
class HeartbeatSinkBoltTest {

    private static BoltHarness<HeartbeatSinkBolt> deploy(String edits) throws Exception {
        Configuration configuration = TestConfigurations.read(edits);
        return new BoltHarness<>(new HeartbeatSinkBolt(new HeartbeatProcessorFactory(configuration.getVma(), configuration.getAdmin()),
                configuration.getHeartbeat_topology()));
    }

    @Test
    void heartbeatsArePostedWithTheAdministrationServersTokenAndAcked() throws Exception {
        BoltHarness<HeartbeatSinkBolt> sink = deploy("");
        String heartbeat = "{\"guid\": \"" + UUID.randomUUID() + "\", \"status\": \"running\"}";
        sink.execute(heartbeat);
        assertEquals(List.of("ack:" + heartbeat), sink.calls);
        assertTrue(TestConfigurations.collectorPrinted(heartbeat));

        // A refused post is logged and the tuple still acked
        sink.execute("not json");
        assertEquals(List.of("ack:" + heartbeat, "ack:not json"), sink.calls);
    }

    @Test
    void withoutAcknowledgementNothingIsAcked() throws Exception {
        BoltHarness<HeartbeatSinkBolt> sink = deploy("heartbeat_topology.messageAcknowledged=false");
        String heartbeat = "{\"guid\": \"" + UUID.randomUUID() + "\"}";
        sink.execute(heartbeat);
        assertTrue(TestConfigurations.collectorPrinted(heartbeat));
        assertEquals(List.of(), sink.calls);
    }

    @Test
    void theSenderReportsWhyASendFailed() throws Exception {
        Configuration configuration = TestConfigurations.read("");
        HeartbeatSender sender = new HeartbeatSender(configuration.getVma(), configuration.getAdmin());
        assertFalse(sender.send("not json"));
        assertEquals(400, sender.getStatusCode());
        assertEquals("{\"error\": \"the body is not JSON\"}", sender.getStatusMessage());
        assertTrue(sender.send("{}"));
        assertEquals(201, sender.getStatusCode());
        // An empty message is not sent: the last status stays
        assertFalse(sender.send(""));
        assertEquals(201, sender.getStatusCode());

        Configuration noServer = TestConfigurations.read("admin.connectionString='127.0.0.1:1/admin'");
        HeartbeatSender withoutToken = new HeartbeatSender(noServer.getVma(), noServer.getAdmin());
        assertEquals("OAuth authentication failed during initialization", withoutToken.getStatusMessage());
        assertFalse(withoutToken.send("{}"));
        assertEquals(-1, withoutToken.getStatusCode());
        assertEquals("No OAuth token available", withoutToken.getStatusMessage());
    }
}
