/*
 * Maps one material row of a smart receiving bill onto a table column by column, with plain
 * accessors and no logic. Next to the catalogue material fields, a row keeps the name, spec and
 * unit read from the image, the matching agent's raw answer, and a flag for whether a match was
 * found.
 */
package com.lorlalio.foundation.ai.smart.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

import java.math.BigDecimal;

/**
 * Material row of a smart receiving bill, stored in ejc_ai_smart_bill_detail and tied to its bill
 * by pid.
 */
@TableName("ejc_ai_smart_bill_detail")
public class SmartReceiveDetailEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of the owning bill; every row of one bill carries the same value.
	 */
	@TableField("pid")
	private Long pid;

	/**
	 * Id of the catalogue material the row is tied to.
	 */
	@TableField("material_id")
	private Long materialId;

	@TableField("material_code")
	private String materialCode;

	@TableField("material_name")
	private String materialName;

	@TableField("material_type_id")
	private Long materialTypeId;

	@TableField("material_type_name")
	private String materialTypeName;

	@TableField("spec")
	private String spec;

	@TableField("unit")
	private String unit;

	@TableField("brand")
	private String brand;

	/**
	 * Quantities and amounts are BigDecimal, so decimal values keep their exact digits instead of
	 * being rounded as binary floating point.
	 */
	@TableField("num")
	private BigDecimal num;

	@TableField("price")
	private BigDecimal price;

	@TableField("money")
	private BigDecimal money;

	@TableField("memo")
	private String memo;

	/**
	 * Name, spec and unit as read from the image, kept apart from the matched material.
	 */
	@TableField("ocr_name")
	private String ocrName;

	/**
	 * Spec read from the image, kept apart from spec just as ocrName is kept apart from
	 * materialName.
	 */
	@TableField("ocr_spec")
	private String ocrSpec;

	/**
	 * Unit read from the image, the counterpart of unit.
	 */
	@TableField("ocr_unit")
	private String ocrUnit;

	/**
	 * The matching agent's JSON answer.
	 */
	@TableField("ocr_info")
	private String ocrInfo;

	@TableField("source_type")
	private String sourceType;

	/**
	 * 1 matched to a catalogue material, 0 not matched.
	 */
	@TableField("match_state")
	private Integer matchState;

	/**
	 * The getters and setters only move values; nothing is checked or derived, so a null pid or a
	 * negative num is kept as given.
	 */
	public Long getPid() {
		return pid;
	}

	public void setPid(Long pid) {
		this.pid = pid;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(Long materialId) {
		this.materialId = materialId;
	}

	public String getMaterialCode() {
		return materialCode;
	}

	public void setMaterialCode(String materialCode) {
		this.materialCode = materialCode;
	}

	public String getMaterialName() {
		return materialName;
	}

	public void setMaterialName(String materialName) {
		this.materialName = materialName;
	}

	public Long getMaterialTypeId() {
		return materialTypeId;
	}

	public void setMaterialTypeId(Long materialTypeId) {
		this.materialTypeId = materialTypeId;
	}

	public String getMaterialTypeName() {
		return materialTypeName;
	}

	public void setMaterialTypeName(String materialTypeName) {
		this.materialTypeName = materialTypeName;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public BigDecimal getNum() {
		return num;
	}

	public void setNum(BigDecimal num) {
		this.num = num;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public BigDecimal getMoney() {
		return money;
	}

	public void setMoney(BigDecimal money) {
		this.money = money;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getOcrName() {
		return ocrName;
	}

	public void setOcrName(String ocrName) {
		this.ocrName = ocrName;
	}

	public String getOcrSpec() {
		return ocrSpec;
	}

	public void setOcrSpec(String ocrSpec) {
		this.ocrSpec = ocrSpec;
	}

	public String getOcrUnit() {
		return ocrUnit;
	}

	public void setOcrUnit(String ocrUnit) {
		this.ocrUnit = ocrUnit;
	}

	public String getOcrInfo() {
		return ocrInfo;
	}

	public void setOcrInfo(String ocrInfo) {
		this.ocrInfo = ocrInfo;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public Integer getMatchState() {
		return matchState;
	}

	public void setMatchState(Integer matchState) {
		this.matchState = matchState;
	}
}
