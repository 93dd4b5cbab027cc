package com.lorvavo.mobile.gm.error;

/**
 * 应用运行时异常
 *
 * Unchecked, so it is thrown without a throws clause; the cause form keeps the original
 * exception (for example a JSONException).
 */
public class RouteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RouteException(String message) {
		super(message);
	}

	/**
	 * The message becomes the cause's toString(), so the cause's own text is shown.
	 */
	public RouteException(Throwable cause) {
		super(cause);
	}
}
