package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

/**
 * One agent of ejc_ai_agent: a code callers look it up by, and the model and prompt it answers with.
 */
@TableName("ejc_ai_agent")
public class AgentEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@TableField("code")
	private String code;

	@TableField("name")
	private String name;

	/**
	 * Id of the ejc_ai_model row the agent talks to.
	 */
	@TableField("model_id")
	private Long modelId;

	/**
	 * System prompt sent before the question; may be long text.
	 */
	@TableField("prompt")
	private String prompt;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}
}
