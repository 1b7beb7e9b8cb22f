package com.lorlalio.framework.core.util;

import java.math.BigDecimal;

public final class ComputeUtil {

    private ComputeUtil() {
    }

    /**
     * Null for a blank text; a text that is no number throws NumberFormatException.
     */
    public static BigDecimal toBigDecimal(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return new BigDecimal(value.trim());
    }

    /**
     * a x b, or null when either is null.
     */
    public static BigDecimal safeMultiply(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            return null;
        }
        return a.multiply(b);
    }
}
