/*
 * Service contract for model rows, adding nothing beyond IBaseService's methods.
 */
package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.ModelEntity;
import com.lorlalio.framework.skeleton.template.IBaseService;

public interface IModelService extends IBaseService<ModelEntity> {

}
