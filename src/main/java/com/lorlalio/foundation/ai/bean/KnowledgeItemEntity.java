/*
 * Binds ejc_ai_knowledge_item rows to a MyBatis-Plus entity extending BaseEntity, each field tied
 * by TableField to its column and reached through getters and setters that hold no logic.
 */
package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

/**
 * One document of a knowledge base, stored in ejc_ai_knowledge_item.
 */
@TableName("ejc_ai_knowledge_item")
public class KnowledgeItemEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of the owning knowledge base, kept as a plain Long with no object reference.
	 */
	@TableField("knowledge_base_id")
	private Long knowledgeBaseId;

	/**
	 * fileName, fileCode and fileUrl are independent strings; nothing here checks that they
	 * describe the same file.
	 */
	@TableField("file_name")
	private String fileName;

	@TableField("file_code")
	private String fileCode;

	@TableField("file_url")
	private String fileUrl;

	/**
	 * Number of points under the document's slices, recounted after each change.
	 */
	@TableField("embedding_count")
	private Integer embeddingCount;

	@TableField("sequence")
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

	/**
	 * A stored count, not computed here: it is only as current as the last write, and it reads
	 * null when the column is empty.
	 */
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
