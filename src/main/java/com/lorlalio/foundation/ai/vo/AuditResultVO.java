/*
 * Holds one finding from an audit: the audit content and content detail it belongs to, a risk type
 * and level as free strings, a suggested change with its reason, and an ordering number. It has
 * plain getters and setters with no checks.
 */
package com.lorlalio.foundation.ai.vo;

import com.lorlalio.framework.skeleton.template.BaseVO;

public class AuditResultVO extends BaseVO {

	private static final long serialVersionUID = 1L;

	private Long auditContentId;

	/**
	 * Id of the detail record this finding belongs to. It is set apart from auditContentId, and
	 * nothing here makes it match the detail whose auditResultList holds this object.
	 */
	private Long auditContentDetailId;

	private String riskType;

	private String riskLevel;

	private String modifySuggestion;

	private String modifyReason;

	/**
	 * Order of this finding among the results of one detail.
	 */
	private Integer sequence;

	public Long getAuditContentId() {
		return auditContentId;
	}

	public void setAuditContentId(Long auditContentId) {
		this.auditContentId = auditContentId;
	}

	public Long getAuditContentDetailId() {
		return auditContentDetailId;
	}

	public void setAuditContentDetailId(Long auditContentDetailId) {
		this.auditContentDetailId = auditContentDetailId;
	}

	public String getRiskType() {
		return riskType;
	}

	public void setRiskType(String riskType) {
		this.riskType = riskType;
	}

	public String getRiskLevel() {
		return riskLevel;
	}

	public void setRiskLevel(String riskLevel) {
		this.riskLevel = riskLevel;
	}

	public String getModifySuggestion() {
		return modifySuggestion;
	}

	public void setModifySuggestion(String modifySuggestion) {
		this.modifySuggestion = modifySuggestion;
	}

	public String getModifyReason() {
		return modifyReason;
	}

	public void setModifyReason(String modifyReason) {
		this.modifyReason = modifyReason;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}
}
