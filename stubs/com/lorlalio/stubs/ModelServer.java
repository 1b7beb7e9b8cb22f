/*
 * Stand-in for the model servers the program calls (Ollama for embeddings and chat, and the
 * OpenAI-compatible vision model used for receipt images). Neither can be had here, so this is a
 * small JDK HttpServer that speaks their wire formats:
 *   POST /api/embed             Ollama embeddings, computed by the in-process BGE small zh v1.5 model
 *   POST /api/chat              Ollama chat (not streamed), reply taken from a rules file
 *   POST /v1/chat/completions   OpenAI chat completions, reply taken from the same rules file
 * Rules file: a JSON list of {"pattern": Java regex, "reply": text}. The first rule whose pattern is
 * found (DOTALL) in the request's message text (all messages' text and image URLs) gives the reply,
 * with $1, $2... replaced by the groups; no rule gives an empty reply. The file is read again on
 * every request.
 */
package com.lorlalio.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.bgesmallzhv15q.BgeSmallZhV15QuantizedEmbeddingModel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ModelServer {

    public static final int DEFAULT_PORT = 11434;
    public static final String DEFAULT_RULES = "stubs/data/model-rules.json";

    private static EmbeddingModel embeddingModel;

    /**
     * Port 11434, rules from the first argument or STUB_MODEL_RULES.
     */
    public static void main(String[] args) throws IOException {
        String rules = args.length > 0 ? args[0] : System.getenv("STUB_MODEL_RULES");
        start(DEFAULT_PORT, rules == null ? DEFAULT_RULES : rules);
    }

    /**
     * Serves on 127.0.0.1:port until the JVM ends or server.stop(0).
     */
    public static HttpServer start(int port, String rulesPath) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route(server, "/api/embed", ModelServer::embed);
        route(server, "/api/chat", body -> ollamaChat(body, reply(rulesPath, body)));
        route(server, "/v1/chat/completions", body -> openAiChat(body, reply(rulesPath, body)));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "model-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.out.println("ModelServer on http://127.0.0.1:" + port + ", rules " + rulesPath);
        return server;
    }

    private static void route(HttpServer server, String path, Function<JSONObject, String> answer) {
        server.createContext(path, exchange -> {
            int status = 200;
            String response;
            try {
                JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                response = answer.apply(body);
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                response = JSON.toJSONString(Collections.singletonMap("error", String.valueOf(e)));
            }
            send(exchange, status, response);
        });
    }

    private static String embed(JSONObject body) {
        Object input = body.get("input");
        List<TextSegment> segments = new ArrayList<>();
        for (Object text : input instanceof JSONArray ? (JSONArray) input : List.of(input)) {
            segments.add(TextSegment.from(String.valueOf(text)));
        }
        List<Embedding> embeddings = embeddingModel().embedAll(segments).content();
        String vectors = embeddings.stream().map(e -> Arrays.toString(e.vector())).collect(Collectors.joining(","));
        return "{\"model\":" + JSON.toJSONString(body.getString("model")) + ",\"embeddings\":[" + vectors + "]}";
    }

    private static synchronized EmbeddingModel embeddingModel() {
        if (embeddingModel == null) {
            embeddingModel = new BgeSmallZhV15QuantizedEmbeddingModel();
        }
        return embeddingModel;
    }

    private static String ollamaChat(JSONObject body, String reply) {
        JSONObject response = new JSONObject(true);
        response.put("model", body.getString("model"));
        response.put("created_at", Instant.now().toString());
        response.put("message", assistantMessage(reply));
        response.put("done", true);
        response.put("done_reason", "stop");
        response.put("prompt_eval_count", 0);
        response.put("eval_count", reply.length());
        return response.toJSONString();
    }

    private static String openAiChat(JSONObject body, String reply) {
        JSONObject choice = new JSONObject(true);
        choice.put("index", 0);
        choice.put("message", assistantMessage(reply));
        choice.put("finish_reason", "stop");
        JSONObject usage = new JSONObject(true);
        usage.put("prompt_tokens", 0);
        usage.put("completion_tokens", reply.length());
        usage.put("total_tokens", reply.length());
        JSONObject response = new JSONObject(true);
        response.put("id", "chatcmpl-" + System.nanoTime());
        response.put("object", "chat.completion");
        response.put("created", System.currentTimeMillis() / 1000);
        response.put("model", body.getString("model"));
        response.put("choices", Arrays.asList(choice));
        response.put("usage", usage);
        return response.toJSONString();
    }

    private static JSONObject assistantMessage(String content) {
        JSONObject message = new JSONObject(true);
        message.put("role", "assistant");
        message.put("content", content);
        return message;
    }

    /**
     * The reply of the first rule found in the messages' text; "" when none is.
     */
    static String reply(String rulesPath, JSONObject body) {
        String text = messageText(body.getJSONArray("messages"));
        JSONArray rules;
        try {
            rules = JSON.parseArray(new String(Files.readAllBytes(Paths.get(rulesPath)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("rules file " + rulesPath + " can't be read", e);
        }
        for (int i = 0; i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            Matcher matcher = Pattern.compile(rule.getString("pattern"), Pattern.DOTALL).matcher(text);
            if (matcher.find()) {
                String reply = rule.getString("reply");
                for (int g = matcher.groupCount(); g > 0; g--) {
                    reply = reply.replace("$" + g, matcher.group(g) == null ? "" : matcher.group(g));
                }
                return reply;
            }
        }
        return "";
    }

    /**
     * All messages' text joined by newlines; a content may be a string or a list of text and
     * image_url parts.
     */
    static String messageText(JSONArray messages) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            Object content = messages.getJSONObject(i).get("content");
            if (content instanceof JSONArray) {
                for (Object item : (JSONArray) content) {
                    JSONObject part = (JSONObject) item;
                    parts.add(part.containsKey("text") ? part.getString("text") : part.getJSONObject("image_url").getString("url"));
                }
            } else if (content != null) {
                parts.add(content.toString());
            }
        }
        return String.join("\n", parts);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
