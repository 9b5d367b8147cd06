package com.a.a;

/**
 * Stand-in for the obfuscated Facebook Android SDK's e: an error that a call or the sign-in
 * answered with, and its code.
 */
public class e extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int code;

	public e(String message, int code) {
		super(message);
		this.code = code;
	}

	// the error's code
	public int a() {
		return code;
	}
}
