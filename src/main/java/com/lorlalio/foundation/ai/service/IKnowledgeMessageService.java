/*
 * Service contract for knowledge message rows; it declares nothing beyond what IBaseService
 * provides.
 */
package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.KnowledgeMessageEntity;
import com.lorlalio.framework.skeleton.template.IBaseService;

public interface IKnowledgeMessageService extends IBaseService<KnowledgeMessageEntity> {

}
