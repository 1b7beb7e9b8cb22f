/*
 * Maps a row of ejc_ai_ext_dict_relation, which links an ext_dict_id to an embedding_id and
 * carries a field string and an integer type. Each field is bound by TableField, and the accessors
 * are plain.
 */
package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

@TableName("ejc_ai_ext_dict_relation")
public class ExtDictRelationEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Both link ids are boxed Longs and stay null until set.
     */
    @TableField("embedding_id")
    private Long embeddingId;

    @TableField("ext_dict_id")
    private Long extDictId;

    @TableField("field")
    private String field;
    /**
     * An integer code whose values are not defined in this class; null means it was never set.
     */
    @TableField("type")
    private Integer type;

    public Long getEmbeddingId() {
        return embeddingId;
    }

    public void setEmbeddingId(Long embeddingId) {
        this.embeddingId = embeddingId;
    }

    public Long getExtDictId() {
        return extDictId;
    }

    public void setExtDictId(Long extDictId) {
        this.extDictId = extDictId;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
