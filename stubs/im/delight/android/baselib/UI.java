// Stands in for im.delight.android.baselib.UI, a library that no package registry serves.
// Written from this app's calls: only closeDialog is used.
package im.delight.android.baselib;

import android.app.Dialog;

public class UI {

	/** Dismisses the dialog if it is showing; null is ignored. */
	public static void closeDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			}
			catch (IllegalArgumentException e) {
				// the window was already detached, e.g. while its activity went away
			}
		}
	}

}
