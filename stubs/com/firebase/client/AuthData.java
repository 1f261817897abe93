// Stand-in for the Firebase client: a client's login to the in-process database shared by all
// clients in this process.
package com.firebase.client;

public class AuthData {
	private final String uid;

	AuthData(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}
}
