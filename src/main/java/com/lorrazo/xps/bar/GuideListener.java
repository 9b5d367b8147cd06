/*
 * The contract between the guide pages and the code that shows them.
 */
package com.lorrazo.xps.bar;

/**
 * Told when the last guide page is tapped; it then closes the guide.
 */
public interface GuideListener {
	void onGuideFinished();
}
