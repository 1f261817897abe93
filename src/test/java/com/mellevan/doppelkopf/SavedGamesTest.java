/*
 * Robolectric tests of saving, continuing and scoring games against the computer, driven through
 * MainActivity's "play against computer" menu, PlayComputer, Highscores and the storage methods of
 * MyApp. Each test taps through dialogs, then runs the main looper with idle() so posted work and
 * dialogs appear before it asserts. It uses waitFor() wherever the result comes from a background
 * thread. The helpers are meant to be used in order: menu() opens the main screen,
 * chooseFromMenu() picks an entry, startGame() builds PlayComputer from the intent MainActivity
 * started, and leave() backs out and confirms. Every test shares the application's saved-game
 * list, highscores and default preferences through mApp and mPrefs.
 */
package com.mellevan.doppelkopf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mellevan.doppelkopf.util.HandCards;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Saved games and highscores, from the main menu's "play against computer".
 */
@RunWith(RobolectricTestRunner.class)
public class SavedGamesTest {

    /**
     * The application Robolectric created for this test; its saved-game and highscore methods are
     * both the setup and the thing checked.
     */
    private final MyApp mApp = (MyApp) RuntimeEnvironment.getApplication();
    /**
     * The same default preference store the app reads; tests write it with commit() so a value is
     * in place before the next step reads it.
     */
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);

    /**
     * Runs every task queued on the main looper, so work posted by a click (dialogs, toasts,
     * started activities) is done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background threads (database writes, highscore loading, the settings warning) need real time; polls with a bound. */
    private static void waitFor(final BooleanSupplier done) throws InterruptedException {
        // Bounded at 300 rounds of 10 ms, about three seconds, plus idle time; each round idles so
        // results that background threads post back to the main thread get delivered.
        for (int i = 0; i < 300; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
            idle();
        }
        throw new AssertionError("timed out");
    }

    /**
     * Robolectric tracks the most recently shown alert dialog; the helpers rely on each step's
     * dialog being the latest one.
     */
    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private ActivityController<MainActivity> menu() {
        // The first test skips this flag and gets the variants prompt on its first tap instead of
        // the menu.
        mPrefs.edit().putBoolean("hasCompletedSetup", true).commit();
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /** Taps "play against computer" and picks an entry of the new game / continue / highscores menu. */
    private static void chooseFromMenu(final MainActivity main, final int item) {
        main.findViewById(R.id.playComputer).performClick();
        idle();
        // Checking the title makes sure the tap opened the menu and not another prompt, such as
        // the settings warning, before an item is clicked.
        assertEquals(main.getString(R.string.playComputer), OfflineGameTest.title(latest()));
        // In these tests item 1 opens the list of games to continue and item 2 opens the
        // highscores.
        shadowOf(latest()).clickOnItem(item);
        idle();
    }

    private static ActivityController<PlayComputer> startGame(final Intent intent) {
        assertEquals(PlayComputer.class.getName(), intent.getComponent().getClassName());
        // Overrides the speed from the settings with 1, far below the 500 to 1700 that
        // SettingsTest shows the speed setting produces, so the computer players do not hold up
        // the test.
        intent.putExtra("gameSpeed", 1);
        final ActivityController<PlayComputer> game = Robolectric.buildActivity(PlayComputer.class, intent).setup();
        idle();
        return game;
    }

    /** Back, "yes" to the question, and the activity goes away as Android ends it. */
    private static void leave(final ActivityController<PlayComputer> game) {
        game.get().onBackPressed();
        idle();
        // Back raises a question dialog; its positive button confirms leaving.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(game.get().isFinishing());
        // Robolectric does not end the activity by itself once it is finishing, so the lifecycle
        // is driven by hand; stop and destroy are where the game may be written.
        game.pause().stop().destroy();
        idle();
    }

    /**
     * Reads the four seat labels in seat order; a label can carry more than the plain name, such
     * as a trailing "(20)" for a continued game's score.
     */
    private static String[] names(final PlayComputer play) {
        final String[] names = new String[4];
        final int[] ids = {R.id.player1_name, R.id.player2_name, R.id.player3_name, R.id.player4_name};
        for (int i = 0; i < 4; i++) {
            names[i] = ((TextView) play.findViewById(ids[i])).getText().toString();
        }
        return names;
    }

    private static List<String> hand(final PlayComputer play) throws Exception {
        final HandCards hand = play.findViewById(R.id.hand_cards);
        // The hand is filled asynchronously; card 11 existing means all 12 are dealt, and a
        // getCard that throws before then counts as not ready.
        waitFor(() -> {
            try {
                return hand.getCard(11) != null;
            } catch (Exception e) {
                return false;
            }
        });
        final List<String> cards = new ArrayList<>();
        for (int i = 0; i < 12; i++) cards.add(hand.getCard(i).toString());
        // Sorting makes the comparison independent of the order the cards lie in on screen.
        Collections.sort(cards);
        return cards;
    }

    private static String gameString(final String name, final int rounds, final int points) {
        // A real GameState serialisation gives a string the app can parse; the limit -1 on split
        // keeps trailing empty fields so the join restores the same field count.
        final String[] parts = new GameState(new String[] {"Spieler", name, "Elke", "Frank"}, 0, true, new Random()).toString().split("§", -1);
        // Field 0 holds the four seat scores, e.g. points 20 gives "20,-20,0,0", which a continued
        // game shows as "(20)" after seat 0's name.
        parts[0] = points + "," + (-points) + ",0,0";
        // The field at index 27 receives the number of rounds played, which the highscore rules
        // count.
        parts[27] = String.valueOf(rounds);
        return String.join("§", parts);
    }

    @Test
    public void leftGameIsSavedAndContinuesAfterSettingsWarning() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // first time: the variants prompt; "no" starts a game, as there is no saved one
        main.findViewById(R.id.playComputer).performClick();
        // The negative button of the variants prompt leads straight to a game, since nothing is
        // saved yet.
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        final ActivityController<PlayComputer> first = startGame(shadowOf(main).getNextStartedActivity());
        final String[] names = names(first.get());
        final List<String> cards = hand(first.get());
        // Home and back: the stop writes the game; leaving with nothing new adds no second row
        first.pause().stop().restart().start().resume();
        idle();
        leave(first);
        // Waits for the row, then the pause gives a late second write time to land, so the count
        // of 1 really excludes a duplicate.
        waitFor(() -> mApp.getSavedGameList(3).length == 1);
        Thread.sleep(200);
        assertEquals(1, mApp.getSavedGameList(3).length);

        // a changed setting: the warning comes first, then the menu, and the flag is cleared
        mPrefs.edit().putBoolean("settings_changed", true).commit();
        main.findViewById(R.id.playComputer).performClick();
        idle();
        assertEquals(main.getString(R.string.settings_changed), OfflineGameTest.title(latest()));
        // The neutral button dismisses the warning; the menu only follows after background work,
        // so this waits rather than idling once.
        latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> OfflineGameTest.title(latest()).equals(main.getString(R.string.playComputer)));
        assertFalse(mPrefs.getBoolean("settings_changed", true));

        // Item 1 is the list of saved games to continue.
        shadowOf(latest()).clickOnItem(1);
        idle();
        assertEquals(main.getString(R.string.continue_game), OfflineGameTest.title(latest()));
        assertEquals(1, shadowOf(latest()).getItems().length);
        // shown by the time it was saved
        final String saved = shadowOf(latest()).getItems()[0].toString();
        // The entry's label starts with today's date in dd.MM.yyyy form and ends with " Uhr".
        assertTrue(saved, saved.startsWith(new SimpleDateFormat("dd.MM.yyyy").format(new Date())) && saved.endsWith(" Uhr"));
        shadowOf(latest()).clickOnItem(0);
        idle();
        final ActivityController<PlayComputer> second = startGame(shadowOf(main).getNextStartedActivity());
        assertFalse(second.get().isFinishing());
        // The continued game must have the first game's seat names and, below, the same 12 cards.
        assertArrayEquals(names, names(second.get()));
        assertEquals(cards, hand(second.get()));

        // leaving the continued game keeps it as the one saved game
        leave(second);
        // Gives a background write time to finish; a second row here would mean the continued game
        // was stored as a new one.
        Thread.sleep(200);
        assertEquals(1, mApp.getSavedGameList(3).length);
    }

    @Test
    public void continueListsNewestSavedGamesUpToCountAndRefusesBrokenOne() throws Exception {
        // Rows are written directly through the database helper, spaced 1,000,000 ms apart so
        // their order by time is clear: the broken one at now, then Mitte, Zweit and Alt.
        final DatabaseHelper db = new DatabaseHelper(mApp);
        final long now = System.currentTimeMillis();
        final String middle = gameString("Mitte", 0, 0);
        db.addSavedGame(now - 3_000_000, gameString("Alt", 0, 0), -1);
        // An unparseable state stored as the newest entry.
        db.addSavedGame(now, "kein Spielstand", -1);
        db.addSavedGame(now - 2_000_000, gameString("Zweit", 0, 0), -1);
        db.addSavedGame(now - 1_000_000, middle, -1);
        waitFor(() -> mApp.getSavedGameList(10).length == 4);
        // A limit of 2 (stored as a string, as a list preference stores it) leaves only the two
        // newest: the broken entry at position 0 and Mitte at position 1.
        mPrefs.edit().putString("savegame_count", "2").commit();

        final MainActivity main = menu().get();
        chooseFromMenu(main, 1);
        final AlertDialog chooser = latest();
        assertEquals(2, shadowOf(chooser).getItems().length);
        // the newest one does not parse: no game, a toast
        shadowOf(chooser).clickOnItem(0);
        idle();
        // Choosing the broken entry must start no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.could_not_continue_game), ShadowToast.getTextOfLatestToast());

        chooseFromMenu(main, 1);
        shadowOf(latest()).clickOnItem(1);
        idle();
        final Intent game = shadowOf(main).getNextStartedActivity();
        // The stored string reaches PlayComputer unchanged as the savedGameState extra.
        assertEquals(middle, game.getStringExtra("savedGameState"));
        // startsWith, because the seat label can add text after the name.
        assertTrue(names(startGame(game).get())[1].startsWith("Mitte"));
    }

    @Test
    public void highscoresListBestAverageFirst() throws Exception {
        // Stores one saved game through the app's own two-step path, saveGame then writeSavedGame,
        // and waits until the list shows it.
        mApp.saveGame(gameString("Anna", 0, 0), -1);
        mApp.writeSavedGame();
        waitFor(() -> mApp.getSavedGameList(3).length == 1);
        final ActivityController<MainActivity> running = menu();
        final MainActivity main = running.get();

        // none yet: the running main menu comes to the front and shows a toast
        chooseFromMenu(main, 2);
        // Highscores is built from the intent the menu started; with no scores it starts
        // MainActivity again, from a background load, hence the polling.
        final Highscores empty = Robolectric.buildActivity(Highscores.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final Intent[] back = new Intent[1];
        // A one-element array lets the lambda store the intent it found, as a lambda can only
        // capture effectively final locals.
        waitFor(() -> (back[0] = shadowOf(empty).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), back[0].getComponent().getClassName());
        // MainActivity is declared singleTask, so the intent goes to the running instance;
        // newIntent delivers it there, as Android would, and that instance shows the toast.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, mApp.getPackageManager().getActivityInfo(back[0].getComponent(), 0).launchMode);
        running.newIntent(back[0]);
        assertEquals(main.getString(R.string.no_highscores), ShadowToast.getTextOfLatestToast());

        // what PlayComputer hands on when a fresh game of at least 4 rounds ends with points
        mApp.addHighscore(" Spieler ", 4, 10, PlayComputer.SAVEDGAME_ID_NONE);
        mApp.addHighscore("Anna", 6, 30, PlayComputer.SAVEDGAME_ID_NONE);
        waitFor(() -> mApp.getHighscores().size() == 2);

        chooseFromMenu(main, 2);
        final Intent highscores = shadowOf(main).getNextStartedActivity();
        final Highscores list = Robolectric.buildActivity(Highscores.class, highscores).setup().get();
        final ListView rows = list.getListView();
        waitFor(() -> rows.getAdapter().getCount() == 2);
        // Rows are ranked by average points per game: Anna 30 / 6 = 5.0 comes before Spieler 10 /
        // 4 = 2.5.
        assertRow(rows, 0, "1.", "Anna", "30 Punkte in 6 Spielen", 5.0);
        assertRow(rows, 1, "2.", "Spieler", "10 Punkte in 4 Spielen", 2.5);

        // the screen turns before the list has loaded: the new screen loads it
        final Bundle turned = new Bundle();
        // Only create() runs before the state is saved, so the list cannot have loaded yet;
        // setup(turned) then rebuilds the screen from that state, as after a rotation.
        Robolectric.buildActivity(Highscores.class, highscores).create().saveInstanceState(turned);
        final ListView again = Robolectric.buildActivity(Highscores.class, highscores).setup(turned).get().getListView();
        waitFor(() -> again.getAdapter().getCount() == 2);
    }

    /**
     * Builds the row with a null convertView and compares the rank; the name with today's date in
     * the default date format; the "Punkte in Spielen" text, which sits in view time; and the
     * average to one decimal in the default locale, which sits in view points.
     */
    private static void assertRow(final ListView rows, final int position, final String rank, final String name, final String points, final double average) {
        final View row = rows.getAdapter().getView(position, null, rows);
        assertEquals(rank, ((TextView) row.findViewById(R.id.rank)).getText().toString());
        assertEquals(name + " (" + DateFormat.getDateInstance().format(new Date()) + ")", ((TextView) row.findViewById(R.id.players)).getText().toString());
        assertEquals(points, ((TextView) row.findViewById(R.id.time)).getText().toString());
        assertEquals(String.format("%.1f", average), ((TextView) row.findViewById(R.id.points)).getText().toString());
    }

    @Test
    public void highscoreOnlyForFreshGameOfFourRoundsWithPoints() throws Exception {
        // a continued game that ends after 5 rounds with 20 points adds none
        mApp.saveGame(gameString("Anna", 5, 20), -1);
        mApp.writeSavedGame();
        waitFor(() -> mApp.getSavedGameList(3).length == 1);
        final MainActivity main = menu().get();
        chooseFromMenu(main, 1);
        shadowOf(latest()).clickOnItem(0);
        idle();
        final ActivityController<PlayComputer> continued = startGame(shadowOf(main).getNextStartedActivity());
        assertTrue(names(continued.get())[0].endsWith("(20)"));
        // Leaving this game must add no highscore; the single entry checked at the end proves it.
        leave(continued);

        // fewer than 4 rounds, no points, a shared game: none; then the first that counts
        mApp.addHighscore("Spieler", 3, 40, PlayComputer.SAVEDGAME_ID_NONE);
        // Four rounds with no points.
        mApp.addHighscore("Spieler", 4, 0, PlayComputer.SAVEDGAME_ID_NONE);
        // A shared game does not count even with 4 rounds and 40 points.
        mApp.addHighscore("Spieler", 4, 40, PlayComputer.SAVEDGAME_ID_SHARED);
        // The only call that qualifies: 4 rounds, 1 point, a fresh game.
        mApp.addHighscore("Spieler", 4, 1, PlayComputer.SAVEDGAME_ID_NONE);
        waitFor(() -> mApp.getHighscores().size() > 0);
        // Waits for the first entry, then gives any other write time to land before counting.
        Thread.sleep(200);
        assertEquals(1, mApp.getHighscores().size());
        assertEquals(1, mApp.getHighscores().get(0).getTotalPoints());
    }
}
