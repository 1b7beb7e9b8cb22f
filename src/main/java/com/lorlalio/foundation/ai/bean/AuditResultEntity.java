/*
 * Maps a row of the ejc_ai_auditresult table, one risk finding with its type, level, suggested
 * change and reason. MyBatis-Plus binds each field to the column named in its TableField
 * annotation, and the getters and setters only copy values in and out.
 */
package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

@TableName("ejc_ai_auditresult")
public class AuditResultEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;


    /**
     * Together with audit_content_detail_id, this id lets a result be read alongside
     * AuditContentDetailEntity rows, which carry the same audit_content_id column.
     */
    @TableField("audit_content_id")
    private Long auditContentId;

    @TableField("audit_content_detail_id")
    private Long auditContentDetailId;

    /**
     * Risk type and level are plain strings, and this class enforces no fixed set of allowed
     * values for either.
     */
    @TableField("risk_type")
    private String riskType;

    @TableField("risk_level")
    private String riskLevel;

    /**
     * Suggestion and reason are separate text columns; either can be null on its own.
     */
    @TableField("modify_suggestion")
    private String modifySuggestion;

    @TableField("modify_reason")
    private String modifyReason;

    /**
     * A boxed Integer, so null marks an order that was never set.
     */
    @TableField("sequence")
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
