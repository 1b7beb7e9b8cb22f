/*
 * Maps a row of ejc_ai_sync_lock that holds two Boolean flags, lock_state and run_state, with
 * plain accessors.
 */
package com.lorlalio.foundation.ai.bean;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lorlalio.framework.skeleton.template.BaseEntity;

@TableName("ejc_ai_sync_lock")
public class SyncLockStateEntity extends BaseEntity {

	/**
	 * A fixed, explicit serialVersionUID keeps serialized instances compatible when the class body
	 * changes.
	 */
	private static final long serialVersionUID = -3895561070208867982L;

	/**
	 * Boxed Booleans have three states (true, false and null when unset), and unboxing a null one
	 * throws NullPointerException.
	 */
	@TableField("lock_state")
	private Boolean lockState;

	@TableField("run_state")
	private Boolean runState;

	public Boolean getLockState() {
		return lockState;
	}

	public void setLockState(Boolean lockState) {
		this.lockState = lockState;
	}

	public Boolean getRunState() {
		return runState;
	}

	public void setRunState(Boolean runState) {
		this.runState = runState;
	}

}
