/*
 * Serves ext-dict category rows through the shared entity service base, with every query and save
 * inherited and nothing added.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.lorlalio.foundation.ai.bean.ExtDictCategoryEntity;
import com.lorlalio.foundation.ai.mapper.ExtDictCategoryMapper;
import com.lorlalio.foundation.ai.service.IExtDictCategoryService;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service("extDictCategoryService")
public class ExtDictCategoryServiceImpl extends BaseServiceImpl<ExtDictCategoryMapper, ExtDictCategoryEntity> implements IExtDictCategoryService {

}
