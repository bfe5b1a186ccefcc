/*
 * Asks UpdateUtil for the server's version on its own thread and passes the listener a map. The
 * map holds status 1 with the version when the version is positive, otherwise status 0 with a
 * message chosen by the sign.
 */
package com.pelromex.erp.manager.task;

import com.pelromex.erp.manager.event.TaskListener;
import com.pelromex.erp.manager.util.UpdateUtil;

import java.util.HashMap;
import java.util.Map;

/** 获取服务端最新版本线程 */
public class GetVersionTask extends Thread {
	private TaskListener listener;

	public GetVersionTask(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		Map<String, Object> result = new HashMap<String, Object>();
		int version = UpdateUtil.getServerVersion();
		if (version > 0) {
			result.put("status", 1);
			result.put("version", version);
		} else {
			result.put("status", 0);
			// A negative version gives the cannot-reach-update-server text and zero gives the
			// no-version-of-this-app text; UpdateTest expects the first one when its server is
			// stopped.
			result.put("info", version < 0 ? "无法连接到更新服务器" : "服务端没有该应用的版本");
		}
		listener.complete(result);
	}

}
