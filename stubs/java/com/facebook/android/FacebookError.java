package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's FacebookError: an error that a call or the sign-in
 * answered with, and its code.
 */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int code;

	/**
	 * There is no error type here, unlike the SDK's (message, type, code) constructor.
	 */
	public FacebookError(String message, int code) {
		super(message);
		this.code = code;
	}

	// the error's code
	public int getErrorCode() {
		return code;
	}
}
