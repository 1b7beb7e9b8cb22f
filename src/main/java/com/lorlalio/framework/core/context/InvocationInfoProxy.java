/*
 * Holds the user id, tenant id, user code and token in four separate ThreadLocals behind static
 * getters and setters. Each value is seen only by the thread that set it, so work handed to
 * another thread finds null unless that thread sets it too.
 */
package com.lorlalio.framework.core.context;

/**
 * Who the current thread works for. InvocationInfoFilter fills it for each request and clears it
 * afterwards; threads of their own set it themselves.
 */
public final class InvocationInfoProxy {

    private static final ThreadLocal<Long> USERID = new ThreadLocal<>();
    private static final ThreadLocal<Long> TENANTID = new ThreadLocal<>();
    private static final ThreadLocal<String> USERCODE = new ThreadLocal<>();
    private static final ThreadLocal<String> TOKEN = new ThreadLocal<>();

    private InvocationInfoProxy() {
    }

    public static Long getUserid() {
        return USERID.get();
    }

    public static void setUserid(Long userid) {
        USERID.set(userid);
    }

    public static Long getTenantid() {
        return TENANTID.get();
    }

    public static void setTenantid(Long tenantid) {
        TENANTID.set(tenantid);
    }

    public static String getUsercode() {
        return USERCODE.get();
    }

    public static void setUsercode(String usercode) {
        USERCODE.set(usercode);
    }

    public static String getToken() {
        return TOKEN.get();
    }

    public static void setToken(String token) {
        TOKEN.set(token);
    }

    /**
     * remove drops each entry rather than storing null; it must run after each unit of work on a
     * thread that gets reused.
     */
    public static void reset() {
        USERID.remove();
        TENANTID.remove();
        USERCODE.remove();
        TOKEN.remove();
    }
}
