// Stands in for im.delight.android.baselib.Strings, a library that no package registry serves.
// Written from this app's calls: ensureMaxLength, repeat and padLeft.
package im.delight.android.baselib;

public class Strings {

	/** Cuts the text to at most maxLength characters; null stays null. */
	public static String ensureMaxLength(String text, int maxLength) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, Math.max(0, maxLength));
	}

	/** Returns the text count times in a row (empty for a count below 1). */
	public static String repeat(String text, int count) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < count; i++) {
			out.append(text);
		}
		return out.toString();
	}

	/** Pads the text with spaces on the left up to the given width; longer text is kept whole. */
	public static String padLeft(String text, int width) {
		StringBuilder out = new StringBuilder();
		for (int i = text.length(); i < width; i++) {
			out.append(' ');
		}
		return out.append(text).toString();
	}

}
