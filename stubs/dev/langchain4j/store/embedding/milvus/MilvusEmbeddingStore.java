/*
 * Stand-in for langchain4j's Milvus embedding store (dev.langchain4j:langchain4j-milvus), since no
 * Milvus server can be had here. The builder takes the members EjcAiEmbeding sets; host, port,
 * username and password are kept but not used. Each database + collection is one langchain4j
 * InMemoryEmbeddingStore (real cosine search, real metadata filters) kept for the life of the JVM,
 * so two stores built for the same collection see the same points. Like a Milvus collection, a
 * collection keeps the dimension it was first created with and refuses vectors of another size.
 */
package dev.langchain4j.store.embedding.milvus;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingSearchResult;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.Filter;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MilvusEmbeddingStore implements EmbeddingStore<TextSegment> {

    private static final String DEFAULT_DATABASE = "default";
    private static final String DEFAULT_COLLECTION = "default";

    /** "database/collection" -> collection, for the life of the JVM. */
    private static final Map<String, StoredCollection> COLLECTIONS = new ConcurrentHashMap<>();

    private final String databaseName;
    private final String collectionName;
    private final StoredCollection collection;

    private MilvusEmbeddingStore(Builder builder) {
        this.databaseName = isBlank(builder.databaseName) ? DEFAULT_DATABASE : builder.databaseName;
        this.collectionName = isBlank(builder.collectionName) ? DEFAULT_COLLECTION : builder.collectionName;
        final Integer dimension = builder.dimension;
        this.collection = COLLECTIONS.computeIfAbsent(databaseName + "/" + collectionName,
                key -> new StoredCollection(dimension));
    }

    public static Builder builder() {
        return new Builder();
    }

    // ------------------------------------------------------------------ EmbeddingStore

    @Override
    public String add(Embedding embedding) {
        check(embedding);
        return collection.store.add(embedding);
    }

    @Override
    public void add(String id, Embedding embedding) {
        check(embedding);
        collection.store.add(id, embedding);
    }

    @Override
    public String add(Embedding embedding, TextSegment textSegment) {
        check(embedding);
        return collection.store.add(embedding, textSegment);
    }

    @Override
    public List<String> addAll(List<Embedding> embeddings) {
        checkAll(embeddings);
        return collection.store.addAll(embeddings);
    }

    @Override
    public List<String> addAll(List<Embedding> embeddings, List<TextSegment> embedded) {
        checkAll(embeddings);
        return collection.store.addAll(embeddings, embedded);
    }

    @Override
    public void addAll(List<String> ids, List<Embedding> embeddings, List<TextSegment> embedded) {
        checkAll(embeddings);
        collection.store.addAll(ids, embeddings, embedded);
    }

    @Override
    public void remove(String id) {
        collection.store.remove(id);
    }

    @Override
    public void removeAll(Collection<String> ids) {
        collection.store.removeAll(ids);
    }

    @Override
    public void removeAll(Filter filter) {
        collection.store.removeAll(filter);
    }

    @Override
    public void removeAll() {
        collection.store.removeAll();
    }

    @Override
    public EmbeddingSearchResult<TextSegment> search(EmbeddingSearchRequest request) {
        if (request != null) {
            check(request.queryEmbedding());
        }
        return collection.store.search(request);
    }

    // ------------------------------------------------------------------ dimension check

    private void check(Embedding embedding) {
        Integer dimension = collection.dimension;
        if (embedding != null && dimension != null && dimension > 0 && embedding.dimension() != dimension) {
            throw new IllegalArgumentException("Milvus collection " + databaseName + "." + collectionName
                    + " has dimension " + dimension + ", got a vector of dimension " + embedding.dimension());
        }
    }

    private void checkAll(List<Embedding> embeddings) {
        if (embeddings != null) {
            for (Embedding embedding : embeddings) {
                check(embedding);
            }
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** One collection: its points and the dimension it was created with (null: not checked). */
    private static final class StoredCollection {
        final InMemoryEmbeddingStore<TextSegment> store = new InMemoryEmbeddingStore<>();
        final Integer dimension;

        StoredCollection(Integer dimension) {
            this.dimension = dimension;
        }
    }

    // ------------------------------------------------------------------ builder

    public static class Builder {
        private String host;
        private Integer port;
        private String username;
        private String password;
        private String databaseName;
        private String collectionName;
        private Integer dimension;

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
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
            this.dimension = dimension;
            return this;
        }

        public MilvusEmbeddingStore build() {
            return new MilvusEmbeddingStore(this);
        }
    }
}
