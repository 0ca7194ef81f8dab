/*
 * Passes the character limit unchanged to Android's InputFilter.LengthFilter, which drops any
 * input past it.
 */
package com.almero.app.aotnotepad;

import android.text.InputFilter;

/**
 * Caps the editor at a number of characters.
 */
class LengthInputFilter extends InputFilter.LengthFilter {
	LengthInputFilter(int max) {
		super(max);
	}
}
