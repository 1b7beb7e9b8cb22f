/*
 * Service for receipt header rows. It inherits the base CRUD and adds one bulk update, which sets
 * the in-store state on every row whose id is in a given list through a single MyBatis-Plus
 * update.
 */
package com.lorlalio.foundation.ai.smart.service.impl;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.lorlalio.foundation.ai.smart.bean.SmartReceiveEntity;
import com.lorlalio.foundation.ai.smart.mapper.SmartReceiveMapper;
import com.lorlalio.foundation.ai.smart.service.ISmartReceiveService;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.template.BaseEntity;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import java.util.List;

import org.springframework.stereotype.Service;

@Service("smartReceiveService")
public class SmartReceiveServiceImpl extends BaseServiceImpl<SmartReceiveMapper, SmartReceiveEntity> implements ISmartReceiveService {

    @Override
    public CommonResponse<String> updInStoreState(List<String> ids, Integer instoreState) {
        // If ids is null or empty, or instoreState is null, nothing is written, yet the method
        // still reports success.
        if (CollectionUtils.isNotEmpty(ids) && instoreState != null) {
            LambdaUpdateWrapper<SmartReceiveEntity> updateWrapper = Wrappers.lambdaUpdate();
            // For example, ids ["3","7"] with instoreState 1 sets instore_state to 1 on the rows
            // with id 3 and id 7 and leaves other columns untouched.
            updateWrapper.in(BaseEntity::getId, ids).set(SmartReceiveEntity::getInstoreState, instoreState);
            // The result of update is ignored, so ids that match no row still lead to the success
            // message below.
            this.update(updateWrapper);
        }
        // The same success text is returned on every path, including when no update ran.
        return CommonResponse.success("更新成功！");
    }
}
