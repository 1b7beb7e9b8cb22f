/*
 * Shared base for the integration tests. The Spring Boot program runs on a fixed port, and the
 * model server is started from the class initializer. Subclasses call the running program through
 * TestRestTemplate with JSON bodies and the login header, and get the parsed JSON answer back. A
 * lazily started JDK HttpServer serves local files by their absolute path, so a test can hand over
 * a file as an HTTP URL.
 */
package com.lorlalio.foundation.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.stubs.ModelServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Starts the program on port 18080 (-Dtest.port) against the local MariaDB (database ejc-ai-test)
 * and Redis, with the model-server stand-in on 11434 answering by stubs/data/model-rules.json;
 * requests carry tenant 1001, user 1 (admin).
 */
@SpringBootTest(classes = AiApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"server.port=${test.port:18080}", "common.env.base-host=http://127.0.0.1:${test.port:18080}/",
                "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/ejc-ai-test?createDatabaseIfNotExist=true&useUnicode=true"
                        + "&characterEncoding=utf-8&useSSL=false&allowPublicKeyRetrieval=true"})
public abstract class AiTestBase {

    protected static final long TENANT = 1001L;

    static {
        try {
            // This runs when the first subclass loads. A BindException, direct or as the cause,
            // means the port is already in use and is tolerated; any other failure stops the class
            // from loading.
            ModelServer.start(ModelServer.DEFAULT_PORT, ModelServer.DEFAULT_RULES);
        } catch (Exception e) {
            if (!(e instanceof BindException || e.getCause() instanceof BindException)) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static HttpServer files;

    @Autowired
    protected TestRestTemplate rest;

    /** The file's address on an HTTP server of the tests' own (404 for a missing file). */
    protected static synchronized String httpUrl(Path file) throws IOException {
        if (files == null) {
            // Port 0 lets the OS choose a free port, which is read back from getAddress when
            // building URLs.
            files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            files.createContext("/", exchange -> {
                // The raw request path is reused as a file URI path, so a request for
                // /tmp/a%20b.xlsx reads the file /tmp/a b.xlsx.
                Path asked = Path.of(URI.create("file://" + exchange.getRequestURI().getRawPath()));
                byte[] body = Files.isRegularFile(asked) ? Files.readAllBytes(asked) : null;
                // A length of -1 tells HttpServer that the 404 has no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            files.start();
        }
        // toUri().getRawPath() gives the percent-encoded absolute path that the handler decodes
        // again.
        return "http://127.0.0.1:" + files.getAddress().getPort() + file.toUri().getRawPath();
    }

    protected HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The tenantid in this header matches TENANT, the same tenant ChatExcelServiceTest sets on
        // the invocation context.
        headers.set("authority", "token=t1.1800; u_usercode=1; userCode=admin; tenantid=" + TENANT);
        return headers;
    }

    protected JSONObject get(String url) {
        return exchange(url, HttpMethod.GET, null);
    }

    protected JSONObject post(String url, Object body) {
        return exchange(url, HttpMethod.POST, body);
    }

    protected JSONObject exchange(String url, HttpMethod method, Object body) {
        // A String body is sent as it is, any other object is serialized by fastjson, and null
        // sends no body.
        String json = body == null ? null : body instanceof String ? (String) body : JSON.toJSONString(body);
        ResponseEntity<String> response = rest.exchange(url, method, new HttpEntity<>(json, headers()), String.class);
        return JSON.parseObject(response.getBody());
    }
}
