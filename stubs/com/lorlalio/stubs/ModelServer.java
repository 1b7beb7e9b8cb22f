/*
 * Stand-in for the model servers the program calls (Ollama for embeddings and chat, and the
 * OpenAI-compatible vision model used for receipt images). Neither can be had here, so this is a
 * small JDK HttpServer that speaks their wire formats:
 *   POST /api/embed             Ollama embeddings, computed by the in-process BGE small zh v1.5 model
 *   POST /api/chat              Ollama chat, reply taken from a rules file
 *   POST /v1/chat/completions   OpenAI chat completions, reply taken from the same rules file
 *   GET  /                      "Ollama is running" (readiness probe)
 * Rules file: a JSON list of {"pattern": Java regex, "reply": text}. The first rule whose pattern is
 * found (DOTALL) in the request's message text gives the reply, with $1, $2... replaced by the groups;
 * no rule gives an empty reply. The file is read again on every request.
 */
package com.lorlalio.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.bgesmallzhv15q.BgeSmallZhV15QuantizedEmbeddingModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModelServer {

    public static final int DEFAULT_PORT = 11434;
    public static final String DEFAULT_RULES = "stubs/data/model-rules.json";

    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private static volatile EmbeddingModel embeddingModel;

    private final String rulesPath;

    private ModelServer(String rulesPath) {
        this.rulesPath = rulesPath;
    }

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        String envPort = System.getenv("STUB_MODEL_PORT");
        if (envPort != null && !envPort.trim().isEmpty()) {
            port = Integer.parseInt(envPort.trim());
        }
        String rules = args.length > 0 ? args[0] : null;
        start(port, rules);
    }

    /**
     * Starts the server on 127.0.0.1:port. rulesPath null or blank means the STUB_MODEL_RULES
     * environment variable, or stubs/data/model-rules.json when that is unset too. Stop it with
     * server.stop(0).
     */
    public static HttpServer start(int port, String rulesPath) throws IOException {
        String rules = rulesPath;
        if (rules == null || rules.trim().isEmpty()) {
            rules = System.getenv("STUB_MODEL_RULES");
        }
        if (rules == null || rules.trim().isEmpty()) {
            rules = DEFAULT_RULES;
        }
        ModelServer handlerOwner = new ModelServer(rules);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.createContext("/", handlerOwner.new Router());
        AtomicInteger threadNo = new AtomicInteger();
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "model-server-" + threadNo.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        System.out.println("ModelServer listening on http://127.0.0.1:" + server.getAddress().getPort()
                + " rules=" + Paths.get(rules).toAbsolutePath());
        return server;
    }

    // ------------------------------------------------------------------ routing

    private class Router implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                if ("/".equals(path) && ("GET".equals(method) || "HEAD".equals(method))) {
                    send(exchange, 200, "text/plain; charset=utf-8", "Ollama is running");
                    return;
                }
                boolean known = "/api/embed".equals(path) || "/api/chat".equals(path)
                        || "/v1/chat/completions".equals(path);
                if (!known) {
                    sendJson(exchange, 404, error("no route for " + path));
                    return;
                }
                if (!"POST".equals(method)) {
                    sendJson(exchange, 405, error("method " + method + " not allowed on " + path));
                    return;
                }
                JSONObject body;
                try {
                    String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    body = JSON.parseObject(text);
                } catch (Exception e) {
                    sendJson(exchange, 400, error("request body is not a JSON object: " + e.getMessage()));
                    return;
                }
                if (body == null) {
                    sendJson(exchange, 400, error("empty request body"));
                    return;
                }
                switch (path) {
                    case "/api/embed":
                        embed(exchange, body);
                        break;
                    case "/api/chat":
                        ollamaChat(exchange, body);
                        break;
                    default:
                        openAiChat(exchange, body);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    sendJson(exchange, 500, error(String.valueOf(e)));
                } catch (Exception ignored) {
                    // response already started
                }
            } finally {
                exchange.close();
            }
        }
    }

    // ------------------------------------------------------------------ /api/embed

    private void embed(HttpExchange exchange, JSONObject body) throws IOException {
        String model = body.getString("model");
        List<String> inputs = new ArrayList<>();
        Object input = body.get("input");
        if (input instanceof JSONArray) {
            for (Object o : (JSONArray) input) {
                inputs.add(o == null ? "" : o.toString());
            }
        } else if (input != null) {
            inputs.add(input.toString());
        }
        List<Embedding> embeddings = new ArrayList<>();
        int promptChars = 0;
        if (!inputs.isEmpty()) {
            List<TextSegment> segments = new ArrayList<>();
            for (String s : inputs) {
                segments.add(TextSegment.from(s));
                promptChars += s.codePointCount(0, s.length());
            }
            embeddings = embeddingModel().embedAll(segments).content();
        }
        // Written by hand so the floats are plain JSON numbers.
        StringBuilder sb = new StringBuilder(embeddings.size() * 512 * 12 + 64);
        sb.append("{\"model\":").append(JSON.toJSONString(model)).append(",\"embeddings\":[");
        for (int i = 0; i < embeddings.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            float[] vector = embeddings.get(i).vector();
            sb.append('[');
            for (int j = 0; j < vector.length; j++) {
                if (j > 0) {
                    sb.append(',');
                }
                float f = vector[j];
                sb.append(Float.isFinite(f) ? Float.toString(f) : "0.0");
            }
            sb.append(']');
        }
        sb.append("],\"prompt_eval_count\":").append(promptChars).append('}');
        send(exchange, 200, JSON_TYPE, sb.toString());
    }

    private static EmbeddingModel embeddingModel() {
        EmbeddingModel m = embeddingModel;
        if (m == null) {
            synchronized (ModelServer.class) {
                m = embeddingModel;
                if (m == null) {
                    m = new BgeSmallZhV15QuantizedEmbeddingModel();
                    embeddingModel = m;
                }
            }
        }
        return m;
    }

    // ------------------------------------------------------------------ /api/chat

    private void ollamaChat(HttpExchange exchange, JSONObject body) throws IOException {
        String model = body.getString("model");
        String prompt = messageText(body.getJSONArray("messages"));
        String reply = reply(prompt);
        int promptCount = Math.max(1, prompt.codePointCount(0, prompt.length()));
        int evalCount = reply.codePointCount(0, reply.length());
        JSONObject done = new JSONObject(true);
        done.put("model", model);
        done.put("created_at", Instant.now().toString());
        done.put("message", assistantMessage(reply));
        done.put("done", true);
        done.put("done_reason", "stop");
        done.put("prompt_eval_count", promptCount);
        done.put("eval_count", evalCount);
        sendJson(exchange, 200, done);
    }

    // ------------------------------------------------------------------ /v1/chat/completions

    private void openAiChat(HttpExchange exchange, JSONObject body) throws IOException {
        String model = body.getString("model");
        String prompt = messageText(body.getJSONArray("messages"));
        String reply = reply(prompt);
        int promptTokens = Math.max(1, prompt.codePointCount(0, prompt.length()));
        int completionTokens = reply.codePointCount(0, reply.length());
        String id = "chatcmpl-" + UUID.randomUUID().toString().replace("-", "");
        long created = System.currentTimeMillis() / 1000;

        JSONObject usage = new JSONObject(true);
        usage.put("prompt_tokens", promptTokens);
        usage.put("completion_tokens", completionTokens);
        usage.put("total_tokens", promptTokens + completionTokens);

        JSONObject choice = new JSONObject(true);
        choice.put("index", 0);
        choice.put("message", assistantMessage(reply));
        choice.put("finish_reason", "stop");
        JSONArray choices = new JSONArray();
        choices.add(choice);

        JSONObject resp = new JSONObject(true);
        resp.put("id", id);
        resp.put("object", "chat.completion");
        resp.put("created", created);
        resp.put("model", model);
        resp.put("choices", choices);
        resp.put("usage", usage);
        sendJson(exchange, 200, resp);
    }

    // ------------------------------------------------------------------ reply rules

    /**
     * All messages' text joined by newlines. A message's content is either a string or a list of
     * parts: {"type":"text","text":...} gives its text, {"type":"image_url","image_url":{"url":...}}
     * (or "image_url": "...") gives the URL.
     */
    static String messageText(JSONArray messages) {
        List<String> parts = new ArrayList<>();
        if (messages == null) {
            return "";
        }
        for (Object m : messages) {
            if (!(m instanceof JSONObject)) {
                continue;
            }
            Object content = ((JSONObject) m).get("content");
            if (content instanceof JSONArray) {
                for (Object p : (JSONArray) content) {
                    if (p instanceof JSONObject) {
                        JSONObject part = (JSONObject) p;
                        if (part.containsKey("text")) {
                            parts.add(String.valueOf(part.get("text")));
                        }
                        Object image = part.get("image_url");
                        if (image instanceof JSONObject) {
                            Object url = ((JSONObject) image).get("url");
                            if (url != null) {
                                parts.add(url.toString());
                            }
                        } else if (image != null) {
                            parts.add(image.toString());
                        }
                    } else if (p != null) {
                        parts.add(p.toString());
                    }
                }
            } else if (content != null) {
                parts.add(content.toString());
            }
        }
        return String.join("\n", parts);
    }

    /** Reply of the first matching rule, or "" when none matches or the file can't be read. */
    String reply(String text) {
        JSONArray rules = loadRules();
        for (Object o : rules) {
            if (!(o instanceof JSONObject)) {
                continue;
            }
            JSONObject rule = (JSONObject) o;
            String pattern = rule.getString("pattern");
            if (pattern == null) {
                continue;
            }
            Pattern p;
            try {
                p = Pattern.compile(pattern, Pattern.DOTALL);
            } catch (Exception e) {
                System.err.println("ModelServer: bad pattern skipped: " + pattern + " (" + e.getMessage() + ")");
                continue;
            }
            Matcher matcher = p.matcher(text);
            if (matcher.find()) {
                String reply = rule.getString("reply");
                return fillGroups(reply == null ? "" : reply, matcher);
            }
        }
        return "";
    }

    private JSONArray loadRules() {
        Path path = Paths.get(rulesPath);
        try {
            if (!Files.isRegularFile(path)) {
                System.err.println("ModelServer: rules file not found: " + path.toAbsolutePath());
                return new JSONArray();
            }
            String json = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            if (json.startsWith("\uFEFF")) {
                json = json.substring(1);
            }
            JSONArray rules = JSON.parseArray(json);
            return rules == null ? new JSONArray() : rules;
        } catch (Exception e) {
            System.err.println("ModelServer: cannot read rules file " + path.toAbsolutePath() + ": " + e);
            return new JSONArray();
        }
    }

    /**
     * Replaces $n by group n (empty when the group did not take part). As in Matcher's replacement
     * syntax, further digits are taken while they still name an existing group. A '$' not followed
     * by a digit stays as it is.
     */
    static String fillGroups(String reply, Matcher matcher) {
        StringBuilder out = new StringBuilder(reply.length());
        int groups = matcher.groupCount();
        int i = 0;
        while (i < reply.length()) {
            char c = reply.charAt(i);
            if (c == '$' && i + 1 < reply.length() && Character.isDigit(reply.charAt(i + 1))) {
                int group = reply.charAt(i + 1) - '0';
                int j = i + 2;
                while (j < reply.length() && Character.isDigit(reply.charAt(j))) {
                    int next = group * 10 + (reply.charAt(j) - '0');
                    if (next > groups) {
                        break;
                    }
                    group = next;
                    j++;
                }
                if (group <= groups) {
                    String value = matcher.group(group);
                    out.append(value == null ? "" : value);
                }
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    // ------------------------------------------------------------------ helpers

    private static JSONObject assistantMessage(String content) {
        JSONObject message = new JSONObject(true);
        message.put("role", "assistant");
        message.put("content", content);
        return message;
    }

    private static JSONObject error(String message) {
        JSONObject error = new JSONObject(true);
        error.put("error", message);
        return error;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, JSON_TYPE, body.toJSONString());
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
