package com.lorlalio.framework.auth.token;

/**
 * What a token carries.
 */
public class TokenInfo {

    private final Integer integerExpr;

    public TokenInfo(Integer integerExpr) {
        this.integerExpr = integerExpr;
    }

    /**
     * Session timeout in seconds; zero or less never expires.
     */
    public Integer getIntegerExpr() {
        return integerExpr;
    }
}
