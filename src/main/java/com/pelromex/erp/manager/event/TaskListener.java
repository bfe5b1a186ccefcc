/*
 * Callback taking a result map; the server tasks pass null.
 */
package com.pelromex.erp.manager.event;

import java.util.Map;

/**
 * 类：TaskListener 任务执行结果监听器
 */
public interface TaskListener {
	public void complete(Map<String, Object> result);
}
