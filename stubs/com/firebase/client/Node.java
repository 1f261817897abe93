// Stand-in for the Firebase client: an immutable node of the in-process database shared by all
// clients in this process, plus the conversion between Java values (beans, maps, numbers) and nodes.
package com.firebase.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** A value in the tree; never changed after creation, so snapshots can share it. A missing value is null. */
final class Node {
	final Object leaf;                  // Boolean, Long, Double or String; null for an inner node
	final TreeMap<String, Node> kids;   // children of an inner node (never empty); null for a leaf
	final Object priority;              // Long, Double, String or null

	private Node(Object leaf, TreeMap<String, Node> kids, Object priority) {
		this.leaf = leaf;
		this.kids = kids;
		this.priority = priority;
	}

	Node withPriority(Object p) {
		if (p != null && !(p instanceof Number) && !(p instanceof String)) {
			throw new IllegalArgumentException("Priority must be a number or a string: " + p);
		}
		return new Node(leaf, kids, p instanceof Number ? number((Number) p) : p);
	}

	static List<String> split(String path) {
		final List<String> out = new ArrayList<>();
		for (String s : path.split("/")) {
			if (!s.isEmpty()) out.add(s);
		}
		return out;
	}

	static List<String> concat(List<String> path, String relative) {
		final List<String> out = new ArrayList<>(path);
		out.addAll(split(relative));
		return out;
	}

	static Node at(Node root, List<String> path) {
		Node n = root;
		for (int i = 0; n != null && i < path.size(); i++) {
			n = n.kids == null ? null : n.kids.get(path.get(i));
		}
		return n;
	}

	/** A copy of root with value at path (null removes it). Ancestors keep their priority; emptied ones vanish. */
	static Node put(Node root, List<String> path, int i, Node value) {
		if (i == path.size()) return value;
		final String key = path.get(i);
		final TreeMap<String, Node> kids = (root == null || root.kids == null) ? new TreeMap<>() : new TreeMap<>(root.kids);
		final Node child = put(kids.get(key), path, i + 1, value);
		if (child == null) kids.remove(key); else kids.put(key, child);
		return kids.isEmpty() ? null : new Node(null, kids, root == null ? null : root.priority);
	}

	/** Children in the database's order: by priority (none, then numbers, then strings), then by key. */
	List<Map.Entry<String, Node>> ordered() {
		final List<Map.Entry<String, Node>> out = new ArrayList<>();
		if (kids != null) out.addAll(kids.entrySet());
		out.sort(Comparator.<Map.Entry<String, Node>>comparingInt(e -> rank(e.getValue().priority))
				.thenComparing((a, b) -> comparePriority(a.getValue().priority, b.getValue().priority))
				.thenComparing(Map.Entry::getKey));
		return out;
	}

	private static int rank(Object p) {
		return p == null ? 0 : (p instanceof Number ? 1 : 2);
	}

	/** Compares two priorities of the same rank; numbers exactly (a long near Long.MAX_VALUE is not rounded). */
	static int comparePriority(Object a, Object b) {
		if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
		if (a instanceof Number && b instanceof Number) return decimal((Number) a).compareTo(decimal((Number) b));
		if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
		return 0;
	}

	private static BigDecimal decimal(Number n) {
		return n instanceof Long ? BigDecimal.valueOf(n.longValue()) : new BigDecimal(n.doubleValue());
	}

	/** Integers are kept as Long, other numbers as Double (an integral double becomes a Long). */
	static Object number(Number n) {
		if (n instanceof Double || n instanceof Float) {
			final double d = n.doubleValue();
			final boolean integral = d == Math.rint(d) && Math.abs(d) < 9.0e18;
			return integral ? (Object) (long) d : (Object) d;
		}
		return n.longValue();
	}

	// ---- Java value -> node ----

	static Node from(Object v) {
		if (v == null) return null;
		if (v instanceof Node) return (Node) v;
		if (v instanceof Boolean || v instanceof String) return new Node(v, null, null);
		if (v instanceof Number) return new Node(number((Number) v), null, null);
		if (v instanceof Collection || v.getClass().isArray()) {
			throw new IllegalArgumentException("Lists are not supported by this stand-in: " + v);
		}
		final TreeMap<String, Node> kids = new TreeMap<>();
		try {
			if (v instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) putKid(kids, String.valueOf(e.getKey()), e.getValue());
			} else {
				// a bean: public fields, and public getters getX()/isX() as key "x"
				for (Field f : v.getClass().getFields()) {
					if (!Modifier.isStatic(f.getModifiers())) putKid(kids, f.getName(), f.get(v));
				}
				for (Method m : v.getClass().getMethods()) {
					final String key = propertyOf(m);
					if (key != null && !kids.containsKey(key)) putKid(kids, key, m.invoke(v));
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot store " + v.getClass().getName(), e);
		}
		return kids.isEmpty() ? null : new Node(null, kids, null);
	}

	private static void putKid(TreeMap<String, Node> kids, String key, Object value) {
		final Node n = from(value);
		if (n != null) kids.put(key, n);
	}

	private static String propertyOf(Method m) {
		if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) return null;
		final String name = m.getName();
		final int skip = name.startsWith("get") ? 3 : (name.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0);
		if (skip == 0 || name.length() == skip || m.getReturnType() == void.class) return null;
		return Character.toLowerCase(name.charAt(skip)) + name.substring(skip + 1);
	}

	// ---- node -> Java value ----

	/** A leaf's value, or a Map of the children's plain values. */
	Object plain() {
		if (kids == null) return leaf;
		final Map<String, Object> out = new HashMap<>();
		for (Map.Entry<String, Node> e : kids.entrySet()) out.put(e.getKey(), e.getValue().plain());
		return out;
	}

	@SuppressWarnings("unchecked")
	static <T> T as(Node n, Class<T> type) {
		return (T) convert(n, type);
	}

	private static Object convert(Node n, Class<?> c) {
		if (n == null) return null;
		if (c == Object.class || Map.class.isAssignableFrom(c)) return n.plain();
		if (n.kids == null) {
			final Object v = n.leaf;
			if ((c == String.class && v instanceof String) || ((c == Boolean.class || c == boolean.class) && v instanceof Boolean)) return v;
			if (v instanceof Number) {
				final Number x = (Number) v;
				if (c == Long.class || c == long.class) return x.longValue();
				if (c == Integer.class || c == int.class) return x.intValue();
				if (c == Double.class || c == double.class) return x.doubleValue();
				if (c == Float.class || c == float.class) return x.floatValue();
				if (c == Short.class || c == short.class) return x.shortValue();
				if (c == Byte.class || c == byte.class) return x.byteValue();
			}
			throw new IllegalStateException("Cannot convert " + v + " to " + c.getName());
		}
		if (c == String.class || c == Boolean.class || Number.class.isAssignableFrom(c) || c.isPrimitive()) {
			throw new IllegalStateException("Cannot convert " + n.plain() + " to " + c.getName());
		}
		try {
			// a bean: fill the public fields named like the keys; keys without a field are ignored
			final Object bean = c.getConstructor().newInstance();
			for (Map.Entry<String, Node> e : n.kids.entrySet()) {
				final Field f = Arrays.stream(c.getFields()).filter(x -> x.getName().equals(e.getKey())
						&& !Modifier.isStatic(x.getModifiers())).findFirst().orElse(null);
				if (f != null) f.set(bean, convert(e.getValue(), f.getType()));
			}
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot convert to " + c.getName(), e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Node)) return false;
		final Node n = (Node) o;
		return Objects.equals(leaf, n.leaf) && Objects.equals(kids, n.kids) && Objects.equals(priority, n.priority);
	}

	@Override
	public int hashCode() {
		return Objects.hash(leaf, kids, priority);
	}
}
