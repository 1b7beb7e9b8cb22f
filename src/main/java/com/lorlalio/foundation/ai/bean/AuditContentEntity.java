/*
 * Binds ejc_ai_auditcontent rows to a MyBatis-Plus entity that extends BaseEntity. TableField ties
 * each field to the column named beside it, and the fields are reached only through the paired
 * getters and setters, which hold no logic.
 */
package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

import java.util.Date;

/**
 * One audited document of ejc_ai_auditcontent, with its category and progress.
 */
@TableName("ejc_ai_auditcontent")
public class AuditContentEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@TableField("category_id")
	private Long categoryId;

	@TableField("category_name")
	private String categoryName;

	@TableField("file_name")
	private String fileName;

	@TableField("upload_user_id")
	private Long uploadUserId;

	@TableField("upload_date")
	private Date uploadDate;

	/**
	 * 0 parsing, 1 parsed, 2 auditing, 3 audited, -1 failed (parse or audit).
	 */
	@TableField("loading_finished")
	private Integer loadingFinished;

	@TableField("issue_date")
	private Date issueDate;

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

	/**
	 * Returns the boxed status, which is null for a row with no value, so unboxing it straight
	 * into an int would throw.
	 */
	public Integer getLoadingFinished() {
		return loadingFinished;
	}

	public void setLoadingFinished(Integer loadingFinished) {
		this.loadingFinished = loadingFinished;
	}

	/**
	 * Hands out the stored Date itself, not a copy, so changing the returned object changes this
	 * entity too; uploadDate behaves the same way.
	 */
	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}
}
