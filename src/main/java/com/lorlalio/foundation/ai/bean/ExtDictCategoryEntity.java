/*
 * Binds ejc_ai_ext_dict_category rows to a MyBatis-Plus entity extending BaseEntity, each field
 * tied by TableField to its column and reached through plain getters and setters.
 */
package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

/**
 * Category of ext dict entries within one knowledge base, stored in ejc_ai_ext_dict_category.
 */
@TableName("ejc_ai_ext_dict_category")
public class ExtDictCategoryEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the owning knowledge base as a plain Long id with no object reference, so the base
	 * itself has to be looked up separately.
	 */
	@TableField("knowledge_base_id")
	private Long knowledgeBaseId;

	@TableField("name")
	private String name;

	@TableField("inner_code")
	private String innerCode;

	@TableField("sequence")
	private Integer sequence;

	public Long getKnowledgeBaseId() {
		return knowledgeBaseId;
	}

	public void setKnowledgeBaseId(Long knowledgeBaseId) {
		this.knowledgeBaseId = knowledgeBaseId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInnerCode() {
		return innerCode;
	}

	public void setInnerCode(String innerCode) {
		this.innerCode = innerCode;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}
}
