/*
 * Data holder for a knowledge document within a knowledge base. It holds file name, code and URL,
 * a slice count and an order. It only stores and returns the values it is given.
 */
package com.lorlalio.foundation.ai.vo;

import com.lorlalio.framework.skeleton.template.BaseVO;

/**
 * A knowledge document as the front end sees it; mirrors KnowledgeItemEntity.
 */
public class KnowledgeItemVO extends BaseVO {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of the knowledge base this item belongs to; not checked here.
	 */
	private Long knowledgeBaseId;

	private String fileName;

	private String fileCode;

	private String fileUrl;

	/**
	 * A stored number, not counted from any list in this class, so it can disagree with the real
	 * slices unless whoever writes it keeps it in step.
	 */
	private Integer embeddingCount;

	private Integer sequence;

	public Long getKnowledgeBaseId() {
		return knowledgeBaseId;
	}

	public void setKnowledgeBaseId(Long knowledgeBaseId) {
		this.knowledgeBaseId = knowledgeBaseId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileCode() {
		return fileCode;
	}

	public void setFileCode(String fileCode) {
		this.fileCode = fileCode;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public Integer getEmbeddingCount() {
		return embeddingCount;
	}

	public void setEmbeddingCount(Integer embeddingCount) {
		this.embeddingCount = embeddingCount;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}
}
