/*
 * Data holder for a recognition result. It holds an id, one Category, matched catalogue properties
 * and extra properties. There are only getters and setters.
 */
package com.lorlalio.foundation.ai.vo.material;

import java.util.List;

/**
 * Recognition answer for one item: the category and the properties the agent found.
 */
public class AiMaterialVO {

	private String id;

	private Category category;

	/**
	 * Null until set, not an empty list, so readers must check it before iterating.
	 */
	private List<MatchProperty> matchProperties;

	/**
	 * Also null until set; it is kept apart from matchProperties and nothing here merges the two.
	 */
	private List<ExtProperty> extProperties;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public List<MatchProperty> getMatchProperties() {
		return matchProperties;
	}

	public void setMatchProperties(List<MatchProperty> matchProperties) {
		this.matchProperties = matchProperties;
	}

	public List<ExtProperty> getExtProperties() {
		return extProperties;
	}

	public void setExtProperties(List<ExtProperty> extProperties) {
		this.extProperties = extProperties;
	}
}
