/*
 * Finds text matches for a query in a per-index vector collection by combining IK word
 * segmentation with embedding similarity search. getEmbeddingModel builds one embedding model per
 * index on first use and caches it, taking the first enabled embedding row from the model table
 * and probing the model once to record its vector dimension. getEmbeddingStore needs that
 * dimension to open the index's collection, so the model must be loaded for an index before its
 * store. Both search methods first try a metadata-filtered search and fall back to an unfiltered
 * one when it finds nothing. They then map each hit's embedding id to point rows and return
 * contents keyed as "index:embeddingId".
 */
package com.lorlalio.foundation.ai.config;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingPointsEntity;
import com.lorlalio.foundation.ai.bean.ModelEntity;
import com.lorlalio.foundation.ai.service.IExtDictService;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingPointsService;
import com.lorlalio.foundation.ai.service.IModelService;
import com.lorlalio.framework.skeleton.refer.util.ContextUtil;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.ollama.OllamaEmbeddingModel;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.model.qianfan.QianfanEmbeddingModel;
import dev.langchain4j.model.qianfan.QianfanEmbeddingModelNameEnum;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingSearchResult;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.Filter;
import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;
import dev.langchain4j.store.embedding.milvus.MilvusEmbeddingStore;

import java.io.IOException;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class EjcAiEmbeding {

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Vector database connection settings, read only when getEmbeddingStore opens a collection.
     */
    private String milvusHost;

    private Integer milvusPort;

    private String milvusUserName;

    private String milvusPassword;

    /**
     * Supplies the model rows that getEmbeddingModel filters for an enabled embedding model.
     */
    private IModelService modelService;

    /**
     * Turns the quoted word list from getMatchList into a comma-separated string of dictionary
     * names, which become metadata filter keys.
     */
    private IExtDictService extDictService;

    /**
     * Leaves the connection settings and both services null.
     */
    public EjcAiEmbeding() {

    }

    public EjcAiEmbeding(String milvusHost, Integer milvusPort, String milvusUserName, String milvusPassword, IModelService modelService, IExtDictService extDictService) {
        this.milvusHost = milvusHost;
        this.milvusPort = milvusPort;
        this.milvusUserName = milvusUserName;
        this.milvusPassword = milvusPassword;
        this.modelService = modelService;
        this.extDictService = extDictService;
    }

    /**
     * Holds one store per index name, created once in getEmbeddingStore under that index's lock
     * and reused afterwards.
     */
    private final Map<String, EmbeddingStore<TextSegment>> embeddingStoreMap = new ConcurrentHashMap<>();

    /**
     * Holds one model per index name; an entry is added only after the probe embedding succeeds,
     * so a failed build is retried on the next call.
     */
    private final Map<String, EmbeddingModel> embeddingModelMap = new ConcurrentHashMap<>();

    /**
     * Holds the vector length per index, taken from the probe embedding and used as the collection
     * dimension; a model returning 1024-float vectors stores 1024.
     */
    private final Map<String, Integer> dimensionMap = new ConcurrentHashMap<>();

    /** One lock per index name, whatever string instance carries it. */
    private final Map<String, Object> indexLocks = new ConcurrentHashMap<>();

    /**
     * Returns the cached model or builds one under the per-index lock, so concurrent callers for
     * the same index never build it twice. The row used is the first returned with both flags set,
     * and its platform code (1, 2 or 3) picks the client. No row, another platform code, a blank
     * app config or a failure caught under platforms 2 and 3 leaves nothing cached for the index.
     */
    public EmbeddingModel getEmbeddingModel(String indexName) {
        synchronized (indexLocks.computeIfAbsent(indexName, key -> new Object())) {
            EmbeddingModel embeddingModel = embeddingModelMap.get(indexName);
            if (embeddingModel != null) {
                return embeddingModel;
            }
            QueryWrapper<ModelEntity> queryWrapper = new QueryWrapper<>();
            // Only rows where both columns equal 1 are considered.
            queryWrapper.eq("model_state", 1);
            queryWrapper.eq("embedding_model_flag", 1);
            List<ModelEntity> embeddingModelList = modelService.list(queryWrapper);
            if (embeddingModelList != null && embeddingModelList.size() > 0) {
                ModelEntity modelEntity = embeddingModelList.get(0);
                // Platform 1 uses the Ollama client with the row's base URL and model name and a
                // five-minute timeout; nothing is caught here, so a failing probe propagates to
                // the caller.
                if (1 == modelEntity.getPlatform()) {
                    System.out.println(modelEntity.getBaseUrl());
                    System.out.println(modelEntity.getModelName());
                    embeddingModel = OllamaEmbeddingModel.builder().baseUrl(modelEntity.getBaseUrl()).modelName(modelEntity.getModelName()).timeout(Duration.ofMinutes(5)).build();
                    // embed a sample text once to learn the vector dimension for the store; the
                    // model is cached only once its dimension is known
                    Response<Embedding> embedding = embeddingModel.embed("test");
                    dimensionMap.put(indexName, embedding.content().dimension());
                    embeddingModelMap.put(indexName, embeddingModel);
                } else if (2 == modelEntity.getPlatform()) {
                    // Platform 2 reads apiKey and secretKey from the row's JSON app config and
                    // always uses the BGE_LARGE_ZH model name rather than the row's model name.
                    if (StringUtils.isNotBlank(modelEntity.getAppConfig())) {
                        try {
                            JSONObject appConfigJson = JSONObject.parseObject(modelEntity.getAppConfig());
                            String apiKey = appConfigJson.getString("apiKey");
                            String secretKey = appConfigJson.getString("secretKey");
                            embeddingModel = QianfanEmbeddingModel.builder().modelName(QianfanEmbeddingModelNameEnum.BGE_LARGE_ZH.getModelName()).apiKey(apiKey).secretKey(secretKey).build();
                            Response<Embedding> embedding = embeddingModel.embed("test");
                            dimensionMap.put(indexName, embedding.content().dimension());
                            embeddingModelMap.put(indexName, embeddingModel);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (3 == modelEntity.getPlatform()) {
                    // Platform 3 uses the OpenAI-compatible client with a fixed base URL and model
                    // name; only apiKey comes from the app config.
                    if (StringUtils.isNotBlank(modelEntity.getAppConfig())) {
                        try {
                            JSONObject appConfigJson = JSONObject.parseObject(modelEntity.getAppConfig());
                            String apiKey = appConfigJson.getString("apiKey");
                            embeddingModel = OpenAiEmbeddingModel.builder()
                                    .baseUrl("https://dashscope.aliyuncs.com/compatible-mode/v1").modelName("text-embedding-v3").apiKey(apiKey).build();
                            Response<Embedding> embedding = embeddingModel.embed("test");
                            dimensionMap.put(indexName, embedding.content().dimension());
                            embeddingModelMap.put(indexName, embeddingModel);
                        } catch (Exception e) {
                            logger.error("向量模型加载失败：{}", e.getMessage(), e);
                        }
                    }
                }
            }
            // Stays null when no branch above built a model.
            return embeddingModel;
        }
    }

    /**
     * Opens the index's collection in the fixed database and caches it. The dimension comes from
     * dimensionMap, so getEmbeddingModel must already have succeeded for this index; if no entry
     * exists, unboxing the missing value throws.
     */
    public EmbeddingStore<TextSegment> getEmbeddingStore(String indexName) {
        synchronized (indexLocks.computeIfAbsent(indexName, key -> new Object())) {
            EmbeddingStore<TextSegment> embeddingStore = embeddingStoreMap.get(indexName);
            if (embeddingStore != null) {
                return embeddingStore;
            }
            int dimension = dimensionMap.get(indexName);
            embeddingStore = MilvusEmbeddingStore.builder()
                    .databaseName("ejc_ai_knowledges")
                    .host(milvusHost)
                    .port(milvusPort)
                    .username(milvusUserName)
                    .password(milvusPassword)
                    .dimension(dimension)
                    .collectionName(indexName)
                    .build();
            embeddingStoreMap.put(indexName, embeddingStore);
            return embeddingStore;
        }
    }

    /**
     * Returns matched point contents for searchText, keyed "indexName:embeddingId". It segments
     * the query, embeds the whole text and searches with a filter built from the words. When the
     * filter is null or finds nothing, it searches again without one. A hit's point is kept only
     * if the hit text contains one of the words, unless the filtered search hit or
     * isContinueAnswer is true.
     */
    public Map<String, String> getMatchList(String indexName, String searchText, Double matchScore, Integer maxResults, Boolean isContinueAnswer) {
        long startTime = System.currentTimeMillis();
        List<String> words = new ArrayList<>();
        StringBuilder wordSb = new StringBuilder();
        TokenStream tokenStream = null;
        try {
            // The index code is handed to AuthHeaderUtils in a header map before segmentation
            // starts.
            Map<String, String> authHeader = new HashMap<>();
            authHeader.put("KNOWLEDGEBASECODE", indexName);
            AuthHeaderUtils.setAuthHeader(authHeader);
            // IKAnalyzer(true) selects IK's smart segmentation mode; Lucene requires reset before
            // incrementToken, and the finally block closes the stream.
            Analyzer analyzer = new IKAnalyzer(true);
            tokenStream = analyzer.tokenStream("content", new StringReader(searchText));
            tokenStream.reset();
            CharTermAttribute termAttr = tokenStream.getAttribute(CharTermAttribute.class);
            while (tokenStream.incrementToken()) {
                words.add(termAttr.toString());
                // Each word is also appended quoted with a trailing comma, so tokens A and B build
                // "'A','B',".
                wordSb.append("'").append(termAttr.toString()).append("',");
            }
        } catch (IOException e) {
        } finally {
            if (tokenStream != null) {
                try {
                    tokenStream.close();
                } catch (Exception e) {
                }
            }
        }
        logger.info("1. 分词时间：" + (System.currentTimeMillis() - startTime));
        Map<String, String> matchMap = new HashMap<>();
        // The full query text is embedded, not the separate words; this call also loads the model
        // and dimension that getEmbeddingStore below relies on.
        Embedding queryEmbedding = getEmbeddingModel(indexName).embed(searchText).content();
        List<EmbeddingMatch<TextSegment>> embeddingMatcheList = null;
        boolean isExactMatch = false;
        Filter filter = null;
        // When segmentation yields no words, no filtered search runs; embeddingMatcheList stays
        // null and the unfiltered search below is used.
        if (words.size() > 0) {
            if (words.size() > 1) {
                // Strips the trailing comma, turning "'A','B'," into "'A','B'".
                String wordSbStr = wordSb.substring(0, wordSb.length() - 1);
                String dictName = extDictService.queryDictNameStrByCode(indexName, wordSbStr);
                // A blank dictionary result leaves filter null, so the search below runs without a
                // metadata filter and its hits don't count as exact.
                if (StringUtils.isNotBlank(dictName)) {
                    // Each returned name becomes a clause where the name is both the metadata key
                    // and the accepted value; clauses are OR-ed, so a segment passes if any one
                    // holds.
                    String[] wordArr = dictName.split(",");
                    for (String word : wordArr) {
                        logger.info("filter-loop:{}", word);
                        if (filter == null) {
                            filter = MetadataFilterBuilder.metadataKey(word).isIn(word);
                        } else {
                            filter = filter.or(MetadataFilterBuilder.metadataKey(word).isIn(word));
                        }
                    }
                }
            } else {
                // A single word matches segments whose topics value contains it, or whose metadata
                // key named by the word holds that word.
                filter = MetadataFilterBuilder.metadataKey("topics").isIn(words.get(0)).or(MetadataFilterBuilder.metadataKey(words.get(0)).isIn(words.get(0)));
            }
            // The filter may still be null here when the dictionary returned a blank result.
            EmbeddingSearchRequest embeddingSearchRequest = EmbeddingSearchRequest.builder().queryEmbedding(queryEmbedding).filter(filter).minScore(matchScore).maxResults(maxResults).build();
            EmbeddingSearchResult<TextSegment> embeddedEmbeddingSearchResult = getEmbeddingStore(indexName).search(embeddingSearchRequest);
            embeddingMatcheList = embeddedEmbeddingSearchResult.matches();
        }
        // A hit counts as exact only when a real filter was applied and returned results;
        // otherwise the same embedding is searched with the same score floor and limit but no
        // filter.
        if (filter != null && embeddingMatcheList != null && embeddingMatcheList.size() != 0) {
            isExactMatch = true;
        } else {
            logger.info("embeddingMatcheSearch----notTopic");
            EmbeddingSearchRequest embeddingSearchRequest = EmbeddingSearchRequest.builder().queryEmbedding(queryEmbedding).minScore(matchScore).maxResults(maxResults).build();
            EmbeddingSearchResult<TextSegment> embeddedEmbeddingSearchResult = getEmbeddingStore(indexName).search(embeddingSearchRequest);
            embeddingMatcheList = embeddedEmbeddingSearchResult.matches();
        }
        logger.info("1. 向量库查询：" + (System.currentTimeMillis() - startTime));
        if (embeddingMatcheList != null && embeddingMatcheList.size() > 0) {
            logger.info("embeddingMatcheSearch=====" + embeddingMatcheList.size());
            // Point ids already added, so two hits that resolve to the same point row contribute
            // it only once.
            Map<Long, Long> pointsMap = new HashMap<>();
            for (EmbeddingMatch<TextSegment> embeddingMatch : embeddingMatcheList) {
                TextSegment textSegment = embeddingMatch.embedded();
                if (textSegment != null && StringUtils.isNotBlank(textSegment.text())) {
                    for (String word : words) {
                        // A hit qualifies when its text contains the current word. An exact match
                        // or isContinueAnswer lets every word through, so in those cases the first
                        // word already qualifies.
                        if (!(textSegment.text().contains(word) || isExactMatch || isContinueAnswer)) {
                            continue;
                        }
                        QueryWrapper<KnowledgeEmbeddingPointsEntity> pointsWrapper = new QueryWrapper<>();
                        // Point rows are looked up by a uuid column equal to the hit's embedding
                        // id; only the first row returned is used.
                        pointsWrapper.eq("uuid", embeddingMatch.embeddingId());
                        IKnowledgeEmbeddingPointsService knowledgeEmbeddingPointsService =
                                ContextUtil.getBean("knowledgeEmbeddingPointsService", IKnowledgeEmbeddingPointsService.class);
                        List<KnowledgeEmbeddingPointsEntity> pointsList = knowledgeEmbeddingPointsService.list(pointsWrapper);
                        if (pointsList != null && pointsList.size() > 0) {
                            KnowledgeEmbeddingPointsEntity pointEntity = pointsList.get(0);
                            // A point already added sends the loop on to the next word, which
                            // finds the same row again, so the hit adds nothing new.
                            if (pointsMap.containsKey(pointEntity.getId())) {
                                continue;
                            }
                            String content = pointEntity.getContent();
                            // The value is the point row's stored content, not the segment text.
                            matchMap.put(indexName + ":" + embeddingMatch.embeddingId(), content);
                            pointsMap.put(pointEntity.getId(), pointEntity.getId());
                            // Each hit adds at most one point: the first word that yields a new
                            // point ends the word loop.
                            break;
                        }
                    }
                }
            }
        }
        return matchMap;
    }

    /**
     * Searches for a material record, where searchText is a JSON object whose 物资名称 field gives the
     * material name. Phase one embeds only the name and collects type 2 points. Phase two embeds
     * the whole JSON text and adds the first point row of hits whose text contains the name or a
     * segmented word. Both phases share pointsMap, so a point found in phase one is not added
     * again.
     */
    public Map<String, String> getMaterialMatchList(String indexName, String searchText, Double matchScore, Integer maxResults) {
        Map<String, String> matchMap = new HashMap<>();
        // Blank input returns the empty map before any JSON parsing or model call.
        if (StringUtils.isBlank(searchText)) {
            return matchMap;
        }
        IKnowledgeEmbeddingPointsService knowledgeEmbeddingPointsService = ContextUtil.getBean("knowledgeEmbeddingPointsService", IKnowledgeEmbeddingPointsService.class);
        Map<Long, Long> pointsMap = new HashMap<>();
        JSONObject materialJson = JSONObject.parseObject(searchText);
        String materialName = materialJson.getString("物资名称");
        // The name is embedded with its field label as a prefix, so a name X is embedded as
        // "物资名称:X".
        Embedding mEmbedding = getEmbeddingModel(indexName).embed("物资名称:" + materialName).content();
        // Uses the same single-term filter as getMatchList: topics containing the name, or a
        // metadata key named by the name holding it.
        Filter filter = MetadataFilterBuilder.metadataKey("topics").isIn(materialName).or(MetadataFilterBuilder.metadataKey(materialName).isIn(materialName));
        EmbeddingSearchRequest mEmbeddingSearchRequest = EmbeddingSearchRequest.builder().queryEmbedding(mEmbedding).filter(filter).minScore(matchScore).maxResults(maxResults).build();
        EmbeddingSearchResult<TextSegment> mEmbeddedEmbeddingSearchResult = getEmbeddingStore(indexName).search(mEmbeddingSearchRequest);
        List<EmbeddingMatch<TextSegment>> mEmbeddingMatcheList = mEmbeddedEmbeddingSearchResult.matches();
        boolean isExactMatch = false;
        // Any filtered hit marks every phase-one hit as exact; otherwise an unfiltered search with
        // the same limits replaces the empty result.
        if (mEmbeddingMatcheList != null && mEmbeddingMatcheList.size() != 0) {
            isExactMatch = true;
        } else {
            mEmbeddingSearchRequest = EmbeddingSearchRequest.builder().queryEmbedding(mEmbedding).minScore(matchScore).maxResults(maxResults).build();
            EmbeddingSearchResult<TextSegment> embeddedEmbeddingSearchResult = getEmbeddingStore(indexName).search(mEmbeddingSearchRequest);
            mEmbeddingMatcheList = embeddedEmbeddingSearchResult.matches();
        }
        if (mEmbeddingMatcheList.size() > 0) {
            for (EmbeddingMatch<TextSegment> embeddingMatch : mEmbeddingMatcheList) {
                TextSegment textSegment = embeddingMatch.embedded();
                if (textSegment != null && StringUtils.isNotBlank(textSegment.text())) {
                    // Inside this phase only points of type 2 (tags) are kept. They are stored with the
                    // matched segment text, and every matching point row of a segment is added.
                    if (textSegment.text().contains(materialName) || isExactMatch) {
                        QueryWrapper<KnowledgeEmbeddingPointsEntity> pointsWrapper = new QueryWrapper<>();
                        pointsWrapper.eq("uuid", embeddingMatch.embeddingId());
                        List<KnowledgeEmbeddingPointsEntity> pointsList = knowledgeEmbeddingPointsService.list(pointsWrapper);
                        if (pointsList != null && pointsList.size() > 0) {
                            // Unlike phase two, every row for the uuid is scanned, not just the
                            // first.
                            for (KnowledgeEmbeddingPointsEntity pointEntity : pointsList) {
                                if (!Integer.valueOf(2).equals(pointEntity.getType())) {
                                    continue;
                                }
                                if (pointsMap.containsKey(pointEntity.getId())) {
                                    continue;
                                }
                                // The key uses the point row's own embedding id rather than the
                                // hit's id.
                                matchMap.put(indexName + ":" + pointEntity.getEmbeddingId(), textSegment.text());
                                pointsMap.put(pointEntity.getId(), pointEntity.getId());
                            }
                        }
                    }
                }
            }
        }
        // Phase two embeds the entire JSON text and filters only on topics containing the name; a
        // null or empty result is replaced by an unfiltered search.
        Embedding queryEmbedding = getEmbeddingModel(indexName).embed(searchText).content();
        EmbeddingSearchRequest embeddingSearchRequest = EmbeddingSearchRequest.builder().queryEmbedding(queryEmbedding)
                .filter(MetadataFilterBuilder.metadataKey("topics").isIn(materialName)).minScore(matchScore).maxResults(maxResults).build();
        EmbeddingSearchResult<TextSegment> embeddedEmbeddingSearchResult = getEmbeddingStore(indexName).search(embeddingSearchRequest);
        List<EmbeddingMatch<TextSegment>> embeddingMatcheList = embeddedEmbeddingSearchResult.matches();
        if (embeddingMatcheList == null || embeddingMatcheList.size() == 0) {
            embeddingSearchRequest = EmbeddingSearchRequest.builder().queryEmbedding(queryEmbedding).minScore(matchScore).maxResults(maxResults).build();
            embeddedEmbeddingSearchResult = getEmbeddingStore(indexName).search(embeddingSearchRequest);
            embeddingMatcheList = embeddedEmbeddingSearchResult.matches();
        }
        // Segmentation runs only when phase two has hits; the words come from the whole JSON text,
        // keys and punctuation included.
        List<String> words = new ArrayList<>();
        if (embeddingMatcheList.size() > 0) {
            TokenStream tokenStream = null;
            try {
                Map<String, String> authHeader = new HashMap<>();
                authHeader.put("KNOWLEDGEBASECODE", indexName);
                AuthHeaderUtils.setAuthHeader(authHeader);
                Analyzer analyzer = new IKAnalyzer(true);
                tokenStream = analyzer.tokenStream("content", new StringReader(searchText));
                tokenStream.reset();
                CharTermAttribute termAttr = tokenStream.getAttribute(CharTermAttribute.class);
                while (tokenStream.incrementToken()) {
                    words.add(termAttr.toString());
                }
            } catch (IOException e) {
            } finally {
                if (tokenStream != null) {
                    try {
                        tokenStream.close();
                    } catch (Exception e) {
                    }
                }
            }
            for (EmbeddingMatch<TextSegment> embeddingMatch : embeddingMatcheList) {
                TextSegment textSegment = embeddingMatch.embedded();
                if (textSegment != null && StringUtils.isNotBlank(textSegment.text())) {
                    for (String word : words) {
                        // The name test does not depend on the word, so a segment containing the
                        // name qualifies on the first word; if no words were produced the loop
                        // never runs and the hit adds nothing.
                        if (!(textSegment.text().contains(materialName) || textSegment.text().contains(word))) {
                            continue;
                        }
                        QueryWrapper<KnowledgeEmbeddingPointsEntity> pointsWrapper = new QueryWrapper<>();
                        pointsWrapper.eq("uuid", embeddingMatch.embeddingId());
                        List<KnowledgeEmbeddingPointsEntity> pointsList = knowledgeEmbeddingPointsService.list(pointsWrapper);
                        if (pointsList != null && pointsList.size() > 0) {
                            // As in getMatchList, only the first point row per uuid is used, and
                            // the first new point ends the word loop for this hit.
                            KnowledgeEmbeddingPointsEntity pointEntity = pointsList.get(0);
                            if (pointsMap.containsKey(pointEntity.getId())) {
                                continue;
                            }
                            String content = pointEntity.getContent();
                            // Type 2 points are returned with the matched segment text instead
                            // of their stored content, as in the first phase.
                            if (Integer.valueOf(2).equals(pointEntity.getType())) {
                                content = textSegment.text();
                            }
                            // Keys again use the point row's embedding id, the same form as phase
                            // one, so entries from both phases share one key space.
                            matchMap.put(indexName + ":" + pointEntity.getEmbeddingId(), content);
                            pointsMap.put(pointEntity.getId(), pointEntity.getId());
                            break;
                        }
                    }
                }
            }
        }
        // Holds the phase-one entries plus any added in phase two; it is empty when neither phase
        // found a qualifying point.
        return matchMap;
    }
}
