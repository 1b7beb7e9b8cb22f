/*
 * Declares the bean modelService. Every behaviour comes from BaseServiceImpl, bound to ModelMapper
 * and ModelEntity.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.lorlalio.foundation.ai.bean.ModelEntity;
import com.lorlalio.foundation.ai.mapper.ModelMapper;
import com.lorlalio.foundation.ai.service.IModelService;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service("modelService")
public class ModelServiceImpl extends BaseServiceImpl<ModelMapper, ModelEntity> implements IModelService {

}
