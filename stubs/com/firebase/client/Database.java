// Stand-in for the Firebase client: the in-process database shared by all clients in this process
// (one per URL host), with its clients (sessions), user accounts and listener registrations.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

final class Database {
	private static final Map<String, Database> BY_HOST = new HashMap<>();
	private static final ThreadLocal<Client> LAST_USED = new ThreadLocal<>();
	private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
	private static long lastPushTime;
	private static long pushCounter;

	private Node root;
	private final List<Client> clients = new ArrayList<>();
	private final List<Registration> registrations = new ArrayList<>();
	private final Map<String, String[]> users = new HashMap<>(); // email -> {password, uid}

	/** One session: the root made by new Firebase(url) and every reference derived from it. */
	static final class Client {
		final Database db;
		boolean online = true;
		AuthData auth;
		final Map<List<String>, Node> onDisconnect = new LinkedHashMap<>(); // path -> value (null: remove)
		final List<Runnable> whileOffline = new ArrayList<>();

		Client(Database db) {
			this.db = db;
		}

		/** Remembers this client as the one this thread used last (see Firebase.goOffline). */
		Client use() {
			LAST_USED.set(this);
			return this;
		}
	}

	static final class Registration {
		final Client client;
		final List<String> path;
		final Double endAt;          // a Query's endAt(priority), or null
		final Object listener;       // ValueEventListener or ChildEventListener
		final boolean once;          // addListenerForSingleValueEvent
		volatile boolean active = true;
		boolean started;
		Node last;                   // what the listener has been told so far

		Registration(Client client, List<String> path, Double endAt, Object listener, boolean once) {
			this.client = client;
			this.path = path;
			this.endAt = endAt;
			this.listener = listener;
			this.once = once;
		}
	}

	static Client newClient(String url) {
		synchronized (BY_HOST) {
			final Database db = BY_HOST.computeIfAbsent(host(url), h -> new Database());
			synchronized (db) {
				final Client c = new Client(db);
				db.clients.add(c);
				return c.use();
			}
		}
	}

	private static String host(String url) {
		final String host = URI.create(url).getAuthority(); // getHost() is null for names with '_'
		if (host == null) throw new IllegalArgumentException("Not a database URL: " + url);
		return host.toLowerCase();
	}

	static List<String> pathOf(String url) {
		final String p = URI.create(url).getPath();
		return Node.split(p == null ? "" : p);
	}

	/** The single Firebase.goOffline()/goOnline() switch; see Firebase.goOffline for which clients it affects. */
	static void setOnline(boolean online, boolean onlyLastUsed) {
		final List<Client> targets = new ArrayList<>();
		synchronized (BY_HOST) {
			final Client last = LAST_USED.get();
			if (onlyLastUsed && last != null) {
				targets.add(last);
			} else {
				for (Database db : BY_HOST.values()) {
					synchronized (db) {
						targets.addAll(db.clients);
					}
				}
			}
		}
		for (Client c : targets) c.db.setOnline(c, online);
	}

	private synchronized void setOnline(Client c, boolean online) {
		if (c.online == online) return;
		c.online = online;
		if (online) {
			final List<Runnable> held = new ArrayList<>(c.whileOffline);
			c.whileOffline.clear();
			for (Runnable r : held) r.run();
		} else {
			// the server carries out the client's onDisconnect operations
			for (Map.Entry<List<String>, Node> e : c.onDisconnect.entrySet()) root = Node.put(root, e.getKey(), 0, e.getValue());
			c.onDisconnect.clear();
		}
		notifyListeners();
	}

	/** Runs op now if the client is online, else when it comes online again (writes wait like queued requests). */
	synchronized void whenOnline(Client c, Runnable op) {
		if (c.online) op.run(); else c.whileOffline.add(op);
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	static synchronized String pushKey() {
		lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
		return encode(lastPushTime, 8) + encode(++pushCounter, 12); // sorts by time, then by creation order
	}

	private static String encode(long value, int length) {
		final char[] out = new char[length];
		for (int i = length - 1; i >= 0; i--, value >>>= 6) out[i] = PUSH_CHARS.charAt((int) (value & 63));
		return new String(out);
	}

	// ---- data ----

	/** What the client sees at path; ".info" is the client's own connection state. */
	synchronized Node read(Client c, List<String> path) {
		if (!path.isEmpty() && path.get(0).equals(".info")) {
			final Map<String, Object> info = new HashMap<>();
			info.put("connected", c.online);
			info.put("serverTimeOffset", 0L);
			return Node.at(Node.from(info), path.subList(1, path.size()));
		}
		return Node.at(root, path);
	}

	void write(Client c, List<String> path, Node value, Runnable done) {
		whenOnline(c, () -> {
			root = Node.put(root, path, 0, value);
			notifyListeners();
			if (done != null) post(done);
		});
	}

	void transaction(Client c, List<String> path, Transaction.Handler handler) {
		post(() -> whenOnline(c, () -> {
			final MutableData data = new MutableData(new Node[] { Node.at(root, path) }, new ArrayList<>());
			Transaction.Result result;
			FirebaseError error = null;
			try {
				result = handler.doTransaction(data);
			} catch (RuntimeException e) {
				error = new FirebaseError(FirebaseError.TRANSACTION_THREW, "doTransaction threw " + e);
				result = Transaction.abort();
			}
			final boolean committed = result != null && result.data != null;
			if (committed) {
				root = Node.put(root, path, 0, result.data.root[0]);
				notifyListeners();
			}
			final FirebaseError err = error;
			final DataSnapshot now = new DataSnapshot(lastKey(path), Node.at(root, path));
			post(() -> handler.onComplete(err, committed, now));
		}));
	}

	static String lastKey(List<String> path) {
		return path.isEmpty() ? null : path.get(path.size() - 1);
	}

	// ---- accounts ----

	synchronized FirebaseError createUser(String email, String password) {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) return new FirebaseError(FirebaseError.INVALID_EMAIL, "Invalid email: " + email);
		if (users.containsKey(email)) return new FirebaseError(FirebaseError.EMAIL_TAKEN, "Email already in use: " + email);
		users.put(email, new String[] { password, UUID.randomUUID().toString() });
		return null;
	}

	synchronized FirebaseError logIn(Client c, String email, String password) {
		final String[] user = users.get(email);
		if (user == null) return new FirebaseError(FirebaseError.USER_DOES_NOT_EXIST, "No such user: " + email);
		if (!user[0].equals(password)) return new FirebaseError(FirebaseError.INVALID_PASSWORD, "Wrong password for " + email);
		c.auth = new AuthData(user[1]);
		return null;
	}

	// ---- listeners ----

	synchronized void listen(Registration r) {
		registrations.add(r);
		update(r);
	}

	synchronized void unlisten(Client c, List<String> path, Object listener) {
		for (Iterator<Registration> it = registrations.iterator(); it.hasNext();) {
			final Registration r = it.next();
			if (r.client == c && r.listener == listener && r.path.equals(path)) {
				r.active = false;
				it.remove();
			}
		}
	}

	private synchronized void drop(Registration r) {
		r.active = false;
		registrations.remove(r);
	}

	private void notifyListeners() {
		for (Registration r : new ArrayList<>(registrations)) update(r);
	}

	/** Posts the events that bring r from what it was told last to what it sees now. Offline clients see only ".info". */
	private void update(Registration r) {
		final boolean info = !r.path.isEmpty() && r.path.get(0).equals(".info");
		if (!r.active || (r.once && r.started) || (!r.client.online && !info)) return;
		Node now = read(r.client, r.path);
		if (r.endAt != null && now != null && now.kids != null) {
			// endAt(x) keeps the children ordered at or before priority x: those without one and numbers <= x
			final Map<String, Object> kept = new HashMap<>();
			for (Map.Entry<String, Node> e : now.kids.entrySet()) {
				final Object p = e.getValue().priority;
				if (p == null || (p instanceof Number && Node.comparePriority(p, r.endAt) <= 0)) kept.put(e.getKey(), e.getValue());
			}
			final Node filtered = Node.from(kept);
			now = filtered == null ? null : filtered.withPriority(now.priority);
		}
		final Node before = r.last;
		if (r.started && Objects.equals(before, now)) return; // unchanged parts of the tree are the same objects
		r.started = true;
		r.last = now;
		if (r.listener instanceof ValueEventListener) {
			final DataSnapshot snap = new DataSnapshot(lastKey(r.path), now);
			post(() -> {
				if (!r.active) return;
				if (r.once) drop(r);
				((ValueEventListener) r.listener).onDataChange(snap);
			});
			return;
		}
		final ChildEventListener l = (ChildEventListener) r.listener;
		final Map<String, Node> old = (before == null || before.kids == null) ? new HashMap<>() : before.kids;
		final Map<String, Node> cur = (now == null || now.kids == null) ? new HashMap<>() : now.kids;
		for (Map.Entry<String, Node> e : old.entrySet()) {
			if (!cur.containsKey(e.getKey())) {
				final DataSnapshot snap = new DataSnapshot(e.getKey(), e.getValue());
				post(() -> { if (r.active) l.onChildRemoved(snap); });
			}
		}
		String previous = null;
		for (Map.Entry<String, Node> e : (now == null ? new ArrayList<Map.Entry<String, Node>>() : now.ordered())) {
			final Node was = old.get(e.getKey());
			final DataSnapshot snap = new DataSnapshot(e.getKey(), e.getValue());
			final String prev = previous;
			if (was == null) {
				post(() -> { if (r.active) l.onChildAdded(snap, prev); });
			} else {
				if (!e.getValue().equals(was)) post(() -> { if (r.active) l.onChildChanged(snap, prev); });
				if (!Objects.equals(e.getValue().priority, was.priority)) post(() -> { if (r.active) l.onChildMoved(snap, prev); });
			}
			previous = e.getKey();
		}
	}
}
