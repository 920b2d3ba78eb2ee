package com.cyrenia.storm;

import com.cyrenia.storm.bolts.HeartbeatSinkBolt;
import com.cyrenia.storm.bolts.MetricSinkBolt;
import com.cyrenia.storm.commandline.ArgumentParser;
import com.cyrenia.storm.commandline.Arguments;
import com.cyrenia.storm.configuration.ConfigReader;
import com.cyrenia.storm.configuration.Configuration;
import com.cyrenia.storm.configuration.ConfigurationPair;
import com.cyrenia.storm.configuration.TopologyConfiguration;
import com.cyrenia.storm.factories.HeartbeatProcessorFactory;
import com.cyrenia.storm.factories.MetricProcessorFactory;
import com.cyrenia.storm.spouts.KafkaSpoutBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.storm.Config;
import org.apache.storm.LocalCluster;
import org.apache.storm.StormSubmitter;
import org.apache.storm.kafka.spout.KafkaSpout;
import org.apache.storm.metric.LoggingMetricsConsumer;
import org.apache.storm.topology.TopologyBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Storm {
    private static final Logger LOG = LoggerFactory.getLogger(Storm.class);

    // Build metric topology
    private static TopologyBuilder buildMetricTopology(Configuration configuration) throws Exception {
        TopologyBuilder builder = new TopologyBuilder();

        // Build Kafka spout
        String spoutName = "kafka_metric_spout";
        String sinkBoltName = "metric_sink_bolt";

        KafkaSpoutBuilder kafkaspoutbuilder = new KafkaSpoutBuilder(configuration.getKafka());
        TopologyConfiguration metricTopologyConfig = configuration.getMetric_topology();
        KafkaSpout<String, String> kafkametricspout = kafkaspoutbuilder.buildSpout(metricTopologyConfig);

        builder.setSpout(spoutName, kafkametricspout, metricTopologyConfig.getSpoutParallelismHint());

        // Build metric sink bolt
        MetricSinkBolt sinkBolt = new MetricSinkBolt(new MetricProcessorFactory(configuration), metricTopologyConfig, configuration.getAdmin(),
                true);

        builder.setBolt(sinkBoltName, sinkBolt, metricTopologyConfig.getSinkBoltParallelismHint()).shuffleGrouping(spoutName,
                metricTopologyConfig.getKafkaTopicName());

        return builder;
    }

    // Build heartbeat topology
    private static TopologyBuilder buildHeartbeatTopology(Configuration configuration) throws Exception {
        TopologyBuilder builder = new TopologyBuilder();

        // Build Kafka spout
        String spoutName = "kafka_heartbeat_spout";
        String sinkBoltName = "heartbeat_sink_bolt";

        KafkaSpoutBuilder kafkaspoutbuilder = new KafkaSpoutBuilder(configuration.getKafka());
        TopologyConfiguration topologyConfig = configuration.getHeartbeat_topology();
        KafkaSpout<String, String> kafkaspout = kafkaspoutbuilder.buildSpout(topologyConfig);

        builder.setSpout(spoutName, kafkaspout, topologyConfig.getSpoutParallelismHint());

        // Build heartbeat sink bolt
        HeartbeatSinkBolt sinkBolt = new HeartbeatSinkBolt(new HeartbeatProcessorFactory(configuration.getVma(), configuration.getAdmin()),
                topologyConfig);

        builder.setBolt(sinkBoltName, sinkBolt, topologyConfig.getSinkBoltParallelismHint()).shuffleGrouping(spoutName,
                topologyConfig.getKafkaTopicName());

        return builder;
    }

    private static void submitTopology(String topologyName, TopologyBuilder builder, TopologyConfiguration topologyConfig, Arguments arguments) {
        Config conf = new Config();

        if (!arguments.isLocalmode()) {
            conf.setNumWorkers(topologyConfig.getNumberOfWorkers());
            conf.setMaxSpoutPending(topologyConfig.getMaxSpoutPending());

            if (topologyConfig.isMessageAcknowledged()) {
                // Enable message acknowledgement with a single acker executor
                conf.put("topology.acker.executors", 1);
            } else {
                // no acknowledgement, default to allocating 0 "acker executors"
                // to disable message acknowledgement. 
                conf.put("topology.acker.executors", 0);
            }

            // Apply configuration properties found in topologyConfig (exclude spoutConfig for storm submit)
            for (ConfigurationPair pair : topologyConfig.getConfiguration()) {
                if (pair.getName().startsWith("spout.")) {
                    // Skip "spout.foo" keys as these are handled by the configuration for the spouts
                    continue;
                }

                try {
                    // Next, check to see if the property is an integer, convert it to an integer
                    // if necessary
                    Integer value = Integer.parseInt(pair.getValue());
                    conf.put(pair.getName(), value);
                } catch (NumberFormatException ex) {
                    // must not be an int, so put the string...
                    conf.put(pair.getName(), pair.getValue());
                }
            }

            if (topologyConfig.isLogStormMetrics()) {
                conf.registerMetricsConsumer(LoggingMetricsConsumer.class);
                // Storm 2 sends the metric data points between workers with Kryo only by default,
                // and Kryo has no registration for their empty dimension maps
                conf.setFallBackOnJavaSerialization(true);

                // Register the CPU metric for all tasks on a worker
                Map<String, String> workerMetrics = new HashMap<String, String>();
                workerMetrics.put("CPU", "org.apache.storm.metrics.sigar.CPUMetric");
                conf.put("topology.worker.metrics", workerMetrics);   
            }

            try {
                StormSubmitter.submitTopologyWithProgressBar(topologyName, conf, builder.createTopology());
            } catch (Exception e) {
                LOG.error("Topology " + topologyName + " submission failed", e);
            }
        } else {
            // Run in local mode
            conf.setMaxTaskParallelism(3);
            conf.setDebug(true);

            try (LocalCluster cluster = new LocalCluster()) {
                cluster.submitTopology("vityl-test", conf, builder.createTopology());
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                System.out.println("********** LOCAL TEST RUN COMPLETE **********");
                cluster.killTopology("vityl-test");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {
        Arguments arguments = null;
        try {
            // retrieve command line arguments
            ArgumentParser argparser = new ArgumentParser(args);
            arguments = argparser.getArguments();
        } catch (Exception e) {
            LOG.error("Argument parse error", e);
            // error in command line arguments, exit
            System.exit(1);
        }
        assert (arguments != null);

        LOG.info(arguments.toString());

        //
        // Step 1 - read the configuration file indicated on the command line
        //
        ConfigReader configreader = null;
        try {
            configreader = new ConfigReader(arguments.getConfigurationFilePath());
        } catch (Exception e) {
            LOG.error("Configuration file read failure", e);
            // error in configuration file, exit
            System.exit(1);
        }

        // retrieve configuration
        Configuration configuration = configreader.getConfiguration();

        LOG.info(configuration.toString());

        //
        // Step 2 - validate that the configuration file is semantically correct
        //
        try {
            configuration.validate();
        } catch (Exception e) {
            LOG.error("Failed to deploy topologies due to a configuration error. " + e);
            System.exit(1);
        }

        //
        // Step 3 - deploy the metric topology (if enabled)
        //
        if (configuration.getMetric_topology().isEnabled()) {
            try {
                TopologyBuilder builder = Storm.buildMetricTopology(configuration);
                Storm.submitTopology("VitylMetricTopology", builder, configuration.getMetric_topology(), arguments);
            } catch (Exception e) {
                LOG.error("Metric topology creation failed", e);
            }
        }

        //
        // Step 4 - deploy the heartbeat topology (if enabled)
        //
        if (configuration.getHeartbeat_topology().isEnabled()) {
            try {
                TopologyBuilder builder = Storm.buildHeartbeatTopology(configuration);
                Storm.submitTopology("VitylHeartbeatTopology", builder, configuration.getHeartbeat_topology(), arguments);
            } catch (Exception e) {
                LOG.error("Heartbeat topology creation failed", e);
            }
        }

    }
}
