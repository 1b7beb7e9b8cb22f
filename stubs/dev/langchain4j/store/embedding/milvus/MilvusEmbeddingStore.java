/*
 * Stand-in for langchain4j's Milvus embedding store (dev.langchain4j:langchain4j-milvus), since no
 * Milvus server can be had here. The builder takes the members EjcAiEmbeding sets; host, port,
 * username, password and dimension are taken but not used. Each database + collection is one
 * langchain4j InMemoryEmbeddingStore (real cosine search, real metadata filters) kept for the life
 * of the JVM, so two stores built for the same collection see the same points.
 */
package dev.langchain4j.store.embedding.milvus;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingSearchResult;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MilvusEmbeddingStore implements EmbeddingStore<TextSegment> {

    /** "database/collection" -> its points, for the life of the JVM. */
    private static final Map<String, InMemoryEmbeddingStore<TextSegment>> COLLECTIONS = new ConcurrentHashMap<>();

    private final InMemoryEmbeddingStore<TextSegment> store;

    private MilvusEmbeddingStore(Builder builder) {
        this.store = COLLECTIONS.computeIfAbsent(builder.databaseName + "/" + builder.collectionName,
                key -> new InMemoryEmbeddingStore<>());
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String add(Embedding embedding) {
        return store.add(embedding);
    }

    @Override
    public void add(String id, Embedding embedding) {
        store.add(id, embedding);
    }

    @Override
    public String add(Embedding embedding, TextSegment textSegment) {
        return store.add(embedding, textSegment);
    }

    @Override
    public List<String> addAll(List<Embedding> embeddings) {
        return store.addAll(embeddings);
    }

    @Override
    public void addAll(List<String> ids, List<Embedding> embeddings, List<TextSegment> embedded) {
        store.addAll(ids, embeddings, embedded);
    }

    @Override
    public void removeAll(Collection<String> ids) {
        store.removeAll(ids);
    }

    @Override
    public EmbeddingSearchResult<TextSegment> search(EmbeddingSearchRequest request) {
        return store.search(request);
    }

    public static class Builder {
        private String databaseName;
        private String collectionName;

        public Builder host(String host) {
            return this;
        }

        public Builder port(Integer port) {
            return this;
        }

        public Builder username(String username) {
            return this;
        }

        public Builder password(String password) {
            return this;
        }

        public Builder databaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder collectionName(String collectionName) {
            this.collectionName = collectionName;
            return this;
        }

        public Builder dimension(Integer dimension) {
            return this;
        }

        public MilvusEmbeddingStore build() {
            return new MilvusEmbeddingStore(this);
        }
    }
}
