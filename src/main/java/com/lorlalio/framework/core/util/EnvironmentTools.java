package com.lorlalio.framework.core.util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Where the platform's other services are reached (setting common.env.base-host, ending with "/").
 */
@Component
public class EnvironmentTools {

    @Value("${common.env.base-host:}")
    private String baseHost;

    public String getBaseHost() {
        return baseHost;
    }
}
