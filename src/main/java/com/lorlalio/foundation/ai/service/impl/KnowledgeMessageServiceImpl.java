/*
 * Declares the bean knowledgeMessageService. Every behaviour comes from BaseServiceImpl, bound to
 * KnowledgeMessageMapper and KnowledgeMessageEntity.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.lorlalio.foundation.ai.bean.KnowledgeMessageEntity;
import com.lorlalio.foundation.ai.mapper.KnowledgeMessageMapper;
import com.lorlalio.foundation.ai.service.IKnowledgeMessageService;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service("knowledgeMessageService")
public class KnowledgeMessageServiceImpl extends BaseServiceImpl<KnowledgeMessageMapper, KnowledgeMessageEntity> implements IKnowledgeMessageService {

}
