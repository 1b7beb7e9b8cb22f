/*
 * Data holder for a category id and name paired with a property id and name. Every field, ids
 * included, is a String with plain getters and setters.
 */
package com.lorlalio.foundation.ai.vo.material;

/**
 * One category and property pair handed in for material training.
 */
public class AiMaterialTrainVO {

	/**
	 * The ids are Strings here, unlike the Long ids of the other value objects, so numeric ids
	 * arrive and leave as text.
	 */
	private String categoryId;

	private String categoryName;

	private String propertyId;

	private String propertyName;

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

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
}
