/*
 * Holds, for one knowledge item id, three strings named indexs, tags and titles, whose format is
 * not fixed here. It has plain getters and setters with no parsing or checks.
 */
package com.lorlalio.foundation.ai.vo;

import com.lorlalio.framework.skeleton.template.BaseVO;

public class KnowledgeItemTableIndexVO extends BaseVO {

	private static final long serialVersionUID = 1L;

	private Long itemId;

	private String indexs;

	private String tags;

	private String titles;

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getIndexs() {
		return indexs;
	}

	public void setIndexs(String indexs) {
		this.indexs = indexs;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getTitles() {
		return titles;
	}

	public void setTitles(String titles) {
		this.titles = titles;
	}
}
