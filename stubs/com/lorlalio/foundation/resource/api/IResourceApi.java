/*
 * Stand-in for the platform's purchased-resource service interface (a Feign client of the billing
 * side in the real platform). Only the member the program calls. Served here by
 * com.lorlalio.stubs.ResourceApiStub.
 */
package com.lorlalio.foundation.resource.api;

import com.lorlalio.framework.core.response.CommonResponse;

public interface IResourceApi {

    /** Success with data true when the tenant has purchased the resource; an error otherwise. */
    CommonResponse<Boolean> checkResource(String resourceCode, Long tenantId);
}
