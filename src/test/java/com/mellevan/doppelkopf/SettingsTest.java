/*
 * Robolectric tests of the settings screens, reached as a user reaches them: from MainActivity's
 * preferences button through settings.Main to its sub-screens, with preferences tapped by their
 * position in the list. Each test then reads back what MyApp derives from the stored values: the
 * variants bitmask from variantenToBitmask, the extras of getGameIntent, the cleaned username and
 * the application locale. openStarted() builds whatever activity another activity launched last.
 * openSub() pauses settings.Main before opening a sub-screen, so callers destroy the sub-screen
 * and resume settings.Main before opening the next one. tap() and choose() run the main looper
 * after each click, so stored values and summaries are current when asserted.
 */
package com.mellevan.doppelkopf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The settings screens as a user reaches them from the main menu, and what they set reaching
 * the game (MyApp.getGameIntent, MyApp.variantenToBitmask, CustomLanguage).
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest {

    /**
     * The application under test; its variantenToBitmask, getGameIntent and getUsername read the
     * preferences below.
     */
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    /**
     * The default preference store the screens write and the app reads.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Opens the activity that the given activity started last. */
    private static ActivityController<? extends Activity> openStarted(Activity from) throws Exception {
        // getNextStartedActivity consumes the recorded intent, so each started activity can be
        // opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        // The class is resolved from the intent's component, so one helper opens any screen;
        // asSubclass fails if the target is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Taps the preference in the screen's list, as the user does. */
    private static void tap(PreferenceActivity screen, Preference pref) {
        PreferenceScreen root = screen.getPreferenceScreen();
        // Searches by identity through the root adapter, whose positions are the ones onItemClick
        // expects.
        for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
            if (root.getRootAdapter().getItem(i) == pref) {
                // Parent and view are null; the position selects the preference, as a tap on that
                // row would.
                root.onItemClick(null, null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("not on the screen: " + pref.getTitle());
    }

    /** Taps a list preference and picks the entry with the given value in its dialog. */
    private static void choose(PreferenceActivity screen, String key, String value) {
        // The cast fails if the key is not a list preference.
        ListPreference list = (ListPreference) screen.findPreference(key);
        tap(screen, list);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The value's index in the preference's values is also its row in the dialog's list, so
        // this picks that entry.
        dialog.getListView().performItemClick(null, list.findIndexOfValue(value), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a sub-screen of settings.Main by tapping the entry that leads to it. */
    private static ActivityController<? extends Activity> openSub(ActivityController<? extends Activity> main, int titleId) throws Exception {
        PreferenceActivity screen = (PreferenceActivity) main.get();
        // Searches the same flattened list that tap() uses, comparing titles.
        PreferenceScreen root = screen.getPreferenceScreen();
        for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
            Preference pref = (Preference) root.getRootAdapter().getItem(i);
            // contentEquals compares the title's text, whatever CharSequence type the preference
            // holds.
            if (screen.getString(titleId).contentEquals(pref.getTitle())) {
                tap(screen, pref);
                // The launching screen is paused as Android would pause it; callers resume it
                // after closing the sub-screen.
                main.pause();
                return openStarted(screen);
            }
        }
        throw new AssertionError("no entry " + screen.getString(titleId));
    }

    /** Keys of the screen; checks that each auto-summary field shows its value. */
    private static Set<String> keysWithSummaries(PreferencesActivity screen) {
        // mAutoSummaryFields is read directly from the screen; a list preference must show its
        // chosen entry (for example "Deutsch"), any other field its stored string.
        for (String key : screen.mAutoSummaryFields) {
            Preference pref = screen.findPreference(key);
            CharSequence shown = (pref instanceof ListPreference) ? ((ListPreference) pref).getEntry()
                    : pref.getSharedPreferences().getString(key, null);
            // A null here means the screen has not stored a value for that key.
            assertNotNull(key, shown);
            assertEquals(key, shown.toString(), String.valueOf(pref.getSummary()));
        }
        Set<String> keys = new HashSet<>();
        PreferenceScreen root = screen.getPreferenceScreen();
        // Keys come from every row of the flattened list; rows without a key are skipped.
        for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
            String key = ((Preference) root.getRootAdapter().getItem(i)).getKey();
            if (key != null) keys.add(key);
        }
        return keys;
    }

    /** Text shown by the page (Rules, Credits) that the entry of settings.Main opens. */
    private static String pageText(ActivityController<? extends Activity> main, int titleId) throws Exception {
        ActivityController<? extends Activity> page = openSub(main, titleId);
        // The page's content is a ScrollView whose first child is the TextView holding the text.
        ScrollView scroll = (ScrollView) shadowOf(page.get()).getContentView();
        String text = ((TextView) scroll.getChildAt(0)).getText().toString();
        page.pause().stop().destroy();
        // settings.Main is resumed again so the caller can open its next entry.
        main.resume();
        return text;
    }

    @Test
    public void settingsFromMainMenuReachTheGame() throws Exception {
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
        menu.get().findViewById(R.id.preferences).performClick();
        ActivityController<? extends Activity> main = openStarted(menu.get());
        assertTrue(main.get() instanceof com.mellevan.doppelkopf.settings.Main);

        ActivityController<? extends Activity> general = openSub(main, R.string.pref_varianten_general);
        PreferenceActivity generalScreen = (PreferenceActivity) general.get();
        // herzrum depends on ohne9en: it starts disabled, and the later tap on it counts only once
        // ohne9en is on, as the flag check at the end shows.
        assertFalse(generalScreen.findPreference("variante_herzrum").isEnabled());
        tap(generalScreen, generalScreen.findPreference("variante_ohne9en"));
        // Changing a variant sets the flag that makes MainActivity show its settings warning
        // before the next game.
        assertTrue(prefs.getBoolean(MyApp.PREFERENCE_SETTINGS_CHANGED, false));
        tap(generalScreen, generalScreen.findPreference("variante_herzrum"));
        general.pause().stop().destroy();
        main.resume();

        PreferenceActivity mainScreen = (PreferenceActivity) main.get();
        choose(mainScreen, "card_deck", "german");
        // The stored value german is shown by its entry, Deutsch.
        assertEquals("Deutsch", mainScreen.findPreference("card_deck").getSummary().toString());
        main.pause().stop().destroy();

        // Play against computer: the first-time variants prompt, "no" starts the game
        menu.get().findViewById(R.id.playComputer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent game = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(PlayComputer.class.getName(), game.getComponent().getClassName());
        assertEquals(GameState.CARD_DECK_GERMAN, game.getIntExtra("blattID", 0));
        int varianten = game.getIntExtra("varianten", 0);
        // Only the two bits set here are compared; the others come from the defaults.
        assertEquals(GameState.FLAG_VARIANT_WITHOUT_NINES | GameState.FLAG_VARIANT_HEARTS_AROUND,
                varianten & (GameState.FLAG_VARIANT_WITHOUT_NINES | GameState.FLAG_VARIANT_HEARTS_AROUND));
    }

    @Test
    public void everyScreenHoldsItsKeysWithTheCodesDefaults() throws Exception {
        // what the code reads with nothing stored yet
        int variantsBefore = app.variantenToBitmask(false);
        Bundle gameBefore = app.getGameIntent(false, app).getExtras();

        Activity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.preferences).performClick();
        ActivityController<? extends Activity> main = openStarted(menu);
        // The main screen's keys, then each sub-screen's; every sub-screen is destroyed and
        // settings.Main resumed before the next opens, since openSub pauses it.
        Set<String> keys = new HashSet<>(keysWithSummaries((PreferencesActivity) main.get()));
        int[] subScreens = {R.string.pref_names, R.string.pref_presentation, R.string.pref_varianten_general,
                R.string.pref_varianten_counting, R.string.pref_varianten_reservation_bids};
        for (int title : subScreens) {
            ActivityController<? extends Activity> sub = openSub(main, title);
            keys.addAll(keysWithSummaries((PreferencesActivity) sub.get()));
            sub.pause().stop().destroy();
            main.resume();
        }
        // containsAll, so a screen may hold further keys.
        assertTrue(keys.containsAll(Arrays.asList("username", "card_deck", "savegame_count", "googleAnalyticsEnabled",
                "use_predefined_names", "cpu_name1", "cpu_name2", "cpu_name3", "cpu_speed", "show_roundpoints",
                "show_animations", "soundOnOff", "popupOnBit", "language", "playing_time",
                "variante_herz10bedienen", "variante_ohne9en", "variante_herzrum", "variante_zweitedulle",
                "variante_zweitedulle_not_last", "variante_schwein", "variante_schweinansage", "variante_hyperschwein",
                "variante_soloraus", "variante_fuchsAmEnde", "variante_rekontra2", "variante_karlchenFangen",
                "variante_armut", "variante_armut_foxes", "variante_schmeissen", "variante_bubendamen",
                "variante_koenigsolo", "variante_koehler", "variante_hochzeit_fehlfarbe", "variante_pflichtansage",
                "variante_farbsolo_nur_farbe", "variante_karo10dulle", "variante_karokoenigdulle",
                "variante_bockrunden", "variante_bockrunden_rekontra", "variante_hochzeitansage")));

        // the screens stored their defaults: the code must read the same as with nothing stored
        assertEquals(variantsBefore, app.variantenToBitmask(false));
        Bundle gameAfter = app.getGameIntent(false, app).getExtras();
        // Only these extras are compared before and after.
        for (String extra : new String[] {"varianten", "blattID", "gameSpeed", "playingTime", "soundOnOff", "popupOnBit"}) {
            assertEquals(extra, gameBefore.get(extra), gameAfter.get(extra));
        }
        // Stored defaults the screens must have written.
        assertEquals("3", prefs.getString("savegame_count", null));
        assertEquals("", prefs.getString("language", null));
        assertTrue(prefs.getBoolean("googleAnalyticsEnabled", false));
        // Opening the screens and storing their defaults must not count as a change, or
        // MainActivity would warn without cause.
        assertFalse("opening screens is no change", prefs.getBoolean(MyApp.PREFERENCE_SETTINGS_CHANGED, false));
    }

    @Test
    public void rulesCreditsAndAboutOpenFromSettings() throws Exception {
        ActivityController<com.mellevan.doppelkopf.settings.Main> main = Robolectric.buildActivity(com.mellevan.doppelkopf.settings.Main.class).setup();
        // pageText opens the page, reads its text and closes it again, so the second page opens
        // from a resumed settings.Main.
        assertEquals(app.getText(R.string.regeln_content).toString(), pageText(main, R.string.pref_rules));
        assertEquals(app.getText(R.string.credits_content).toString(), pageText(main, R.string.pref_credits));

        PreferenceScreen root = main.get().getPreferenceScreen();
        // The last entry of the root screen opens the about dialog.
        tap(main.get(), root.getPreference(root.getPreferenceCount() - 1));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(View.VISIBLE, about.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        // That dialog offers only the positive button.
        assertEquals(View.GONE, about.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void variantsMaskKeepsDependentFlags() {
        // Each dependent flag is on while its main variant is off, and soloraus and hochzeitansage
        // are off, so no bit at all may be set.
        prefs.edit().putBoolean("variante_herzrum", true).putBoolean("variante_zweitedulle_not_last", true)
                .putBoolean("variante_schweinansage", true).putBoolean("variante_bockrunden_rekontra", true)
                .putBoolean("variante_armut_foxes", true).putBoolean("variante_soloraus", false)
                .putBoolean("variante_hochzeitansage", false).commit();
        assertEquals("dependent flags without their main variant", 0, app.variantenToBitmask(false));

        // With each main variant on, its dependent flags now count too: herzrum with ohne9en,
        // zweitedulle_not_last with zweitedulle, schweinansage with schwein, bockrunden_rekontra
        // with bockrunden, armut_foxes with armut.
        prefs.edit().putBoolean("variante_ohne9en", true).putBoolean("variante_zweitedulle", true)
                .putBoolean("variante_schwein", true).putBoolean("variante_bockrunden", true)
                .putBoolean("variante_armut", true).putBoolean("variante_schmeissen", true)
                .putBoolean("variante_karo10dulle", true).putBoolean("variante_karokoenigdulle", true).commit();
        int both = GameState.FLAG_VARIANT_WITHOUT_NINES | GameState.FLAG_VARIANT_HEARTS_AROUND
                | GameState.FLAG_VARIANT_SECOND_MISTRESS_TRUMPS | GameState.FLAG_VARIANT_SECOND_MISTRESS_NOT_LAST_TRICK
                | GameState.FLAG_VARIANT_PIGLET | GameState.FLAG_VARIANT_ANNOUNCE_PIGLETS
                | GameState.FLAG_VARIANT_BUCK_ROUNDS | GameState.FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA
                | GameState.FLAG_VARIANT_TEN_OF_DIAMONDS_ATOP;
        int offlineOnly = GameState.FLAG_VARIANT_POVERTY | GameState.FLAG_VARIANT_POVERTY_WITH_FOXES
                | GameState.FLAG_VARIANT_DISCARD_AND_RESHUFFLE;
        assertEquals("offline", both | offlineOnly, app.variantenToBitmask(false));
        // For an online game the poverty, poverty-with-foxes and discard-and-reshuffle bits are
        // dropped and the rest stays.
        assertEquals("online: no Armut, no Schmeissen", both, app.variantenToBitmask(true));
    }

    @Test
    public void gameIntentMapsSpeedDeckRoundsAndNames() {
        // The values come from the same arrays the list preferences offer, in their order, so each
        // stored value is one a user can pick.
        String[] speeds = app.getResources().getStringArray(R.array.cpu_speed_values);
        String[] decks = app.getResources().getStringArray(R.array.card_deck_values);
        String[] rounds = app.getResources().getStringArray(R.array.playing_time_values);
        int[] gameSpeed = new int[speeds.length];
        int[] blattID = new int[decks.length];
        int[] playingTime = new int[rounds.length];
        for (int i = 0; i < speeds.length; i++) {
            prefs.edit().putString("cpu_speed", speeds[i]).commit();
            gameSpeed[i] = app.getGameIntent(false, app).getIntExtra("gameSpeed", 0);
        }
        for (int i = 0; i < decks.length; i++) {
            prefs.edit().putString("card_deck", decks[i]).commit();
            blattID[i] = app.getGameIntent(false, app).getIntExtra("blattID", 0);
        }
        for (int i = 0; i < rounds.length; i++) {
            prefs.edit().putString("playing_time", rounds[i]).commit();
            playingTime[i] = app.getGameIntent(false, app).getIntExtra("playingTime", 0);
        }
        // The five speed values map to 500 up to 1700 in steps of 300.
        assertArrayEquals(new int[] {500, 800, 1100, 1400, 1700}, gameSpeed);
        assertArrayEquals(new int[] {GameState.CARD_DECK_MODERN, GameState.CARD_DECK_GERMAN,
                GameState.CARD_DECK_ASSFRENCH, GameState.CARD_DECK_ASSGERMAN}, blattID);
        // Six choices of playing time; the last maps to Integer.MAX_VALUE.
        assertArrayEquals(new int[] {4, 8, 12, 16, 24, Integer.MAX_VALUE}, playingTime);

        prefs.edit().putString("username", "Ich").putBoolean("use_predefined_names", true)
                .putString("cpu_name1", "Anton").putString("cpu_name2", "Berta").putString("cpu_name3", "Cäsar").commit();
        // With predefined names the user comes first, then the three computer names as stored.
        assertArrayEquals(new String[] {"Ich", "Anton", "Berta", "Cäsar"}, app.getGameIntent(false, app).getStringArrayExtra("names"));
        prefs.edit().putBoolean("use_predefined_names", false).commit();
        // Without them, seats 1 to 3 are taken from the forenames resource; seat 0 is not checked
        // here.
        String[] names = app.getGameIntent(false, app).getStringArrayExtra("names");
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.forenames))
                .containsAll(Arrays.asList(names).subList(1, 4)));
    }

    @Test
    public void usernameIsCleaned() {
        // With nothing stored, the default username resource is returned.
        assertEquals(app.getString(R.string.default_username), app.getUsername());

        PreferenceActivity main = (PreferenceActivity) Robolectric.buildActivity(com.mellevan.doppelkopf.settings.Main.class).setup().get();
        EditTextPreference username = (EditTextPreference) main.findPreference("username");
        tap(main, username);
        username.getEditText().setText("Jörg M. (Köln)!");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The summary shows the text as typed, while getUsername cleans it: spaces, dots,
        // parentheses and "!" go, so "Jörg M. (Köln)!" becomes "JörgMKöln".
        assertEquals("Jörg M. (Köln)!", username.getSummary().toString());
        assertEquals("JörgMKöln", app.getUsername());

        prefs.edit().putString("username", "Ça_va éèàá ÄÖÜß 0123456789").commit();
        // Ç and spaces are dropped while the underscore, accented letters, umlauts and ß stay, and
        // the result is cut to 16 characters, which keeps the digits 0123 only.
        assertEquals("a_vaéèàáÄÖÜß0123", app.getUsername());
    }

    @Test
    public void languageReachesCustomLanguage() {
        // The default locale is restored afterwards so the language change does not carry over
        // into other tests.
        Locale before = Locale.getDefault();
        try {
            PreferenceActivity presentation = (PreferenceActivity) Robolectric.buildActivity(com.mellevan.doppelkopf.settings.Presentation.class).setup().get();
            choose(presentation, "language", "de");
            // A configuration change on the application with a copy of the current configuration
            // makes the app apply the stored language, here de.
            app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
            assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }
}
