package com.lorlalio.foundation.ai.service;

import com.lorlalio.foundation.ai.bean.ExtDictEntity;
import com.lorlalio.framework.skeleton.template.IBaseService;

public interface IExtDictService extends IBaseService<ExtDictEntity> {

    /**
     * Dictionary fields of the knowledge base found among words, joined by ",". words is a quoted,
     * comma separated list such as 'a','b'. Answers "" when nothing matches.
     */
    String queryDictNameStr(Long knowledgeBaseId, String words);

    /**
     * As queryDictNameStr, with the knowledge base given by its code.
     */
    String queryDictNameStrByCode(String knowledgeBaseCode, String words);
}
