/*
 * Carries a bill's material row between the service and its callers. It has the same 19 fields as
 * SmartReceiveDetailEntity, with the same names and types but without column mapping, so a copy by
 * field name moves each one across. Renaming a field on only one side leaves it empty after
 * copying.
 */
package com.lorlalio.foundation.ai.smart.vo;

import com.lorlalio.framework.skeleton.template.BaseVO;

import java.math.BigDecimal;

/**
 * A material row of a smart receiving bill; mirrors SmartReceiveDetailEntity.
 */
public class SmartReceiveDetailVO extends BaseVO {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of the owning bill, as in the entity.
	 */
	private Long pid;

	private Long materialId;

	private String materialCode;

	private String materialName;

	private Long materialTypeId;

	private String materialTypeName;

	private String spec;

	private String unit;

	private String brand;

	/**
	 * BigDecimal, as in the entity, so amounts copy across without conversion.
	 */
	private BigDecimal num;

	private BigDecimal price;

	private BigDecimal money;

	private String memo;

	/**
	 * Text read from the image, separate from materialName; ocrSpec and ocrUnit below follow the
	 * same split.
	 */
	private String ocrName;

	private String ocrSpec;

	private String ocrUnit;

	/**
	 * The matching agent's JSON answer, kept as plain text.
	 */
	private String ocrInfo;

	private String sourceType;

	/**
	 * 1 when matched to a catalogue material, 0 when not, as in the entity.
	 */
	private Integer matchState;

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
