/*
 * Runs execute() again and again on its own thread until told to stop. start() sets the shared
 * signal to SIGNAL_RUN and launches the thread. run() loops while that signal holds, recording a
 * state around each pass and sleeping loopInterval milliseconds (200 by default). end() switches
 * the signal and may interrupt the thread.
 */
package com.lorvavo.mobile.gm.core;

public abstract class DefaultExecutorImpl extends AbstractExecutor implements Runnable {
	
	private static final int DEFAULT_LOOP_INTERVAL = 200;
	private int loopInterval = DEFAULT_LOOP_INTERVAL;
	private Thread thread;
	private Integer signal;

	
	public DefaultExecutorImpl() {
		super();
		changeState(States.STATE_NEW);
	}
	
	protected void setLoopInterval(int interval) {
		this.loopInterval = interval;
	}
	
	@Override
	public void run() {
		while (signal == SIGNAL_RUN) {
			try {
				changeState(States.STATE_EXECUTE_BEFORE);
				execute();
				changeState(States.STATE_EXECUTE_AFTER);
			} catch (Exception e) {
				e.printStackTrace();
				changeState(States.STATE_EXCEPTION);
			} finally {
				try {
					changeState(States.STATE_WAITING);
					Thread.sleep(loopInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
					changeState(States.STATE_SUSPEND);
				}
			}
		}
	}

	@Override
	public void start() {
		signal = SIGNAL_RUN;
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void end() {
		signal = SIGNAL_END;
		changeState(States.STATE_STOPPING);
		// Interrupts only in the listed thread states; in any other state the thread stops at its
		// next signal check.
		if (thread != null && thread.getState() != null) {
			if (thread.getState() == Thread.State.RUNNABLE
					|| thread.getState() == Thread.State.BLOCKED
					|| thread.getState() == Thread.State.WAITING) {
				thread.interrupt();
			}
		}
		changeState(States.STATE_END);
	}

}
