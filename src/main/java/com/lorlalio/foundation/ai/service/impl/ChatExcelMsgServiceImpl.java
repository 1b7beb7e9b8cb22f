/*
 * Serves chat excel message rows through the shared entity service base, with every query and save
 * inherited and nothing added.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.lorlalio.foundation.ai.bean.ChatExcelMsgEntity;
import com.lorlalio.foundation.ai.mapper.ChatExcelMsgMapper;
import com.lorlalio.foundation.ai.service.IChatExcelMsgService;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service("chatExcelMsgService")
public class ChatExcelMsgServiceImpl extends BaseServiceImpl<ChatExcelMsgMapper, ChatExcelMsgEntity> implements IChatExcelMsgService {

}
