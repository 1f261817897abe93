/*
 * Start screen. Its buttons lead to a game against the computer, the online lobby, add-ons,
 * settings, and a sound toggle stored as a preference. Playing against the computer first asks
 * once about variant setup. When saved games exist, it then offers to start a new game, continue
 * one, or view highscores. onCreate shows either an update notice or an app-rating prompt. Launch
 * and new intents are scanned for a "message" extra, which is toasted, and for a data URI, which
 * GameSharer decodes into a shared game. The dialog shown most recently is kept so that onDestroy
 * can close it.
 */
package com.mellevan.doppelkopf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.mellevan.doppelkopf.settings.Main;

import im.delight.android.baselib.UI;
import im.delight.apprater.AppRater;

public class MainActivity extends Activity {
	private ImageView ivSoundOnOff;
	private MyApp mApp;
	private SharedPreferences mPrefs;
	/**
	 * Only the dialog shown most recently is kept; each new show replaces the reference.
	 */
	private AlertDialog mAlertDialog;

	private void setVariantsSetupCompleted() {
		final SharedPreferences.Editor editor = this.mPrefs.edit();
		editor.putBoolean("hasCompletedSetup", true);
		editor.commit();
	}

	private void startNewGame() {
		// Falls back to 3 when the preference is not numeric, e.g. "abc" makes parseInt throw and
		// the value stays 3.
		int savegameCount = 3;

		try {
			savegameCount = Integer.parseInt(this.mPrefs.getString("savegame_count", "3"));
		}
		catch (final Exception e) { }

		final CharSequence[] savedGameList = this.mApp.getSavedGameList(savegameCount);

		// When the list is null or empty there is nothing to continue, so a new game starts at
		// once.
		if ( (savedGameList != null) && (savedGameList.length > 0) ) {
			// When the settings-changed flag is set, a warning comes first. Its OK button clears
			// the flag with a blocking commit on a background thread and then shows the chooser
			// back on the UI thread.
			if (mPrefs.getBoolean(MyApp.PREFERENCE_SETTINGS_CHANGED, false)) {
				final AlertDialog.Builder settingsChangedWarning = new AlertDialog.Builder(this);
				settingsChangedWarning.setTitle(R.string.settings_changed);
				settingsChangedWarning.setMessage(R.string.settings_changed_warning);
				settingsChangedWarning.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						new Thread() {
							@Override
							public void run() {
								final SharedPreferences.Editor editor = mPrefs.edit();
								editor.putBoolean(MyApp.PREFERENCE_SETTINGS_CHANGED, false);
								editor.commit();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										chooseNewGameOrContinue(savedGameList);
									}
								});
							}
						}.start();
					}
				});
				mAlertDialog = settingsChangedWarning.show();
			}
			else {
				chooseNewGameOrContinue(savedGameList);
			}
		}
		else {
			startOfflineGame(null);
		}
	}

	private void chooseNewGameOrContinue(final CharSequence[] savedGameList) {
		// Positions 0, 1 and 2 in this array are the values of which tested in the listener below.
		final CharSequence[] savedGameOptions = { getString(R.string.new_game), getString(R.string.continue_game), getString(R.string.highscores) };

		final AlertDialog.Builder continueSavedGame = new AlertDialog.Builder(this);
		continueSavedGame.setTitle(R.string.playComputer);
		continueSavedGame.setItems(savedGameOptions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				if (which == 0) {
					startOfflineGame(null);
				}
				else if (which == 1) {
					final AlertDialog.Builder savedGamesChooser = new AlertDialog.Builder(MainActivity.this);
					savedGamesChooser.setTitle(R.string.continue_game);
					savedGamesChooser.setItems(savedGameList, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// The tapped position is passed to getSavedGame, and the result's data
							// is parsed before launch; a null result or unparsable data gives a
							// toast instead.
							final SavedGame chosenSavedGame = mApp.getSavedGame(which);

							if ( (chosenSavedGame != null) && isValidSavedGame(chosenSavedGame.getData()) ) {
								startOfflineGame(chosenSavedGame.getData(), chosenSavedGame.getID());
							}
							else {
								Toast.makeText(MainActivity.this, R.string.could_not_continue_game, Toast.LENGTH_SHORT).show();
							}
						}
					});
					savedGamesChooser.setNeutralButton(R.string.cancel, null);
					mAlertDialog = savedGamesChooser.show();
				}
				else if (which == 2) {
					startActivity(new Intent(MainActivity.this, Highscores.class));
				}
			}
		});
		continueSavedGame.setNeutralButton(R.string.cancel, null);
		// This can run from a runnable posted by a background thread, so the dialog is skipped
		// once the activity is finishing.
		if (!isFinishing()) {
			mAlertDialog = continueSavedGame.show();
		}
	}

	/**
	 * Valid exactly when the GameState constructor does not throw; the parsed object is discarded.
	 */
	private static boolean isValidSavedGame(final String data) {
		boolean valid = false;

		try {
			new GameState(data);
			valid = true;
		}
		catch (final Exception e) {
			valid = false;
		}

		return valid;
	}

	private void startOfflineGame(final String savedGameState) {
		// SAVEDGAME_ID_NONE never reaches the intent, because the ID is only added together with
		// non-null state.
		startOfflineGame(savedGameState, PlayComputer.SAVEDGAME_ID_NONE);
	}

	private void startOfflineGame(final String savedGameState, final int savedGameID) {
		final Intent intent = mApp.getGameIntent(false, this);

		// With null state the intent carries no saved-game extras, so a fresh game starts.
		if (savedGameState != null) {
			intent.putExtra(PlayComputer.EXTRA_SAVEDGAME_STATE, savedGameState);
			intent.putExtra(PlayComputer.EXTRA_SAVEDGAME_ID, savedGameID);
		}

		startActivity(intent);
	}

	private boolean soundIsOn() {
		// Sound counts as on until the preference has been written.
		return this.mPrefs.getBoolean("soundOnOff", true);
	}

	private void showSoundStatus() {
		if (soundIsOn()) {
			this.ivSoundOnOff.setImageResource(R.drawable.ic_sound_on);
		}
		else {
			this.ivSoundOnOff.setImageResource(R.drawable.ic_sound_off);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume so a sound setting changed while the activity was not in front
		// is shown.
		showSoundStatus();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Volume keys then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.main);

		this.mApp = (MyApp) getApplication();
		this.mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		final Button playComputer = (Button) findViewById(R.id.playComputer);
		playComputer.setOnClickListener(this.playComputerClick);

		final Button playOnline = (Button) findViewById(R.id.playOnline);
		playOnline.setEnabled(true);
		playOnline.setOnClickListener(this.playOnlineClick);

		final Button infoAndStats = (Button) findViewById(R.id.infosAndStats);
		infoAndStats.setOnClickListener(this.infoClick);

		final Button prefs = (Button) findViewById(R.id.preferences);
		prefs.setOnClickListener(this.prefsClick);

		this.ivSoundOnOff = (ImageView) findViewById(R.id.sound_onOff);
		this.ivSoundOnOff.setOnClickListener(this.soundOnOffClick);

		// Stored latest version 42 and installed 40 shows the update notice. If the installed
		// version cannot be read it stays Integer.MAX_VALUE, so the notice never shows and the
		// rater is used instead.
		final int latestAppVersionID = this.mPrefs.getInt(MyApp.PREFERENCE_LATEST_APP_VERSION, 0);
		int currentAppVersionID = Integer.MAX_VALUE;

		try {
			currentAppVersionID = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (final Exception e) { }

		if (latestAppVersionID > currentAppVersionID) {
			this.mAlertDialog = MyApp.showUpdateAvailable(this);
		}
		else {
			final AppRater appRater = new AppRater(this, MyApp.APP_PACKAGE);
			appRater.setPhrases(R.string.rate_app, R.string.please_rate, R.string.rate_now, R.string.remind_later, R.string.no_thanks);
			appRater.setPreferenceKeys("apprater", "dontshowagain", "launch_count", "date_firstlaunch");
			this.mAlertDialog = appRater.show();
		}

		// The launch intent is handled here; later intents come through onNewIntent.
		processIntentExtras(getIntent());
	}

	private void processIntentExtras(final Intent intent) {
		if (intent != null) {
			// Highscores sets this extra when there are no scores.
			final String message = intent.getStringExtra("message");

			if (message != null) {
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}

			// A link made by GameSharer.toURI opens the shared game.
			if (intent.getData() != null) {
				openSharedGame(intent.getData().toString());
			}
		}
	}

	private void openSharedGame(final String uri) {
		String sharedGameState = null;

		try {
			// Any exception from decoding leaves the state null, which leads to the toast below.
			sharedGameState = GameSharer.fromURI(uri);
		}
		catch (final Exception e) { }

		if ( (sharedGameState != null) && isValidSavedGame(sharedGameState) ) {
			startOfflineGame(sharedGameState, PlayComputer.SAVEDGAME_ID_SHARED);
		}
		else {
			Toast.makeText(this, R.string.could_not_continue_game, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the last dialog so it does not outlive the activity's window.
		UI.closeDialog(this.mAlertDialog);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		// Stored so that later calls to getIntent return this intent rather than the launch
		// intent.
		setIntent(intent);
		processIntentExtras(intent);
	}

	private View.OnClickListener playComputerClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Both answers set hasCompletedSetup, so the prompt appears only once: yes opens the
			// settings, no starts the game.
			if ( MainActivity.this.mPrefs.getBoolean("hasCompletedSetup", false) ) {
				startNewGame();
			}
			else {
				final AlertDialog.Builder promptSetupVariants = new AlertDialog.Builder(MainActivity.this);
				promptSetupVariants.setTitle(R.string.settings_varianten);
				promptSetupVariants.setMessage(R.string.prompt_setup_variants);
				promptSetupVariants.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						setVariantsSetupCompleted();
						startActivity(new Intent(MainActivity.this, Main.class));
					}
				});
				promptSetupVariants.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						setVariantsSetupCompleted();
						startNewGame();
					}
				});
				MainActivity.this.mAlertDialog = promptSetupVariants.show();
			}
		}
	};

	private View.OnClickListener playOnlineClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if ( MultiplayerService.isSupported() ) {
				startActivity(new Intent(MainActivity.this, Lobby.class));
			}
			else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(R.string.not_available);
				builder.setMessage(R.string.feature_not_available);
				builder.setNeutralButton(R.string.ok, null);
				MainActivity.this.mAlertDialog = builder.show();
			}
		}
	};

	private View.OnClickListener infoClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			startActivity(new Intent(MainActivity.this, Addons.class));
		}
	};

	private View.OnClickListener prefsClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			startActivity(new Intent(MainActivity.this, Main.class));
		}
	};

	private View.OnClickListener soundOnOffClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Writes the inverse of the current value and then redraws the icon from the
			// preference.
			final boolean oldStatus = soundIsOn();
			final SharedPreferences.Editor prefsEdit = MainActivity.this.mPrefs.edit();
			prefsEdit.putBoolean("soundOnOff", ! oldStatus);
			prefsEdit.commit();
			showSoundStatus();
		}
	};
}
