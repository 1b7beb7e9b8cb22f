/*
 * Maps a row of ejc_ai_chatexcel_msg: a message with a parent_id, a chatexcel_id and a user_id, a
 * free-form data_type, and two separate text columns, content and data_content. Each field is
 * bound by TableField, and the accessors only copy values.
 */
package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

@TableName("ejc_ai_chatexcel_msg")
public class ChatExcelMsgEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @TableField("parent_id")
    private Long parentId;

    /**
     * The field name chatExcelId would map to chat_excel_id under MyBatis-Plus camel-case naming,
     * so this annotation is what binds it to chatexcel_id; without it the mapped column would
     * change.
     */
    @TableField("chatexcel_id")
    private Long chatExcelId;

    @TableField("user_id")
    private Long userId;

    /**
     * A String with no constrained set of values in this class.
     */
    @TableField("data_type")
    private String dataType;

    @TableField("content")
    private String content;

    @TableField("data_content")
    private String dataContent;

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public Long getChatExcelId() {
		return chatExcelId;
	}

	public void setChatExcelId(Long chatExcelId) {
		this.chatExcelId = chatExcelId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDataContent() {
		return dataContent;
	}

	public void setDataContent(String dataContent) {
		this.dataContent = dataContent;
	}


}
