/*
 * Base thread for cancellable tasks: subclasses poll stoped to stop early and call setFinished
 * when done, which notifies the TaskEndListener.
 */
package com.pelromex.erp.manager.task;

import com.pelromex.erp.manager.event.TaskEndListener;

/**
 * 类：Task 抽象任务线程类
 */
public abstract class Task extends Thread {
	// 强制下载终止标志
	protected boolean stoped = false;
	// 执行完成标志
	protected boolean finished = false;
	// 任务结束监听
	private TaskEndListener taskEndListener = null;

	/** 设置强制终止标志 */
	public void end() {
		this.stoped = true;
	}

	/** 设置任务结束监听 */
	public void setTaskEndListener(TaskEndListener listener) {
		taskEndListener = listener;
	}

	/** 设置强制终止标志 */
	public void end(TaskEndListener listener) {
		taskEndListener = listener;
		this.stoped = true;
		// If the task has already finished, the listener is notified here at once; otherwise the
		// task's own setFinished call will notify it.
		if (this.isFinished()) {
			this.setFinished();
		}
	}

	/** 设置执行完成标志 */
	public void setFinished() {
		finished = true;
		if (taskEndListener != null) {
			taskEndListener.complete();
		}
	}

	/** 是否执行完成标志 */
	public boolean isFinished() {
		return finished;
	}
}
