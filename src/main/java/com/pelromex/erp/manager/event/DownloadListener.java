package com.pelromex.erp.manager.event;

/**
 * 类：DownloadListener
 * 描述：下载监听器
 */
public interface DownloadListener {
	/** 执行Step接口的方法 */
	public void step(int index, long fileSize, long downSize, String msg);
}
