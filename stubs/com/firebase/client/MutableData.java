// Stand-in for the Firebase client: the value a transaction works on, taken from the in-process
// database shared by all clients in this process and written back if the transaction succeeds.
package com.firebase.client;

import java.util.List;

public class MutableData {
	final Node[] root; // the transaction's whole value, shared by this and every child() of it
	private final List<String> path;

	MutableData(Node[] root, List<String> path) {
		this.root = root;
		this.path = path;
	}

	public MutableData child(String path) {
		return new MutableData(root, Node.concat(this.path, path));
	}

	public <T> T getValue(Class<T> type) {
		return Node.as(Node.at(root[0], path), type);
	}

	public void setValue(Object value) {
		root[0] = Node.put(root[0], path, 0, Node.from(value));
	}
}
