/*
 * Answers a chat request through the agent's configured language model, optionally putting matches
 * from a tenant knowledge base in front of the request. chatWithAgentByApi finds the agent by id
 * or code and builds a chat model from its ModelEntity through chatModel. It then sends an
 * optional system message from the prompt and a user message made of knowledge() plus the request
 * text, and returns the model's reply text. knowledge() derives the base code from knowledgeType
 * and the current tenant id, then queries EjcAiEmbeding. Any exception raised after the agent is
 * found, including one from the knowledge lookup, is logged and turned into an error response.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lorlalio.foundation.ai.api.param.ChatParam;
import com.lorlalio.foundation.ai.bean.AgentEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeBaseEntity;
import com.lorlalio.foundation.ai.bean.ModelEntity;
import com.lorlalio.foundation.ai.config.EjcAiEmbeding;
import com.lorlalio.foundation.ai.mapper.AgentMapper;
import com.lorlalio.foundation.ai.service.IAgentService;
import com.lorlalio.foundation.ai.service.IKnowledgeBaseService;
import com.lorlalio.foundation.ai.service.IModelService;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.ollama.OllamaChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.qianfan.QianfanChatModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("agentService")
public class AgentServiceImpl extends BaseServiceImpl<AgentMapper, AgentEntity> implements IAgentService {

    /**
     * Knowledge type that sends knowledge() to EjcAiEmbeding's material search instead of
     * getMatchList.
     */
    private static final String MATERIAL_KNOWLEDGE = "TenantMaterialKnowledge";

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private IModelService modelService;

    @Autowired
    private IKnowledgeBaseService knowledgeBaseService;

    @Autowired
    private EjcAiEmbeding ejcAiEmbeding;

    /**
     * Asks the agent's model: its prompt as the system message, the request (after the knowledge
     * found in the tenant's base of knowledgeType, when set) as the user message.
     */
    @Override
    public CommonResponse<String> chatWithAgentByApi(ChatParam chatParam) {
        // An agent id takes precedence over the code; getOne with false returns the first match
        // instead of throwing when several rows share the code.
        AgentEntity agent = chatParam.getAgentId() != null ? getById(chatParam.getAgentId())
                : getOne(new QueryWrapper<AgentEntity>().eq("code", chatParam.getAgentCode()), false);
        if (agent == null) {
            return CommonResponse.error("找不到对应的智能体");
        }
        try {
            // A missing model row or an unsupported platform throws IllegalStateException here,
            // and the catch below reports its message.
            ChatLanguageModel chatModel = chatModel(modelService.getById(agent.getModelId()));
            List<ChatMessage> messages = new ArrayList<>();
            // The system message is added only when the prompt has text, so the list may hold just
            // the user message.
            if (StringUtils.isNotBlank(agent.getPrompt())) {
                messages.add(SystemMessage.from(agent.getPrompt()));
            }
            // knowledge() gives either "" or a block that ends in the request heading, so the
            // request text always comes last in the user message.
            messages.add(UserMessage.from(knowledge(chatParam) + chatParam.getReqText()));
            String answer = chatModel.generate(messages).content().text();
            return CommonResponse.success("success", answer);
        } catch (Exception e) {
            logger.error("智能体【{}】调用失败：{}", agent.getCode(), e.getMessage());
            return CommonResponse.error("智能体调用失败：" + e.getMessage());
        }
    }

    /**
     * The contents found in the knowledge base knowledgeType_tenant, or "" when none is asked or
     * found.
     */
    private String knowledge(ChatParam chatParam) {
        if (StringUtils.isBlank(chatParam.getKnowledgeType())) {
            return "";
        }
        // Base codes are scoped per tenant; for example, knowledgeType TenantMaterialKnowledge for
        // tenant 7 gives the code TenantMaterialKnowledge_7.
        String code = chatParam.getKnowledgeType() + "_" + InvocationInfoProxy.getTenantid();
        KnowledgeBaseEntity base = knowledgeBaseService.queryBaseDataByCode(code);
        if (base == null) {
            return "";
        }
        // The base's own retrieval settings, its minimum score and its maximum result count, are
        // passed to whichever search runs.
        Double minScore = base.getRetrieveMinScore().doubleValue();
        // The material type uses getMaterialMatchList; every other type uses getMatchList with its
        // last argument false.
        Map<String, String> matches = MATERIAL_KNOWLEDGE.equals(chatParam.getKnowledgeType())
                ? ejcAiEmbeding.getMaterialMatchList(code, chatParam.getReqText(), minScore, base.getRetrieveMaxResults())
                : ejcAiEmbeding.getMatchList(code, chatParam.getReqText(), minScore, base.getRetrieveMaxResults(), false);
        // With no matches nothing is prepended, so the user message is the bare request text.
        if (matches.isEmpty()) {
            return "";
        }
        // Only the map's values are used, joined one per line in the map's iteration order; the
        // keys are dropped.
        return "知识库内容:\n" + String.join("\n", matches.values()) + "\n\n请求:\n";
    }

    /**
     * Platform 1 Ollama, 2 Qianfan, 3 OpenAI-compatible, as EjcAiEmbeding builds embedding models.
     */
    private ChatLanguageModel chatModel(ModelEntity model) {
        if (model == null) {
            throw new IllegalStateException("智能体未配置模型");
        }
        // A blank appConfig becomes an empty object, so the apiKey and secretKey lookups below
        // give null instead of failing to parse.
        JSONObject appConfig = StringUtils.isBlank(model.getAppConfig()) ? new JSONObject() : JSONObject.parseObject(model.getAppConfig());
        switch (model.getPlatform()) {
            case 1:
                // The Ollama and OpenAI-compatible models use the row's baseUrl with a five-minute
                // timeout; the Qianfan model takes its credentials from appConfig plus the model
                // name.
                return OllamaChatModel.builder().baseUrl(model.getBaseUrl()).modelName(model.getModelName())
                        .timeout(Duration.ofMinutes(5)).build();
            case 2:
                return QianfanChatModel.builder().apiKey(appConfig.getString("apiKey")).secretKey(appConfig.getString("secretKey"))
                        .modelName(model.getModelName()).build();
            case 3:
                return OpenAiChatModel.builder().baseUrl(model.getBaseUrl()).apiKey(appConfig.getString("apiKey"))
                        .modelName(model.getModelName()).timeout(Duration.ofMinutes(5)).build();
            // Any other platform value is rejected here and ends in the caller's error response.
            default:
                throw new IllegalStateException("不支持的模型平台：" + model.getPlatform());
        }
    }
}
