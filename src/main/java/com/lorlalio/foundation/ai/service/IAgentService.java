package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.api.param.ChatParam;
import com.lorlalio.foundation.ai.bean.AgentEntity;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.template.IBaseService;

public interface IAgentService extends IBaseService<AgentEntity> {

    /**
     * Asks the agent of chatParam the question reqText and answers the model's text as data.
     */
    CommonResponse<String> chatWithAgentByApi(ChatParam chatParam);
}
