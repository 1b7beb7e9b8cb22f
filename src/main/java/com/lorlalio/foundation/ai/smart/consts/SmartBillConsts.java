/*
 * Holds the identify-state codes as constants: 0 while recognising, 1 on success and 2 on failure.
 * The class cannot be instantiated.
 */
package com.lorlalio.foundation.ai.smart.consts;

/**
 * Values of SmartReceiveEntity.identifyState.
 */
public final class SmartBillConsts {

    //识别中
    public static final Integer IDENTIFY_STATEING = 0;

    //识别成功
    public static final Integer IDENTIFY_STATE_SUCCESS = 1;

    //识别失败
    public static final Integer IDENTIFY_STATE_ERROR = 2;

    private SmartBillConsts() {
    }
}
