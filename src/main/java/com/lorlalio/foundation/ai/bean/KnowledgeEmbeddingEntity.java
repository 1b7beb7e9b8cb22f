package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

/**
 * One slice of a knowledge document, stored in ejc_ai_knowledge_embedding. Its points hold the vectors.
 */
@TableName("ejc_ai_knowledge_embedding")
public class KnowledgeEmbeddingEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@TableField("item_id")
	private Long itemId;

	@TableField("content")
	private String content;

	/**
	 * Content as first imported; a table slice keeps its row JSON here.
	 */
	@TableField("init_content")
	private String initContent;

	@TableField("table_content")
	private String tableContent;

	/**
	 * 1 enabled, 0 disabled; a disabled slice accepts no point edits.
	 */
	@TableField("slice_state")
	private Integer sliceState;

	@TableField("type")
	private Integer type;

	@TableField("sequence")
	private Integer sequence;

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getInitContent() {
		return initContent;
	}

	public void setInitContent(String initContent) {
		this.initContent = initContent;
	}

	public String getTableContent() {
		return tableContent;
	}

	public void setTableContent(String tableContent) {
		this.tableContent = tableContent;
	}

	public Integer getSliceState() {
		return sliceState;
	}

	public void setSliceState(Integer sliceState) {
		this.sliceState = sliceState;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}
}
