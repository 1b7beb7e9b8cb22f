/*
 * Stand-in for the platform's purchased-resource check (IResourceApi, a Feign client of the billing
 * side in the real platform). This is a billing check: no tenant has purchased anything here, so it
 * answers unpaid unless a test's own code calls setPaid(true) on this bean. No setting, data file or
 * start option can make it answer paid.
 */
package com.lorlalio.stubs;

import com.lorlalio.foundation.resource.api.IResourceApi;
import com.lorlalio.framework.core.response.CommonResponse;

import org.springframework.stereotype.Component;

@Component
public class ResourceApiStub implements IResourceApi {

    private volatile boolean paid = false;

    @Override
    public CommonResponse<Boolean> checkResource(String resourceCode, Long tenantId) {
        if (!paid) {
            return CommonResponse.error("租户【" + tenantId + "】未购买资源【" + resourceCode + "】或资源已用尽，请先购买！");
        }
        return CommonResponse.success("租户【" + tenantId + "】资源【" + resourceCode + "】充足！", Boolean.TRUE);
    }

    /** For tests only: whether checkResource answers paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
