package com.lorlalio.foundation.ai.controller.param;

/**
 * Document to parse for audit: the audit item category and the file's name and URL.
 */
public class ParseDocParam {

	private Long categoryId;

	private String fileName;

	private String fileUrl;

	public Long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Long categoryId) {
		this.categoryId = categoryId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}
}
