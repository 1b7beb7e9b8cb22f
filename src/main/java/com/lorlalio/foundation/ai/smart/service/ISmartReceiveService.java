/*
 * Service contract for receipt header rows: IBaseService operations plus one bulk update of the
 * in-store state for a list of ids.
 */
package com.lorlalio.foundation.ai.smart.service;

import com.lorlalio.foundation.ai.smart.bean.SmartReceiveEntity;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.template.IBaseService;

import java.util.List;

public interface ISmartReceiveService extends IBaseService<SmartReceiveEntity> {

    /**
     * 设置收货单单据依据入库状态的开关
     */
    CommonResponse<String> updInStoreState(List<String> ids, Integer instoreState);
}
