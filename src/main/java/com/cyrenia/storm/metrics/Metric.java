package com.cyrenia.storm.metrics;

import com.google.gson.annotations.SerializedName;

/**
 * Gson maps the JSON keys "metricName" and "value" onto these fields. Changing the annotation
 * strings breaks parsing, while renaming the fields does not.
 */
public class Metric {
	/**
	 * The name of this metric.
	 */
	@SerializedName("metricName")
	private String m_metricName;

	/**
	 * Value of this metric.
	 */
	@SerializedName("value")
	private double m_value;

	/**
	 * Constructor.
	 * 
	 * @param metricName
	 *            name of metric
	 * @param value
	 *            value of the metric
	 */
	public Metric(String metricName, double value) {
		this.m_metricName = metricName;
		this.m_value = value;
	}

	/**
	 * Constructor used by google Gson deserialization.
	 */
	public Metric() {
	}

	/**
	 * @return the name of this metric
	 */
	public String getMetricName() {
		return m_metricName;
	}

	/**
	 * @return the value of this metric
	 */
	public double getValue() {
		return m_value;
	}

	/**
	 * Creates a string representation of the object.
	 * 
	 * @return the string representation of the object.
	 */
	@Override
	public String toString() {
		return "Metric [metricName = " + this.m_metricName + " value = "
				+ this.m_value + "]";
	}
}
