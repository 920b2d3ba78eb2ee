package com.cyrenia.storm.metrics;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.IntStream;

/**
 * MetricGroup contain what we refer to as High level
 * synthetic metric information. The Metric data that we receive from vma
 * automator are a group of metrics. These groups of metrics can also have
 * associated properties associated with them.
 */
public class MetricGroup {
	/**
	 * Name of the group.
	 */
    @SerializedName("groupName")
    private String m_groupName;

	/**
	 * GUID of the entity where the metric was collected.
	 */
    @SerializedName("guid")
    private String m_guid;

	/**
	 * TS for when the metric was collected on the original host system.
	 */
    @SerializedName("timestamp")
    private Date m_timestamp;
    
	/**
	 * The expected interval of the measurements.
	 * This in milliseconds 
	 */
    @SerializedName("expected_interval")
    private int m_expectedInterval;
	
	/**
	 * The interval of the measurements.
	 * This in milliseconds 
	 */
    @SerializedName("interval")
    private int m_interval;

	/**
	 * The metric elements of the group.
	 */
    @SerializedName("metrics")
    private List<Metric> m_metrics;

	/**
	 * The properties associated with the metric groups.
	 */
    @SerializedName("properties")
    private List<Property> m_properties;

	/**
	 * This field specifies if the metaData(properties) should be updated or
	 * not.
	 */
    private boolean allowMetaDataUpdate = true;
    
    /**
	 * This field specifies if we should only look at the guid field for
	 * filtering decisions
	 */
    private boolean m_forceUseOfGuid = false;
    
    /**
     * These three fields are set only by preProcessProperties(). Until it runs they stay null,
     * null and false.
     */
    private String m_resource;
    
    private String m_containerID;
    
    private boolean m_newData;

	/**
	 * Constructor.
	 * 
	 * @param groupName
	 *            name of the metric group
	 * @param guid
	 *            guid of the entity the metrics were taken from
	 * @param timestamp
	 *            date that the group of metrics was initially recorded
	 */
    public MetricGroup(String groupName, String guid, Date timestamp) {
        this.m_groupName = groupName;
        this.m_guid = guid;
        this.m_timestamp = timestamp;

        // Only this constructor creates the lists. The Gson constructor leaves them null when the
        // JSON omits them, which is why the getters and add methods check for null.
        this.m_metrics = new ArrayList<Metric>();
        this.m_properties = new ArrayList<Property>();
    }

	/**
	 * Constructor used by google Gson deserialization.
	 */
    public MetricGroup() {
    }

	/**
	 * @return the name of the metric group
	 */
    public String getGroupName() {
        return this.m_groupName;
    }

	/**
	 * @return the guid of the entity the metric group was taken from
	 */
    public String getGuid() {
        return this.m_guid;
    }
    
    /**
	 * Use of this method is only allowed after calling preProcessProperties()
	 * 
	 * @return the "Resource" property
	 */
	public String getResource() {
		return this.m_resource;
	}
	
	/**
	 * Use of this method is only allowed after calling preProcessProperties()
	 * 
	 * @return the "Container_ID" property
	 */
	public String getContainerID() {
		return this.m_containerID;
	}

	/**
	 * The returned value is computed by preProcessProperties() and such this
	 * method shall be used only after invoking preProcessProperties().
	 * 
	 * @return indicating if metaData should be updated
	 */
	public boolean updateMetaData() {
		return this.m_newData;
	}
    
    /**
	 * @param forceUseOfGuid
	 *            indicating if we want to filter by guid or by key (which is a
	 *            combination of (node name, container, resource_type)).
	 */
	public void setForceUseOfGuid(boolean forceUseOfGuid) {
		this.m_forceUseOfGuid = forceUseOfGuid;
	}

	/**
	 * @return indicating if we want to filter by guid or by key (which is a
	 *         combination of (node name, container, resource_type)).
	 */
	public boolean getForceUseOfGuid() {
		return this.m_forceUseOfGuid;
	}
    
    /**
	 * Returns the value of the property if the property exists. If the property
	 * does not exist returns null
	 * 
	 * @param propertyName
	 *            the name of the property
	 * @return the value of the property if the property exists, otherwise null
	 */
	public String getPropertyValue(String propertyName) {
		// Null is returned both for a missing property and for one whose value arrived as null
		// through Gson.
		Property p = getProperty(propertyName);
		if (p != null) {
			return p.getProperty_Value();
		}
		return null;
	}


    /**
	 * Set the expected interval.
	 * 
	 * @param interval
	 *            time interval (ms)
	 */
	public void setExpectedInterval(int interval) {
		this.m_expectedInterval = interval;
	}

	/**
	 * @return the expected interval (ms)
	 */
	public int getExpectedInterval() {
		return this.m_expectedInterval;
	}
	
    /**
	 * @return the interval (ms)
	 */
	public int getInterval() {
		return this.m_interval;
	}

	/**
	 * @return the date that the group of metrics was collected
	 */
    public Date getTimestamp() {
        return this.m_timestamp;
    }

	/**
	 * @return the metrics
	 */
    public List<Metric> getMetrics() {
        // When the list is null, a new empty list is returned and not stored, so anything added to
        // it is lost. Use addMetric instead.
        if (this.m_metrics == null)
            return new ArrayList<Metric>();
        return m_metrics;
    }

	/**
	 * @return the properties
	 */
    public List<Property> getProperties() {
        // Same as getMetrics: additions to the fresh empty list are discarded. Use addProperty
        // instead.
        if (this.m_properties == null)
            return new ArrayList<Property>();
        return m_properties;
    }

	/**
	 * Add a metric (name, value) to the metric group.
	 * 
	 * @param metricName
	 *            name of the metric
	 * @param value
	 *            value of the metric
	 */
    public void addMetric(String metricName, double value) {

        Metric metric = new Metric(metricName, value);

        if (this.m_metrics == null)
            m_metrics = new ArrayList<Metric>();

        m_metrics.add(metric);
    }

	/**
	 * Add a property (name, value) to the metric group.
	 * 
	 * @param propetyName
	 *            name of the property
	 * @param value
	 *            value of the property
	 */
    public void addProperty(String propetyName, String value) {

        Property property = new Property(propetyName, value);

        if (this.m_properties == null)
            this.m_properties = new ArrayList<Property>();

        m_properties.add(property);
    }

	/**
	 * @return the flag for updating meta data
	 */
    public boolean isAllowMetaDataUpdate() {
		return this.allowMetaDataUpdate;
	}

	/**
	 * @param allowMetaDataUpdate
	 *            set flag for updating meta data
	 */
	public void setAllowMetaDataUpdate(boolean allowMetaDataUpdate) {
		this.allowMetaDataUpdate = allowMetaDataUpdate;
	}

	/**
	 * Ensure the expected interval of the metric group is one of the
	 * supported intervals.
	 * 
	 * @return true if valid metric group, false if invalid metric group
	 */
    public boolean validate() {
    	// Only exact matches pass: 60000 is valid, while 45000 is not. A group parsed without
    	// expected_interval has 0 and fails.
    	final int[] supportedIntervals = new int[] { 1000,  2000,  5000,  15000, 30000,
    		 60000, 300000, 900000, 3600000 };
    	 
    	return IntStream.of(supportedIntervals).anyMatch(x -> x == this.getExpectedInterval());
    	 
    }

	/**
	 * Creates a string representation of the object.
	 * 
	 * @return the string representation of the object.
	 */
	@Override
	public String toString() {
		// A new formatter is built on each call because SimpleDateFormat is not thread safe.
		// A group without a timestamp, for example one parsed by Gson, shows timestamp = null.
		SimpleDateFormat sdfDate = new SimpleDateFormat(
				"yyyy-MM-dd' 'HH:mm:ss.SSS z", Locale.US);
		sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "MetricGroup [groupName = " + this.m_groupName + " guid = "
				+ this.m_guid + " containerID = " + this.getContainerID() + " resource = " + this.getResource()
				+ " new_data = " + this.updateMetaData() + " interval = " + this.getExpectedInterval() + " timestamp = " + (this.m_timestamp == null ? null : sdfDate.format(this.m_timestamp))
				+ " Metrics = [" + this.getMetrics() + "]" + " Properties = [" + this.getProperties()
				+ "]]";
	}
	
	/**
	 * This method should be invoked before calling update metaData 
	 */
	public void preProcessProperties() {
		// Each of the three special properties is copied into its field and removed, so it no
		// longer appears in getProperties(). Only the first case-insensitive match is removed, and
		// any duplicate stays in the list. If a property is absent, its field keeps its earlier
		// value.
		Property p = getProperty("Resource");
		if ( p != null ) {
			m_resource = p.getProperty_Value();
			// getProperty only finds something when m_properties is non-null, so this remove never
			// runs on a null list.
			m_properties.remove(p);
		}
		
		p = getProperty("Container_ID");
		if ( p != null ) {
			m_containerID = p.getProperty_Value();
			m_properties.remove(p);
		}


		p = getProperty("new_data");
		if ( p != null ) {
			// Any value other than "true", in any case, gives false. For example, "yes" and "1"
			// both give false.
			m_newData = "true".equalsIgnoreCase(p.getProperty_Value());
			m_properties.remove(p);
		}
	}
	
	/**
	 * Names match case-insensitively and the first hit wins. A property whose name is null after
	 * Gson parsing never matches, because equalsIgnoreCase(null) is false.
	 */
	private Property getProperty(String propertyName ) {
		for(Property p:this.getProperties()) {
			if ( propertyName.equalsIgnoreCase(p.getProperty_Name()) ) {
				return p;
			}
		}
		return null;
	}
}
