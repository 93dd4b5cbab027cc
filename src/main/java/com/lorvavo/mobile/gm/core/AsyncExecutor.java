/*
 * Contract for a named task that is started, run with arguments, ended and asked for its state.
 */
package com.lorvavo.mobile.gm.core;

public interface AsyncExecutor {
	
	static int SIGNAL_RUN = 1;
	static int SIGNAL_END = 2;
	
	public void start();
	public void execute(Object ...objects);
	public void end();
	public String getName();
	public States getState();
}
