// Stands in for im.delight.android.monkey.Monkey, a library that no package registry serves.
// The app only names this type for a field; it never makes one (monkey tests are switched off).
package im.delight.android.monkey;

public class Monkey {

	private Monkey() { }

}
