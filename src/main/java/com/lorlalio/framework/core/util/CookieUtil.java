package com.lorlalio.framework.core.util;

import javax.servlet.http.Cookie;

public final class CookieUtil {

    private CookieUtil() {
    }

    /**
     * The value of the first cookie of that name, or null.
     */
    public static String findCookieValue(Cookie[] cookies, String name) {
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie != null && name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
