/*
 * Stops the embedded Tomcat on its own thread, printing any failure, then calls the listener's
 * complete with null whatever the outcome.
 */
package com.pelromex.erp.manager.task;

import com.pelromex.erp.manager.EmbedTomcat;
import com.pelromex.erp.manager.event.TaskListener;

public class ServerStopTask extends Thread {
	private EmbedTomcat tomcat;
	private TaskListener listener;

	public ServerStopTask(EmbedTomcat tomcat, TaskListener listener) {
		this.tomcat = tomcat;
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			tomcat.stop();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			listener.complete(null);
		}
	}

}
