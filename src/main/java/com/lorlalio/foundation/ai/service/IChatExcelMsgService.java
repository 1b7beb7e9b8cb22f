/*
 * Service contract for ChatExcel message rows, declaring nothing beyond what IBaseService
 * provides.
 */
package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.ChatExcelMsgEntity;
import com.lorlalio.framework.skeleton.template.IBaseService;

public interface IChatExcelMsgService extends IBaseService<ChatExcelMsgEntity> {

}
