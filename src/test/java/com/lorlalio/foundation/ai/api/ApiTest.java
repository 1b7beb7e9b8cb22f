package com.lorlalio.foundation.ai.api;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.ai.AiTestBase;

import java.util.List;
import java.util.Map;

/** Checks of the answers the controllers give. */
abstract class ApiTest extends AiTestBase {

    /** The answer's data, after checking the answer is a success. */
    static JSONObject ok(JSONObject answer) {
        assertEquals(0, answer.getIntValue("code"), answer::toJSONString);
        return answer;
    }

    /** The message of a refusal, which comes back as HTTP 500. */
    static String refused(JSONObject answer) {
        assertEquals(500, answer.getIntValue("status"), answer::toJSONString);
        return answer.getString("message");
    }

    /** One property of each row. */
    static List<Object> column(JSONArray rows, String property) {
        return rows.stream().map(r -> ((JSONObject) r).get(property)).toList();
    }

    /** A QueryParam with one "eq" condition. */
    static Map<String, Object> eq(String property, Object value) {
        return Map.of("params", Map.of(property, Map.of("type", "eq", "value", value)));
    }
}
