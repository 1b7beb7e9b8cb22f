/*
 * Data holder for a property id and name with a value id and value text. It has plain getters and
 * setters.
 */
package com.lorlalio.foundation.ai.vo.material;

/**
 * A catalogue property and the value the agent matched for it.
 */
public class MatchProperty {

	private String propertyId;

	private String propertyName;

	/**
	 * The value id and the value text are set on their own; nothing here ties them together, so
	 * one can be present without the other.
	 */
	private String propertyValueId;

	private String propertyValue;

	public String getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(String propertyId) {
		this.propertyId = propertyId;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValueId() {
		return propertyValueId;
	}

	public void setPropertyValueId(String propertyValueId) {
		this.propertyValueId = propertyValueId;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
}
