/*
 * Data holder for one slice of a knowledge document. It holds its text forms, table text, state,
 * type and order. Its getters and setters only, with no derived values.
 */
package com.lorlalio.foundation.ai.vo;

import com.lorlalio.framework.skeleton.template.BaseVO;

/**
 * A slice of a knowledge document; mirrors KnowledgeEmbeddingEntity.
 */
public class KnowledgeEmbeddingVO extends BaseVO {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of the owning item; nothing here enforces that it points to an existing one.
	 */
	private Long itemId;

	private String content;

	private String initContent;

	private String tableContent;

	/**
	 * Boxed Integer whose codes are not defined here; it is null until set.
	 */
	private Integer sliceState;

	private Integer type;

	/**
	 * Position among slices of the same item when set; it is null otherwise, so ordering code must
	 * handle that.
	 */
	private Integer sequence;

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getInitContent() {
		return initContent;
	}

	public void setInitContent(String initContent) {
		this.initContent = initContent;
	}

	public String getTableContent() {
		return tableContent;
	}

	public void setTableContent(String tableContent) {
		this.tableContent = tableContent;
	}

	public Integer getSliceState() {
		return sliceState;
	}

	public void setSliceState(Integer sliceState) {
		this.sliceState = sliceState;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}
}
