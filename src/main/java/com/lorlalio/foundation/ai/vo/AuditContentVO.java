/*
 * Plain data holder for one audited document. It carries scalar fields for the category, file,
 * uploader and dates, plus a list of detail rows. Every field is read and written only through its
 * getter and setter pair, with no checks or conversion.
 */
package com.lorlalio.foundation.ai.vo;

import com.lorlalio.framework.skeleton.template.BaseVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An audited document with its detail rows, each carrying its own audit results.
 */
public class AuditContentVO extends BaseVO {

	private static final long serialVersionUID = 1L;

	private Long categoryId;

	private String categoryName;

	private String fileName;

	private Long uploadUserId;

	private Date uploadDate;

	/**
	 * Boxed Integer rather than int, so it stays null until a setter runs and callers must allow
	 * for that.
	 */
	private Integer loadingFinished;

	private Date issueDate;

	/**
	 * Starts empty; the controller fills it in sequence order.
	 */
	private List<AuditContentDetailVO> detailList = new ArrayList<>();

	public Long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Long categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Long getUploadUserId() {
		return uploadUserId;
	}

	public void setUploadUserId(Long uploadUserId) {
		this.uploadUserId = uploadUserId;
	}

	public Date getUploadDate() {
		return uploadDate;
	}

	public void setUploadDate(Date uploadDate) {
		this.uploadDate = uploadDate;
	}

	public Integer getLoadingFinished() {
		return loadingFinished;
	}

	public void setLoadingFinished(Integer loadingFinished) {
		this.loadingFinished = loadingFinished;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	/**
	 * Hands back the live list, not a copy, so rows a caller adds land in this object; it is
	 * non-null unless setDetailList was given null.
	 */
	public List<AuditContentDetailVO> getDetailList() {
		return detailList;
	}

	/**
	 * Stores the given reference as is; passing null makes later getDetailList calls return null,
	 * so code that appends to it would then throw.
	 */
	public void setDetailList(List<AuditContentDetailVO> detailList) {
		this.detailList = detailList;
	}
}
