/*
 * Supplies the credits string resource as TextActivity's displayed text.
 */
package com.mellevan.doppelkopf;

import com.mellevan.doppelkopf.util.TextActivity;

public class Credits extends TextActivity {

	@Override
	public CharSequence getContentText() {
		return getText(R.string.credits_content);
	}

}
