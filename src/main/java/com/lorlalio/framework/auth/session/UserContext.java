package com.lorlalio.framework.auth.session;

import java.io.Serializable;

/**
 * The user context kept as JSON in the user's session hash, one per token.
 */
public class UserContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Channel the user signed in through; dingding_channel, weixinee_channel and ddOpenApp
     * sessions are always refreshed.
     */
    private String customerChannel;

    /**
     * Last activity, in milliseconds.
     */
    private Long currentTs;

    public String getCustomerChannel() {
        return customerChannel;
    }

    public void setCustomerChannel(String customerChannel) {
        this.customerChannel = customerChannel;
    }

    public Long getCurrentTs() {
        return currentTs;
    }

    public void setCurrentTs(Long currentTs) {
        this.currentTs = currentTs;
    }
}
