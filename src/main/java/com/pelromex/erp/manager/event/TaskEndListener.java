/*
 * Callback with no arguments, fired when a task reports it finished.
 */
package com.pelromex.erp.manager.event;

/** 任务完成监听器 */
public interface TaskEndListener {
	public void complete();
}
