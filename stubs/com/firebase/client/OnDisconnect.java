// Stand-in for the Firebase client: operations the in-process database (shared by all clients in
// this process) carries out when this client goes offline.
package com.firebase.client;

import java.util.List;

public class OnDisconnect {
	private final Database.Client client;
	private final List<String> path;

	OnDisconnect(Database.Client client, List<String> path) {
		this.client = client;
		this.path = path;
	}

	public void setValue(Object value) {
		put(Node.from(value));
	}

	public void removeValue() {
		put(null);
	}

	/** Forgets the operations set here and below this location. */
	public void cancel() {
		synchronized (client.db) {
			client.onDisconnect.keySet().removeIf(p -> p.size() >= path.size() && p.subList(0, path.size()).equals(path));
		}
	}

	private void put(Node value) {
		synchronized (client.db) {
			client.onDisconnect.remove(path); // a new operation here runs after the older ones
			client.onDisconnect.put(path, value);
		}
	}
}
