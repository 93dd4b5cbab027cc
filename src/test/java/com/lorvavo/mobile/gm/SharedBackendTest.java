package com.lorvavo.mobile.gm;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import backend.BackendServer;

/** Tests whose class shares one backend stand-in, started before its first test and stopped after its last. */
public abstract class SharedBackendTest extends AppTest {
	protected static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = startBackend();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}
}
