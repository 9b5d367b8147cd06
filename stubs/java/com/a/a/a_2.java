package com.a.a;

/**
 * Stand-in for the obfuscated Facebook Android SDK's a_2 (DialogError): a sign-in dialog that
 * failed to load. The stand-in signs in without a dialog, so it never raises one.
 */
public class a_2 extends Throwable {
	private static final long serialVersionUID = 1L;
}
