package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

/**
 * One imported Excel sheet of ejc_ai_chatexcel. Its rows live in the table chatexcel_data_ + excelCode.
 */
@TableName("ejc_ai_chatexcel")
public class ChatExcelEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@TableField("excel_code")
	private String excelCode;

	@TableField("excel_name")
	private String excelName;

	/**
	 * Cells, merges and styles of the sheet as JSON, for the front end to draw.
	 */
	@TableField("content_json")
	private String contentJson;

	/**
	 * The CREATE TABLE statement of the data table, given to the model as context.
	 */
	@TableField("create_table_sql")
	private String createTableSql;

	@TableField("table_header_row_count")
	private Integer tableHeaderRowCount;

	public String getExcelCode() {
		return excelCode;
	}

	public void setExcelCode(String excelCode) {
		this.excelCode = excelCode;
	}

	public String getExcelName() {
		return excelName;
	}

	public void setExcelName(String excelName) {
		this.excelName = excelName;
	}

	public String getContentJson() {
		return contentJson;
	}

	public void setContentJson(String contentJson) {
		this.contentJson = contentJson;
	}

	public String getCreateTableSql() {
		return createTableSql;
	}

	public void setCreateTableSql(String createTableSql) {
		this.createTableSql = createTableSql;
	}

	public Integer getTableHeaderRowCount() {
		return tableHeaderRowCount;
	}

	public void setTableHeaderRowCount(Integer tableHeaderRowCount) {
		this.tableHeaderRowCount = tableHeaderRowCount;
	}
}
