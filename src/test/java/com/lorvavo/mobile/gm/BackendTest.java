package com.lorvavo.mobile.gm;

import org.junit.After;
import org.junit.Before;

import backend.BackendServer;

/** Tests that each get a backend stand-in of their own, started before the test and stopped after it. */
public abstract class BackendTest extends AppTest {
	protected BackendServer server;

	@Before
	public void startServer() throws Exception {
		server = startBackend();
	}

	@After
	public void stopServer() {
		// Runs even when the test fails, so no server outlives its own test.
		server.stop();
	}
}
