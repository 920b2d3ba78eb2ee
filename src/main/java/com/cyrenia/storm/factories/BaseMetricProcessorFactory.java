/*
 * Abstract base for factories that build metric processors. It keeps the overall configuration in
 * a protected field that subclasses read when they create a processor.
 */
package com.cyrenia.storm.factories;

import com.cyrenia.storm.configuration.Configuration;
import com.cyrenia.storm.processors.MetricProcessor;

import java.io.Serializable;

public abstract class BaseMetricProcessorFactory implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected Configuration m_configuration;

    public BaseMetricProcessorFactory(Configuration configuration)
    {
        m_configuration = configuration;
    }

    abstract public MetricProcessor createMetricProcessor();
}
