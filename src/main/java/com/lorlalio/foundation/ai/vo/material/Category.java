/*
 * Data holder for a category id and name, both Strings, with plain getters and setters and no
 * checks.
 */
package com.lorlalio.foundation.ai.vo.material;

/**
 * Material category picked by the agent.
 */
public class Category {

	private String categoryId;

	private String categoryName;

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
}
