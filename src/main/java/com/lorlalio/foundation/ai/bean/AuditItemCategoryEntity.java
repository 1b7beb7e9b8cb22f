/*
 * Binds ejc_ai_audititem_category rows to a MyBatis-Plus entity extending BaseEntity, with each
 * field tied by TableField to its column and exposed through plain getters and setters.
 */
package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

/**
 * Category of audit items, stored in ejc_ai_audititem_category. categoryCode is unique.
 */
@TableName("ejc_ai_audititem_category")
public class AuditItemCategoryEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@TableField("category_code")
	private String categoryCode;

	@TableField("category_name")
	private String categoryName;

	/**
	 * sequence is a boxed Integer, so a row without one reads back as null; code that sorts by it
	 * has to allow for that.
	 */
	@TableField("sequence")
	private Integer sequence;

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}
}
