package com.cyrenia.storm.bolts;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.storm.task.IOutputCollector;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Tuple;
import org.apache.storm.utils.Utils;

/**
 * A bolt as Storm deploys it (serialized with its configuration, then prepared), fed tuples
 * whose "value" field holds a Kafka message, with the acks and fails that it sends recorded.
 */
final class BoltHarness<B extends BaseRichBolt> {

    /** "ack:<value>" or "fail:<value>", in order */
    final List<String> calls = new ArrayList<>();
    final B bolt;

    @SuppressWarnings("unchecked")
    BoltHarness(B bolt) {
        this.bolt = (B) Utils.javaDeserialize(Utils.javaSerialize(bolt), BaseRichBolt.class);
        IOutputCollector recorder = (IOutputCollector) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IOutputCollector.class}, (proxy, method, args) -> {
                    if (args != null && args.length == 1 && args[0] instanceof Tuple) {
                        calls.add(method.getName() + ":" + ((Tuple) args[0]).getValueByField("value"));
                    }
                    return null;
                });
        this.bolt.prepare(new HashMap<>(), null, new OutputCollector(recorder));
    }

    void execute(String message) {
        bolt.execute((Tuple) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Tuple.class},
                (proxy, method, args) -> "getValueByField".equals(method.getName()) && "value".equals(args[0]) ? message : null));
    }
}
