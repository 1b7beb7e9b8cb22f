package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

/**
 * One risk value of an audit item, stored in ejc_ai_audititem_value.
 */
@TableName("ejc_ai_audititem_value")
public class AuditItemValueEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@TableField("item_id")
	private Long itemId;

	@TableField("item_value")
	private String itemValue;

	/**
	 * Risk level; used as a key of the model's JSON answer.
	 */
	@TableField("item_level")
	private String itemLevel;

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getItemValue() {
		return itemValue;
	}

	public void setItemValue(String itemValue) {
		this.itemValue = itemValue;
	}

	public String getItemLevel() {
		return itemLevel;
	}

	public void setItemLevel(String itemLevel) {
		this.itemLevel = itemLevel;
	}
}
