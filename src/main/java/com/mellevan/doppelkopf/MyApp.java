/*
 * Application object that holds app-wide state for the game's activities: preferences, the
 * database helper, the random source, the device ID, user credentials and a registry of background
 * tasks per activity class. onCreate must run before any other method, because it creates prefs,
 * mDB, mActivityTaskMap and mRandom, which the rest read without null checks. getGameIntent turns
 * preferences into the extras that start PlayComputer, using variantenToBitmask for the rule
 * flags. Saved games go from saveGame (kept in memory) to writeSavedGame (stored in the database
 * only when changed), and are read back through getSavedGameList and getSavedGame. A purchase
 * counts as bought when a stored preference equals a SHA-1 of the device ID plus the SKU.
 */
package com.mellevan.doppelkopf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.PlacementSize;
import com.mellevan.doppelkopf.util.UniqueID;
import com.mellevan.doppelkopf.util.UserCredentials;

import im.delight.android.baselib.Strings;
import im.delight.android.languages.CustomLanguage;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MyApp extends Application {

    public static final boolean DEBUG = false;
    /**
     * Regex matching every character that is not an ASCII letter, digit, underscore or one of the
     * listed accented letters, so replaceAll with "" keeps only those, e.g. "Jö rg!" becomes
     * "Jörg".
     */
    private static final String USERNAME_INVALID_CHARS = "[^A-Za-z0-9_äöüÄÖÜßèéàá]";
    /**
     * Applied after stripping invalid characters, so the limit counts only the kept characters.
     */
    private static final int USERNAME_MAX_LENGTH = 16;

    /**
     * initRandom treats only SEED_AUTO specially; any other value, this one included, is used as a
     * fixed seed.
     */
    public static final long SEED_NONE = -1;
    public static final long SEED_AUTO = 0;

    public static final String BILLING_SKU_ALTENBURG_DE = "altenburg_de";
    public static final String BILLING_PREF_ALTENBURG_DE = "billing_altenburg_de";
    public static final String BILLING_SKU_ALTENBURG_FR = "altenburg_fr";
    public static final String BILLING_PREF_ALTENBURG_FR = "billing_altenburg_fr";

    public static final String PREFERENCE_SETTINGS_CHANGED = "settings_changed";
    public static final String PREFERENCE_LATEST_APP_VERSION = "latestAppVersionID";
    
    public static final String APP_PACKAGE = "com.mellevan.doppelkopf";

    public static final boolean MONKEY_TESTS = false;

    public static final boolean DEMO_ACTIVE = false;

    public static final boolean MULTIPLAYER_IS_ACTIVE = true;
    public static final String MULTIPLAYER_FIREBASE_URL = "https://multiplayer.example/";

    public static final String BILLING_PUBLIC_KEY = "IMBIjINAgBqkkhGiw9B0QAFEAACOQAA8IMBIgCCKQAAERlGZd5QXnvwyxoA89kupPgLbLLfJdy711jH5YXP7wPdyHLJVmJ/R49yBO77Q1xpfYTYHf1Q+rJJphf7v952hira+eCTK84Tkje6GTz2q3sDwz4FaodVk33v4NEnB+9E17ybTP3d2yZvSoXL3X7CelfAHvDRbpmYa1o1XmHXnh0jjqanioPAyL7lqnCpRyTvHdrqVzgl0tHkPacuqDrI4FyRjF3jETy4c7Dx5SMDnxPSd6WB5YmJGTPVlcnUtj+RpOh/MibNq/w+SqLyDrDzOKHwO6HxHQV8DFjOSLY73o/TBelKkMQxStJRKq5Lk6Y8VwEn/YWu2+lDDCRw8h4HBwsDIQABA";

    /**
     * Stays at the none marker until saveGame receives non-null data.
     */
    private int mCurrentSaveGameID = PlayComputer.SAVEDGAME_ID_NONE;
    /**
     * Only element 0 is ever read, by getDeviceID.
     */
    private String[] mDeviceID;
    /**
     * Latest in-memory snapshot from saveGame.
     */
    private String mCurrentSaveGame;
    /**
     * Snapshot most recently stored by writeSavedGame, compared by content so the same snapshot is
     * not inserted twice.
     */
    private String mWrittenSaveGame;
    private SharedPreferences prefs;
    /**
     * Cache filled by getSavedGameList so that an index picked from that list can be resolved by
     * getSavedGame.
     */
    private SavedGame[] mSavedGames;
    private DatabaseHelper mDB;
    /**
     * Keyed by the activity's canonical class name, not the instance, so attach and detach find
     * tasks registered by an earlier instance of the same class.
     */
    private Map<String, List<AsyncTask<?, ?, ?>>> mActivityTaskMap;
    private Random mRandom;
    private UserCredentials mUserCredentials;
    /**
     * Holds -1 until onCreate creates the fullscreen placement.
     */
    private int mAddApptrFullscreenPlacementId = -1;

    /**
     * Seed 0 gives an unseeded Random; any other seed gives a repeatable sequence, e.g. two runs
     * with initRandom(42) draw the same numbers in the same order.
     */
    public void initRandom(long seed) {
        if (seed == SEED_AUTO) {
            mRandom = new Random();
        } else {
            mRandom = new Random(seed);
        }
    }

    public Random getRandom() {
        return mRandom;
    }

    /**
     * The delimiter goes only between elements: ["a","b","c"] with "-" gives "a-b-c", and an empty
     * list gives "".
     */
    public static String implode(final String delimiter, final List<String> list) {
        final StringBuilder builder = new StringBuilder();
        for(int i = 0, n = list.size(); i < n; ++i) {
            if(i > 0) {
                builder.append(delimiter);
            }
            builder.append(list.get(i));
        }
        return builder.toString();
    }
    
    /**
     * Swaps each pair of adjacent characters and leaves a final odd character in place, e.g.
     * "abcde" becomes "badce"; applying it twice returns the input.
     */
    public static String getObfuscatedString(String clearString) {
    	char[] cleanBytes = clearString.toCharArray();
        int dataLen = cleanBytes.length;
        char[] obfuscated = new char[dataLen];
        int index = 0;
        while (index < dataLen) {
            if (index + 1 < dataLen) {
                obfuscated[index] = cleanBytes[index + 1];
                obfuscated[index + 1] = cleanBytes[index];
                index += 2;
            } else {
                obfuscated[index] = cleanBytes[index];
                ++index;
            }
        }
        return String.valueOf(obfuscated);
    }

    /**
     * Mixes the device ID and a fixed suffix into the hash, so the same input hashes differently
     * on each device; null input yields null.
     */
    public String getDeviceSpecificHash(String input) {
        if (input == null) return null;
        return SHA1_encode(getDeviceID() + input + "29");
    }

    /**
     * The SKU string itself is the preference key read here; a purchase is seen only if the stored
     * value equals this device's hash of the SKU, so a missing preference, a null SKU or a failed
     * hash all give false.
     */
    public boolean billing_hasBought(String sku) {
        if (sku == null) return false;

        boolean rval = false;
        String myHash = getPrefString(sku);

        if (myHash != null) {
            String devHash = getDeviceSpecificHash(sku);
            if (devHash != null) {
                rval = devHash.equals(myHash);
            }
        }
        return rval;
    }

    /**
     * Returns the lowercase hex SHA-1 of the UTF-8 bytes, 40 characters long; null input, or a
     * missing algorithm or encoding, gives null instead of throwing.
     */
    public static String SHA1_encode(String infoPrinter) {
        String result = null;
        if (infoPrinter != null) {
            MessageDigest mSHA1;
            try {
                mSHA1 = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e1) {
                return result;
            }
            byte[] SHA1Data;
            try {
                SHA1Data = mSHA1.digest(infoPrinter.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                return result;
            }
            result = bytesToHex(SHA1Data);
        }
        return result;
    }

    /**
     * Writes two hex digits per byte, high nibble first; masking before the shift stops sign
     * extension, so byte -1 gives "ff"; an empty array gives "" and null gives null.
     */
    public static String bytesToHex(byte[] bytes) {
        final String HEXES = "0123456789abcdef";
        if ( bytes == null ) return null;
        final StringBuilder hex = new StringBuilder( 2 * bytes.length );
        for ( final byte b : bytes ) {
            // (b & 0xF0) >> 4 picks the high nibble and b & 0x0F the low one, e.g. 0x3C gives "3"
            // then "c".
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // prefs is set first because the language setup, analytics setup and almost every later
        // method read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mDeviceID = UniqueID.id(getApplicationContext());
        mUserCredentials = new UserCredentials(getApplicationContext());
        mActivityTaskMap = new HashMap<String, List<AsyncTask<?, ?, ?>>>();
        mDB = new DatabaseHelper(this);
        // default
        initRandom(SEED_AUTO);
        // language management
        CustomLanguage.init(this, "language", prefs);
        setUpGoogleAnalytics(prefs);
        // AATKit must be initialized before the fullscreen placement is created on the next step;
        // the returned ID is kept for getAddApptrFullscreenPlacementId.
        AATKit.init(this, null);

        // Create an ad placement - note that for better readability in your logs we recommend you
        // use unique, meaningful and short names for your placements
        mAddApptrFullscreenPlacementId = AATKit.createPlacement(DEMO_ACTIVE ? "Demo_Fullscreen" : "DKHD_Fullscreen", PlacementSize.Fullscreen);
    }

    public int getAddApptrFullscreenPlacementId() {
        return mAddApptrFullscreenPlacementId;
    }

    /**
     * Analytics stay active unless the googleAnalyticsEnabled preference (default true) is false,
     * in which case the app opts out; hits are sent in batches every 1800 seconds, with
     * advertising-ID collection off and IPs anonymized.
     */
    private void setUpGoogleAnalytics(SharedPreferences prefs) {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);

        googleAnalytics.setLocalDispatchPeriod(1800);

        final boolean active = prefs.getBoolean("googleAnalyticsEnabled", true);
        googleAnalytics.setAppOptOut(!active);

        Tracker googleAnalyticsTracker = googleAnalytics.newTracker("UA-00000000-0");
        googleAnalyticsTracker.enableExceptionReporting(true);
        googleAnalyticsTracker.enableAdvertisingIdCollection(false);
        googleAnalyticsTracker.enableAutoActivityTracking(true);
        googleAnalyticsTracker.setAnonymizeIp(true);
    }

    /**
     * Re-applies the chosen language, since a configuration change can bring back the system
     * locale.
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        CustomLanguage.init(this, "language", prefs);
    }

    public String getDeviceID() {
        return mDeviceID[0];
    }
    
    /**
     * Despite its name, treats the argument as dp and returns pixels scaled by screen density,
     * truncated to int, e.g. 10 at density 1.5 gives 15.
     */
    public static int px2dp(int px, Context ctx) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Null stays null; otherwise invalid characters are stripped and the result is passed to
     * Strings.ensureMaxLength with the 16-character limit.
     */
    private static String sanitizeUserName(final String username) {
        return (username == null) ? null : Strings.ensureMaxLength(username.replaceAll(USERNAME_INVALID_CHARS, ""), USERNAME_MAX_LENGTH);
    }

    /**
     * Returns null when no database helper exists.
     */
    public ArrayList<Highscore> getHighscores() {
        return (mDB == null) ? null : mDB.getHighscores();
    }

    /**
     * Does nothing when no database helper exists.
     */
    public void addHighscore(final String nameSelf, final int roundsPlayed, final int totalPoints, final int savedGameID) {
        if (mDB != null) {
            mDB.addHighscore(nameSelf, roundsPlayed, totalPoints, savedGameID);
        }
    }

    /**
     * Comma-joined decimal values, e.g. {3,14} gives "3,14"; explodeToIntArray parses this form
     * back.
     */
    public static String implode(int[] elements) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(elements[i]);
        }
        return sb.toString();
    }

    /**
     * Same comma format as the int version, with bytes written as signed decimals, e.g. {-1,5}
     * gives "-1,5"; explodeToByteArray reads it back.
     */
    public static String implode(byte[] elements) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(elements[i]);
        }
        return sb.toString();
    }

    /**
     * Dependent flags are set only when their parent option is on: hearts-around needs
     * without-nines, the not-last-trick rule needs second-mistress, announcing piglets needs
     * piglets, poverty with foxes needs poverty, and buck rounds after re/contra needs buck
     * rounds.
     */
    public int variantenToBitmask(boolean is_online) {
        int varianten = 0;

        if (prefs.getBoolean("variante_herz10bedienen", false)) varianten|=GameState.FLAG_VARIANT_TEN_OF_HEARTS_FOLLOWS_SUIT;
        if (prefs.getBoolean("variante_ohne9en", false)) {
            varianten|=GameState.FLAG_VARIANT_WITHOUT_NINES;
            if (prefs.getBoolean("variante_herzrum", false)) varianten|=GameState.FLAG_VARIANT_HEARTS_AROUND;
        }
        if (prefs.getBoolean("variante_zweitedulle", false)) {
            varianten|=GameState.FLAG_VARIANT_SECOND_MISTRESS_TRUMPS;
            if (prefs.getBoolean("variante_zweitedulle_not_last", false)) varianten|=GameState.FLAG_VARIANT_SECOND_MISTRESS_NOT_LAST_TRICK;
        }
        if (prefs.getBoolean("variante_schwein", false)) {
            varianten|=GameState.FLAG_VARIANT_PIGLET;
            if (prefs.getBoolean("variante_schweinansage", false)) varianten|=GameState.FLAG_VARIANT_ANNOUNCE_PIGLETS;
        }
        if (prefs.getBoolean("variante_hyperschwein", false)) varianten|=GameState.FLAG_VARIANT_HYPER_PIGLET;

        // One of only two options here that default to on when never set.
        if (prefs.getBoolean("variante_soloraus", true)) varianten|=GameState.FLAG_VARIANT_START_IN_SOLO;
        if (prefs.getBoolean("variante_fuchsAmEnde", false)) varianten|=GameState.FLAG_VARIANT_FOX_AT_END;
        if (prefs.getBoolean("variante_rekontra2", false)) varianten|=GameState.FLAG_VARIANT_RE_CONTRA_DOUBLE;
        if (prefs.getBoolean("variante_karlchenFangen", false)) varianten|=GameState.FLAG_VARIANT_CATCH_CHARLIE;
        // Poverty and discard-and-reshuffle are never set for online games, whatever the
        // preferences say.
        if (prefs.getBoolean("variante_armut", false) && !is_online) {
            varianten|=GameState.FLAG_VARIANT_POVERTY;
            if (prefs.getBoolean("variante_armut_foxes", false) && !is_online) varianten|=GameState.FLAG_VARIANT_POVERTY_WITH_FOXES;
        }

        if (prefs.getBoolean("variante_schmeissen", false) && !is_online) varianten|=GameState.FLAG_VARIANT_DISCARD_AND_RESHUFFLE;
        if (prefs.getBoolean("variante_bubendamen", false)) varianten|=GameState.FLAG_VARIANT_JACKS_AND_QUEENS_SOLO;
        if (prefs.getBoolean("variante_koenigsolo", false)) varianten|=GameState.FLAG_VARIANT_KINGS_SOLO;
        if (prefs.getBoolean("variante_koehler", false)) varianten|=GameState.FLAG_VARIANT_PICTURE_SOLO;
        if (prefs.getBoolean("variante_hochzeit_fehlfarbe", false)) varianten|=GameState.FLAG_VARIANT_NON_TRUMP_SUIT_DETERMINES_MARRIAGE;
        if (prefs.getBoolean("variante_pflichtansage", false)) varianten|=GameState.FLAG_VARIANT_MANDATORY_ANNOUNCEMENT;
        if (prefs.getBoolean("variante_farbsolo_nur_farbe", false)) varianten|=GameState.FLAG_VARIANT_STRICT_SUIT_SOLO;
        // The two diamonds options exclude each other; if both are on, only ten of diamonds is
        // set.
        if (prefs.getBoolean("variante_karo10dulle", false)) varianten|=GameState.FLAG_VARIANT_TEN_OF_DIAMONDS_ATOP;
        else if (prefs.getBoolean("variante_karokoenigdulle", false)) varianten|=GameState.FLAG_VARIANT_KING_OF_DIAMONDS_ATOP;

        if (prefs.getBoolean("variante_bockrunden", false)) {
            varianten|=GameState.FLAG_VARIANT_BUCK_ROUNDS;
            if (prefs.getBoolean("variante_bockrunden_rekontra", false)) varianten|=GameState.FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA;
        }

        if (prefs.getBoolean("variante_hochzeitansage", true)) varianten|=GameState.FLAG_VARIANT_MARRIAGE_LATE_ANNOUNCEMENTS;

        return varianten;
    }

    /**
     * Offline intents also carry the variant bitmask and four player names; online intents carry
     * only the shared extras below.
     */
    public Intent getGameIntent(boolean is_online, Context context) {
        Intent i = new Intent(context, PlayComputer.class);
        String username, blatt;
        int blattID, playingTime, gameSpeed;
        String playingTime_s, cpu_speed;
        boolean soundOnOff, popupOnBit;
        
        soundOnOff = prefs.getBoolean("soundOnOff", true);
		popupOnBit = prefs.getBoolean("popupOnBit", false);
		
		// Unknown card_deck values keep ID 1, the same as the default "french".
		blattID = 1;
        blatt = prefs.getString("card_deck", "french");
        if (blatt.equals("german")) blattID = 2;
        else if (blatt.equals("ass_french")) blattID = 3;
        else if (blatt.equals("ass_german")) blattID = 4;

        playingTime_s = prefs.getString("playing_time", "");
        // The empty default string fails to parse, so an unset or non-numeric playing time becomes
        // Integer.MAX_VALUE.
        playingTime = Integer.MAX_VALUE;
        try {
        	playingTime = Integer.parseInt(playingTime_s);
        } catch (Exception e) {}

        cpu_speed = prefs.getString("cpu_speed", "normal");
        // 800 is the "normal" value and also the fallback for any unrecognised cpu_speed.
        gameSpeed = 800;
        if (cpu_speed.equals("fast")) gameSpeed = 500;
        else if (cpu_speed.equals("slow")) gameSpeed = 1100;
        else if (cpu_speed.equals("very_slow")) gameSpeed = 1400;
        else if (cpu_speed.equals("extremely_slow")) gameSpeed = 1700;
        
        if (!is_online) {
        	int varianten = variantenToBitmask(false);
        	// Display flags are added to the same bitmask as the rule variants.
        	if (prefs.getBoolean("show_roundpoints", true)) {
        		varianten|=GameState.FLAG_SHOW_ROUNDPOINTS;
	        }
        	if (prefs.getBoolean("show_animations", true)) {
        		varianten|=GameState.FLAG_SHOW_ANIMATIONS;
	        }

	        i.putExtra(PlayComputer.EXTRA_VARIANTEN, varianten);

	        String[] names;

	        if (prefs.getBoolean("use_predefined_names", false)) {
	        	final String cpu_name1 = prefs.getString("cpu_name1", getString(R.string.default_username));
		        final String cpu_name2 = prefs.getString("cpu_name2", getString(R.string.default_username));
		        final String cpu_name3 = prefs.getString("cpu_name3", getString(R.string.default_username));
	            // Slot 0 is always the sanitized local username; slots 1 to 3 are the computer
	            // players.
	            username = getUsername();
	            names = new String[] {username, cpu_name1, cpu_name2, cpu_name3};
	        } else {
	        	username = getUsername();
		        names = new String[] {username, getString(R.string.default_username), getString(R.string.default_username), getString(R.string.default_username)};
		           
		        try {
		        	// Arrays.asList wraps the resource array, so the shuffle reorders it and the
		        	// first three entries are three random distinct positions; with fewer than
		        	// three names, or on any exception, the default names stay.
		        	String[] allNamesArray = context.getResources().getStringArray(R.array.forenames);
		        	List<String> allNames = Arrays.asList(allNamesArray);
		            Collections.shuffle(allNames);
		            
		            final int nAllNames = allNames.size();
		            if (nAllNames >= 3) {
		            	for(int n=0; n<3; n++) {
		    	            names[n+1] = allNames.get(n);
		    	        }
		            }
		        } catch (Exception e) {}
	        }
	        
	        i.putExtra(PlayComputer.EXTRA_NAMES, names);
        }
        i.putExtra(PlayComputer.EXTRA_PLAYING_TIME, playingTime);
        i.putExtra(PlayComputer.EXTRA_GAME_SPEED, gameSpeed);
        // A literal key, not one of the PlayComputer constants.
        i.putExtra("blattID", blattID);
        i.putExtra(PlayComputer.EXTRA_SOUND_ONOFF, soundOnOff);
        i.putExtra(PlayComputer.EXTRA_POPUP_ON_BIT, popupOnBit);
        
        return i;
    }
    
    /**
     * "3,14" gives {3,14}; any element that does not parse, including the single "" produced by an
     * empty input, causes a RuntimeException wrapping the cause.
     */
    public static int[] explodeToIntArray(String input) {
		try {
			String[] str = input.split(",");
			int n = str.length;
			int[] rval = new int[n];
			for (int i=0; i<n; i++) {
				rval[i] = Integer.parseInt(str[i]);
			}
			return rval;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * Each element must fit a signed byte, so "200" or "" throws a RuntimeException.
     */
    public static byte[] explodeToByteArray(String input) {
        try {
            String[] str = input.split(",");
            int n = str.length;
            byte[] rval = new byte[n];
            for (int i=0; i<n; i++) {
                rval[i] = Byte.parseByte(str[i]);
            }
            return rval;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the same comma join as the numeric versions; a null element is appended as the text
     * "null".
     */
    public static String implode(String[] elements) {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0, n = elements.length; i < n; i++) {
            if (i > 0) {
            	sb.append(",");
            }
    	    sb.append(elements[i]);
    	}
    	return sb.toString();
	}

    /**
     * Every task is cancelled with interruption; keys are gathered first and removed after the
     * loop, because removing them while iterating the entry set would throw
     * ConcurrentModificationException.
     */
    public synchronized void clearTasks() {
        List<String> indicesToDelete = new ArrayList<String>();

        for (Map.Entry<String, List<AsyncTask<?, ?, ?>>> entry : mActivityTaskMap.entrySet()) {
            List<AsyncTask<?, ?, ?>> tasks = entry.getValue();
            for (int i = 0; i < tasks.size(); i++) {
                tasks.get(i).cancel(true);
            }
            tasks.clear();
            indicesToDelete.add(entry.getKey());
        }

        for (int i = 0, n = indicesToDelete.size(); i < n; i++) {
            mActivityTaskMap.remove(indicesToDelete.get(i));
        }
    }

    /**
     * Tasks are matched by identity; if the same task is listed twice in one list, only the last
     * occurrence is removed, and a list left empty has its key removed after the loop.
     */
    public synchronized void removeTask(AsyncTask<?, ?, ?> task) {
        String mapToDelete = null;

        for (Map.Entry<String, List<AsyncTask<?, ?, ?>>> entry : mActivityTaskMap.entrySet()) {
            final List<AsyncTask<?, ?, ?>> tasks = entry.getValue();
            // index of the task within this activity's list only
            int indexToDelete = -1;

            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i) == task) indexToDelete = i;
            }

            if (indexToDelete != -1) tasks.remove(indexToDelete);

            if (tasks.size() == 0) mapToDelete = entry.getKey();
        }

        if (mapToDelete != null) mActivityTaskMap.remove(mapToDelete);
    }

    /**
     * A new list is created the first time an activity class registers a task.
     */
    public synchronized void addTask(Activity activity, AsyncTask<?, ?, ?> task) {
        final String key = activity.getClass().getCanonicalName();
        List<AsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(key);
        if (tasks == null) {
            tasks = new ArrayList<AsyncTask<?, ?, ?>>();
            mActivityTaskMap.put(key, tasks);
        }
        tasks.add(task);
    }

    /**
     * Clears the activity reference of ComputerMoves and MultiplayerMoves tasks registered under
     * this activity's class; other task types are left as they are, and blattID goes only to
     * ComputerMoves.
     */
    public synchronized void detach(Activity activity, int blattID) {
        final List<AsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(activity.getClass().getCanonicalName());
        if (tasks != null) {
            for (AsyncTask<?, ?, ?> task : tasks) {
                if (task instanceof ComputerMoves) {
                    ((ComputerMoves)task).setActivity(null, blattID);
                } else if (task instanceof MultiplayerMoves) {
                    ((MultiplayerMoves)task).setActivity(null);
                }
            }
        }
    }

    /**
     * Reverse of detach: gives this activity instance to the same task types, so a recreated
     * activity gets back the running tasks.
     */
    public synchronized void attach(Activity activity, int blattID) {
        final List<AsyncTask<?, ?, ?>> tasks = mActivityTaskMap.get(activity.getClass().getCanonicalName());
        if (tasks != null) {
            for (AsyncTask<?, ?, ?> task : tasks) {
                if (task instanceof ComputerMoves) {
                    ((ComputerMoves)task).setActivity(activity, blattID);
                } else if (task instanceof MultiplayerMoves) {
                    ((MultiplayerMoves)task).setActivity(activity);
                }
            }
        }
    }

    /**
     * commit writes synchronously and returns whether it succeeded.
     */
    public boolean setPrefString(String key, String val) {
        SharedPreferences.Editor prefsEd = prefs.edit();
        prefsEd.putString(key, val);
        return prefsEd.commit();
    }
        
    public String getPrefString(String key) {
        return prefs.getString(key, null);
    }
    
    /**
     * The stored name is sanitized on every read, so an invalid or overlong stored value is still
     * cleaned here.
     */
    public String getUsername() {
    	return sanitizeUserName(prefs.getString("username", getString(R.string.default_username)));
    }
    
    public String getAuthUsername() {
		return mUserCredentials.getID();
	}
	
	public String getAuthPassword() {
		return mUserCredentials.getPassword();
	}
	
	/**
	 * Adds nothing to the superclass behaviour.
	 */
	@Override
    public void onTerminate() {
        super.onTerminate();
    }

	/**
	 * Returns null and shows nothing when context is null; the positive button opens the store
	 * page for APP_PACKAGE through a market URI, and the negative button only dismisses.
	 */
	public static AlertDialog showUpdateAvailable(final Context context) {
		// get new version dialog
		AlertDialog getNewVersionDlg = null;
		if (context != null) {
			AlertDialog.Builder getNewVersion = new AlertDialog.Builder(context);
			
			getNewVersion.setTitle(R.string.new_version);
			getNewVersion.setMessage(R.string.new_version_get);
			getNewVersion.setPositiveButton(R.string.do_download, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					context.startActivity(new Intent(Intent.ACTION_VIEW,
						    Uri.parse("market://details?id="+MyApp.APP_PACKAGE)));
				}
			});
			getNewVersion.setNegativeButton(R.string.do_ignore, null);
			
			getNewVersionDlg = getNewVersion.show();
		}
		return getNewVersionDlg;
	}

    /**
     * Null data is ignored and keeps the earlier snapshot; nothing reaches the database until
     * writeSavedGame.
     */
    public void saveGame(String data, int saveGameID) {
        if (data != null) {
            mCurrentSaveGame = data;
            mCurrentSaveGameID = saveGameID;
        }
    }

    /**
     * Reloads the cache each time and returns time labels in the same order, so a list position
     * can be passed directly to getSavedGame; returns null when no database helper exists.
     */
    public CharSequence[] getSavedGameList(int count) {
        if (mDB != null) {
            mSavedGames = mDB.getSavedGames(count);
            CharSequence[] charseq = new CharSequence[mSavedGames.length];
            for (int i=0; i<charseq.length; i++) {
                charseq[i] = mSavedGames[i].getTimeString();
            }
            return charseq;
        } else {
            return null;
        }
    }

    /**
     * Returns null when no list has been loaded yet or when which is not below the cached length.
     */
    public SavedGame getSavedGame(int which) {
        if (mSavedGames != null && mSavedGames.length > which) {
            return mSavedGames[which];
        } else {
            return null;
        }
    }

    public void writeSavedGame() {
        // Inserts a row only when a snapshot exists and differs from the last one written, so
        // repeated calls without a new saveGame add no duplicates.
        if ((mDB != null) && (mCurrentSaveGame != null) && !mCurrentSaveGame.equals(mWrittenSaveGame)) {
            mDB.addSavedGame(System.currentTimeMillis(), mCurrentSaveGame, mCurrentSaveGameID);
            mWrittenSaveGame = mCurrentSaveGame;
        }
    }

    /**
     * Cuts the builder in place and returns the same instance, e.g. "a,b," with count 1 becomes
     * "a,b"; if count exceeds the length, it stays unchanged.
     */
    static public StringBuilder removeLastChars(StringBuilder instr, int count) {
        if (instr.length() >= count) instr.setLength(instr.length()-count);
        return instr;
    }
}
