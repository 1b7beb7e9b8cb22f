/*
 * Looks up knowledge base rows by code or by the id of a related item, embedding, point or table
 * index, and runs retrieval tests against a base's vector store. Both retrieval methods split the
 * query into tokens with IK smart segmentation and embed the full text with the base's own model.
 * They then try a metadata-filtered search, built from dictionary names or from the single token.
 * hitTest falls back to an unfiltered search only when the filtered one finds nothing, while
 * hitMaterial always appends unfiltered results. Matches are mapped to embedding rows through the
 * points table by uuid, with per-call caches and a seen-set so each point is reported at most
 * once.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lorlalio.foundation.ai.bean.KnowledgeBaseEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingPointsEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeItemEntity;
import com.lorlalio.foundation.ai.config.AuthHeaderUtils;
import com.lorlalio.foundation.ai.config.EjcAiEmbeding;
import com.lorlalio.foundation.ai.mapper.KnowledgeBaseMapper;
import com.lorlalio.foundation.ai.service.IExtDictService;
import com.lorlalio.foundation.ai.service.IKnowledgeBaseService;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingPointsService;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingService;
import com.lorlalio.foundation.ai.service.IKnowledgeItemService;
import com.lorlalio.framework.core.exception.BusinessException;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingSearchResult;
import dev.langchain4j.store.embedding.filter.Filter;
import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("knowledgeBaseService")
public class KnowledgeBaseServiceImpl extends BaseServiceImpl<KnowledgeBaseMapper, KnowledgeBaseEntity> implements IKnowledgeBaseService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private KnowledgeBaseMapper knowledgeBaseMapper;

    @Autowired
    private EjcAiEmbeding ejcAiEmbeding;

    @Autowired
    private IKnowledgeEmbeddingPointsService knowledgeEmbeddingPointsService;

    @Autowired
    private IKnowledgeEmbeddingService knowledgeEmbeddingService;

    @Autowired
    private IKnowledgeItemService knowledgeItemService;

    @Autowired
    private IExtDictService extDictService;


    @Override
    public KnowledgeBaseEntity queryBaseDataByItemId(Long itemId) {
        return knowledgeBaseMapper.queryBaseDataByItemId(itemId);
    }

    @Override
    public KnowledgeBaseEntity queryBaseDataByCode(String code) {
        // A null or blank code returns null without touching the database.
        if (StringUtils.isNotBlank(code)) {
            QueryWrapper<KnowledgeBaseEntity> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("code", code);
            // Relies on code being unique per base, since a single row is expected.
            return knowledgeBaseMapper.selectOne(queryWrapper);
        }
        return null;
    }

    @Override
    public KnowledgeBaseEntity queryBaseDataByEmbeddingId(Long embeddingId) {
        return knowledgeBaseMapper.queryBaseDataByEmbeddingId(embeddingId);
    }

    @Override
    public KnowledgeBaseEntity queryBaseDataByPointsId(Long pointsId) {
        return knowledgeBaseMapper.queryBaseDataByPointsId(pointsId);
    }

    @Override
    public KnowledgeBaseEntity queryBaseDataByTableIndexId(Long tableIndexId) {
        return knowledgeBaseMapper.queryBaseDataByTableIndexId(tableIndexId);
    }


    /**
     * Runs a retrieval test against the base identified by baseId and returns one JSON entry per
     * reported match, each with a score rounded to three decimals, the point content, the
     * embedding type and sequence, and the source file name.
     */
    @Override
    public CommonResponse<JSONArray> hitTest(Long baseId, String text) {
        if(StringUtils.isBlank(text)){
            throw new BusinessException("缺少命中测试数据");
        }
        // baseId must name an existing base, because the entity's code and retrieval settings are
        // read without a null check.
        KnowledgeBaseEntity entity = this.selectById(baseId);
        List<String> words = new ArrayList<>();
        StringBuilder wordSb = new StringBuilder();
        TokenStream tokenStream = null;
        try {
            Map<String, String> authHeader = new HashMap<>();
            authHeader.put("KNOWLEDGEBASECODE", entity.getCode());
            // The header carrying the base code is registered before tokenizing and before any
            // model or store call below.
            AuthHeaderUtils.setAuthHeader(authHeader);
            // Passing true selects IK smart mode, which yields coarser, non-overlapping tokens.
            Analyzer analyzer = new org.wltea.analyzer.lucene.IKAnalyzer(true);
            tokenStream = analyzer.tokenStream("content", new StringReader(text));
            // Lucene requires reset before the first incrementToken call.
            tokenStream.reset();
            CharTermAttribute termAttr = tokenStream.getAttribute(CharTermAttribute.class);
            while (tokenStream.incrementToken()) {
                words.add(termAttr.toString());
                // Builds a quoted list for the dictionary query; tokens a and b give 'a','b', with
                // a trailing comma.
                wordSb.append("'").append(termAttr.toString()).append("',");
            }
        } catch (IOException e) {
        } finally {
            // The stream is closed even after a failure, and errors from close are ignored.
            if(tokenStream != null){
                try {
                    tokenStream.close();
                } catch (Exception e) {}
            }
        }
        // The whole query text is embedded, not the individual tokens.
        Embedding queryEmbedding = ejcAiEmbeding.getEmbeddingModel(entity.getCode()).embed(text).content();
        List<EmbeddingMatch<TextSegment>> embeddingMatcheList = null;
        boolean isExactMatch = false;
        if(words.size() > 0){
            Filter filter = null;
            if(words.size() > 1){
                //多条件 查询命中字典
                String wordSbStr = wordSb.substring(0, wordSb.length() - 1);
                // The result is read as comma-separated dictionary names for this base; blank
                // means no filter is built.
                String dictName = extDictService.queryDictNameStr(entity.getId(), wordSbStr);
                if(StringUtils.isNotBlank(dictName)){
                    String[] wordArr = dictName.split(",");
                    for(String word : wordArr){
                        logger.info("filter-loop:{}", word);
                        if(filter == null){
                            // Each dictionary name becomes a metadata key whose value must include
                            // that same name, and the conditions are ORed together, so names x and
                            // y match segments tagged x=x or y=y.
                            filter = MetadataFilterBuilder.metadataKey(word).isIn(word);
                        }else{
                            filter = filter.or(MetadataFilterBuilder.metadataKey(word).isIn(word));
                        }
                    }
                }
            }else{
                // With one token t the filter matches segments whose topics include t or whose
                // metadata key t holds t.
                filter = MetadataFilterBuilder.metadataKey("topics").isIn(words.get(0))
                        .or(MetadataFilterBuilder.metadataKey(words.get(0)).isIn(words.get(0)));
            }
            // The filter stays null when the dictionary returned nothing, and then the filtered
            // search is skipped.
            if(filter != null){
                EmbeddingSearchRequest embeddingSearchRequest = EmbeddingSearchRequest.builder()
                        .queryEmbedding(queryEmbedding)
                        .filter(filter)
                        .minScore(entity.getRetrieveMinScore().doubleValue())
                        .maxResults(entity.getRetrieveMaxResults())
                        .build();
                EmbeddingSearchResult<TextSegment> embeddedEmbeddingSearchResult = ejcAiEmbeding.getEmbeddingStore(entity.getCode()).search(embeddingSearchRequest);
                embeddingMatcheList = embeddedEmbeddingSearchResult.matches();
            }
        }
        //精确匹配
        if(embeddingMatcheList != null && embeddingMatcheList.size() != 0){
           // A non-empty filtered result marks the hits as exact, which relaxes the
           // token-containment check further down.
           isExactMatch = true;
        }else{//向量查询
            logger.info("knowledge-----hitTest----notTopic");
            // The fallback uses the same threshold and cap as the filtered search, but with no
            // metadata filter.
            EmbeddingSearchRequest embeddingSearchRequest = EmbeddingSearchRequest.builder()
                    .queryEmbedding(queryEmbedding)
                    .minScore(entity.getRetrieveMinScore().doubleValue())
                    .maxResults(entity.getRetrieveMaxResults())
                    .build();
            EmbeddingSearchResult<TextSegment> embeddedEmbeddingSearchResult = ejcAiEmbeding.getEmbeddingStore(entity.getCode()).search(embeddingSearchRequest);
            embeddingMatcheList = embeddedEmbeddingSearchResult.matches();
        }

        JSONArray result = new JSONArray();
        // The list is non-null here because the fallback branch always assigns it.
        if(embeddingMatcheList.size() > 0){
            Map<Long, KnowledgeEmbeddingEntity> embeddingMap = new HashMap<>();
            Map<Long, KnowledgeItemEntity> itemMap = new HashMap<>();
            Map<Long, Long> pointsMap = new HashMap<>();
            for (EmbeddingMatch<TextSegment> embeddingMatch : embeddingMatcheList) {
                TextSegment textSegment = embeddingMatch.embedded();
                logger.info("words:{}------------textSegment:{}",words, textSegment);
                // If tokenizing produced no words this loop never runs, so the result stays empty
                // even when the store returned matches.
                for(String word : words){
                    // For exact matches the first word always passes; vector-only matches are
                    // reported only if the segment text literally contains some token.
                    if(!textSegment.text().contains(word) && isExactMatch == false){
                        continue;
                    }
                    JSONObject json = new JSONObject();
                    BigDecimal matchScore = new BigDecimal(embeddingMatch.score());
                    // Example: a score of 0.87654 becomes 0.877 with HALF_UP.
                    matchScore = matchScore.setScale(3, RoundingMode.HALF_UP);
                    json.put("matchScore", matchScore);
                    QueryWrapper<KnowledgeEmbeddingPointsEntity> pointsWrapper = new QueryWrapper<>();
                    // The store's embedding id is matched against the uuid column of the points
                    // table.
                    pointsWrapper.eq("uuid", embeddingMatch.embeddingId());
                    List<KnowledgeEmbeddingPointsEntity> pointsList = knowledgeEmbeddingPointsService.list(pointsWrapper);
                    // When no points row exists, an entry holding only matchScore is still added.
                    if(pointsList != null && pointsList.size() > 0){
                        KnowledgeEmbeddingPointsEntity pointEntity = pointsList.get(0);
                        // An already reported point moves on to the next word, which repeats the
                        // same lookup, so a duplicate point is never added again.
                        if(pointsMap.containsKey(pointEntity.getId())){
                            continue;
                        }
                        json.put("embeddingId", pointEntity.getEmbeddingId());
                        json.put("embeddingPointsContent", pointEntity.getContent());
                        KnowledgeEmbeddingEntity embedding = null;
                        logger.info("knowledge-----embeddingid:{}", pointEntity.getEmbeddingId());
                        // Per-call cache, so several points sharing one embedding row load it
                        // once.
                        if(embeddingMap.get(pointEntity.getEmbeddingId()) != null){
                            embedding = embeddingMap.get(pointEntity.getEmbeddingId());
                        }else{
                            embedding = knowledgeEmbeddingService.selectById(pointEntity.getEmbeddingId());
                            embeddingMap.put(pointEntity.getEmbeddingId(), embedding);
                        }
                        // The embedding row must exist, since its fields are read without a null
                        // check.
                        json.put("type", embedding.getType());
                        json.put("sequence", embedding.getSequence());
                        KnowledgeItemEntity item = null;
                        if(itemMap.get(embedding.getItemId()) != null){
                            item = itemMap.get(embedding.getItemId());
                        }else{
                            item = knowledgeItemService.selectById(embedding.getItemId());
                        }
                        json.put("fileName", item.getFileName());
                        // Marks the point as reported so later matches with the same uuid are
                        // skipped.
                        pointsMap.put(pointEntity.getId(), pointEntity.getId());
                    }
                    result.add(json);
                    // Stops after the first qualifying word, so each match yields at most one
                    // entry.
                    break;
                }
            }
        }
        return CommonResponse.success(result);
    }

    /**
     * Same tokenizing and filtered search as hitTest, but on an already loaded entity. Here the
     * unfiltered results are always added, and each entry is the embedding's stored initContent
     * parsed as a JSON object.
     */
    @Override
    public CommonResponse<JSONArray> hitMaterial(KnowledgeBaseEntity entity, String text) {
        if(StringUtils.isBlank(text)){
            throw new BusinessException("缺少命中测试数据");
        }
        List<String> words = new ArrayList<>();
        StringBuilder wordSb = new StringBuilder();
        TokenStream tokenStream = null;
        try {
            Map<String, String> authHeader = new HashMap<>();
            authHeader.put("KNOWLEDGEBASECODE", entity.getCode());
            AuthHeaderUtils.setAuthHeader(authHeader);
            Analyzer analyzer = new org.wltea.analyzer.lucene.IKAnalyzer(true);
            tokenStream = analyzer.tokenStream("content", new StringReader(text));
            tokenStream.reset();
            CharTermAttribute termAttr = tokenStream.getAttribute(CharTermAttribute.class);
            while (tokenStream.incrementToken()) {
                words.add(termAttr.toString());
                wordSb.append("'").append(termAttr.toString()).append("',");
            }
        } catch (IOException e) {
        } finally {
            if(tokenStream != null){
                try {
                    tokenStream.close();
                } catch (Exception e) {}
            }
        }
        Embedding queryEmbedding = ejcAiEmbeding.getEmbeddingModel(entity.getCode()).embed(text).content();
        List<EmbeddingMatch<TextSegment>> embeddingMatcheList = null;
        if(words.size() > 0){
            Filter filter = null;
            if(words.size() > 1){
                //多条件 查询命中字典
                String wordSbStr = wordSb.substring(0, wordSb.length() - 1);
                String dictName = extDictService.queryDictNameStr(entity.getId(), wordSbStr);
                if(StringUtils.isNotBlank(dictName)){
                    String[] wordArr = dictName.split(",");
                    for(String word : wordArr){
                        logger.info("filter-loop:{}", word);
                        if(filter == null){
                            filter = MetadataFilterBuilder.metadataKey(word).isIn(word);
                        }else{
                            filter = filter.or(MetadataFilterBuilder.metadataKey(word).isIn(word));
                        }
                    }
                }
            }else{
                filter = MetadataFilterBuilder.metadataKey("topics").isIn(words.get(0))
                        .or(MetadataFilterBuilder.metadataKey(words.get(0)).isIn(words.get(0)));
            }
            if(filter != null){
                EmbeddingSearchRequest embeddingSearchRequest = EmbeddingSearchRequest.builder()
                        .queryEmbedding(queryEmbedding)
                        .filter(filter)
                        .minScore(entity.getRetrieveMinScore().doubleValue())
                        .maxResults(entity.getRetrieveMaxResults())
                        .build();
                EmbeddingSearchResult<TextSegment> embeddedEmbeddingSearchResult = ejcAiEmbeding.getEmbeddingStore(entity.getCode()).search(embeddingSearchRequest);
                embeddingMatcheList = embeddedEmbeddingSearchResult.matches();
            }
        }
        // The list is null when there were no tokens or no filter could be built.
        if(embeddingMatcheList == null){
            embeddingMatcheList = new ArrayList<>();
        }
        logger.info("knowledge-----hitTest----notTopic");
        EmbeddingSearchRequest embeddingSearchRequest = EmbeddingSearchRequest.builder()
                .queryEmbedding(queryEmbedding)
                .minScore(entity.getRetrieveMinScore().doubleValue())
                .maxResults(entity.getRetrieveMaxResults())
                .build();
        // The unfiltered search always runs, so a segment can appear in both lists; pointsMap
        // drops the repeat.
        EmbeddingSearchResult<TextSegment> embeddedEmbeddingSearchResult = ejcAiEmbeding.getEmbeddingStore(entity.getCode()).search(embeddingSearchRequest);
        // Filtered matches come first, followed by the unfiltered ones.
        embeddingMatcheList.addAll(embeddedEmbeddingSearchResult.matches());
        JSONArray result = new JSONArray();
        if(!embeddingMatcheList.isEmpty()){
            Map<Long, KnowledgeEmbeddingEntity> embeddingMap = new HashMap<>();
            Map<Long, Long> pointsMap = new HashMap<>();
            for (EmbeddingMatch<TextSegment> embeddingMatch : embeddingMatcheList) {
                TextSegment textSegment = embeddingMatch.embedded();
                logger.info("words:{}------------textSegment:{}",words, textSegment);
                for(String word : words){
                    // Only segments that literally contain at least one token contribute an entry,
                    // and if no tokens were produced nothing is reported.
                    if(textSegment.text().contains(word)){
                        QueryWrapper<KnowledgeEmbeddingPointsEntity> pointsWrapper = new QueryWrapper<>();
                        pointsWrapper.eq("uuid", embeddingMatch.embeddingId());
                        List<KnowledgeEmbeddingPointsEntity> pointsList = knowledgeEmbeddingPointsService.list(pointsWrapper);
                        if(pointsList != null && !pointsList.isEmpty()){
                            KnowledgeEmbeddingPointsEntity pointEntity = pointsList.get(0);
                            // A point already reported skips to the next word, which finds the
                            // same point again, so no duplicate is added.
                            if(pointsMap.containsKey(pointEntity.getId())){
                                continue;
                            }
                            // The point is recorded before its embedding is loaded.
                            pointsMap.put(pointEntity.getId(), pointEntity.getId());
                            KnowledgeEmbeddingEntity embedding = null;
                            logger.info("knowledge-----embeddingid:{}", pointEntity.getEmbeddingId());
                            if(embeddingMap.get(pointEntity.getEmbeddingId()) != null){
                                embedding = embeddingMap.get(pointEntity.getEmbeddingId());
                            }else{
                                embedding = knowledgeEmbeddingService.selectById(pointEntity.getEmbeddingId());
                                embeddingMap.put(pointEntity.getEmbeddingId(), embedding);
                            }
                            // initContent must hold a JSON object string; each reported point adds
                            // exactly one parsed object.
                            JSONObject json = JSONObject.parseObject(embedding.getInitContent());
                            result.add(json);
                        }
                        // Ends the word loop after the first containing word, even when no points
                        // row was found and nothing was added.
                        break;
                    }
                }
            }
        }
        return CommonResponse.success(result);

    }
}
