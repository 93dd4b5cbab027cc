/*
 * States that executors pass to changeState as they loop, wait, fail and stop.
 */
package com.lorvavo.mobile.gm.core;

public enum States {
	STATE_NEW,
	STATE_INIT,
	STATE_EXECUTE_BEFORE,
	STATE_EXECUTE_AFTER,
	STATE_WAITING,
	STATE_END,
	STATE_EXCEPTION,
	STATE_STOPPING,
	STATE_SUSPEND,
	STATE_IDLE
}
