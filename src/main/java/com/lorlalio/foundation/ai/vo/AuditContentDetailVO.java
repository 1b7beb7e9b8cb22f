/*
 * Carries one audited item inside an audit content record. It holds the item's ids, name, property
 * text, content and position, plus the audit results raised against that item. It has plain
 * getters and setters only, with no checks and no links between the values.
 */
package com.lorlalio.foundation.ai.vo;

import com.lorlalio.framework.skeleton.template.BaseVO;

import java.util.ArrayList;
import java.util.List;

public class AuditContentDetailVO extends BaseVO {

	private static final long serialVersionUID = 1L;

	private Long auditContentId;

	private Long itemId;

	private String itemName;

	private String itemProperty;

	private String itemContent;

	/**
	 * Position of this item among the details of its audit content record.
	 */
	private Integer sequence;

	/**
	 * Starts as an empty list, so a fresh object reports no results rather than null. The setter
	 * swaps the list reference, so passing null brings null back.
	 */
	private List<AuditResultVO> auditResultList = new ArrayList<AuditResultVO>();
	
	public List<AuditResultVO> getAuditResultList() {
		return auditResultList;
	}

	public void setAuditResultList(List<AuditResultVO> auditResultList) {
		this.auditResultList = auditResultList;
	}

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
