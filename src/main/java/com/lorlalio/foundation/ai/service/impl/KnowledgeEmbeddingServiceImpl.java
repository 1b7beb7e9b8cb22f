/*
 * Rewrites a table slice and embeds it again. saveTableData first updates the slice row's three
 * content fields, then selects its points of type 1 and 3. It resolves the owning knowledge base,
 * whose code selects the embedding model and store in EjcAiEmbeding. For each point it removes the
 * old vector under the point's uuid, stores the new content again under that same uuid, and writes
 * the new content and vector back to the point row. The slice row is updated before any vector
 * work, so it already holds the new content if re-embedding then throws.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lorlalio.foundation.ai.bean.KnowledgeBaseEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingPointsEntity;
import com.lorlalio.foundation.ai.config.EjcAiEmbeding;
import com.lorlalio.foundation.ai.mapper.KnowledgeEmbeddingMapper;
import com.lorlalio.foundation.ai.service.IExtDictRelationService;
import com.lorlalio.foundation.ai.service.IKnowledgeBaseService;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingPointsService;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingService;
import com.lorlalio.foundation.ai.utils.DocumentSplitUtil;
import com.lorlalio.foundation.ai.vo.KnowledgeEmbeddingVO;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("knowledgeEmbeddingService")
public class KnowledgeEmbeddingServiceImpl extends BaseServiceImpl<KnowledgeEmbeddingMapper, KnowledgeEmbeddingEntity> implements IKnowledgeEmbeddingService {

    @Autowired
    private IKnowledgeBaseService knowledgeBaseService;

    @Autowired
    private IKnowledgeEmbeddingPointsService knowledgeEmbeddingPointsService;

    @Autowired
    private IExtDictRelationService extDictRelationService;

    @Autowired
    private EjcAiEmbeding ejcAiEmbeding;

    @Autowired
    private DocumentSplitUtil documentSplitUtil;

    /**
     * Saves the slice's new content; its first-import points (type 1 and 3) take the content and
     * are stored again under their uuid with a key per relation word of the slice and no "topics",
     * as the material sync stores a new slice.
     */
    @Override
    public void saveTableData(KnowledgeEmbeddingVO vo) {
        // vo's id must name an existing slice, since the setters below run on whatever getById
        // returns.
        KnowledgeEmbeddingEntity entity = getById(vo.getId());
        entity.setContent(vo.getContent());
        entity.setInitContent(vo.getInitContent());
        entity.setTableContent(vo.getTableContent());
        updateById(entity);

        // Only first-import points (type 1 and 3) are embedded again; any other points of the
        // slice keep their content.
        List<KnowledgeEmbeddingPointsEntity> points = knowledgeEmbeddingPointsService.list(
                new QueryWrapper<KnowledgeEmbeddingPointsEntity>().eq("embedding_id", entity.getId()).in("type", 1, 3));
        // With no such points, only the slice row changes.
        if (points.isEmpty()) {
            return;
        }
        // The base code selects both the embedding model and the store, so the new vectors go to
        // the store of this slice's own base.
        KnowledgeBaseEntity knowledgeBase = knowledgeBaseService.queryBaseDataByEmbeddingId(entity.getId());
        EmbeddingModel embeddingModel = ejcAiEmbeding.getEmbeddingModel(knowledgeBase.getCode());
        EmbeddingStore<TextSegment> embeddingStore = ejcAiEmbeding.getEmbeddingStore(knowledgeBase.getCode());
        // Gives the slice's relation fields joined by commas, or "" when the slice has none.
        String extStr = extDictRelationService.queryFieldStr(entity.getId());
        // One segment is shared by all points; Metadata.remove returns the metadata itself, so the
        // segment keeps topicsMetadata's keys without topics.
        TextSegment segment = TextSegment.from(vo.getContent(), documentSplitUtil.topicsMetadata(extStr).remove("topics"));
        for (KnowledgeEmbeddingPointsEntity point : points) {
            // Removing by uuid and then storing under the same uuid replaces the vector in place,
            // so the uuid saved on the point row stays valid.
            embeddingStore.remove(point.getUuid());
            // documentStoreSingle stores the segment under the given uuid and returns JSON whose
            // embedding entry holds the computed Embedding.
            JSONObject json = documentSplitUtil.documentStoreSingle(point.getUuid(), segment, embeddingModel, embeddingStore);
            point.setContent(vo.getContent());
            // The vector is kept as Arrays.toString text, in the form [0.1, 0.2, ...].
            point.setVector(Arrays.toString(((Embedding) json.get("embedding")).vector()));
            knowledgeEmbeddingPointsService.updateById(point);
        }
    }
}
