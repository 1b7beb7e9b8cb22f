package com.lorlalio.foundation.ai.vo.material;

/**
 * One item to recognize: its caller side id, name and description.
 */
public class AiMaterialParam {

	private String id;

	private String itemName;

	private String itemDesc;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemDesc() {
		return itemDesc;
	}

	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}
}
