/*
 * Keeps a per-thread map of header values, so later code on the same thread can read the knowledge
 * base code and type without passing them along. setAuthHeader has to run first on that thread, or
 * both getters fall back to defaults.
 */
package com.lorlalio.foundation.ai.config;

import java.util.Map;

public class AuthHeaderUtils {
    public static final ThreadLocal<Map<String, String>> loginInfo = new ThreadLocal<Map<String, String>>();

    public static final String KNOWLEDGEBASECODE =  "KNOWLEDGEBASECODE";
    public static final String TYPE =  "TYPE";
    private AuthHeaderUtils() {

    }
    public static String getKnowledgeBaseCode() {
        String knowledgeBaseCode = null;

        Map<String, String> authHeader = loginInfo.get();
        if (authHeader != null) {
            knowledgeBaseCode = authHeader.get(KNOWLEDGEBASECODE);
        }

        return knowledgeBaseCode;
    }

    public static void setAuthHeader(Map<String, String> authHeader) {
        loginInfo.set(authHeader);

    }

    public  static String getType(){
        // With no map set, getType returns an empty string while getKnowledgeBaseCode returns
        // null; if a map is set but lacks the key, both return null.
        String type = "";
        Map<String, String> authHeader = loginInfo.get();
        if (authHeader != null) {
            type = authHeader.get(TYPE);
        }

        return type;
    }
}
