/*
 * Maps one row of the ejc_ai_auditcontent_detail table to a MyBatis-Plus entity: one item of an
 * audit content record, with its id, name, property, content and position. Each private field is
 * bound to a column by its TableField annotation, and the accessors only store and return values,
 * with no checks or defaults.
 */
package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

@TableName("ejc_ai_auditcontent_detail")
public class AuditContentDetailEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;


    /**
     * Ties this detail row to an audit content record by id; AuditResultEntity carries a column
     * with the same name.
     */
    @TableField("audit_content_id")
    private Long auditContentId;

    @TableField("item_id")
    private Long itemId;

    @TableField("item_name")
    private String itemName;

    @TableField("item_property")
    private String itemProperty;

    @TableField("item_content")
    private String itemContent;

    /**
     * A boxed Integer, so an unset position stays null rather than 0 until a setter runs.
     */
    @TableField("sequence")
    private Integer sequence;

    
    public Long getAuditContentId() {
		return auditContentId;
	}

	public void setAuditContentId(Long auditContentId) {
		this.auditContentId = auditContentId;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemProperty() {
		return itemProperty;
	}

	public void setItemProperty(String itemProperty) {
		this.itemProperty = itemProperty;
	}

	public String getItemContent() {
		return itemContent;
	}

	public void setItemContent(String itemContent) {
		this.itemContent = itemContent;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}


}
