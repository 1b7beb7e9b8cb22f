/*
 * Turns documents into searchable knowledge. Each document is split into segments and embedded
 * with the model of its knowledge base. The result is written to that base's vector store and
 * recorded as one item row, plus one slice row and one point row per segment. insert loads a file
 * by URL and insertKnowledgeItemDispatch takes multipart uploads; both pick a parser by extension
 * and go through saveDocument. delData undoes this from the vector store inward to the item, and
 * reloadPoints rebuilds vector stores from saved point rows without calling a model. A point's
 * uuid is the key shared by the database row and the store entry.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lorlalio.foundation.ai.bean.ExtDictCategoryEntity;
import com.lorlalio.foundation.ai.bean.ExtDictRelationEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeBaseEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingPointsEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeItemEntity;
import com.lorlalio.foundation.ai.config.EjcAiEmbeding;
import com.lorlalio.foundation.ai.mapper.KnowledgeItemMapper;
import com.lorlalio.foundation.ai.service.IExtDictCategoryService;
import com.lorlalio.foundation.ai.service.IExtDictRelationService;
import com.lorlalio.foundation.ai.service.IKnowledgeBaseService;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingPointsService;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingService;
import com.lorlalio.foundation.ai.service.IKnowledgeItemService;
import com.lorlalio.foundation.ai.utils.DocumentSplitUtil;
import com.lorlalio.foundation.ai.vo.KnowledgeItemVO;
import com.lorlalio.framework.core.exception.BusinessException;
import com.lorlalio.framework.core.kit.collection.ListUtil;
import com.lorlalio.framework.core.kit.mapper.BeanMapper;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;
import com.lorlalio.support.idworker.util.IdWorker;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.DocumentParser;
import dev.langchain4j.data.document.loader.UrlDocumentLoader;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.document.parser.apache.poi.ApachePoiDocumentParser;
import dev.langchain4j.data.document.splitter.DocumentSplitters;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.WebUtils;

/**
 * 知识文档：文档切成切片，每个切片一个知识点，向量存入所属知识库。
 */
@Service("knowledgeItemService")
public class KnowledgeItemServiceImpl extends BaseServiceImpl<KnowledgeItemMapper, KnowledgeItemEntity> implements IKnowledgeItemService {

    /**
     * Lower-case extensions sent to the Apache POI parser; any other extension, or none, falls
     * back to plain text parsing.
     */
    private static final List<String> OFFICE_FILES = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx");

    @Autowired
    private IKnowledgeBaseService knowledgeBaseService;

    @Autowired
    private IKnowledgeEmbeddingService knowledgeEmbeddingService;

    @Autowired
    private IKnowledgeEmbeddingPointsService knowledgeEmbeddingPointsService;

    @Autowired
    private IExtDictRelationService extDictRelationService;

    @Autowired
    private IExtDictCategoryService extDictCategoryService;

    /**
     * Gives the embedding model and the embedding store of a knowledge base, looked up by the
     * base's code.
     */
    @Autowired
    private EjcAiEmbeding ejcAiEmbeding;

    @Autowired
    private DocumentSplitUtil documentSplitUtil;

    /**
     * Loads the file behind fileUrl and stores it as an item with its slices and points. The file
     * name picks the parser, and the URL stands in when the name is blank: a URL ending in
     * 'price.XLSX' yields 'xlsx' and the POI parser.
     */
    @Override
    public KnowledgeItemVO insert(KnowledgeItemVO saveOrUpdateVO) {
        KnowledgeItemEntity entity = BeanMapper.map(saveOrUpdateVO, KnowledgeItemEntity.class);
        String fileName = StringUtils.defaultIfBlank(entity.getFileName(), entity.getFileUrl());
        Document document = UrlDocumentLoader.load(entity.getFileUrl(), parser(fileName));
        return BeanMapper.map(saveDocument(entity, document), KnowledgeItemVO.class);
    }

    /**
     * Saves only the item's own fields; no file is read and no slices, points or vectors are made
     * or changed.
     */
    @Override
    public KnowledgeItemVO saveData(KnowledgeItemVO saveOrUpdateVO) {
        KnowledgeItemEntity entity = BeanMapper.map(saveOrUpdateVO, KnowledgeItemEntity.class);
        saveOrUpdate(entity, false);
        return BeanMapper.map(entity, KnowledgeItemVO.class);
    }

    /**
     * Deletes each item with everything hanging from it, innermost first: vectors in the store,
     * point rows, ext-dict relations, slices, then the item. Unknown ids are skipped, and an item
     * without slices goes straight to its own removal.
     */
    @Override
    public void delData(List<Long> ids) {
        for (Long id : ids) {
            KnowledgeItemEntity item = getById(id);
            if (item == null) {
                continue;
            }
            List<Long> embeddingIds = knowledgeEmbeddingService.list(new QueryWrapper<KnowledgeEmbeddingEntity>().eq("item_id", id))
                    .stream().map(KnowledgeEmbeddingEntity::getId).collect(Collectors.toList());
            if (ListUtil.isNotEmpty(embeddingIds)) {
                QueryWrapper<KnowledgeEmbeddingPointsEntity> pointsWrapper = new QueryWrapper<KnowledgeEmbeddingPointsEntity>().in("embedding_id", embeddingIds);
                // Blank uuids are dropped because they have no store entry. The store call is
                // skipped when none remain, but the point rows below are still removed.
                List<String> uuids = knowledgeEmbeddingPointsService.list(pointsWrapper).stream()
                        .map(KnowledgeEmbeddingPointsEntity::getUuid).filter(StringUtils::isNotBlank).collect(Collectors.toList());
                if (!uuids.isEmpty()) {
                    // The vectors sit in the store of the item's knowledge base, so the base is
                    // read to get its code.
                    store(knowledgeBaseService.getById(item.getKnowledgeBaseId()).getCode()).removeAll(uuids);
                }
                knowledgeEmbeddingPointsService.remove(pointsWrapper);
                extDictRelationService.remove(new QueryWrapper<ExtDictRelationEntity>().in("embedding_id", embeddingIds));
                knowledgeEmbeddingService.removeByIds(embeddingIds);
            }
            removeById(id);
        }
    }

    /**
     * Takes slice ids joined by commas, e.g. '11,12,13', and answers the distinct items those
     * slices belong to. Two slices of one item give that item once, and no matching slice gives an
     * empty list without querying items.
     */
    @Override
    public List<KnowledgeItemEntity> queryReferenceDocs(String embeddingIdsStr) {
        List<Long> itemIds = knowledgeEmbeddingService.listByIds(Arrays.asList(embeddingIdsStr.split(","))).stream()
                .map(KnowledgeEmbeddingEntity::getItemId).distinct().collect(Collectors.toList());
        return itemIds.isEmpty() ? new ArrayList<>() : listByIds(itemIds);
    }

    /**
     * Each uploaded part named 'file' becomes its own item in the base given by the
     * knowledgeBaseId parameter. It is parsed straight from the upload stream and saved in turn. A
     * request that is not multipart is refused.
     */
    @Override
    public void insertKnowledgeItemDispatch(HttpServletRequest request) {
        MultipartHttpServletRequest multipartRequest = WebUtils.getNativeRequest(request, MultipartHttpServletRequest.class);
        if (multipartRequest == null) {
            throw new BusinessException("请上传知识文档");
        }
        Long knowledgeBaseId = Long.valueOf(multipartRequest.getParameter("knowledgeBaseId"));
        for (MultipartFile file : multipartRequest.getFiles("file")) {
            KnowledgeItemEntity entity = new KnowledgeItemEntity();
            entity.setKnowledgeBaseId(knowledgeBaseId);
            entity.setFileName(file.getOriginalFilename());
            // The stream is closed after parsing; a read error stops the loop with a
            // BusinessException naming that file.
            try (InputStream inputStream = file.getInputStream()) {
                saveDocument(entity, parser(file.getOriginalFilename()).parse(inputStream));
            } catch (IOException e) {
                throw new BusinessException("读取知识文档失败：" + file.getOriginalFilename(), e);
            }
        }
    }

    /**
     * Creates, once per tenant, a material knowledge base with one empty item and one default
     * category. The base code, 'TenantMaterialKnowledge_' plus the tenant id, is the key: if a
     * base with that code exists, the method returns without writing anything.
     */
    @Override
    public void initTenantMaterialKnowledge(Long tenantId) {
        String code = "TenantMaterialKnowledge_" + tenantId;
        if (knowledgeBaseService.queryBaseDataByCode(code) != null) {
            return;
        }
        KnowledgeBaseEntity base = new KnowledgeBaseEntity();
        // The id is set before saving so that the item and the category below can refer to the
        // base.
        base.setId(IdWorker.getId());
        base.setCode(code);
        base.setName("租户物料知识库");
        // Retrieval limits stored on the base: a minimum score of 0.6 and at most 5 results.
        base.setRetrieveMinScore(new BigDecimal("0.6"));
        base.setRetrieveMaxResults(5);
        base.setTenantId(tenantId);
        knowledgeBaseService.save(base);

        KnowledgeItemEntity item = new KnowledgeItemEntity();
        item.setKnowledgeBaseId(base.getId());
        item.setFileName("物料知识库");
        item.setFileCode("MaterialKnowledge_" + tenantId);
        // The item holds no document, so its slice count starts at 0.
        item.setEmbeddingCount(0);
        item.setSequence(0);
        item.setTenantId(tenantId);
        save(item);

        ExtDictCategoryEntity category = new ExtDictCategoryEntity();
        category.setId(IdWorker.getId());
        category.setKnowledgeBaseId(base.getId());
        category.setName("默认分类");
        // The category's inner code is its own id as text.
        category.setInnerCode(category.getId() + "");
        category.setSequence(0);
        category.setTenantId(999999L);
        extDictCategoryService.save(category);
    }

    /**
     * Rebuilds the vector store of each knowledge base from saved points that have both a uuid and
     * a vector. It reuses the stored vectors instead of calling an embedding model.
     */
    @Override
    public void reloadPoints() {
        // Points are grouped by slice so that the base and the ext-dict words are looked up once
        // per slice, not once per point.
        Map<Long, List<KnowledgeEmbeddingPointsEntity>> pointsOfSlice = knowledgeEmbeddingPointsService
                .list(new QueryWrapper<KnowledgeEmbeddingPointsEntity>().isNotNull("uuid").isNotNull("vector"))
                .stream().collect(Collectors.groupingBy(KnowledgeEmbeddingPointsEntity::getEmbeddingId));
        Map<String, List<KnowledgeEmbeddingPointsEntity>> pointsOfBase = new HashMap<>();
        Map<String, List<TextSegment>> segmentsOfBase = new HashMap<>();
        pointsOfSlice.forEach((embeddingId, points) -> {
            KnowledgeBaseEntity base = knowledgeBaseService.queryBaseDataByEmbeddingId(embeddingId);
            // Slices whose base cannot be resolved are left out of the rebuild.
            if (base == null) {
                return;
            }
            String extStr = extDictRelationService.queryFieldStr(embeddingId);
            for (KnowledgeEmbeddingPointsEntity point : points) {
                pointsOfBase.computeIfAbsent(base.getCode(), k -> new ArrayList<>()).add(point);
                // Segments are appended in the same order as points under the same code, so index
                // i of both lists is one point, as addAll below needs.
                segmentsOfBase.computeIfAbsent(base.getCode(), k -> new ArrayList<>())
                        .add(TextSegment.from(point.getContent(), documentSplitUtil.topicsMetadata(extStr)));
            }
        });
        pointsOfBase.forEach((code, points) -> {
            List<String> uuids = points.stream().map(KnowledgeEmbeddingPointsEntity::getUuid).collect(Collectors.toList());
            List<Embedding> embeddings = points.stream().map(p -> Embedding.from(parseVector(p.getVector()))).collect(Collectors.toList());
            EmbeddingStore<TextSegment> store = store(code);
            // Removing the uuids before adding them back makes the store's entries for these
            // points come from the database rows.
            store.removeAll(uuids);
            store.addAll(uuids, embeddings, segmentsOfBase.get(code));
        });
    }

    /**
     * The item with one slice and one point per piece of the document, embedded into the store of
     * its knowledge base.
     */
    private KnowledgeItemEntity saveDocument(KnowledgeItemEntity entity, Document document) {
        // A new item gets its id here because every slice below stores it as itemId.
        if (entity.getId() == null) {
            entity.setId(IdWorker.getId());
        }
        KnowledgeBaseEntity base = knowledgeBaseService.getById(entity.getKnowledgeBaseId());
        if (base == null) {
            throw new BusinessException("知识库不存在");
        }
        // The model and the store are both taken for the base's code.
        EmbeddingModel embeddingModel = ejcAiEmbeding.getEmbeddingModel(base.getCode());
        // Recursive split into segments of at most 500 characters, with up to 50 characters shared
        // between neighbouring segments.
        List<TextSegment> segments = DocumentSplitters.recursive(500, 50).split(document);
        JSONObject json = documentSplitUtil.documentStoreList(segments, embeddingModel, ejcAiEmbeding.getEmbeddingStore(base.getCode()));
        // documentStoreList returns both lists in segment order, so index i of embeddings,
        // embeddingIds and segments all refer to the same piece of text.
        List<?> embeddings = (List<?>) json.get("embeddings");
        List<?> embeddingIds = (List<?>) json.get("embeddingIds");
        List<KnowledgeEmbeddingEntity> slices = new ArrayList<>();
        List<KnowledgeEmbeddingPointsEntity> points = new ArrayList<>();
        for (int i = 0; i < segments.size(); i++) {
            String text = segments.get(i).text();
            KnowledgeEmbeddingEntity slice = new KnowledgeEmbeddingEntity();
            slice.setId(IdWorker.getId());
            slice.setItemId(entity.getId());
            slice.setContent(text);
            slice.setInitContent(text);
            // Slice order is 1-based: the first segment gets 1.
            slice.setSequence(i + 1);
            slice.setSliceState(1);
            slice.setType(1);
            slices.add(slice);

            KnowledgeEmbeddingPointsEntity point = new KnowledgeEmbeddingPointsEntity();
            point.setEmbeddingId(slice.getId());
            point.setType(1);
            point.setContent(text);
            point.setInitContent(text);
            // The store's id for this segment; delData and reloadPoints reach the vector in the
            // store through it.
            point.setUuid((String) embeddingIds.get(i));
            // Kept as Arrays.toString text, e.g. '[0.1, 0.2]', which parseVector turns back into
            // floats.
            point.setVector(Arrays.toString(((Embedding) embeddings.get(i)).vector()));
            // Each slice gets exactly one point here, so its sequence is always 1.
            point.setSequence(1);
            points.add(point);
        }
        // One point per segment, so a document split into 3 segments gives an embeddingCount of 3.
        entity.setEmbeddingCount(points.size());
        // Rows are written only after the vectors are in the store: the item first, then the
        // slices, then the points.
        saveOrUpdate(entity);
        knowledgeEmbeddingService.saveBatch(slices);
        knowledgeEmbeddingPointsService.saveBatch(points);
        return entity;
    }

    /**
     * Picks the parser from the text after the last dot, ignoring case: 'a.DOCX' gives the POI
     * parser, while 'a.txt' or a name with no dot gives the text parser.
     */
    private DocumentParser parser(String fileName) {
        return OFFICE_FILES.contains(StringUtils.substringAfterLast(fileName, ".").toLowerCase())
                ? new ApachePoiDocumentParser() : new TextDocumentParser();
    }

    /**
     * Fetches the model for the code before the store, in the same order as saveDocument, and
     * returns only the store.
     */
    private EmbeddingStore<TextSegment> store(String code) {
        ejcAiEmbeding.getEmbeddingModel(code);
        return ejcAiEmbeding.getEmbeddingStore(code);
    }

    /**
     * "[0.1, 0.2]" back to its floats.
     */
    private static float[] parseVector(String vector) {
        // strip takes the brackets off both ends and split cuts at commas. trim then removes the
        // space Arrays.toString puts after each comma, so ' 0.2' parses as 0.2.
        String[] parts = StringUtils.strip(vector, "[]").split(",");
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Float.parseFloat(parts[i].trim());
        }
        return values;
    }
}
