/*
 * Maps a row of ejc_ai_knowledge_item_table_index, tied to a knowledge item by item_id and holding
 * three String columns: indexs, tags and titles. The accessors only store and return them.
 */
package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

@TableName("ejc_ai_knowledge_item_table_index")
public class KnowledgeItemTableIndexEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @TableField("item_id")
    private Long itemId;

    /**
     * Indexs, tags and titles are each a single String column, so any list kept in them is encoded
     * and decoded outside this class.
     */
    @TableField("indexs")
    private String indexs;

    @TableField("tags")
    private String tags;

    @TableField("titles")
    private String titles;

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getIndexs() {
        return indexs;
    }

    public void setIndexs(String indexs) {
        this.indexs = indexs;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTitles() {
        return titles;
    }

    public void setTitles(String titles) {
        this.titles = titles;
    }
}
