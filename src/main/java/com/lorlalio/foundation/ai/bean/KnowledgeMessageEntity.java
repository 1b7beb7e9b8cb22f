package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

/**
 * One answer message of a knowledge chat, stored in ejc_ai_knowledge_message.
 */
@TableName("ejc_ai_knowledge_message")
public class KnowledgeMessageEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Ids of the slices the answer drew on, as one comma separated string.
	 */
	@TableField("embedding_ids_str")
	private String embeddingIdsStr;

	public String getEmbeddingIdsStr() {
		return embeddingIdsStr;
	}

	public void setEmbeddingIdsStr(String embeddingIdsStr) {
		this.embeddingIdsStr = embeddingIdsStr;
	}
}
