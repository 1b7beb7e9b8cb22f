package com.lorlalio.foundation.ai.utils;

import com.alibaba.fastjson.JSONObject;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Embeds texts and stores them with their segments. The ext-dict words of a single text go into
 * its metadata as "topics" (all of them) and as one key per word holding the word, which the
 * search filters of EjcAiEmbeding and KnowledgeBaseServiceImpl look for.
 */
@Component
public class DocumentSplitUtil {

    /**
     * Stores the content again under the given uuid; answers "embedding" and "embeddingId".
     */
    public JSONObject documentStoreSingle(String uuid, String content, String extStr, EmbeddingModel embeddingModel,
                                          EmbeddingStore<TextSegment> embeddingStore) {
        return documentStoreSingle(uuid, TextSegment.from(content, topicsMetadata(extStr)), embeddingModel, embeddingStore);
    }

    /**
     * Stores the segment as it is under the given uuid; answers "embedding" and "embeddingId".
     */
    public JSONObject documentStoreSingle(String uuid, TextSegment segment, EmbeddingModel embeddingModel,
                                          EmbeddingStore<TextSegment> embeddingStore) {
        Embedding embedding = embeddingModel.embed(segment).content();
        embeddingStore.addAll(Collections.singletonList(uuid), Collections.singletonList(embedding), Collections.singletonList(segment));
        JSONObject json = new JSONObject();
        json.put("embedding", embedding);
        json.put("embeddingId", uuid);
        return json;
    }

    /**
     * Stores the content under a new id.
     */
    public JSONObject documentStoreSingle(String content, String extStr, EmbeddingModel embeddingModel,
                                          EmbeddingStore<TextSegment> embeddingStore) {
        return documentStoreSingle(UUID.randomUUID().toString(), content, extStr, embeddingModel, embeddingStore);
    }

    /**
     * Stores the segments as they are; answers "embeddings" and "embeddingIds" in segment order.
     */
    public JSONObject documentStoreList(List<TextSegment> segments, EmbeddingModel embeddingModel,
                                        EmbeddingStore<TextSegment> embeddingStore) {
        List<Embedding> embeddings = embeddingModel.embedAll(segments).content();
        List<String> embeddingIds = embeddingStore.addAll(embeddings, segments);
        JSONObject json = new JSONObject();
        json.put("embeddings", embeddings);
        json.put("embeddingIds", embeddingIds);
        return json;
    }

    /**
     * "topics" = extStr and, for each of its words, the word under its own key.
     */
    public Metadata topicsMetadata(String extStr) {
        Metadata metadata = new Metadata();
        if (StringUtils.isNotBlank(extStr)) {
            metadata.put("topics", extStr);
            for (String word : extStr.split(",")) {
                if (StringUtils.isNotBlank(word)) {
                    metadata.put(word, word);
                }
            }
        }
        return metadata;
    }
}
