// Stand-in for the Firebase client: a location (optionally limited by endAt) in the in-process
// database shared by all clients in this process, where listeners are added and removed.
package com.firebase.client;

import java.util.List;

public class Query {
	final Database.Client client;
	final List<String> path;
	private final Double endAt;

	Query(Database.Client client, List<String> path, Double endAt) {
		this.client = client;
		this.path = path;
		this.endAt = endAt;
	}

	/** Children ordered by priority up to and including the given one (and those without a priority). */
	public Query endAt(double priority) {
		return new Query(client.use(), path, priority);
	}

	public ValueEventListener addValueEventListener(ValueEventListener listener) {
		client.use().db.listen(new Database.Registration(client, path, endAt, listener, false));
		return listener;
	}

	public void addListenerForSingleValueEvent(ValueEventListener listener) {
		client.use().db.listen(new Database.Registration(client, path, endAt, listener, true));
	}

	public ChildEventListener addChildEventListener(ChildEventListener listener) {
		client.use().db.listen(new Database.Registration(client, path, endAt, listener, false));
		return listener;
	}

	public void removeEventListener(ValueEventListener listener) {
		client.use().db.unlisten(client, path, listener);
	}

	public void removeEventListener(ChildEventListener listener) {
		client.use().db.unlisten(client, path, listener);
	}
}
