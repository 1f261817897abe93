/*
 * Runs the online lobby screen: it starts and binds the multiplayer service, logs in on a
 * background thread, and then mirrors the service's callbacks into in-memory lists of tables,
 * online users and friend IDs that a list adapter and dialogs display. Table clicks and the two
 * buttons call back into the service to join, leave or create tables and to change friendships,
 * and each callback updates the lists before posting view changes to the UI thread. When the
 * service reports a ready game, the activity records the start time and hands the room, seat and
 * seed to the game activity. That time lets onPause keep the service running through the switch,
 * while every other pause disconnects and stops it.
 */
package com.mellevan.doppelkopf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellevan.doppelkopf.util.MultiplayerCallback;
import com.mellevan.doppelkopf.util.MultiplayerUser;
import com.mellevan.doppelkopf.util.Room;

import im.delight.android.audio.MusicManager;
import im.delight.android.baselib.Screen;
import im.delight.android.baselib.UI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Lobby extends ListActivity implements MultiplayerCallback {
	
	/**
	 * Background thread that asks the service to create a table; it does nothing unless the
	 * service is bound and connected, and a failed call is shown as a toast through showToast,
	 * which posts to the UI thread.
	 */
	private class CreateTableThread extends Thread {
		
		private final String mCreatorName;
		private final int mVarianten;
		private final int mVisibility;
		
		/**
		 * Captures the creator name, variants bitmask and visibility level when the thread is
		 * built, so later changes to the activity's fields do not affect a pending request.
		 */
		public CreateTableThread(final String creatorName, final int varianten, final int visibility) {
			this.mCreatorName = creatorName;
			this.mVarianten = varianten;
			this.mVisibility = visibility;
		}
		
		@Override
		public void run() {
			if (mMultiplayerService != null && mMultiplayerService.isConnected()) {
				try {
					mMultiplayerService.createRoom(mCreatorName, mVarianten, mVisibility);
				}
				catch (Exception e) {
					showToast(getString(R.string.room_join_error));
				}
			}
		}
		
	}
	
	/**
	 * Logs into the bound service away from the UI thread; it is started from onServiceConnected,
	 * so the service field is normally set when it runs.
	 */
	private class LoginTask extends Thread {
		
		@Override
		public void run() {
			if (mMultiplayerService != null) {
				try {
					// Sends the account credentials, display name, installed version code and the
					// offline variants bitmask; any exception ends the lobby and returns to the
					// main screen with a connect-failure message.
					mMultiplayerService.connect(mApp.getAuthUsername(), mApp.getAuthPassword(), mApp.getUsername(), mAppVersion, mOfflineVariants);
				}
				catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							quitLobby(getString(R.string.online_connect_fail));
						}
					});
				}
			}
		}
		
	}
	
	/**
	 * Renders each table row from the shared mRooms list, so callers change that list first and
	 * then call notifyDataSetChanged on the UI thread.
	 */
	private class RoomAdapter extends ArrayAdapter<Room> {
		
		public RoomAdapter(Context context, int textViewResourceId, List<Room> objects) {
			super(context, textViewResourceId, objects);
		}
		
		/**
		 * Uses the row position as the ID because Room carries no numeric ID of its own here.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Reuses recycled row views through a ViewHolder stored in the view's tag, so the
		 * findViewById calls run only when a row is inflated for the first time.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final Room room = getItem(position);
			final ViewHolder holder;
			
			if (v == null) {
				v = View.inflate(Lobby.this, R.layout.room_row, null);
				
				holder = new ViewHolder();
				holder.name = (TextView) v.findViewById(R.id.name);
				holder.users = (TextView) v.findViewById(R.id.users);
				holder.rules_title = (TextView) v.findViewById(R.id.rules_title);
				holder.rules_description = (TextView) v.findViewById(R.id.rules_description);
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}
			
			if (room != null) {
				if (holder.name != null) {
					holder.name.setText(room.getName(true));
				}
				if (holder.users != null) {
					if (room.hasUsers()) {
						holder.users.setText(room.getUserList());
						holder.users.setVisibility(View.VISIBLE);
					}
					else {
						holder.users.setVisibility(View.GONE);
					}
				}
				if (holder.rules_title != null) {
					// Fills the rules title with the result of comparing the table's variants
					// against the player's online variants bitmask.
					holder.rules_title.setText(getString(R.string.table_rules_with_resemblance, room.getDifferenceInVariants(mOnlineVariants, true)));
				}
				if (holder.rules_description != null) {
					holder.rules_description.setText(room.getVariantsText(Lobby.this));
				}
				if (holder.icon != null) {
					// Dims the icon for tables the player is not seated at: alpha 255 is fully
					// opaque, 120 is roughly half transparent.
					holder.icon.setAlpha(room.isConnectedTo() ? 255 : 120);
				}
				
				// The joined table gets a red gradient and every other table a grey one, matching
				// the icon alpha above.
				if (room.isConnectedTo()) {
					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_dark_gradient));
				}
				else {
					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_dark_gradient));
				}
			}
			return v;
		}
		
	}
	
	/**
	 * Caches a row's child views; any of them may be null if the layout lacks that ID, which
	 * getView checks before use.
	 */
	public class ViewHolder {
		
		public TextView users;
		
		public ImageView icon;
		
		public TextView name;
		
		public TextView rules_title;
		
		public TextView rules_description;
		
	}
	
	/**
	 * Grace period in milliseconds after onGameReady during which onPause leaves the service
	 * connected for the game activity.
	 */
	private static final int ACTIVITY_TRANSITION_TIME = 3500;
	
	private MyApp mApp;
	
	/**
	 * Version code of the installed package, sent to the service at login.
	 */
	private int mAppVersion;
	
	private SharedPreferences mPrefs;
	
	/**
	 * Rule variants bitmask for online play, sent when creating a table and compared against each
	 * table's variants.
	 */
	private int mOnlineVariants;
	
	/**
	 * Rule variants bitmask for offline play, sent at login and used to build the comparator that
	 * orders the table list.
	 */
	private int mOfflineVariants;
	
	private RoomAdapter mAdapter;
	
	private View mWhoIsOnline;
	
	private View mCreateTable;
	
	private View mLoadingBefore;
	
	private View mLoadingContinuous;
	
	private TextView mLobbyStatus;
	
	/**
	 * Time of the last onGameReady in milliseconds; 0 (the initial value, and the value set by
	 * onBackPressed) makes onPause disconnect.
	 */
	private long mGameStartedAt;
	
	/**
	 * Backing list of the adapter; it is kept sorted by the comparator after every add or remove.
	 */
	private ArrayList<Room> mRooms;
	
	private ArrayList<MultiplayerUser> mOnlineUsers;
	
	/**
	 * IDs of users reported as friends, used to flag users as they join the lobby.
	 */
	private ArrayList<String> mFriendIds;
	
	/**
	 * UUID of the table the player has joined, or null when seated nowhere.
	 */
	private String mRoomUUID;
	
	/**
	 * Most recently shown dialog, closed in onDestroy.
	 */
	private AlertDialog mAlertDialog;
	
	/**
	 * Set in onServiceConnected and cleared on disconnect or pause, so most callers check it for
	 * null first.
	 */
	private MultiplayerService mMultiplayerService;
	
	/**
	 * A tap on the joined table leaves it; a tap on any other table joins it only if the player is
	 * not already at a table and the room reports itself valid.
	 */
	private AdapterView.OnItemClickListener mListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			final Room room = (Room) getListAdapter().getItem(position);
			
			if (room.isConnectedTo()) {
				// leave room
				if (mMultiplayerService != null && mMultiplayerService.isConnected()) {
					mMultiplayerService.leaveRoom();
				}
			}
			else {
				// join room
				if (mMultiplayerService != null && mMultiplayerService.isConnectedToChannel()) {
					showToast(getString(R.string.already_at_table));
				}
				else {
					// check if we may join this room
					if (room.isValid()) {
						if (mMultiplayerService != null && mMultiplayerService.isConnected()) {
							// join game
							try {
								// Passes the table's visibility and creator UUID along with its
								// UUID; join failures reported by the service arrive later through
								// onRoomJoinError.
								mMultiplayerService.openRoom(room.getUUID(), room.getVisibility(), room.getCreatorUUID());
							}
							catch (Exception e) {
								showToast(getString(R.string.room_join_error));
							}
						}
					}
				}
			}
		}
		
	};
	
	/**
	 * Lists the online users, sorted in place, in a dialog; choosing another user opens a second
	 * dialog with a single add-friend or remove-friend option, depending on the current friend
	 * flag.
	 */
	private View.OnClickListener mWhoIsOnlineClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mMultiplayerService != null && mMultiplayerService.isConnected()) {
				// Sorting mOnlineUsers itself means the array built next, and the label indices
				// the click handler receives, share the same order.
				Collections.sort(mOnlineUsers);
				
				final MultiplayerUser[] users = mOnlineUsers.toArray(new MultiplayerUser[mOnlineUsers.size()]);
				final CharSequence[] labels = new CharSequence[users.length];
				
				for (int i = 0; i < labels.length; ++i) {
					labels[i] = (users[i].getLabel(Lobby.this));
				}
				
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Lobby.this);
				dialogBuilder.setTitle(R.string.who_is_online);
				dialogBuilder.setItems(labels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// show options for selected user
						final MultiplayerUser selectedUser = users[which];
						// The player's own entry opens no options dialog.
						if (!selectedUser.isSelf()) {
							final CharSequence[] userOptions;
							if (selectedUser.isFriend()) {
								userOptions = new CharSequence[]{ getString(R.string.friends_user_remove) };
							}
							else {
								userOptions = new CharSequence[]{ getString(R.string.friends_user_add) };
							}
							
							final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Lobby.this);
							dialogBuilder.setTitle(selectedUser.getName());
							dialogBuilder.setItems(userOptions, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Index 0 is the only option; the local friend flag is updated
									// later by onFriendAdded or onFriendRemoved, not here.
									if (which == 0) {
										if (selectedUser.isFriend()) {
											mMultiplayerService.removeFriendship(selectedUser.getId(), selectedUser.getName());
										}
										else {
											mMultiplayerService.addFriendship(selectedUser.getId(), selectedUser.getName());
										}
									}
								}
							});
							dialogBuilder.setNeutralButton(R.string.cancel, null);
							mAlertDialog = dialogBuilder.show();
						}
					}
				});
				// The OK button only clears the dialog reference.
				dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAlertDialog = null;
					}
				});
				mAlertDialog = dialogBuilder.show();
			}
		}
	};
	
	/**
	 * Offers public or friends-only visibility for a new table; the request is refused with a
	 * toast if the player is already at a table.
	 */
	private View.OnClickListener mCreateTableClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mMultiplayerService != null && mMultiplayerService.isConnected()) {
				if (mMultiplayerService.isConnectedToChannel()) {
					showToast(getString(R.string.already_at_table));
				}
				else {
					final CharSequence[] visibilityLevels = new CharSequence[] {
						getString(R.string.visibility_public),
						getString(R.string.visibility_friends)
					};
					
					final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Lobby.this);
					dialogBuilder.setTitle(R.string.create_table);
					dialogBuilder.setItems(visibilityLevels, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// process selection
							int tableVisibility = 0;
							// Maps the picked index to a service visibility constant; an index
							// other than 0 or 1 returns without creating anything.
							switch (which) {
								case 0:
									// public table
									tableVisibility = MultiplayerService.VISIBILITY_PUBLIC;
									break;
								case 1:
									// just for friends
									tableVisibility = MultiplayerService.VISIBILITY_FRIENDS;
									break;
								default:
									return;
							}
							
							// create table
							try {
								// Sends the online variants bitmask, so the table's rules are the
								// player's online settings.
								new CreateTableThread(mApp.getUsername(), mOnlineVariants, tableVisibility).start();
							}
							catch (Exception e) {
								showToast(getString(R.string.could_not_create_table));
							}
						}
					});
					dialogBuilder.setNeutralButton(R.string.cancel, null);
					mAlertDialog = dialogBuilder.show();
				}
			}
		}
	};
	
	/**
	 * Once bound, the service is told to report to this activity, its channel action time is
	 * refreshed, and login starts on a separate thread.
	 */
	private ServiceConnection mMainServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// get service instance from binder
			mMultiplayerService = ((MultiplayerService.LocalBinder) service).getService();
			// set the callback for this activity
			mMultiplayerService.setCallback(Lobby.this);
			mMultiplayerService.setLastChannelAction();
			// asynchronously log into the service (NOT on the UI thread)
			new LoginTask().start();
		}

		// Clears the reference so later code sees the service as unavailable.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// disconnect the service from the activity
			mMultiplayerService = null;
		}
		
	};
	
	/**
	 * Builds the game intent from the room data and closes the lobby; the display flags are added
	 * to the server's variants bitmask from local preferences, both defaulting to on.
	 */
	private void startGame(String roomUUID, int localPositionID, int variantsBitmask, long prngSeed) {
		final Intent i = mApp.getGameIntent(true, this);
		
		// show round points
		if(mPrefs.getBoolean("show_roundpoints", true)) {
			// For example, with both preferences on, the bitmask ends up as variantsBitmask |
			// FLAG_SHOW_ROUNDPOINTS | FLAG_SHOW_ANIMATIONS.
			variantsBitmask |= GameState.FLAG_SHOW_ROUNDPOINTS;
		}
		// show animations
		if(mPrefs.getBoolean("show_animations", true)) {
			variantsBitmask |= GameState.FLAG_SHOW_ANIMATIONS;
		}
		
		// The extras are read by the game activity; localPositionID is the player's seat and
		// prngSeed the shared random seed.
		i.putExtra("varianten", variantsBitmask);
		
		i.putExtra("onlineChannel", roomUUID);
		i.putExtra("localPositionID", localPositionID);
		i.putExtra("prngSeed", prngSeed);
		
		// we won't have any names for online games
		i.putExtra("names", new String[]{
			getString(R.string.default_username),
			getString(R.string.default_username),
			getString(R.string.default_username),
			getString(R.string.default_username)
		});
		
		// finish() triggers onPause, which keeps the service alive because mGameStartedAt was set
		// just before this call.
		startActivity(i);
		finish();
	}

	/**
	 * Binding happens in every onResume and unbinding in every onPause, so the callback is set
	 * again after each return to the screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// bind the service to memory (does not have to be running)
		bindService(new Intent(this, MultiplayerService.class), mMainServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Sets up the window and restores the saved lists before building the adapter on them, then
	 * wires the buttons and starts the service so it outlives binding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Screen.lockOrientation(this);

		setContentView(R.layout.lobby);

		// Set before the saved Parcelable lists are read below.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Each list falls back to an empty one when there is no saved state or a key is missing.
		if (savedInstanceState != null) {
			mRooms = savedInstanceState.getParcelableArrayList("mRooms");
			mOnlineUsers = savedInstanceState.getParcelableArrayList("mOnlineUsers");
			mFriendIds = savedInstanceState.getStringArrayList("mFriendIds");
			mRoomUUID = savedInstanceState.getString("mRoomUUID");
		}
		if (mRooms == null) {
			mRooms = new ArrayList<Room>();
		}
		if (mOnlineUsers == null) {
			mOnlineUsers = new ArrayList<MultiplayerUser>();
		}
		if (mFriendIds == null) {
			mFriendIds = new ArrayList<String>();
		}
		// The adapter wraps mRooms itself, so later changes to that list show up after
		// notifyDataSetChanged.
		mAdapter = new RoomAdapter(this, R.layout.room_row, mRooms);
		setListAdapter(mAdapter);
		getListView().setClickable(false);
		getListView().setLongClickable(false);
		
		getListView().setOnItemClickListener(mListItemClick);
		
		mApp = (MyApp) getApplication();
		
		// A missing package info is treated as fatal, because login needs the version code.
		try {
			mAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// Both bitmasks are computed once here from the app's current settings.
		mOnlineVariants = mApp.variantenToBitmask(true);
		mOfflineVariants = mApp.variantenToBitmask(false);
		
		mWhoIsOnline = findViewById(R.id.who_is_online);
		mWhoIsOnline.setOnClickListener(mWhoIsOnlineClick);
		
		mCreateTable = findViewById(R.id.create_table);
		mCreateTable.setOnClickListener(mCreateTableClick);
		
		mLobbyStatus = (TextView) findViewById(R.id.lobby_status);

		mLoadingBefore = findViewById(R.id.loading_before);
		mLoadingContinuous = findViewById(R.id.loading_continuous);
		
		// Started as well as bound, so the service keeps running between onPause and the next
		// onResume.
		startService(new Intent(this, MultiplayerService.class));
	}
	
	/**
	 * Unbinds on every pause; the service is disconnected and stopped unless a game started within
	 * the grace period.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (mMainServiceConnection != null) {
			unbindService(mMainServiceConnection);
		}
		
		// unless we have just started a game, disconnect the service
		if (mGameStartedAt < (System.currentTimeMillis() - ACTIVITY_TRANSITION_TIME)) {
			// Example: with a game ready at T and the pause at T + 1000, T < T + 1000 - 3500 is
			// false, so the connection stays open; with mGameStartedAt at 0, the test is true for
			// any current clock.
			if (mMultiplayerService != null) {
				mMultiplayerService.disconnect();
				mMultiplayerService.setCallback(null);
				mMultiplayerService = null;
			}
			stopService(new Intent(this, MultiplayerService.class));
		}
	}
	
	/**
	 * Returns to the main activity with a message for it to display, and closes the lobby.
	 */
	private void quitLobby(String message) {
		final Intent i = new Intent(this, MainActivity.class);
		i.putExtra("message", message);
		startActivity(i);
		finish();
	}
	
	/**
	 * Saves the joined room UUID and the three lists so onCreate can restore them after
	 * recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mRoomUUID", mRoomUUID);
		if (mRooms != null) {
			outState.putParcelableArrayList("mRooms", mRooms);
		}
		if (mOnlineUsers != null) {
			outState.putParcelableArrayList("mOnlineUsers", mOnlineUsers);
		}
		if (mFriendIds != null) {
			outState.putStringArrayList("mFriendIds", mFriendIds);
		}
	}
	
	/**
	 * Leaving with the back key must always disconnect, even just after a game start.
	 */
	@Override
	public void onBackPressed() {
		// reset the tracked value to signalize that we are really closing the lobby
		// to allow the service to disconnect
		mGameStartedAt = 0;
		
		super.onBackPressed();
	}
	
	/**
	 * Dismisses any dialog still tracked, so none is left attached to the finished activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UI.closeDialog(mAlertDialog);
	}

	/**
	 * Swaps the initial loading indicator for the continuous one and reveals the table list.
	 */
	@Override
	public void onConnected() {
		// load lobby
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLoadingBefore.setVisibility(View.GONE);
				mLoadingContinuous.setVisibility(View.VISIBLE);
				
				getListView().setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * A lost connection always ends the lobby with a disconnected message.
	 */
	@Override
	public void onDisconnected() {
		// quit lobby
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				quitLobby(getString(R.string.disconnected));
			}
		});
	}
	
	@Override
	public void onDebug(String notice) {
	}
	
	@Override
	public void onNetworkStateChanged(boolean available) {
	}
	
	/**
	 * Adds the user to the online list, flagging it as a friend when its UUID is in mFriendIds and
	 * as self when the service says so; the count label is updated on the UI thread.
	 */
	@Override
	public void onUserJoined(String uuid, String name, boolean self) {
		// add a new user to the list of online users in the lobby
		MultiplayerUser user = new MultiplayerUser(uuid, name);
		// if the user is our friend, this will be displayed
		if (mFriendIds.contains(uuid)) {
			user.setFriend(true);
		}
		user.setSelf(self);
		// The duplicate check relies on MultiplayerUser equality, so a repeated join event does
		// not add the user twice.
		if (!mOnlineUsers.contains(user)) {
			mOnlineUsers.add(user);
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLobbyStatus.setText(getString(R.string.players_online_x, mOnlineUsers.size()));
			}
		});
	}
	
	/**
	 * Removes the user by UUID and refreshes the online count.
	 */
	@Override
	public void onUserLeft(String uuid) {
		// the user was already added on the list of online users,
		// removing this user is enough
		MultiplayerUser user = new MultiplayerUser(uuid, null);
		// The probe carries a null name, so removal depends on MultiplayerUser equality matching
		// by ID.
		mOnlineUsers.remove(user);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLobbyStatus.setText(getString(R.string.players_online_x, mOnlineUsers.size()));
			}
		});
	}
	
	/**
	 * Records the joined room, marks it in the list and shows how many players a game needs.
	 */
	@Override
	public void onJoinedRoom(String uuid) {
		// join successful
		mRoomUUID = uuid;
		
		// The room may not be listed yet; onRoomCreated then marks it as connected by comparing
		// its UUID with mRoomUUID.
		final Room room = getRoomByUUID(mRoomUUID);
		if (room != null) {
			room.setIsConnectedTo(true);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
					Toast.makeText(Lobby.this, getString(R.string.game_starts_when_players_x, MultiplayerService.USERS_PER_ROOM), Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		mMultiplayerService.setLastActivityInteraction();
		// Resets the stored latest app version to 0 after joining.
		setLatestAppVersion(0);
	}
	
	/**
	 * Clears the joined room and empties its user labels; mRoomUUID is cleared even if the room is
	 * no longer listed.
	 */
	@Override
	public void onLeftRoom(String uuid) {
		// left room
		Room room = getRoomByUUID(uuid);
		mRoomUUID = null;
		if (room != null) {
			room.setIsConnectedTo(false);
			room.removeUsers();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
		
		if (mMultiplayerService != null) {
			mMultiplayerService.setLastActivityInteraction();
		}
		setLatestAppVersion(0);
	}

	@Override
	public boolean onVorbehalt(String data) {
		
		return true;
	}

	@Override
	public void onAnsage(String data) {
		// ignore
	}

	@Override
	public boolean onMove(String data) {
		
		return true;
	}

	@Override
	public void onShout(String data) {
		// ignore
	}
	
	@Override
	public void onLeave(String data) {
		// ignore
	}
	
	@Override
	public void onLeft(String data) {
		// ignore
	}
	
	/**
	 * Names the table from the creator and its visibility, marks it as joined when its UUID
	 * matches mRoomUUID, and inserts it in sorted order unless an equal room is already listed.
	 */
	@Override
	public void onRoomCreated(String roomUUID, int roomVarianten, String creatorName, String creatorUUID, int roomVisibility) {
		// new table was created
		final String roomName;
		if (roomVisibility == MultiplayerService.VISIBILITY_FRIENDS) {
			roomName = getString(R.string.table_name_friends, creatorName);
		}
		else {
			roomName = getString(R.string.table_name_public, creatorName);
		}
		// display a new room in the list of rooms within the lobby
		Room room = new Room(roomUUID, roomName, roomVarianten, roomVisibility, creatorUUID);
		if (room != null && !mRooms.contains(room)) {
			if (roomUUID != null && roomUUID.equals(mRoomUUID)) {
				// if the user was already added to the room when calling this method
				// (before it is displayed in the lobby) the room is known to be connected
				room.setIsConnectedTo(true);
			}
			else {
				// user not connected yet
				room.setIsConnectedTo(false);
			}
			mRooms.add(room);
			// Re-sorting after each insert keeps the list in comparator order; the adapter is
			// refreshed on the UI thread.
			Collections.sort(mRooms, Room.getComparator(mOfflineVariants));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Removes the table with this UUID, if present, via an equality probe that holds only the
	 * UUID.
	 */
	@Override
	public void onRoomDeleted(String uuid) {
		Room room = new Room(uuid, null, 0, 0, null);
		if (room != null) {
			// remove the room from the list of rooms within the lobby
			mRooms.remove(room);
			Collections.sort(mRooms, Room.getComparator(mOfflineVariants));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Replaces the table's user labels with the current occupants; an occupant not in the online
	 * list is shown as unknown.
	 */
	@Override
	public void onRoomChanged(String uuid, List<String> userUUIDs) {
		Room room = getRoomByUUID(uuid);
		if (room != null) {
			room.removeUsers();
			// add current users to the room
			final int userCount = (userUUIDs == null) ? 0 : userUUIDs.size();
			if (userCount > 0) {
				for (int u = 0; u < userCount; ++u) {
					final MultiplayerUser user = getUserById(userUUIDs.get(u));
					room.addUser((user == null) ? getString(R.string.unknown) : user.getLabel(this));
				}
			}
			else {
				// An empty or null occupant list makes this client ask the service to delete the
				// table.
				mMultiplayerService.deleteRoom(uuid);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Builds a probe Room holding only the UUID and returns the listed instance equal to it, or
	 * null when none is.
	 */
	private Room getRoomByUUID(String uuid) {
		Room searchFor = new Room(uuid, null, 0, 0, null);
		int occurence = mRooms.indexOf(searchFor);
		return (occurence > -1) ? mRooms.get(occurence) : null;
	}
	
	/**
	 * Same probe lookup for online users; returns null when the ID is not in the list.
	 */
	private MultiplayerUser getUserById(String id) {
		MultiplayerUser searchFor = new MultiplayerUser(id, null);
		int occurence = mOnlineUsers.indexOf(searchFor);
		return (occurence > -1) ? mOnlineUsers.get(occurence) : null;
	}
	
	/**
	 * Maps the join error to a toast: full, private, or try again.
	 */
	@Override
	public void onRoomJoinError(int reasonID) {
		// cannot join room
		if (reasonID == MultiplayerService.ERROR_JOIN_ROOM_FULL) {
			showToast(getString(R.string.room_join_occupied));
		}
		else if (reasonID == MultiplayerService.ERROR_JOIN_ROOM_PRIVATE) {
			showToast(getString(R.string.room_join_private));
		}
		else if (reasonID == MultiplayerService.ERROR_JOIN_ROOM_TEMPORARY) {
			showToast(getString(R.string.try_again));
		}
		else {
			// Only the three ERROR_JOIN_ROOM_* reasons are handled. Any other value throws out of
			// this callback.
			throw new RuntimeException("Unknown reasonID " + reasonID);
		}
	}

	/**
	 * Plays the bell if sound is enabled, then records the start time and opens the game on the UI
	 * thread.
	 */
	@Override
	public void onGameReady(final String roomUUID, final int localPositionID, final int variantsBitmask, final long prngSeed) {
		// play sound (if enabled)
		if (isSoundOn()) {
			MusicManager.getInstance().play(this, R.raw.sound_fx_bell);
		}
		// mGameStartedAt must be set before startGame, because startGame finishes the activity and
		// onPause checks it.
		runOnUiThread(new Runnable() {
			public void run() {
				// track the time when the activity has been started to avoid closing the service's connection
				mGameStartedAt = System.currentTimeMillis();
				// switch to game activity
				startGame(roomUUID, localPositionID, variantsBitmask, prngSeed);
			}
		});
	}
	
	/**
	 * Returns whether the sound is switched on or off within the app's settings
	 * @return whether the sound is switched on or off
	 */
	private boolean isSoundOn() {
		// Sound defaults to on when the preference has never been set.
		return mPrefs.getBoolean("soundOnOff", true);
	}
	
	/**
	 * Sets the version ID of the latest app version available online
	 * @param latestAppVersion ID of the latest version available online
	 */
	private void setLatestAppVersion(final int latestAppVersion) {
		// commit writes synchronously, so the value is stored before this method returns.
		final SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(MyApp.PREFERENCE_LATEST_APP_VERSION, latestAppVersion);
		editor.commit();
	}
	
	/**
	 * Stores the version reported by the service and shows the update dialog.
	 */
	@Override
	public void onUpdateAvailable(final int latestAppVersion) {
		setLatestAppVersion(latestAppVersion);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAlertDialog = MyApp.showUpdateAvailable(Lobby.this);
			}
		});
	}

	/**
	 * Tells the player that the server is over capacity; confirming the dialog disconnects the
	 * service.
	 */
	@Override
	public void onMaxPlayerLimit() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder playerLimitReached = new AlertDialog.Builder(Lobby.this);
				playerLimitReached.setTitle(R.string.over_capacity_title);
				playerLimitReached.setMessage(R.string.over_capacity_description);
				playerLimitReached.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAlertDialog = null;
						if (mMultiplayerService != null) {
							mMultiplayerService.disconnect();
						}
					}
				});
				mAlertDialog = playerLimitReached.show();
			}
		});
	}
	
	/**
	 * Sets the friend flag on the online user with this UUID; users not currently online are
	 * skipped.
	 */
	private void setUserFriend(String userUUID, boolean isFriend) {
		MultiplayerUser searchFor = new MultiplayerUser(userUUID, null);
		int occurence = mOnlineUsers.indexOf(searchFor);
		if (occurence > -1) {
			mOnlineUsers.get(occurence).setFriend(isFriend);
		}
	}
	
	@Override
	public void onFriendAdded(String userUUID) {
		// A UUID already in the friend list is neither added again nor re-flagged.
		if (!mFriendIds.contains(userUUID)) {
			mFriendIds.add(userUUID);
			setUserFriend(userUUID, true);
		}
	}
	
	/**
	 * Removal is applied even when the UUID was not listed.
	 */
	@Override
	public void onFriendRemoved(String userUUID) {
		mFriendIds.remove(userUUID);
		setUserFriend(userUUID, false);
	}

	/**
	 * Shows a maintenance notice; confirming it disconnects the service.
	 */
	@Override
	public void onServiceInactive() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Lobby.this);
				dialogBuilder.setTitle(R.string.online_maintenance_title);
				dialogBuilder.setMessage(R.string.online_maintenance_description);
				dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAlertDialog = null;
						if (mMultiplayerService != null) {
							mMultiplayerService.disconnect();
						}
					}
				});
				mAlertDialog = dialogBuilder.show();
			}
		});
	}
	
	/**
	 * Confirms the friendship change to the player and refreshes the service's last interaction
	 * time.
	 */
	@Override
	public void onFriendshipAdded(String userName) {
		showToast(getString(R.string.friends_user_added, userName));
		mMultiplayerService.setLastActivityInteraction();
	}

	@Override
	public void onFriendshipRemoved(String userName) {
		showToast(getString(R.string.friends_user_removed, userName));
		mMultiplayerService.setLastActivityInteraction();
	}
	
	/**
	 * Posts the toast to the UI thread, so background threads and callbacks can call it directly.
	 */
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(Lobby.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
}
