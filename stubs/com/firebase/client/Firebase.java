// Stand-in for the Firebase client: a reference into the in-process database shared by all
// clients in this process. Each new Firebase(url) is one client (session); child() and push()
// share it. Callbacks are posted to the main looper, never made from inside the call.
package com.firebase.client;

import android.content.Context;

import java.util.List;

public class Firebase extends Query {

	public interface CompletionListener {
		void onComplete(FirebaseError error, Firebase ref);
	}

	public interface AuthResultHandler {
		void onAuthenticated(AuthData authData);

		void onAuthenticationError(FirebaseError error);
	}

	public interface ResultHandler {
		void onSuccess();

		void onError(FirebaseError error);
	}

	/** A new client of the database named by the URL's host; the URL's path is this reference's location. */
	public Firebase(String url) {
		super(Database.newClient(url), Database.pathOf(url), null);
	}

	private Firebase(Database.Client client, List<String> path) {
		super(client, path, null);
	}

	/** Accepted and ignored: the in-process database needs no context. */
	public static void setAndroidContext(Context context) {
	}

	/**
	 * The caller calls this statically at the end of its disconnect(), just after removing its own
	 * listeners. With several clients (one per service) in one process, taking all of them offline
	 * would run every client's onDisconnect operations, so only the client this thread used last
	 * goes offline (if none was used yet, all go). It stops sending and receiving (its writes and
	 * transactions wait), ".info/connected" turns false and its onDisconnect operations are carried out.
	 */
	public static void goOffline() {
		Database.setOnline(false, true);
	}

	/**
	 * Called statically at the start of the caller's connect(), before that service's client is
	 * used, so it cannot be told apart: every client in the process comes online again.
	 */
	public static void goOnline() {
		Database.setOnline(true, false);
	}

	public Firebase child(String path) {
		return new Firebase(client.use(), Node.concat(this.path, path));
	}

	/** A child with a new unique key; keys of later pushes sort after earlier ones. */
	public Firebase push() {
		return child(Database.pushKey());
	}

	public String getKey() {
		return Database.lastKey(path);
	}

	public void setValue(Object value) {
		setValue(value, null, null);
	}

	public void setValue(Object value, CompletionListener listener) {
		setValue(value, null, listener);
	}

	public void setValue(Object value, Object priority, CompletionListener listener) {
		Node node = Node.from(value);
		if (node != null && priority != null) node = node.withPriority(priority);
		client.use().db.write(client, path, node, listener == null ? null : () -> listener.onComplete(null, this));
	}

	public void removeValue() {
		setValue(null, null, null);
	}

	public void removeValue(CompletionListener listener) {
		setValue(null, null, listener);
	}

	public OnDisconnect onDisconnect() {
		return new OnDisconnect(client.use(), path);
	}

	/** Runs handler atomically against the shared tree; fireLocalEvents is not needed here (events always fire). */
	public void runTransaction(Transaction.Handler handler, boolean fireLocalEvents) {
		client.use().db.transaction(client, path, handler);
	}

	/** This client's login, or null before authWithPassword succeeded. */
	public AuthData getAuth() {
		synchronized (client.use().db) {
			return client.auth;
		}
	}

	public void authWithPassword(String email, String password, AuthResultHandler handler) {
		final FirebaseError error = client.use().db.logIn(client, email, password);
		final AuthData auth = getAuth();
		Database.post(() -> {
			if (error == null) handler.onAuthenticated(auth); else handler.onAuthenticationError(error);
		});
	}

	public void createUser(String email, String password, ResultHandler handler) {
		final FirebaseError error = client.use().db.createUser(email, password);
		Database.post(() -> {
			if (error == null) handler.onSuccess(); else handler.onError(error);
		});
	}
}
