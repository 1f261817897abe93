// Stand-in for the Firebase client: an unchanging copy of a value read from the in-process
// database shared by all clients in this process.
package com.firebase.client;

import java.util.List;

public class DataSnapshot {
	private final String key;
	private final Node node;

	DataSnapshot(String key, Node node) {
		this.key = key;
		this.node = node;
	}

	public String getKey() {
		return key;
	}

	/** Boolean, Long (integers), Double, String, a Map of these, or null when there is no value. */
	public Object getValue() {
		return node == null ? null : node.plain();
	}

	/** The value converted to type: a wrapper or String, or a bean whose public fields are filled by key. */
	public <T> T getValue(Class<T> type) {
		return Node.as(node, type);
	}

	public DataSnapshot child(String path) {
		final List<String> p = Node.split(path);
		return new DataSnapshot(p.isEmpty() ? key : p.get(p.size() - 1), Node.at(node, p));
	}
}
