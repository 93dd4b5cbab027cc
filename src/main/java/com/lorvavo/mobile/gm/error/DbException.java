package com.lorvavo.mobile.gm.error;

/**
 * 数据库访问异常
 *
 * Wraps the SQLException of an ORMLite call so that service methods need no throws clause.
 */
public class DbException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message becomes cause.toString(), and getCause() returns the wrapped exception.
	 */
	public DbException(Throwable cause) {
		super(cause);
	}
}
