/*
 * Sends a JSON body by HTTP POST with the JDK HttpClient and returns the response body decoded as
 * UTF-8. The short overload delegates with no extra headers and the default timeouts. The long one
 * builds a fresh client on each call, so calls share nothing.
 */
package com.lorlalio.framework.core.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/**
 * Posts JSON and returns the answer's body; an answer other than 2xx throws.
 */
public final class HttpTookit {

    /**
     * Milliseconds, used for both the connect timeout and the request timeout, so 30000 gives 30
     * seconds each.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    private HttpTookit() {
    }

    public static String postByJson(String url, String json) throws Exception {
        return postByJson(url, json, Collections.emptyMap(), DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public static String postByJson(String url, String json, Map<String, String> headers, int connectTimeout, int readTimeout) throws Exception {
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(connectTimeout)).build();
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMillis(readTimeout))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        // A null map or a null value is skipped. builder.header adds a value rather than replacing
        // one, so a caller's Content-Type would be sent alongside the JSON one.
        if (headers != null) {
            headers.forEach((name, value) -> {
                if (value != null) {
                    builder.header(name, value);
                }
            });
        }
        HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Integer division keeps only the status class: 204 / 100 is 2 and passes, while 302 / 100
        // is 3 and throws with the body in the message.
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException("POST " + url + " answered " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }
}
