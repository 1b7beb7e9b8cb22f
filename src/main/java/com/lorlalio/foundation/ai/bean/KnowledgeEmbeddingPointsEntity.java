/*
 * Binds ejc_ai_knowledge_embedding_points rows to a MyBatis-Plus entity extending BaseEntity, each
 * field tied by TableField to its column and reached through getters and setters that hold no
 * logic.
 */
package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

/**
 * One point of a slice, stored in ejc_ai_knowledge_embedding_points. uuid is its id in the vector
 * store.
 */
@TableName("ejc_ai_knowledge_embedding_points")
public class KnowledgeEmbeddingPointsEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of the parent slice, a row of ejc_ai_knowledge_embedding; several points can carry the
	 * same value.
	 */
	@TableField("embedding_id")
	private Long embeddingId;

	@TableField("uuid")
	private String uuid;

	/**
	 * content holds the point's current text and initContent the text it had when first stored, so
	 * the two can differ after an edit.
	 */
	@TableField("content")
	private String content;

	@TableField("init_content")
	private String initContent;

	/**
	 * The vector as text in Arrays.toString form, for example "[0.1, 0.2]".
	 */
	@TableField("vector")
	private String vector;

	/**
	 * 1 first import, 2 added by hand, 3 first import edited afterwards.
	 */
	@TableField("type")
	private Integer type;

	@TableField("sequence")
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

	/**
	 * The vector stays a String here; turning it back into numbers means parsing the bracketed,
	 * comma separated text.
	 */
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
