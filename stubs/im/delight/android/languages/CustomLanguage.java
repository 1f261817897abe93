// Stands in for im.delight.android.languages.CustomLanguage, a library that no package registry serves.
// Written from this app's calls: init(context, preference key, preferences).
package im.delight.android.languages;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class CustomLanguage {

	/**
	 * Applies the language stored under prefKey (e.g. "de" or "de_DE") to the app's resources.
	 * An empty or missing value keeps the system language.
	 */
	@SuppressWarnings("deprecation")
	public static void init(Context context, String prefKey, SharedPreferences prefs) {
		final String value = (prefs == null) ? null : prefs.getString(prefKey, "");
		if (value == null || value.trim().isEmpty()) {
			return;
		}
		final String[] parts = value.trim().split("[-_]");
		final Locale locale;
		if (parts.length > 1) {
			// a resource qualifier like "pt-rBR" writes the region with a leading "r"
			final String region = (parts[1].length() == 3 && parts[1].charAt(0) == 'r') ? parts[1].substring(1) : parts[1];
			locale = new Locale(parts[0], region);
		}
		else {
			locale = new Locale(parts[0]);
		}

		Locale.setDefault(locale);
		final Resources res = context.getResources();
		final Configuration conf = new Configuration(res.getConfiguration());
		if (Build.VERSION.SDK_INT >= 17) {
			conf.setLocale(locale);
		}
		else {
			conf.locale = locale;
		}
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

}
