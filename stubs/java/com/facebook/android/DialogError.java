/*
 * Carries no message, error code or failing URL, unlike the SDK's DialogError.
 */
package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's DialogError: a sign-in dialog that failed to load. The
 * stand-in signs in without a dialog, so it never raises one.
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
