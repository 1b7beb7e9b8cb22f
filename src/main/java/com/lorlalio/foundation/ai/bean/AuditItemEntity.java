package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * One audit item of a category, stored in ejc_ai_audititem. Its values are kept in
 * ejc_ai_audititem_value.
 */
@TableName("ejc_ai_audititem")
public class AuditItemEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@TableField("category_id")
	private Long categoryId;

	@TableField("audit_item_name")
	private String auditItemName;

	/**
	 * Key the model must use for this item in its JSON answer.
	 */
	@TableField("audit_item_property")
	private String auditItemProperty;

	@TableField("sequence")
	private Integer sequence;

	/**
	 * Values of the item; not a column, loaded and saved by the audit item service.
	 */
	@TableField(exist = false)
	private List<AuditItemValueEntity> auditItemValueList = new ArrayList<>();

	public Long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Long categoryId) {
		this.categoryId = categoryId;
	}

	public String getAuditItemName() {
		return auditItemName;
	}

	public void setAuditItemName(String auditItemName) {
		this.auditItemName = auditItemName;
	}

	public String getAuditItemProperty() {
		return auditItemProperty;
	}

	public void setAuditItemProperty(String auditItemProperty) {
		this.auditItemProperty = auditItemProperty;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public List<AuditItemValueEntity> getAuditItemValueList() {
		return auditItemValueList;
	}

	public void setAuditItemValueList(List<AuditItemValueEntity> auditItemValueList) {
		this.auditItemValueList = auditItemValueList;
	}
}
