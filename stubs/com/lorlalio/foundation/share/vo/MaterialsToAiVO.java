/*
 * Stand-in for the platform's request object of IMaterialApi.batchTakeMaterialsToAiAndUpdate
 * (ejc-share in the real platform): whose materials, how many to take next, and which ids the
 * caller has finished with.
 */
package com.lorlalio.foundation.share.vo;

import java.io.Serializable;
import java.util.List;

public class MaterialsToAiVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long tenantId;
    private Integer size;
    private List<Long> idsForUpdate;

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public List<Long> getIdsForUpdate() {
        return idsForUpdate;
    }

    public void setIdsForUpdate(List<Long> idsForUpdate) {
        this.idsForUpdate = idsForUpdate;
    }
}
