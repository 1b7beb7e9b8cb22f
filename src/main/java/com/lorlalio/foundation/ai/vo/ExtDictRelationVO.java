/*
 * Data holder that links an embedding id to an ext dict id, with a field name and an Integer type;
 * it has only getters and setters and does no validation.
 */
package com.lorlalio.foundation.ai.vo;

import com.lorlalio.framework.skeleton.template.BaseVO;

/**
 * Link between a slice and an ext dict entry; mirrors ExtDictRelationEntity.
 */
public class ExtDictRelationVO extends BaseVO {

	private static final long serialVersionUID = 1L;

	private Long embeddingId;

	private Long extDictId;

	/**
	 * Plain text; nothing here checks it against any real property.
	 */
	private String field;

	/**
	 * Boxed, so it is null when unset; its codes are not defined in this class.
	 */
	private Integer type;

	public Long getEmbeddingId() {
		return embeddingId;
	}

	public void setEmbeddingId(Long embeddingId) {
		this.embeddingId = embeddingId;
	}

	public Long getExtDictId() {
		return extDictId;
	}

	public void setExtDictId(Long extDictId) {
		this.extDictId = extDictId;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
}
