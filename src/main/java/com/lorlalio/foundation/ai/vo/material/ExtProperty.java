package com.lorlalio.foundation.ai.vo.material;

/**
 * A property the agent found that the catalogue does not define.
 */
public class ExtProperty {

	private String propertyKey;

	private String propertyValue;

	public String getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
}
