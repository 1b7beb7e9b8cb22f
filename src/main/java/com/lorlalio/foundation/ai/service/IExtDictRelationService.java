package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.ExtDictRelationEntity;
import com.lorlalio.foundation.ai.vo.ExtDictRelationVO;
import com.lorlalio.framework.skeleton.template.IBaseService;

import java.util.List;

public interface IExtDictRelationService extends IBaseService<ExtDictRelationEntity> {

    void saveList(List<ExtDictRelationVO> list);

    /**
     * Relations of the given slices; an empty list when there are none.
     */
    List<ExtDictRelationVO> queryListByEmbeddingIds(List<Long> embeddingIds);

    void delete(List<Long> ids);

    /**
     * The fields of a slice's relations joined by ",", as its points carry them in the vector
     * store; blank when it has none.
     */
    String queryFieldStr(Long embeddingId);
}
