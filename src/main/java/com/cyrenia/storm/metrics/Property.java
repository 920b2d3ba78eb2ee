package com.cyrenia.storm.metrics;

import com.google.gson.annotations.SerializedName;

/**
 * The constructor and setters reject null, but the Gson constructor skips those checks. A parsed
 * property can therefore have a null name or value.
 */
public class Property {
	/**
	 * Name of the property.
	 */
    @SerializedName("property_name")
    private String m_name;

	/**
	 * Value of the property.
	 */
    @SerializedName("property_value")
    private String m_value;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            name of the property
	 * @param value
	 *            value of the property
	 */
    public Property(String name, String value) {

        // The name is checked first, so when both are null the exception names the property name.
        if (name == null)
            throw new NullPointerException("Property name is null");
            
        if (value == null)
        	throw new NullPointerException("Property value is null");

        this.m_name = name;
        this.m_value = value;
    }

	/**
	 * Constructor used by google Gson deserialization.
	 */
    public Property() {
    }

	/**
	 * @return the name of the property
	 */
    public String getProperty_Name() {
        return m_name;
    }

	/**
	 * sets the property name
	 * 
	 * @exception NullPointerException
	 *                name is null
	 * @param name
	 *            name of the property
	 */
	public void setProperty_Name(String name) {
		if (name == null)
			throw new NullPointerException("Property name is null");
		this.m_name = name;
	}

	/**
	 * @return the property value
	 */
	public String getProperty_Value() {
		return m_value;
	}

	/**
	 * sets the property value
	 * 
	 * @exception NullPointerException
	 *                value is null
	 * @param value
	 *            value of the property
	 */
	public void setProperty_Value(String value) {
		// Setters keep the same rule as the constructor, so only Gson parsing can leave a null
		// here.
		if (value == null)
			throw new NullPointerException("Property value is null");
		this.m_value = value;
	}


	/**
	 * Creates a string representation of the object.
	 * 
	 * @return the string representation of the object.
	 */
	@Override
	public String toString() {
		return "Property [propertyName = " + this.getProperty_Name() + " value = " + this.getProperty_Value() + "]";

	}
}
