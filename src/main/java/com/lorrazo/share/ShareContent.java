/*
 * Holds the title, description and link that the share messages are built from.
 */
package com.lorrazo.share;

public final class ShareContent {
	
	public String title;
	public String description;
	public String link;
	
}
