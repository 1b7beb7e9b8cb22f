package com.lorlalio.foundation.ai.sse.helper;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Sends JSON messages over a server-sent events stream.
 */
@Component
public class SSEEmitterHelper {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Sends the whole object's text as one event. The emitter stays open; the caller completes it.
     * A client that has gone away, or an emitter already completed, only leaves a log line.
     */
    public void sendComplete(SseEmitter emitter, JSONObject json) {
        try {
            emitter.send(SseEmitter.event().data(json.toJSONString()));
        } catch (IOException | IllegalStateException e) {
            logger.warn("SSE消息发送失败：{}", e.getMessage());
        }
    }
}
