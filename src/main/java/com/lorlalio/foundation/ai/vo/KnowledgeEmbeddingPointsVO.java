/*
 * Data holder for one point of a slice. It holds the owning embedding id, the text forms, a
 * vector, a type and an order. It only stores and returns the values it is given.
 */
package com.lorlalio.foundation.ai.vo;

import com.lorlalio.framework.skeleton.template.BaseVO;

/**
 * A point of a slice; mirrors KnowledgeEmbeddingPointsEntity. uuid is the point's id in the
 * vector store.
 */
public class KnowledgeEmbeddingPointsVO extends BaseVO {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of the owning slice; nothing here checks that the slice exists.
	 */
	private Long embeddingId;

	private String uuid;

	private String content;

	private String initContent;

	/**
	 * Kept as a String, so whoever fills or reads it must turn the numbers into text and back;
	 * this class does no conversion.
	 */
	private String vector;

	private Integer type;

	/**
	 * Boxed ordering value, null when unset, so any sort on it needs a rule for nulls.
	 */
	private Integer sequence;

	public Long getEmbeddingId() {
		return embeddingId;
	}

	public void setEmbeddingId(Long embeddingId) {
		this.embeddingId = embeddingId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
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

	public String getVector() {
		return vector;
	}

	public void setVector(String vector) {
		this.vector = vector;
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
