/*
 * Unchecked exception that carries a numeric error code beside its message; callers branch on the
 * public Code field rather than on the exception's type.
 */
package com.lorrazo.xlib.util;

/**
 * Error carrier with a numeric code (0 ok, 65538 cancelled, 69632 http status, 73728 I/O, 77824
 * store, ...). Unchecked, so implementations may throw it without declaring it.
 */
public class XException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public int Code;

	public XException(int code, String message) {
		super(message);
		Code = code;
	}
}
