/*
 * The contract the action button's click listener calls with the clicked button.
 */
package com.lorrazo.xps.bar;

/**
 * The page's action for the action button.
 */
public interface ButtonCallback {
	void onButtonClick(ActionButtonView view);
}
