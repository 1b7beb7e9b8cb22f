/*
 * Maps a row of ejc_ai_ext_dict: a field string linked to a knowledge base by both
 * knowledge_base_code and knowledge_base_id, and to a category by ext_dict_category_id. The
 * accessors only store and return these values.
 */
package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

@TableName("ejc_ai_ext_dict")
public class ExtDictEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@TableField("field")
	private String field;

	/**
	 * The knowledge base is recorded twice, by code here and by knowledge_base_id below, and
	 * nothing in this class keeps the two in step.
	 */
	@TableField("knowledge_base_code")
	private String knowledgeBaseCode;

	@TableField("ext_dict_category_id")
	private Long extDictCategoryId;

	@TableField("knowledge_base_id")
	private Long knowledgeBaseId;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public Long getKnowledgeBaseId() {
		return knowledgeBaseId;
	}

	public void setKnowledgeBaseId(Long knowledgeBaseId) {
		this.knowledgeBaseId = knowledgeBaseId;
	}

	public Long getExtDictCategoryId() {
		return extDictCategoryId;
	}

	public void setExtDictCategoryId(Long extDictCategoryId) {
		this.extDictCategoryId = extDictCategoryId;
	}

	public String getKnowledgeBaseCode() {
		return knowledgeBaseCode;
	}

	public void setKnowledgeBaseCode(String knowledgeBaseCode) {
		this.knowledgeBaseCode = knowledgeBaseCode;
	}

}
