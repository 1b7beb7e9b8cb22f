package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

/**
 * One language or embedding model of ejc_ai_model. EjcAiEmbeding picks the first row with modelState 1
 * and embeddingModelFlag 1 as the embedding model.
 */
@TableName("ejc_ai_model")
public class ModelEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * 1 Ollama, 2 Qianfan, 3 OpenAI compatible.
	 */
	@TableField("platform")
	private Integer platform;

	@TableField("base_url")
	private String baseUrl;

	@TableField("model_name")
	private String modelName;

	/**
	 * JSON text with the platform keys, for example apiKey and secretKey.
	 */
	@TableField("app_config")
	private String appConfig;

	/**
	 * 1 enabled, 0 disabled.
	 */
	@TableField("model_state")
	private Integer modelState;

	/**
	 * 1 when the model makes embeddings rather than chat answers.
	 */
	@TableField("embedding_model_flag")
	private Integer embeddingModelFlag;

	public Integer getPlatform() {
		return platform;
	}

	public void setPlatform(Integer platform) {
		this.platform = platform;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(String appConfig) {
		this.appConfig = appConfig;
	}

	public Integer getModelState() {
		return modelState;
	}

	public void setModelState(Integer modelState) {
		this.modelState = modelState;
	}

	public Integer getEmbeddingModelFlag() {
		return embeddingModelFlag;
	}

	public void setEmbeddingModelFlag(Integer embeddingModelFlag) {
		this.embeddingModelFlag = embeddingModelFlag;
	}
}
