package com.a.a;

/**
 * Stand-in for the obfuscated Facebook Android SDK's e (FacebookError): an error Facebook
 * answered with, and its error code.
 */
public class e extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int code;

	public e(String message, int code) {
		super(message);
		this.code = code;
	}

	// getErrorCode
	public int a() {
		return code;
	}
}
