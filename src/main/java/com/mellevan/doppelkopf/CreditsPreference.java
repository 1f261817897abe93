/*
 * A dialog preference whose three constructors chain to the last one, which ignores defStyle and
 * clears the negative button text so that button is not shown.
 */
package com.mellevan.doppelkopf;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class CreditsPreference extends DialogPreference {

	public CreditsPreference(Context ctxt) {
		this(ctxt, null);
	}
	
	public CreditsPreference(Context ctxt, AttributeSet attrs) {
		this(ctxt, attrs, 0);
	}
	
	public CreditsPreference(Context ctxt, AttributeSet attrs, int defStyle) {
		super(ctxt, attrs);
		
		this.setNegativeButtonText(null);
	}

}
