package com.pelromex.erp.manager;

import static com.pelromex.erp.manager.Gui.*;

import org.junit.Test;

public class AutoRunTest {
	@Test
	public void serviceStartsAtLaunchWithAutoRun() throws Exception {
		workFolder("web_port=18081\nmanager_port=19092\nauto_run=1\n");
		Manager manager = start();
		waitFor(() -> manager.btnStop.isEnabled() && ManagerTest.page(18081, "erp").contains("hello 3"));
	}
}
