/*
 * Serializable pair of one navigation page's title and intent.
 */
package com.lorrazo.xps.base;

import android.content.Intent;

import java.io.Serializable;

/**
 * One page of a NavPath: its intent and title.
 */
final class NavEntry implements Serializable {
	String title;
	Intent intent;

	/**
	 * Title and intent start null; the NavPath argument is not stored.
	 */
	NavEntry(NavPath path) {
	}
}
