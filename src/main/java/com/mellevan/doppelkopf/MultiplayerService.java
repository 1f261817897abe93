/*
 * Runs the online multiplayer session as a bound Android service on top of a Firebase realtime
 * database. connect() signs in, registering the account if the first password sign-in fails. It
 * then watches the connection flag, the server clock offset and the shared settings, and enters
 * the lobby once the offset is known. In the lobby, listeners report users, recent rooms and
 * friends through the single MultiplayerCallback set by setCallback. Creating or joining a room
 * claims one of four slots and subscribes to that room's event list, whose entries are passed to
 * the callback or queued until it accepts them. A periodic inactivity check leaves, disconnects
 * and stops the service.
 */
package com.mellevan.doppelkopf;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.MutableData;
import com.firebase.client.Query;
import com.firebase.client.Transaction;
import com.firebase.client.ValueEventListener;
import com.mellevan.doppelkopf.beans.FirebaseBean_Account;
import com.mellevan.doppelkopf.beans.FirebaseBean_Device;
import com.mellevan.doppelkopf.beans.FirebaseBean_Event;
import com.mellevan.doppelkopf.beans.FirebaseBean_Room;
import com.mellevan.doppelkopf.beans.FirebaseBean_Settings;
import com.mellevan.doppelkopf.util.MultiplayerCallback;

import im.delight.android.baselib.Cache;
import im.delight.android.baselib.Notifications;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MultiplayerService extends Service {
	
	/**
	 * Lowest SDK level accepted by isSupported(), which onCreate() checks before anything else.
	 */
	private static final int MIN_API_LEVEL = 9;
	
	/**
	 * Number of slots per room; slot names, the players-gone array and every slot loop depend on
	 * this value.
	 */
	public static final byte USERS_PER_ROOM = 4;
	
	/**
	 * Type codes written into and read from each event entry's type field; dispatchEvent()
	 * switches on them.
	 */
	public static final byte EVENT_VORBEHALT = 2;
	public static final byte EVENT_ANSAGE = 3;
	public static final byte EVENT_MOVE = 4;
	public static final byte EVENT_LEAVE = 5;
	public static final byte EVENT_SHOUT = 6;
	public static final byte EVENT_LEFT = 7;
	
	/** The room is currently full */
	public static final int ERROR_JOIN_ROOM_FULL = 1;
	/** The room is private and the user is not a friend of the creator */
	public static final int ERROR_JOIN_ROOM_PRIVATE = 2;
	/** The room could not be joined because the operation failed */
	public static final int ERROR_JOIN_ROOM_TEMPORARY = 3;
	
	/** Show this room to everyone */
	public static final int VISIBILITY_PUBLIC = 1;
	/** Show this room only to friends */
	public static final int VISIBILITY_FRIENDS = 2;
	
	/**
	 * 15 minutes in milliseconds; joinLobby() uses it so that only rooms created within this span
	 * reach the lobby listener.
	 */
	private static final long ROOM_TIME_LIMIT = 15 * 60000;
	
	/**
	 * Follows the connection flag for the whole session. Each reconnect rewrites the user's
	 * presence and account entry, which also registers a new removal-on-disconnect, and records
	 * the time for debug messages.
	 */
	private ValueEventListener mFirebaseConnectedListener = new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot snapshot) {
			final Boolean connected = snapshot.getValue(Boolean.class);
			if ((connected != null) && connected) {
				if (mCallback != null) {
					mCallback.onConnected();
					mCallback.onNetworkStateChanged(true);
				}
				
				mConnected = true;
				
				updateUserInformation(mUserUUID, mDisplayName);
				mTimeConnectedAt = System.currentTimeMillis();
			}
			else {
				if (mCallback != null) {
					mCallback.onNetworkStateChanged(false);
				}
				
				mConnected = false;
			}
		}
		@Override
		public void onCancelled(FirebaseError error) { }
	};
	/**
	 * Attached once per login. The lobby is joined only after the offset is stored, because the
	 * room query's cut-off is computed from the corrected server time.
	 */
	private ValueEventListener mFirebaseTimeOffsetListener = new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot snapshot) {
			final Double offset = snapshot.getValue(Double.class);
			if (offset != null) {
				mServerTimeOffset = offset.longValue();
				
				joinLobby();
			}
		}
		@Override
		public void onCancelled(FirebaseError error) { }
	};
	/**
	 * Lobby view of the rooms query. New rooms are announced only while not occupied. A change to
	 * this service's own room that marks it occupied starts the game.
	 */
	private ChildEventListener mFirebaseRoomsListener = new ChildEventListener() {
		@Override
		public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
			if (snapshot != null) {
				final FirebaseBean_Room room = snapshot.getValue(FirebaseBean_Room.class);
				final String roomUUID = snapshot.getKey();
				if ((room != null) && (roomUUID != null)) {
					if (room.getOccupied() == false) {
						if (mCallback != null) {
							mCallback.onRoomCreated(roomUUID, room.getVarianten(), room.getCreatorname(), room.getCreatoruuid(), room.getVisibility());
							mCallback.onRoomChanged(roomUUID, getRoomMembers(room));
						}
					}
				}
			}
		}
		@Override
		public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {
			if (snapshot != null) {
				final FirebaseBean_Room room = snapshot.getValue(FirebaseBean_Room.class);
				final String roomUUID = snapshot.getKey();
				if ((room != null) && (roomUUID != null)) {
					final boolean full = room.getOccupied();
					final boolean ourRoom = ((mFirebaseRoom != null) && roomUUID.equals(mFirebaseRoom.getKey()));
					// Rooms other than our own disappear from the lobby list as soon as they
					// become occupied; our own room keeps getting member updates.
					if (ourRoom || (full == false)) {
						if (mCallback != null) {
							mCallback.onRoomChanged(roomUUID, getRoomMembers(room));
						}
					}
					else {
						if (mCallback != null) {
							mCallback.onRoomDeleted(roomUUID);
						}
					}
					
					// Game start: the slot's clear-on-disconnect action is cancelled, so a dropped
					// connection no longer frees the seat in a running game. Lobby listeners are
					// also dropped, and the gone flags are reset before onGameReady receives our
					// slot number and the room's seed.
					if (ourRoom && full) {
						if ((mLocalID >= 0) && (mLocalID < USERS_PER_ROOM)) {
							mFirebaseRoom.child(slotFromLocalID(mLocalID)).onDisconnect().cancel();
							
							leaveLobby();
							
							resetPlayersGone();
							
							if (mCallback != null) {
								mCallback.onGameReady(roomUUID, mLocalID, room.getVarianten(), room.getSeed());
							}
						}
					}
				}
			}
		}
		@Override
		public void onChildRemoved(DataSnapshot snapshot) {
			final String roomUUID = snapshot.getKey();
			if (roomUUID != null) {
				if (mCallback != null) {
					mCallback.onRoomDeleted(roomUUID);
				}
			}
		}
		@Override
		public void onChildMoved(DataSnapshot snapshot, String previousChildKey) { }
		@Override
		public void onCancelled(FirebaseError error) { }
	};
	/**
	 * Keeps mUsersOnline in step with the children of the users node. The count rises and falls
	 * even for entries without a name, and isAllowedToPlay() compares it with the configured
	 * maximum.
	 */
	private ChildEventListener mFirebaseUsersListener = new ChildEventListener() {
		@Override
		public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
			final String userName = snapshot.getValue(String.class);
			final String userUUID = snapshot.getKey();
			if ((userName != null) && (userUUID != null)) {
				if (mCallback != null) {
					mCallback.onUserJoined(userUUID, userName, userUUID.equals(mUserUUID));
				}
			}
			
			++mUsersOnline;
		}
		@Override
		public void onChildChanged(DataSnapshot snapshot, String previousChildKey) { }
		@Override
		public void onChildRemoved(DataSnapshot snapshot) {
			final String userUUID = snapshot.getKey();
			if (userUUID != null) {
				if (mCallback != null) {
					mCallback.onUserLeft(userUUID);
				}
			}
			
			--mUsersOnline;
		}
		@Override
		public void onChildMoved(DataSnapshot snapshot, String previousChildKey) { }
		@Override
		public void onCancelled(FirebaseError error) { }
	};
	/**
	 * Receives every entry pushed to the current room's event list, including entries that already
	 * exist when the listener is attached. Each one is dispatched and then acknowledged under the
	 * logs node.
	 */
	private ChildEventListener mFirebaseEventListener = new ChildEventListener() {
		@Override
		public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
			final FirebaseBean_Event event = snapshot.getValue(FirebaseBean_Event.class);
			if (event != null) {
				if (mCallback != null) {
					mCallback.onDebug("IN " + event.getType() + " " + event.getMessage());
				}
				
				dispatchEvent(event);
				confirmReceipt(snapshot.getKey());
			}
		}
		@Override
		public void onChildChanged(DataSnapshot snapshot, String previousChildKey) { }
		@Override
		public void onChildRemoved(DataSnapshot snapshot) { }
		@Override
		public void onChildMoved(DataSnapshot snapshot, String previousChildKey) { }
		@Override
		public void onCancelled(FirebaseError error) { }
	};
	/**
	 * Mirrors this user's own friend list entries to the callback; only the keys (friend UUIDs)
	 * are read.
	 */
	private ChildEventListener mFirebaseFriendlistListener = new ChildEventListener() {
		@Override
		public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
			final String friendUUID = snapshot.getKey();
			if (friendUUID != null) {
				if (mCallback != null) {
					mCallback.onFriendAdded(friendUUID);
				}
			}
		}
		@Override
		public void onChildChanged(DataSnapshot snapshot, String previousChildKey) { }
		@Override
		public void onChildRemoved(DataSnapshot snapshot) {
			final String friendUUID = snapshot.getKey();
			if (friendUUID != null) {
				if (mCallback != null) {
					mCallback.onFriendRemoved(friendUUID);
				}
			}
		}
		@Override
		public void onChildMoved(DataSnapshot snapshot, String previousChildKey) { }
		@Override
		public void onCancelled(FirebaseError error) { }
	};
	/**
	 * Holds the latest shared settings; stays null until the first value arrives, and
	 * isAllowedToPlay() treats null as no restriction.
	 */
	private ValueEventListener mFirebaseSettingsListener = new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot snapshot) {
			mSettings = snapshot.getValue(FirebaseBean_Settings.class);
		}
		@Override
		public void onCancelled(FirebaseError error) { }
	};
	
	/**
	 * References into the database tree. The fixed ones are built in onCreate(), while the room,
	 * user, event and friend list references are set and cleared as the session moves between
	 * lobby and room.
	 */
	private Firebase mFirebase;
	private Firebase mFirebaseConnected;
	private Firebase mFirebaseTimeOffset;
	private Firebase mFirebaseRooms;
	private Firebase mFirebaseRoom;
	private Firebase mFirebaseUsers;
	private Firebase mFirebaseUser;
	private Firebase mFirebaseEvents;
	private Firebase mFirebaseEvent;
	private Firebase mFirebaseFriendlists;
	private Firebase mFirebaseFriendlist;
	private Firebase mFirebaseAccounts;
	private Firebase mFirebaseSettings;
	
	private Query mFirebaseRoomsQuery;
	
	private final IBinder mBinder = new LocalBinder();
	
	private volatile boolean mConnected;
	
	/**
	 * Moves or reservations the callback refused, kept in arrival order until a later one of these
	 * events is accepted; a concurrent queue is created in onCreate().
	 */
	private Queue<FirebaseBean_Event> mQueuedEvents;
	
	/**
	 * Difference between server and device clock in milliseconds, added to the local time by
	 * getCurrentTimestamp().
	 */
	private volatile long mServerTimeOffset;
	
	private MultiplayerCallback mCallback;
	private String mUserUUID;
	private String mDisplayName;
	private String mRoomUUID;
	private volatile int mLocalID = -1; // the local user's slot number in the current room
	
	private volatile int mAppVersion;
	private volatile int mOfflineVariants;
	
	private int mUsersOnline;
	
	/**
	 * Recent shout messages keyed by the hash of their text, so identical texts share one key.
	 */
	private final Cache<Integer, String> mChatLog = new Cache<>(15);
	
	private FirebaseBean_Settings mSettings;
	
	private long mTimeConnectedAt;
	private long mLastChannelAction;
	private long mLastActivityInteraction;
	/**
	 * 90 minutes in milliseconds: both the period of the inactivity check and the idle time that
	 * ends the session.
	 */
	private final static long STILL_ACTIVE_CHECK_INTERVAL = 90 * 60000;
	private Handler mStillActiveHandler;
	private StillActiveChecker mStillActiveChecker;
	
	/**
	 * Zero means no return notification is showing.
	 */
	private int mReturnNotificationId;
	
	public class LocalBinder extends Binder {
		public MultiplayerService getService() {
			return MultiplayerService.this;
		}
	}
	
	/**
	 * Whole seconds since the last confirmed connection, for debug output; for example 125400 ms
	 * gives "125s", and "0s" before any connection.
	 */
	private String getTimeSinceLastConnect() {
		return mTimeConnectedAt == 0 ? "0s" : ((System.currentTimeMillis() - mTimeConnectedAt) / 1000) + "s";
	}
	
	/**
	 * Feeds a locally built event through the same dispatch path as received ones, without writing
	 * it to the database or confirming receipt.
	 */
	public void simulateEvent(final int type, final String data) {
		final FirebaseBean_Event event = new FirebaseBean_Event(type, data, System.currentTimeMillis());
		
		if (mCallback != null) {
			mCallback.onDebug("IN " + event.getType() + " " + event.getMessage() + " (simulated)");
		}
		
		dispatchEvent(event);
	}
	
	/**
	 * Routes one event to the callback by type; unknown types are ignored. For moves and
	 * reservations a false return queues the event, while a true return replays the whole queue.
	 * For example, with A and B queued, an accepted C re-dispatches A and then B, and any that are
	 * refused again go back into the queue. The replay re-enters this method on the same thread,
	 * which the reentrant lock allows.
	 */
	private synchronized void dispatchEvent(final FirebaseBean_Event event) {
		switch (event.getType()) {
			case EVENT_MOVE:
				if (mCallback != null) {
					final String eventData = event.getMessage();
					if ( mCallback.onMove(eventData) == false ) {
						if (mCallback != null) {
							mCallback.onDebug(" = queue (" + mQueuedEvents.size() + ")");
						}
						
						mQueuedEvents.add(event);
					}
					else {
						if (mCallback != null) {
							mCallback.onDebug(" = unqueue (" + mQueuedEvents.size() + ")");
						}
						
						dispatchQueuedEvents();
					}
				}
				break;
			case EVENT_ANSAGE:
				if (mCallback != null) {
					final String eventData = event.getMessage();
					mCallback.onAnsage(eventData);
				}
				break;
			case EVENT_VORBEHALT:
				if (mCallback != null) {
					final String eventData = event.getMessage();
					if ( mCallback.onVorbehalt(eventData) == false ) {
						if (mCallback != null) {
							mCallback.onDebug(" = queue (" + mQueuedEvents.size() + ")");
						}
						
						mQueuedEvents.add(event);
					}
					else {
						if (mCallback != null) {
							mCallback.onDebug(" = unqueue (" + mQueuedEvents.size() + ")");
						}
						
						dispatchQueuedEvents();
					}
				}
				break;
			case EVENT_SHOUT:
				{
					final String message = event.getMessage();
					// Stored even when no callback is set, so getChatLog() can show shouts that
					// arrived while no screen was attached.
					mChatLog.put(message.hashCode(), message);
					if (mCallback != null) {
						mCallback.onShout(message);
					}
				}
				break;
			case EVENT_LEFT:
				if (mCallback != null) {
					final String message = event.getMessage();
					mCallback.onLeft(message);
				}
				break;
			case EVENT_LEAVE:
				if (mCallback != null) {
					final String message = event.getMessage();
					mCallback.onLeave(message);
				}
				break;
		}
	}
	
	/**
	 * Values of the shout cache, as kept under their hash keys.
	 */
	public Collection<String> getChatLog() {
		return mChatLog.values();
	}
	
	/**
	 * Empties the queue before re-dispatching, so events refused again during this pass are queued
	 * for the next pass instead of being looped over now.
	 */
	public void dispatchQueuedEvents() {
		// this is done this way to prevent concurrency problems
		// when a forward operation will re-add an event to the queue
		final FirebaseBean_Event[] events = mQueuedEvents.toArray(new FirebaseBean_Event[mQueuedEvents.size()]);
		
		mQueuedEvents.clear();
		
		for (final FirebaseBean_Event event : events) {
			dispatchEvent(event);
		}
	}
	
	/**
	 * Starts a session: both credentials are required, the display name, app version and offline
	 * variant flags are kept for the account entry, and both activity timestamps restart the
	 * inactivity clock. The user name is formatted into a login address and signed in with the
	 * first-attempt flag set.
	 */
	public synchronized void connect(final String authUsername, final String authPassword, final String displayName, final int appVersion, final int offlineVariants) throws Exception {
		if (authUsername == null) {
			throw new Exception("You must pass a valid authUsername to connect()");
		}
		if (authPassword == null) {
			throw new Exception("You must pass a valid authPassword to connect()");
		}
		
		mDisplayName = displayName;
		mAppVersion = appVersion;
		mOfflineVariants = offlineVariants;
		
		setLastChannelAction();
		setLastActivityInteraction();
		
		Firebase.goOnline();
		
		authLogin(String.format(FIREBASE_USERNAME_FORMAT, authUsername), authPassword, true);
	}
	
	/**
	 * Reuses an existing authentication if there is one. Otherwise it signs in by password; a
	 * failure on the first attempt switches to registration, and a failure on the retry after
	 * registration goes to handleAuthError().
	 */
	private synchronized void authLogin(final String username, final String password, final boolean isFirstAttempt) {
		try {
			final AuthData existingAuth = mFirebase.getAuth();
			if (existingAuth != null) {
				onLogin(existingAuth.getUid());
				return;
			}
		}
		catch (Exception e) {
			// fall back to password authentication below
		}
		
		mFirebase.authWithPassword(username, password, new Firebase.AuthResultHandler() {
			@Override
			public void onAuthenticationError(final FirebaseError error) {
				if (isFirstAttempt) {
					authRegister(username, password);
				}
				else {
					handleAuthError(error);
				}
			}
			@Override
			public void onAuthenticated(final AuthData authData) {
				if ((authData == null) || (authData.getUid() == null)) {
					handleAuthError(null);
				}
				else {
					onLogin(authData.getUid());
				}
			}
		});
	}
	
	/**
	 * Creates the account, then signs in again with the first-attempt flag cleared so that a
	 * second failure cannot loop back into registration.
	 */
	private synchronized void authRegister(final String username, final String password) {
		mFirebase.createUser(username, password, new Firebase.ResultHandler() {
			@Override
			public void onSuccess() {
				authLogin(username, password, false);
			}
			@Override
			public void onError(final FirebaseError error) {
				handleAuthError(error);
			}
		});
	}
	
	/**
	 * Stores the authenticated UID, clears any room left from an earlier session, then attaches
	 * the connection, clock offset and settings listeners; the lobby follows from the offset
	 * listener.
	 */
	private synchronized void onLogin(final String authUUID) {
		mUserUUID = authUUID;
		
		leaveRoom();
		
		mFirebaseConnected.addValueEventListener(mFirebaseConnectedListener);
		mFirebaseTimeOffset.addListenerForSingleValueEvent(mFirebaseTimeOffsetListener);
		mFirebaseSettings.addValueEventListener(mFirebaseSettingsListener);
	}
	
	/**
	 * A null error maps to -1 and takes the default branch, which disconnects. Some codes throw a
	 * RuntimeException on the calling thread instead of disconnecting.
	 */
	private void handleAuthError(final FirebaseError error) {
		final int code = error != null ? error.getCode() : -1;
		
		switch (code) {
			case -24:
				disconnect();
				break;
			case -22:
			case -7:
				throw new RuntimeException("Third-party error on part of the token provider");
			case FirebaseError.EMAIL_TAKEN:
				disconnect();
				break;
			case FirebaseError.USER_DOES_NOT_EXIST:
			case FirebaseError.INVALID_PASSWORD:
				disconnect();
				break;
			case FirebaseError.INVALID_EMAIL:
				throw new RuntimeException("You must start the auth process with a valid email address");
			case -14:
			case -12:
				throw new RuntimeException("You must enable the auth provider in your Firebase web interface");
			default: // other, more obscure errors
				disconnect();
				break;
		}
	}
	
	public String getUserUUID() {
		return mUserUUID;
	}
	
	/**
	 * Writes the presence entry under users and the account record under accounts for this UID.
	 * The presence entry's removal-on-disconnect is registered before the value is written, so a
	 * connection lost right after the write still clears it. The account record carries the
	 * server-corrected time, app version, device brand, model and SDK level, and the offline
	 * variant flags.
	 */
	private synchronized void updateUserInformation(final String userUUID, final String userName) {
		if (userUUID != null) {
			if (mFirebaseUsers != null) {
				mFirebaseUser = mFirebaseUsers.child(userUUID);
				mFirebaseUser.onDisconnect().removeValue();
				mFirebaseUser.setValue(userName);
			}
			if (mFirebaseAccounts != null) {
				mFirebaseAccounts.child(userUUID).setValue(new FirebaseBean_Account(userName, getCurrentTimestamp(), mAppVersion, new FirebaseBean_Device(Build.BRAND, Build.MODEL, "Android " + Build.VERSION.SDK_INT), mOfflineVariants));
			}
		}
	}
	
	/**
	 * Detaches the session listeners, removes the presence entry, leaves the lobby and takes the
	 * client offline. The room slot is not touched here, which is why onDestroy() and the
	 * inactivity check call leaveRoom() first. The channel action time is reset to 0.
	 */
	public synchronized void disconnect() {
		if (mCallback != null) {
			mCallback.onDebug("FORCED DISCONNECT (" + getTimeSinceLastConnect() + ")");
		}
		
		mFirebaseSettings.removeEventListener(mFirebaseSettingsListener);
		mFirebaseTimeOffset.removeEventListener(mFirebaseTimeOffsetListener);
		mFirebaseConnected.removeEventListener(mFirebaseConnectedListener);
		
		if (mFirebaseUser != null) {
			// clean up the user and cancel the removal on disconnect
			mFirebaseUser.removeValue();
			// The pending removal is cancelled after the explicit removal so no stale disconnect
			// action stays registered on the server.
			mFirebaseUser.onDisconnect().cancel();
			mFirebaseUser = null;
		}
		
		leaveLobby();
		
		Firebase.goOffline();
		
		mLastChannelAction = 0;
		
		if (mCallback != null) {
			mCallback.onDisconnected();
		}
		
		mConnected = false;
	}
	
	private static final String FIREBASE_USERNAME_FORMAT = "%s@cardgame.example";
	
	/**
	 * Maps a slot index to its child key, for example 2 to "slot2"; anything outside 0 to 3
	 * throws.
	 */
	private static String slotFromLocalID(final int localID) {
		if ((localID < 0) || (localID >= MultiplayerService.USERS_PER_ROOM)) {
			throw new RuntimeException("Unknown localID " + localID);
		}
		
		return "slot" + localID;
	}
	
	/**
	 * Needs mUserUUID and the server offset, which is why it is called from the offset listener.
	 * The user counter restarts at zero because attaching the users listener delivers every
	 * current entry again. Rooms are queried by priority up to the cut-off of ROOM_TIME_LIMIT.
	 */
	private synchronized void joinLobby() {
		mUsersOnline = 0;
		
		mFirebaseUsers.addChildEventListener(mFirebaseUsersListener);
		
		mFirebaseRoomsQuery = mFirebaseRooms.endAt(getPriorityFromTime(ROOM_TIME_LIMIT));
		mFirebaseRoomsQuery.addChildEventListener(mFirebaseRoomsListener);
		
		mFirebaseFriendlist = mFirebaseFriendlists.child(mUserUUID);
		mFirebaseFriendlist.addChildEventListener(mFirebaseFriendlistListener);
	}
	
	/**
	 * Each reference is checked for null, so this is harmless before joinLobby() or when called
	 * twice.
	 */
	private synchronized void leaveLobby() {
		if (mFirebaseFriendlist != null) {
			mFirebaseFriendlist.removeEventListener(mFirebaseFriendlistListener);
			mFirebaseFriendlist = null;
		}
		if (mFirebaseRoomsQuery != null) {
			mFirebaseRoomsQuery.removeEventListener(mFirebaseRoomsListener);
		}
		if (mFirebaseUsers != null) {
			mFirebaseUsers.removeEventListener(mFirebaseUsersListener);
		}
	}
	
	/**
	 * Detaches the room's event list, writes an empty string into our slot, and cancels that
	 * slot's clear-on-disconnect action. The room fields are then reset and the callback gets
	 * onLeftRoom, but only if a room UUID was set.
	 */
	public synchronized void leaveRoom() {
		setupRoomEvents(null);
		
		if (mFirebaseRoom != null) {
			if ((mLocalID >= 0) && (mLocalID < USERS_PER_ROOM)) {
				final Firebase firebaseSlot = mFirebaseRoom.child(slotFromLocalID(mLocalID));
				
				firebaseSlot.setValue("");
				firebaseSlot.onDisconnect().cancel();
			}
			
			mFirebaseRoom = null;
			mLocalID = -1;
		}
		
		if (mRoomUUID != null) {
			if (mCallback != null) {
				mCallback.onLeftRoom(mRoomUUID);
			}
			
			mRoomUUID = null;
		}
		
		setLastActivityInteraction();
	}
	
	/**
	 * Local clock corrected by the server offset; for example a local 1,000,000 with an offset of
	 * -200 gives 999,800.
	 */
	private synchronized long getCurrentTimestamp() {
		return System.currentTimeMillis() + mServerTimeOffset;
	}
	
	/**
	 * Worked example: a room written at server time T0 gets priority MAX - T0. At time T the query
	 * ends at MAX - T + 900000, so it holds rooms with T0 >= T - 900000, that is created in the
	 * last 15 minutes.
	 */
	private synchronized long getPriorityFromTime(final long milliSecondsTowardsPast) {
		// newer entries get lower priorities, so a query ending at this value
		// only includes entries from the given period towards the past
		return Long.MAX_VALUE - getCurrentTimestamp() + milliSecondsTowardsPast;
	}
	
	/**
	 * Replacing the callback also counts as user activity for the inactivity check.
	 */
	public synchronized void setCallback(final MultiplayerCallback callback) {
		mCallback = callback;
		
		setLastActivityInteraction();
	}
	
	public void setLastActivityInteraction() {
		mLastActivityInteraction = System.currentTimeMillis();
	}
	
	private long getLastActivityInteraction() {
		return mLastActivityInteraction;
	}
	
	public void setLastChannelAction() {
		mLastChannelAction = System.currentTimeMillis();
	}
	
	public long getLastChannelAction() {
		return mLastChannelAction;
	}
	
	/**
	 * Pushes a new event with the server-corrected time under the current room's event list;
	 * throws when no room is set. Leave, shout and left events do not update the channel action
	 * time, while every send updates the activity time.
	 */
	public void send(final byte eventType, final String eventData) {
		if (mFirebaseRoom == null) {
			throw new RuntimeException("Cannot send when not connected to a room");
		}
		
		if (mCallback != null) {
			mCallback.onDebug("send(...)");
			mCallback.onDebug(" = mFirebaseEvent == null = " + (mFirebaseEvent == null));
		}
		
		mFirebaseEvent.push().setValue(new FirebaseBean_Event(eventType, eventData, getCurrentTimestamp()));
		
		if ((eventType != EVENT_LEAVE) && (eventType != EVENT_SHOUT) && (eventType != EVENT_LEFT)) {
			setLastChannelAction();
		}
		setLastActivityInteraction();
	}
	
	/**
	 * Records this user's acknowledgement at logs/<room>/<event>/<user> with the server-corrected
	 * time; skipped when the room or user UUID is missing or empty.
	 */
	private void confirmReceipt(final String eventUUID) {
		if ((mRoomUUID != null) && (mRoomUUID.length() > 0) && (mUserUUID != null) && (mUserUUID.length() > 0)) {
			mFirebase.child("logs/" + mRoomUUID + "/" + eventUUID + "/" + mUserUUID).setValue(getCurrentTimestamp());
		}
	}
	
	public synchronized boolean isConnected() {
		return mConnected;
	}
	
	/**
	 * Checks the settings in a fixed order: service active, minimum app version, then online user
	 * limit. The first failing check notifies the callback and returns false. With a limit of 100,
	 * 100 online users pass and 101 are refused. Without settings every check passes.
	 */
	private boolean isAllowedToPlay() {
		if ((mSettings != null) && (mSettings.getIsactive() == false)) {
			if (mCallback != null) {
				mCallback.onServiceInactive();
			}
			
			return false;
		}
		else if ((mSettings != null) && (mAppVersion < mSettings.getMinapkversion())) {
			if (mCallback != null) {
				mCallback.onUpdateAvailable(mSettings.getMinapkversion());
			}
			
			return false;
		}
		else if ((mSettings != null) && (mUsersOnline > mSettings.getMaxconnections())) {
			if (mCallback != null) {
				mCallback.onMaxPlayerLimit();
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Lists the occupied slots in slot order, skipping null and empty ones. Positions therefore
	 * need not match slot numbers: slot0 "A", slot1 "", slot2 "C" gives ["A", "C"].
	 */
	private static List<String> getRoomMembers(final FirebaseBean_Room room) {
		final List<String> result = new LinkedList<String>();
		
		if ((room.getSlot0() != null) && (room.getSlot0().equals("") == false)) {
			result.add(room.getSlot0());
		}
		if ((room.getSlot1() != null) && (room.getSlot1().equals("") == false)) {
			result.add(room.getSlot1());
		}
		if ((room.getSlot2() != null) && (room.getSlot2().equals("") == false)) {
			result.add(room.getSlot2());
		}
		if ((room.getSlot3() != null) && (room.getSlot3().equals("") == false)) {
			result.add(room.getSlot3());
		}
		
		return result;
	}
	
	/**
	 * Makes this user the room's creator in slot 0 under a fresh random UUID, with a random seed
	 * stored in the room.
	 */
	public synchronized void createRoom(final String displayName, final int variantenFlagset, final int visibility) {
		if (isAllowedToPlay() == false) {
			return;
		}
		
		mRoomUUID = UUID.randomUUID().toString();
		mLocalID = 0;
		
		long seed = new SecureRandom().nextLong();
		// A seed of 0 or -1 is replaced with Long.MAX_VALUE, so the stored seed is never either of
		// those values.
		if ( (seed == 0) || (seed == -1) ) {
			seed = Long.MAX_VALUE;
		}
		
		mFirebaseRoom = mFirebaseRooms.child(mRoomUUID);
		// The priority of the current time lets the lobby query's time cut-off apply to this room.
		// The event list is subscribed to only after the server confirms the write.
		mFirebaseRoom.setValue(new FirebaseBean_Room(displayName, mUserUUID, variantenFlagset, visibility, seed, mUserUUID, "", "", "", getCurrentTimestamp(), false), getPriorityFromTime(0), new Firebase.CompletionListener() {
			@Override
			public void onComplete(FirebaseError error, Firebase firebase) {
				if (error == null) {
					setupRoomEvents(mRoomUUID);
					
					if (mCallback != null) {
						mCallback.onJoinedRoom(mRoomUUID);
					}
				}
				else {
					// the room was not written: the creator's slot 0 keeps no disconnect action
					firebase.child(slotFromLocalID(0)).onDisconnect().cancel();
					mRoomUUID = null;
					mLocalID = -1;
					onOpenRoomFailed(ERROR_JOIN_ROOM_TEMPORARY);
				}
			}
		});
		// Registered right after the write is issued and before its completion arrives; the error
		// branch above cancels it if the write fails.
		mFirebaseRoom.child(slotFromLocalID(mLocalID)).onDisconnect().setValue("");
		
		setLastActivityInteraction();
	}
	
	/**
	 * A non-null UUID subscribes to that room's event list and a null one unsubscribes. Calling it
	 * twice with a UUID without a null call between replaces the reference without detaching the
	 * first listener.
	 */
	private synchronized void setupRoomEvents(final String roomUUID) {
		if (roomUUID != null) {
			mFirebaseEvent = mFirebaseEvents.child(roomUUID);
			mFirebaseEvent.addChildEventListener(mFirebaseEventListener);
		}
		else {
			if (mFirebaseEvent != null) {
				mFirebaseEvent.removeEventListener(mFirebaseEventListener);
				mFirebaseEvent = null;
			}
		}
	}
	
	/**
	 * Deletes the room only if, in the server's current data, it is not occupied and all four
	 * slots are null or empty; otherwise the transaction aborts. The handler may run again with
	 * fresh data on conflict. Passing false keeps intermediate transaction states from reaching
	 * local listeners. The outcome is not reported.
	 */
	public synchronized void deleteRoom(final String roomUUID) {
		final Firebase firebaseRoom = mFirebaseRooms.child(roomUUID);
		
		firebaseRoom.runTransaction(new Transaction.Handler() {
			@Override
			public Transaction.Result doTransaction(final MutableData snapshotLive) {
				if (snapshotLive == null) {
					return Transaction.abort();
				}
				else {
					final MutableData mutableOccupied = snapshotLive.child("occupied");
					if ( (mutableOccupied != null) && Boolean.FALSE.equals(mutableOccupied.getValue(Boolean.class)) ) {
						String slotText;
						for (int i = 0; i < USERS_PER_ROOM; ++i) {
							slotText = snapshotLive.child(slotFromLocalID(i)).getValue(String.class);
							if ( (slotText != null) && !slotText.equals("") ) {
								// the room contains a user
								return Transaction.abort();
							}
						}
						
						// the room is empty (for the moment)
						snapshotLive.setValue(null);
						return Transaction.success(snapshotLive);
					}
					else {
						// someone managed to join the room for the moment
						return Transaction.abort();
					}
				}
			}
			@Override
			public void onComplete(FirebaseError error, boolean committed, DataSnapshot currentData) { }
		}, false);
	}
	
	/**
	 * One's own rooms and public rooms are joined directly. Friends-only rooms require an entry
	 * for this user in the creator's friend list, otherwise the callback gets
	 * ERROR_JOIN_ROOM_PRIVATE. Any other visibility value does nothing.
	 */
	public synchronized void openRoom(final String roomUUID, final int visibility, final String authorUUID) {
		if (isAllowedToPlay() == false) {
			return;
		}
		
		if ( mUserUUID.equals(authorUUID) || (visibility == VISIBILITY_PUBLIC) ) {
			openRoomInternal(roomUUID, mUserUUID);
		}
		else if (visibility == VISIBILITY_FRIENDS) {
			mFirebaseFriendlists.child(authorUUID).child(mUserUUID).addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot snapshot) {
					if ((snapshot != null) && (snapshot.getValue() != null)) {
						openRoomInternal(roomUUID, mUserUUID);
					}
					else {
						if (mCallback != null) {
							mCallback.onRoomJoinError(ERROR_JOIN_ROOM_PRIVATE);
						}
					}
				}
				@Override
				public void onCancelled(FirebaseError error) { }
			});
		}
	}
	
	/**
	 * Takes a seat atomically: the first slot that is null, empty or already holds this user is
	 * written, so rejoining gets the same seat back. Taking the last slot marks the room occupied;
	 * for example, with slots A, B, C and "" a joining user D lands in slot3, which sets occupied
	 * and leads to the game start in the rooms listener. A room whose occupied flag is missing or
	 * true aborts.
	 */
	private synchronized void openRoomInternal(final String roomUUID, final String userUUID) {
		final Firebase firebaseRoom = mFirebaseRooms.child(roomUUID);
		
		firebaseRoom.runTransaction(new Transaction.Handler() {
			@Override
			public Transaction.Result doTransaction(final MutableData snapshotLive) {
				final MutableData mutableOccupied = snapshotLive.child("occupied");
				if ( (mutableOccupied != null) && Boolean.FALSE.equals(mutableOccupied.getValue(Boolean.class)) ) {
					String slotText;
					for (int i = 0; i < USERS_PER_ROOM; ++i) {
						slotText = snapshotLive.child(slotFromLocalID(i)).getValue(String.class);
						if ( (slotText == null) || slotText.equals("") || slotText.equals(userUUID) ) {
							// the room exists and there was a free slot found in it
							snapshotLive.child(slotFromLocalID(i)).setValue(userUUID);
							if (i == (USERS_PER_ROOM - 1)) {
								// we just joined the last free slot
								mutableOccupied.setValue(true);
							}
							return Transaction.success(snapshotLive);
						}
					}
					
					// could not join the room because it is full
					return Transaction.abort();
				}
				else {
					// could not join the room because it is fully occupied
					return Transaction.abort();
				}
			}
			@Override
			public void onComplete(FirebaseError error, boolean committed, DataSnapshot currentData) {
				if (error == null) {
					if (committed) {
						// Reads our seat back from the committed data, since the transaction may
						// have picked a different slot after rerunning.
						String slotText;
						int slotNumber = -1;
						for (int i = 0; i < USERS_PER_ROOM; ++i) {
							slotText = currentData.child(slotFromLocalID(i)).getValue(String.class);
							if ( (slotText != null) && slotText.equals(userUUID) ) {
								slotNumber = i;
								break;
							}
						}
						
						if (slotNumber >= 0) {
							mLocalID = slotNumber;
						}
						else {
							throw new RuntimeException("Could not find slot in Transaction.Handler.onComplete(...)");
						}
						
						mFirebaseRoom = mFirebaseRooms.child(roomUUID);
						mRoomUUID = roomUUID;
						
						// when the user disconnects later on, always clean up their slot
						mFirebaseRoom.child(slotFromLocalID(mLocalID)).onDisconnect().setValue("");
						
						setupRoomEvents(roomUUID);
						
						setLastChannelAction();
						
						try {
							// Feeds one fresh read of the room into the rooms listener, so a join
							// that just filled the room also reaches the game start path and
							// members are reported.
							mFirebaseRoom.addListenerForSingleValueEvent(new ValueEventListener() {
								@Override
								public void onDataChange(DataSnapshot snapshot) {
									mFirebaseRoomsListener.onChildChanged(snapshot, null);
								}
								@Override
								public void onCancelled(FirebaseError error) { }
							});
							
							if (mCallback != null) {
								mCallback.onJoinedRoom(roomUUID);
							}
						}
						catch (final Exception e) {
							// a failed room change notification is ignored
						}
					}
					else {
						// Not committed without an error means the transaction aborted: no free
						// slot or the room was already occupied.
						onOpenRoomFailed(ERROR_JOIN_ROOM_FULL);
					}
				}
				else {
					onOpenRoomFailed(ERROR_JOIN_ROOM_TEMPORARY);
				}
			}
		}, false);
		
		setLastActivityInteraction();
	}
	
	/**
	 * Clears only the room reference; callers reset the UUID and slot number themselves where
	 * needed.
	 */
	private void onOpenRoomFailed(final int errorCode) {
		mFirebaseRoom = null;
		
		if (mCallback != null) {
			mCallback.onRoomJoinError(errorCode);
		}
	}
	
	/**
	 * Works only while in the lobby, when this user's friend list reference is set; otherwise
	 * nothing happens and no callback is made. The callback fires only on a successful write.
	 */
	public synchronized void addFriendship(final String friendUUID, final String friendName) {
		if (isAllowedToPlay() == false) {
			return;
		}
		
		if ( (mFirebaseFriendlist != null) ) {
			mFirebaseFriendlist.child(friendUUID).setValue(true, new Firebase.CompletionListener() {
				@Override
				public void onComplete(FirebaseError error, Firebase firebase) {
					if ( (error == null) && (mCallback != null) ) {
						mCallback.onFriendshipAdded(friendName);
					}
				}
			});
		}
	}
	
	/**
	 * Same conditions as addFriendship(); the callback fires only after a successful removal.
	 */
	public synchronized void removeFriendship(final String friendUUID, final String friendName) {
		if (isAllowedToPlay() == false) {
			return;
		}
		
		if ( (mFirebaseFriendlist != null) ) {
			mFirebaseFriendlist.child(friendUUID).removeValue(new Firebase.CompletionListener() {
				@Override
				public void onComplete(FirebaseError error, Firebase firebase) {
					if ( (error == null) && (mCallback != null) ) {
						mCallback.onFriendshipRemoved(friendName);
					}
				}
			});
		}
	}
	
	/**
	 * True only with a room, an event list subscription and a live connection all present.
	 */
	public synchronized boolean isConnectedToChannel() {
		return (mFirebaseRoom != null) && (mFirebaseEvent != null) && mConnected;
	}
	
	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}
	
	/**
	 * Creates the event queue, starts the inactivity check and builds the fixed database
	 * references, which connect() and the listeners rely on.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		if (!isSupported()) {
			throw new RuntimeException("Not supported on this platform");
		}
		
		setLastChannelAction();
		setLastActivityInteraction();
		
		mQueuedEvents = new ConcurrentLinkedQueue<>();
		
		mStillActiveHandler = new Handler();
		mStillActiveChecker = new StillActiveChecker();
		mStillActiveHandler.postDelayed(mStillActiveChecker, STILL_ACTIVE_CHECK_INTERVAL);
		
		Firebase.setAndroidContext(getApplicationContext());
		mFirebase = new Firebase(MyApp.MULTIPLAYER_FIREBASE_URL);
		mFirebaseConnected = mFirebase.child(".info/connected");
		mFirebaseTimeOffset = mFirebase.child(".info/serverTimeOffset");
		mFirebaseSettings = mFirebase.child("settings");
		mFirebaseAccounts = mFirebase.child("accounts");
		mFirebaseUsers = mFirebase.child("users");
		mFirebaseEvents = mFirebase.child("events");
		mFirebaseRooms = mFirebase.child("rooms");
		mFirebaseFriendlists = mFirebase.child("friendlists");
	}
	
	/**
	 * Leaves the room before disconnecting so the slot is cleared while the client is still
	 * online.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mStillActiveHandler.removeCallbacks(mStillActiveChecker);
		cancelReturnNotification();
		leaveRoom();
		disconnect();
	}
	
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= MIN_API_LEVEL;
	}
	
	/**
	 * Runs every 90 minutes. Recent activity reschedules it; for example, a check 90 minutes after
	 * posting that finds the last interaction 30 minutes ago reschedules. Otherwise the session
	 * ends and the service stops itself, which happens between 90 and 180 minutes after the last
	 * interaction.
	 */
	private class StillActiveChecker implements Runnable {
		@Override
		public void run() {
			final long timeSinceLastActive = System.currentTimeMillis() - getLastActivityInteraction();
			if (timeSinceLastActive < STILL_ACTIVE_CHECK_INTERVAL) {
				// the user is still somewhat active, keep listening to checks
				mStillActiveHandler.postDelayed(this, STILL_ACTIVE_CHECK_INTERVAL);
			}
			else {
				if (mCallback != null) {
					mCallback.onDebug("NO ACTIVITY (" + getTimeSinceLastConnect() + ")");
				}
				
				// the user has been inactive for a long time now
				leaveRoom();
				disconnect();
				
				stopSelf();
			}
		}
	}
	
	/**
	 * Per-slot flags for players who left the running game, cleared when a game starts; indexes
	 * outside 0 to 3 throw ArrayIndexOutOfBoundsException.
	 */
	private final boolean[] mPlayersGone = new boolean[USERS_PER_ROOM];
	
	private void resetPlayersGone() {
		for (int i = 0; i < mPlayersGone.length; ++i) {
			mPlayersGone[i] = false;
		}
	}
	
	public void setPlayerGone(final int indexOfPlayerGone) {
		mPlayersGone[indexOfPlayerGone] = true;
	}
	
	public boolean isPlayerGone(final int indexOfPlayer) {
		return mPlayersGone[indexOfPlayer];
	}
	
	/**
	 * Returns the array itself, so changes by the caller change the service's flags.
	 */
	public boolean[] getPlayersGone() {
		return mPlayersGone;
	}
	
	/**
	 * Stores the notification's ID so that cancelReturnNotification() can remove it later.
	 */
	public void showReturnNotification() {
		mReturnNotificationId = Notifications.getInstance(this).show(PlayComputer.class, getString(R.string.app_name), getString(R.string.tap_to_continue), R.drawable.ic_launcher);
	}
	
	public void cancelReturnNotification() {
		if (mReturnNotificationId != 0) {
			Notifications.getInstance(this).cancel(mReturnNotificationId);
			mReturnNotificationId = 0;
		}
	}
	
}
