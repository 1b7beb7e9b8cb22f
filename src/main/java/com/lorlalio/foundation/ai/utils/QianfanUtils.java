package com.lorlalio.foundation.ai.utils;

import dev.langchain4j.data.message.ImageContent;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.openai.OpenAiChatModel;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Asks Qianfan's vision model (OpenAI-compatible) about an image. Base URL, key and model come
 * from the ejc.ai.qianfan settings.
 */
@Component
public class QianfanUtils {

    private static final Logger logger = LoggerFactory.getLogger(QianfanUtils.class);

    private static String baseUrl;

    private static String apiKey;

    private static String model;

    @Value("${ejc.ai.qianfan.base-url:https://qianfan.baidubce.com/v2}")
    public void setBaseUrl(String value) {
        baseUrl = value;
    }

    @Value("${ejc.ai.qianfan.api-key:}")
    public void setApiKey(String value) {
        apiKey = value;
    }

    @Value("${ejc.ai.qianfan.model:ernie-4.5-turbo-vl-32k}")
    public void setModel(String value) {
        model = value;
    }

    /**
     * The answer text to the question about the image; a failed call answers its error text,
     * which holds no json block.
     */
    public static String identifyBillImg(String imageUrl, String question) {
        try {
            OpenAiChatModel chatModel = OpenAiChatModel.builder().baseUrl(baseUrl).apiKey(apiKey).modelName(model)
                    .timeout(Duration.ofMinutes(5)).maxRetries(1).build();
            UserMessage message = UserMessage.from(TextContent.from(question), ImageContent.from(imageUrl));
            return chatModel.generate(message).content().text();
        } catch (Exception e) {
            logger.error("识别小票图片失败：{}", e.getMessage());
            return "识别失败：" + e.getMessage();
        }
    }
}
