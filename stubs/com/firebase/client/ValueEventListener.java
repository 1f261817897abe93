// Stand-in for the Firebase client: told the whole value at a location of the in-process database
// shared by all clients in this process, first at once and then on every change.
package com.firebase.client;

public interface ValueEventListener {
	void onDataChange(DataSnapshot snapshot);

	void onCancelled(FirebaseError error);
}
