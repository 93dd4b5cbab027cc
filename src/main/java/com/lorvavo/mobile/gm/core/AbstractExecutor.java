package com.lorvavo.mobile.gm.core;

/**
 * Keeps the lifecycle state that an executor reports through changeState, and names the
 * executor after its class. Subclasses supply start, end and execute.
 */
public abstract class AbstractExecutor implements AsyncExecutor {

	/**
	 * Written by the executor's own thread and read from others, hence volatile.
	 */
	private volatile States state = States.STATE_NEW;

	public AbstractExecutor() {
		super();
	}

	/**
	 * Only subclasses move the state, which starts at STATE_NEW.
	 */
	protected void changeState(States state) {
		this.state = state;
	}

	@Override
	public States getState() {
		return state;
	}

	/**
	 * The simple class name, e.g. "TimerUpdateUser".
	 */
	@Override
	public String getName() {
		// An anonymous subclass gets an empty name.
		return getClass().getSimpleName();
	}
}
