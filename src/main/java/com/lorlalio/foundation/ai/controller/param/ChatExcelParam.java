package com.lorlalio.foundation.ai.controller.param;

/**
 * Question on an imported sheet. chatExcelSessionId is the first question's message id, null when a new
 * session starts.
 */
public class ChatExcelParam {

	private Long chatExcelId;

	private Long chatExcelSessionId;

	private String content;

	public Long getChatExcelId() {
		return chatExcelId;
	}

	public void setChatExcelId(Long chatExcelId) {
		this.chatExcelId = chatExcelId;
	}

	public Long getChatExcelSessionId() {
		return chatExcelSessionId;
	}

	public void setChatExcelSessionId(Long chatExcelSessionId) {
		this.chatExcelSessionId = chatExcelSessionId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
