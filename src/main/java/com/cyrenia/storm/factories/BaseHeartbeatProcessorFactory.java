/*
 * Abstract base for factories that build heartbeat processors. It keeps the VMA and admin
 * configurations in protected fields that subclasses read when they create a processor.
 */
package com.cyrenia.storm.factories;

import com.cyrenia.storm.configuration.AdminConfiguration;
import com.cyrenia.storm.configuration.VMAConfiguration;
import com.cyrenia.storm.processors.HeartbeatProcessor;

import java.io.Serializable;

public abstract class BaseHeartbeatProcessorFactory implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected VMAConfiguration m_vmaConfiguration;

    protected AdminConfiguration m_adminConfiguration;

    /**
     * Stores both references as given, with no null checks.
     */
    public BaseHeartbeatProcessorFactory(VMAConfiguration vmaConfiguration, AdminConfiguration adminConfiguration)
    {
        m_vmaConfiguration = vmaConfiguration;
        m_adminConfiguration = adminConfiguration;
    }

    abstract public HeartbeatProcessor createHeartbeatProcessor();
}
