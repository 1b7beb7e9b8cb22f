package com.lorlalio.foundation.ai.mapper;

import com.lorlalio.foundation.ai.bean.ExtDictEntity;
import com.lorlalio.framework.skeleton.template.BaseCrudMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Dictionary lookups take a non-empty word list; the caller checks it first.
 */
@Mapper
public interface ExtDictMapper extends BaseCrudMapper<ExtDictEntity> {

    /**
     * Distinct fields of the knowledge base that equal one of the words.
     */
    List<String> queryDictNames(@Param("knowledgeBaseId") Long knowledgeBaseId, @Param("words") List<String> words);

    /**
     * As queryDictNames, with the knowledge base given by its code.
     */
    List<String> queryDictNamesByCode(@Param("knowledgeBaseCode") String knowledgeBaseCode, @Param("words") List<String> words);
}
