package com.lorlalio.foundation.ai.service.impl;

import com.lorlalio.foundation.ai.api.param.ChatParam;
import com.lorlalio.foundation.ai.bean.AgentEntity;
import com.lorlalio.foundation.ai.mapper.AgentMapper;
import com.lorlalio.foundation.ai.service.IAgentService;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service("agentService")
public class AgentServiceImpl extends BaseServiceImpl<AgentMapper, AgentEntity> implements IAgentService {

    @Override
    public CommonResponse<String> chatWithAgentByApi(ChatParam chatParam) {
        throw new UnsupportedOperationException("issue 4");
    }
}
