package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

import java.math.BigDecimal;

/**
 * One knowledge base of ejc_ai_knowledge_base. Its code is also the name of its vector collection.
 */
@TableName("ejc_ai_knowledge_base")
public class KnowledgeBaseEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@TableField("code")
	private String code;

	@TableField("name")
	private String name;

	/**
	 * Lowest match score a search keeps.
	 */
	@TableField("retrieve_min_score")
	private BigDecimal retrieveMinScore;

	/**
	 * Most matches a search returns.
	 */
	@TableField("retrieve_max_results")
	private Integer retrieveMaxResults;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BigDecimal getRetrieveMinScore() {
		return retrieveMinScore;
	}

	public void setRetrieveMinScore(BigDecimal retrieveMinScore) {
		this.retrieveMinScore = retrieveMinScore;
	}

	public Integer getRetrieveMaxResults() {
		return retrieveMaxResults;
	}

	public void setRetrieveMaxResults(Integer retrieveMaxResults) {
		this.retrieveMaxResults = retrieveMaxResults;
	}
}
