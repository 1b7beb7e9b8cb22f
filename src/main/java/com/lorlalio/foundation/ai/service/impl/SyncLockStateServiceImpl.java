/*
 * Keeps a per-tenant sync lock row. startSync and endSync upsert its lockState to true or false,
 * isSync reads lockState, and forbiddenSync checks for a row whose runState is true. Each method
 * queries by tenantId and uses only the first row returned, and a tenant with no row reads as not
 * locked.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.lorlalio.foundation.ai.bean.SyncLockStateEntity;
import com.lorlalio.foundation.ai.mapper.SyncLockStateMapper;
import com.lorlalio.foundation.ai.service.ISyncLockStateService;
import com.lorlalio.framework.core.kit.collection.ListUtil;
import com.lorlalio.framework.core.response.Parameter;
import com.lorlalio.framework.core.response.QueryParam;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import java.util.List;

import org.springframework.stereotype.Service;

@Service("syncLockStateService")
public class SyncLockStateServiceImpl extends BaseServiceImpl<SyncLockStateMapper, SyncLockStateEntity> implements ISyncLockStateService {

    /**
     * Returns false when the tenant has no row; otherwise it returns the first row's lockState as
     * stored.
     */
    @Override
    public Boolean isSync(Long tenantId) {
        QueryParam queryParam = QueryParam.getInstance();
        queryParam.getParams().put("tenantId", new Parameter("eq", tenantId));
        List<SyncLockStateEntity> entities = queryList(queryParam, false);
        if(ListUtil.isEmpty(entities)){
            return false;
        }
        return entities.get(0).getLockState();
    }

    @Override
    public Boolean forbiddenSync(Long tenantId) {
        QueryParam queryParam = QueryParam.getInstance();
        queryParam.getParams().put("tenantId", new Parameter("eq", tenantId));
        queryParam.getParams().put("runState", new Parameter("eq", true));
        List<SyncLockStateEntity> entities = queryList(queryParam, false);
        if(ListUtil.isEmpty(entities)){
            return false;
        }
        return true;
    }

    /**
     * Reuses the tenant's first row or creates one, sets lockState to true and saves it, so the
     * call works for tenants never seen before.
     */
    @Override
    public void startSync(Long tenantId) {
        QueryParam queryParam = QueryParam.getInstance();
        queryParam.getParams().put("tenantId", new Parameter("eq", tenantId));
        List<SyncLockStateEntity> entities = queryList(queryParam, false);
        SyncLockStateEntity entity = null;
        if(ListUtil.isNotEmpty(entities)){
            entity = entities.get(0);
        }else{
            entity = new SyncLockStateEntity();
        }
        entity.setTenantId(tenantId);
        entity.setLockState(true);
        saveOrUpdate(entity, false);
    }

    @Override
    public void endSync(Long tenantId) {
        QueryParam queryParam = QueryParam.getInstance();
        queryParam.getParams().put("tenantId", new Parameter("eq", tenantId));
        List<SyncLockStateEntity> entities = queryList(queryParam, false);
        SyncLockStateEntity entity;
        if(ListUtil.isNotEmpty(entities)){
            entity = entities.get(0);
        }else{
            entity = new SyncLockStateEntity();
        }
        entity.setTenantId(tenantId);
        entity.setLockState(false);
        saveOrUpdate(entity, false);
    }
}
