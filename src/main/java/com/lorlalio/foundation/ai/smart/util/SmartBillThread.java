package com.lorlalio.foundation.ai.smart.util;

import com.lorlalio.framework.core.context.InvocationInfoProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the recognition of one receipt on its own thread. The thread starts with no invocation
 * context, so the tenant and user ids given by the request are set here before the work begins.
 */
public class SmartBillThread implements Runnable {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Long billId;

    private SmartBillUtil cozeUtil;

    private String imageUrl;

    private String tenantId;

    private String userID;

    private String authority;

    @Override
    public void run() {
        try {
            InvocationInfoProxy.setTenantid(Long.parseLong(tenantId));
            InvocationInfoProxy.setUserid(Long.parseLong(userID));
            cozeUtil.identify(billId, imageUrl, userID, tenantId, authority);
        } catch (Exception e) {
            // Nothing waits on this thread, so a failure is only seen in the log.
            logger.error("智能收单识别失败, billId=" + billId, e);
        }
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public void setCozeUtil(SmartBillUtil cozeUtil) {
        this.cozeUtil = cozeUtil;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }
}
