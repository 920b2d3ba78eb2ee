/*
 * Concrete heartbeat factory that passes its stored VMA and admin configurations to a
 * HeartbeatSender and wraps that sender in a HeartbeatProcessor.
 */
package com.cyrenia.storm.factories;

import com.cyrenia.heartbeatsender.HeartbeatSender;
import com.cyrenia.storm.configuration.AdminConfiguration;
import com.cyrenia.storm.configuration.VMAConfiguration;
import com.cyrenia.storm.processors.HeartbeatProcessor;

public class HeartbeatProcessorFactory extends BaseHeartbeatProcessorFactory
{
    private static final long serialVersionUID = 1L;

    public HeartbeatProcessorFactory(VMAConfiguration vmaConfiguration, AdminConfiguration adminConfiguration)
    {
        super(vmaConfiguration, adminConfiguration);
    }

    @Override
    public HeartbeatProcessor createHeartbeatProcessor()
    {
        // Every call builds a new sender and a new processor, so separate calls never share one.
        // The two configurations are passed exactly as the base class stored them.
        return new HeartbeatProcessor(new HeartbeatSender(m_vmaConfiguration, m_adminConfiguration));
    }

}
