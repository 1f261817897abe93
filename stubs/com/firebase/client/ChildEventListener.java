// Stand-in for the Firebase client: told about the children at a location of the in-process
// database shared by all clients in this process (existing ones first, as added).
package com.firebase.client;

public interface ChildEventListener {
	void onChildAdded(DataSnapshot snapshot, String previousChildKey);

	void onChildChanged(DataSnapshot snapshot, String previousChildKey);

	void onChildRemoved(DataSnapshot snapshot);

	void onChildMoved(DataSnapshot snapshot, String previousChildKey);

	void onCancelled(FirebaseError error);
}
