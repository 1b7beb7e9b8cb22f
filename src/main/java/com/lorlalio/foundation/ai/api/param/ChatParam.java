package com.lorlalio.foundation.ai.api.param;

/**
 * Question for an agent, which is found by agentId or else by agentCode. knowledgeType names the kind
 * of knowledge base to search, if any.
 */
public class ChatParam {

	private Long agentId;

	private String agentCode;

	private String reqText;

	private String knowledgeType;

	public Long getAgentId() {
		return agentId;
	}

	public void setAgentId(Long agentId) {
		this.agentId = agentId;
	}

	public String getAgentCode() {
		return agentCode;
	}

	public void setAgentCode(String agentCode) {
		this.agentCode = agentCode;
	}

	public String getReqText() {
		return reqText;
	}

	public void setReqText(String reqText) {
		this.reqText = reqText;
	}

	public String getKnowledgeType() {
		return knowledgeType;
	}

	public void setKnowledgeType(String knowledgeType) {
		this.knowledgeType = knowledgeType;
	}
}
