/*
 * Stores the dictionary field relations attached to knowledge slices through embedding_id.
 * saveList maps each VO to an entity and inserts it or upserts it inside one transaction.
 * queryListByEmbeddingIds reads the relations of several slices in id order and maps them back to
 * VOs. queryFieldStr uses that query for one slice to build the comma-joined field list.
 */
package com.lorlalio.foundation.ai.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lorlalio.foundation.ai.bean.ExtDictRelationEntity;
import com.lorlalio.foundation.ai.mapper.ExtDictRelationMapper;
import com.lorlalio.foundation.ai.service.IExtDictRelationService;
import com.lorlalio.foundation.ai.vo.ExtDictRelationVO;
import com.lorlalio.framework.core.kit.collection.ListUtil;
import com.lorlalio.framework.core.kit.mapper.BeanMapper;
import com.lorlalio.framework.skeleton.template.BaseServiceImpl;
import com.lorlalio.support.idworker.util.IdWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("extDictRelationService")
public class ExtDictRelationServiceImpl extends BaseServiceImpl<ExtDictRelationMapper, ExtDictRelationEntity> implements IExtDictRelationService {

    /**
     * A relation without id is inserted under a new one; one that has an id is inserted or updated
     * under it.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveList(List<ExtDictRelationVO> list) {
        // A null or empty list returns without touching the table.
        if (ListUtil.isEmpty(list)) {
            return;
        }
        for (ExtDictRelationVO vo : list) {
            if (vo == null) {
                continue;
            }
            ExtDictRelationEntity entity = BeanMapper.map(vo, ExtDictRelationEntity.class);
            // An id of 0 is treated like null and replaced by a fresh IdWorker id.
            if (entity.getId() == null || entity.getId() == 0) {
                entity.setId(IdWorker.getId());
                save(entity);
            } else {
                saveOrUpdate(entity);
            }
        }
    }

    @Override
    public List<ExtDictRelationVO> queryListByEmbeddingIds(List<Long> embeddingIds) {
        // Empty input returns at once, so no IN query is ever built from an empty list.
        if (ListUtil.isEmpty(embeddingIds)) {
            return new ArrayList<>();
        }
        QueryWrapper<ExtDictRelationEntity> wrapper = new QueryWrapper<>();
        wrapper.in("embedding_id", embeddingIds);
        // Ordering by id keeps the field string built by queryFieldStr the same from call to call.
        wrapper.orderByAsc("id");
        List<ExtDictRelationEntity> relations = list(wrapper);
        if (ListUtil.isEmpty(relations)) {
            return new ArrayList<>();
        }
        return BeanMapper.mapList(relations, ExtDictRelationVO.class);
    }

    @Override
    public void delete(List<Long> ids) {
        // A null or empty id list deletes nothing.
        if (ListUtil.isNotEmpty(ids)) {
            removeByIds(ids);
        }
    }

    @Override
    public String queryFieldStr(Long embeddingId) {
        // Fields are de-duplicated in first-seen order; for example, relations with fields a, b, a
        // give "a,b", and a slice with no relations gives "".
        return queryListByEmbeddingIds(Collections.singletonList(embeddingId)).stream()
                .map(ExtDictRelationVO::getField).distinct().collect(Collectors.joining(","));
    }
}
