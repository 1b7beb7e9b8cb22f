package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.SyncLockStateEntity;
import com.lorlalio.framework.skeleton.template.IBaseService;

/**
 * Per-tenant lock of the material knowledge sync: lockState while a sync runs, runState when a
 * stop was asked for.
 */
public interface ISyncLockStateService extends IBaseService<SyncLockStateEntity> {

    Boolean isSync(Long tenantId);

    Boolean forbiddenSync(Long tenantId);

    void startSync(Long tenantId);

    void endSync(Long tenantId);
}
