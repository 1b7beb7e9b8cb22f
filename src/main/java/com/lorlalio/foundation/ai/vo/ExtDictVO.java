/*
 * Links a field name to an extended dictionary category and to a knowledge base. The knowledge
 * base is given both by id and by code. It has plain getters and setters only, and nothing keeps
 * the id and the code in agreement.
 */
package com.lorlalio.foundation.ai.vo;

import com.lorlalio.framework.skeleton.template.BaseVO;

public class ExtDictVO extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String field;
    private Long extDictCategoryId;
    /**
     * Set apart from knowledgeBaseCode; either one may be filled without the other.
     */
    private Long knowledgeBaseId;
    private String knowledgeBaseCode;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Long getExtDictCategoryId() {
        return extDictCategoryId;
    }

    public void setExtDictCategoryId(Long extDictCategoryId) {
        this.extDictCategoryId = extDictCategoryId;
    }

    public Long getKnowledgeBaseId() {
        return knowledgeBaseId;
    }

    public void setKnowledgeBaseId(Long knowledgeBaseId) {
        this.knowledgeBaseId = knowledgeBaseId;
    }

    public String getKnowledgeBaseCode() {
        return knowledgeBaseCode;
    }

    public void setKnowledgeBaseCode(String knowledgeBaseCode) {
        this.knowledgeBaseCode = knowledgeBaseCode;
    }
}
