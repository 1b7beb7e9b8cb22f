/*
 * Keeps knowledge points (text slices of an embedding record) in step with both the database table
 * and a vector store whose index is named by the owning knowledge base's code. Saving, restoring
 * and deleting a point each touch the vector store first: the old vector is removed by the point's
 * uuid and, for save and restore, the text is re-embedded. The new vector and its store id are
 * written back to the row. Every one of these operations then recounts the points under the parent
 * knowledge item and saves that count on the item.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lorlalio.foundation.ai.bean.KnowledgeBaseEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeEmbeddingPointsEntity;
import com.lorlalio.foundation.ai.bean.KnowledgeItemEntity;
import com.lorlalio.foundation.ai.config.EjcAiEmbeding;
import com.lorlalio.foundation.ai.mapper.KnowledgeEmbeddingPointsMapper;
import com.lorlalio.foundation.ai.service.IExtDictRelationService;
import com.lorlalio.foundation.ai.service.IKnowledgeBaseService;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingPointsService;
import com.lorlalio.foundation.ai.service.IKnowledgeEmbeddingService;
import com.lorlalio.foundation.ai.service.IKnowledgeItemService;
import com.lorlalio.foundation.ai.utils.DocumentSplitUtil;
import com.lorlalio.foundation.ai.vo.ExtDictRelationVO;
import com.lorlalio.foundation.ai.vo.KnowledgeEmbeddingPointsVO;
import com.lorlalio.framework.core.exception.BusinessException;
import com.lorlalio.framework.core.kit.mapper.BeanMapper;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description 知识点切片表
 */
@Service("knowledgeEmbeddingPointsService")
public class KnowledgeEmbeddingPointsServiceImpl extends BaseServiceImpl<KnowledgeEmbeddingPointsMapper, KnowledgeEmbeddingPointsEntity> implements IKnowledgeEmbeddingPointsService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private KnowledgeEmbeddingPointsMapper knowledgeEmbeddingPointsMapper;

    /**
     * Supplies the embedding model and the embedding store for a given index name; every caller
     * here passes the knowledge base code.
     */
    @Autowired
    private EjcAiEmbeding ejcAiEmbeding;

    @Autowired
    private IKnowledgeEmbeddingService knowledgeEmbeddingService;

    @Autowired
    private IKnowledgeBaseService knowledgeBaseService;

    @Autowired
    private IKnowledgeItemService knowledgeItemService;

    /**
     * Its documentStoreSingle embeds one text with the extension field list, writes it to the
     * store and returns a JSON object holding the embedding and its store id.
     */
    @Autowired
    private DocumentSplitUtil documentSplitUtil;

    /**
     * Gives the extension dictionary fields linked to an embedding record; their names are joined
     * and passed along when a point is embedded.
     */
    @Autowired
    private IExtDictRelationService extDictRelationService;

    @Override
    public KnowledgeEmbeddingPointsVO saveData(KnowledgeEmbeddingPointsVO saveOrUpdateVO) {

        // 提取向量并写入表
        KnowledgeEmbeddingPointsEntity entity = BeanMapper.map(saveOrUpdateVO, KnowledgeEmbeddingPointsEntity.class);
        KnowledgeEmbeddingEntity embeddingEntity = knowledgeEmbeddingService.selectById(saveOrUpdateVO.getEmbeddingId());
        // A slice state of 0 blocks any save, whether it adds or edits a point; the parent slice
        // must be re-enabled first.
        if (embeddingEntity.getSliceState() == 0) {
            throw new BusinessException("切片已停用，不支持修改知识点信息，请先启用切片");
        }
        // Joins the linked field names with commas and trims the trailing one, e.g. fields a and b
        // give "a,b," and then "a,b"; with no links the string stays blank and is passed as is.
        List<ExtDictRelationVO> extDictRelationVos = extDictRelationService.queryListByEmbeddingIds(Arrays.asList(embeddingEntity.getId()));
        String dbExtStr = "";
        if (extDictRelationVos != null && extDictRelationVos.size() > 0) {
            for (ExtDictRelationVO extDictRelationVO : extDictRelationVos) {
                dbExtStr += extDictRelationVO.getField() + ",";
            }
        }
        if (StringUtils.isNotBlank(dbExtStr)) {
            dbExtStr = dbExtStr.substring(0, dbExtStr.length() - 1);
        }
        // The knowledge base is found through the parent item, and its code selects both the model
        // and the store, so the vector lands in that base's index.
        KnowledgeBaseEntity knowledgeBase = knowledgeBaseService.queryBaseDataByItemId(embeddingEntity.getItemId());
        String indexName = knowledgeBase.getCode();

        EmbeddingModel embeddingModel = ejcAiEmbeding.getEmbeddingModel(indexName);
        EmbeddingStore<TextSegment> embeddingStore = ejcAiEmbeding.getEmbeddingStore(indexName);

        JSONObject json = null;
        // A non-null, non-zero id means an existing point is being edited; anything else is
        // treated as a new point.
        if (entity.getId() != null && entity.getId() != 0) {
            // The old vector is dropped before re-embedding, and the same uuid is passed in so the
            // point keeps its store id.
            embeddingStore.remove(saveOrUpdateVO.getUuid());
            // An untouched imported point (type 1) becomes "imported, modified" (type 3); other
            // types keep their value.
            if (entity.getType() == 1) {
                entity.setType(3);
            }
            json = documentSplitUtil.documentStoreSingle(saveOrUpdateVO.getUuid(), saveOrUpdateVO.getContent(), dbExtStr, embeddingModel, embeddingStore);
        } else {
            // New points are given type 2, and their first content is kept as the initial content.
            entity.setType(2);
            entity.setInitContent(saveOrUpdateVO.getContent());
            Integer maxSequence = knowledgeEmbeddingPointsMapper.selectMaxSequence(saveOrUpdateVO.getEmbeddingId());
            // Appends after the highest sequence in this embedding record, e.g. a maximum of 4
            // gives sequence 5.
            entity.setSequence(maxSequence + 1);
            // No uuid is passed here, so the store id is taken from the returned JSON.
            json = documentSplitUtil.documentStoreSingle(saveOrUpdateVO.getContent(), dbExtStr, embeddingModel, embeddingStore);
        }
        Embedding embedding = (Embedding) json.get("embedding");
        String embeddingId = (String) json.get("embeddingId");
        entity.setUuid(embeddingId);
        entity.setContent(saveOrUpdateVO.getContent());
        // The vector is saved as text in Arrays.toString form, e.g. "[0.1, 0.2]".
        entity.setVector(Arrays.toString(embedding.vector()));
        saveOrUpdate(entity, false);

        // The count is taken after the save, so it already includes the new or edited point.
        KnowledgeItemEntity itemEntity = knowledgeItemService.selectById(embeddingEntity.getItemId());
        Integer embeddingCount = countEmbeddingByItemId(embeddingEntity.getItemId());
        itemEntity.setEmbeddingCount(embeddingCount);
        knowledgeItemService.saveOrUpdate(itemEntity, false);

        return BeanMapper.map(entity, KnowledgeEmbeddingPointsVO.class);
    }

    @Override
    public void delData(KnowledgeEmbeddingPointsVO vo) {
        // 删除向量存储
        if (StringUtils.isNotBlank(vo.getUuid())) {
            // The knowledge base is reached through the embedding record id here, not through the
            // item id as in saveData.
            KnowledgeBaseEntity knowledgeBase = knowledgeBaseService.queryBaseDataByEmbeddingId(vo.getEmbeddingId());
            String indexName = knowledgeBase.getCode();
            ejcAiEmbeding.getEmbeddingModel(indexName);
            EmbeddingStore<TextSegment> embeddingStore = ejcAiEmbeding.getEmbeddingStore(indexName);
            // Only a point with a non-blank uuid has a vector to remove; the row itself is removed
            // in either case.
            embeddingStore.remove(vo.getUuid());
        }
        // 删除知识点
        removeById(vo.getId());
        // 重新获取知识点总数
        KnowledgeEmbeddingEntity embeddingEntity = knowledgeEmbeddingService.selectById(vo.getEmbeddingId());
        // The recount runs after the row removal, so the deleted point is no longer counted.
        KnowledgeItemEntity itemEntity = knowledgeItemService.selectById(embeddingEntity.getItemId());
        Integer embeddingCount = countEmbeddingByItemId(embeddingEntity.getItemId());
        itemEntity.setEmbeddingCount(embeddingCount);
        knowledgeItemService.saveOrUpdate(itemEntity, false);
    }

    @Override
    public Integer countEmbeddingByItemId(Long itemId) {
        return knowledgeEmbeddingPointsMapper.countEmbeddingByItemId(itemId);
    }

    @Override
    public KnowledgeEmbeddingPointsVO restoreData(KnowledgeEmbeddingPointsVO data) {
        // Restoring puts the initial content back and resets the type to 1, marking the point as
        // unmodified again.
        KnowledgeEmbeddingPointsEntity entity = selectById(data.getId());
        // 还原切片
        entity.setContent(entity.getInitContent());
        entity.setType(1);
        KnowledgeBaseEntity knowledgeBase = knowledgeBaseService.queryBaseDataByEmbeddingId(data.getEmbeddingId());
        String indexName = knowledgeBase.getCode();
        EmbeddingModel embeddingModel = ejcAiEmbeding.getEmbeddingModel(indexName);
        // The current vector is removed under the old uuid before the restored text is embedded
        // again.
        EmbeddingStore<TextSegment> embeddingStore = ejcAiEmbeding.getEmbeddingStore(indexName);
        // 删除向量存储
        embeddingStore.remove(entity.getUuid());
        List<ExtDictRelationVO> extDictRelationVos = extDictRelationService.queryListByEmbeddingIds(Arrays.asList(data.getEmbeddingId()));
        String dbExtStr = "";
        if (extDictRelationVos != null && extDictRelationVos.size() > 0) {
            for (ExtDictRelationVO extDictRelationVO : extDictRelationVos) {
                dbExtStr += extDictRelationVO.getField() + ",";
            }
        }
        if (StringUtils.isNotBlank(dbExtStr)) {
            dbExtStr = dbExtStr.substring(0, dbExtStr.length() - 1);
        }
        // Stored without a uuid, so the restored point gets a new store id, which replaces the old
        // uuid below.
        JSONObject json = documentSplitUtil.documentStoreSingle(entity.getContent(), dbExtStr, embeddingModel, embeddingStore);

        Embedding embedding = (Embedding) json.get("embedding");
        String embeddingId = (String) json.get("embeddingId");
        entity.setUuid(embeddingId);
        entity.setVector(Arrays.toString(embedding.vector()));
        saveOrUpdate(entity, false);

        // The parent record is looked up from the stored row's embedding id, not from the
        // request's id, before the item count is refreshed.
        KnowledgeEmbeddingEntity embeddingEntity = knowledgeEmbeddingService.selectById(entity.getEmbeddingId());
        KnowledgeItemEntity itemEntity = knowledgeItemService.selectById(embeddingEntity.getItemId());
        Integer embeddingCount = countEmbeddingByItemId(embeddingEntity.getItemId());
        itemEntity.setEmbeddingCount(embeddingCount);
        knowledgeItemService.saveOrUpdate(itemEntity, false);
        return BeanMapper.map(entity, KnowledgeEmbeddingPointsVO.class);
    }

    /**
     * 取初始化导入的数据
     */
    @Override
    public KnowledgeEmbeddingPointsEntity getFirstInitData(Long embeddingId) {
        // Picks the earliest imported point of an embedding record, whether or not it was edited
        // later.
        QueryWrapper<KnowledgeEmbeddingPointsEntity> wrapper = new QueryWrapper<>();
        wrapper.eq("embedding_id", embeddingId);
        // 两种类型，1-初次导入（未受过修改）、3-初次导入（受过修改）
        wrapper.in("type", 1, 3);
        // 按创建时间、插入顺序正序排列，取第一条
        wrapper.orderByAsc("create_time");
        // Sequence breaks ties between points created at the same time, giving their insertion
        // order.
        wrapper.orderByAsc("sequence");
        List<KnowledgeEmbeddingPointsEntity> list = list(wrapper);
        if (list != null && list.size() > 0) {
            logger.info("获取到的数据：{}。------内容:{}", list.get(0).getId(), list.get(0).getContent());
            return list.get(0);
        } else {
            logger.info("未获取到的数据embeddingId：{}", embeddingId);
            // Returns null when the record has no type 1 or type 3 points, so callers must handle
            // a missing result.
            return null;
        }
    }


}
