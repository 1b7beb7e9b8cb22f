package com.lorlalio.framework.auth.token;

import com.lorlalio.framework.core.exception.BusinessException;

import org.apache.commons.lang3.StringUtils;

/**
 * A token carries its session timeout after its last dot: "&lt;random&gt;.&lt;seconds&gt;", e.g.
 * "9f3c...e1.1800" lives 1800 s after its last use, "9f3c...e1.0" never expires.
 */
public final class TokenFactory {

    private TokenFactory() {
    }

    public static TokenInfo getTokenInfo(String token) {
        String expr = StringUtils.substringAfterLast(token, ".");
        try {
            return new TokenInfo(Integer.valueOf(expr));
        } catch (NumberFormatException e) {
            throw new BusinessException("无法识别的token：" + token);
        }
    }
}
