package com.a.a;

import android.os.Bundle;

/**
 * Stand-in for the obfuscated Facebook Android SDK's d, which FacebookLoginListener implements: the outcome of
 * a sign-in.
 */
public interface d {
	// onComplete
	void a(Bundle values);

	// onFacebookError
	void a(e error);

	// onError
	void a(a_2 error);

	// onCancel
	void a();
}
