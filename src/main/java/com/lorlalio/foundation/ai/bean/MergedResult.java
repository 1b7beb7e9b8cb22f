package com.lorlalio.foundation.ai.bean;

/**
 * Where a cell sits in a merged region of a sheet. A cell outside any region has merged false and
 * all bounds 0; bounds are zero-based and inclusive.
 */
public class MergedResult {

	private final boolean merged;

	private final int startRow;

	private final int endRow;

	private final int startCol;

	private final int endCol;

	public MergedResult(boolean merged, int startRow, int endRow, int startCol, int endCol) {
		this.merged = merged;
		this.startRow = startRow;
		this.endRow = endRow;
		this.startCol = startCol;
		this.endCol = endCol;
	}

	public boolean isMerged() {
		return merged;
	}

	public int getStartRow() {
		return startRow;
	}

	public int getEndRow() {
		return endRow;
	}

	public int getStartCol() {
		return startCol;
	}

	public int getEndCol() {
		return endCol;
	}
}
