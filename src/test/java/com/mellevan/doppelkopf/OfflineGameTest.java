/*
 * Robolectric tests that drive the main menu and a four-round offline game against the computer.
 * launch builds MainActivity from the launcher intent and runs the main looper until it is idle,
 * so that toasts and dialogs posted at start are there to check. The game test takes the
 * PlayComputer intent that the menu asked to start, builds that activity by hand and calls the
 * fake surface callbacks so that HandCards can draw. It then reads the private GameState by
 * reflection and plays each round through playRound. playRound polls the looper and taps the
 * hint's card with playRecommendedCard until a report dialog shows. gameState, isReport, title and
 * playRecommendedCard are static and package-visible, so OnlineTest uses them too.
 */
package com.mellevan.doppelkopf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.ImageView;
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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The main menu, and a whole offline round against the computer from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineGameTest {

    /**
     * The application and its default preferences are the ones the activities read, so values
     * written here, such as "playing_time", reach the next launch.
     */
    private final MyApp mApp = (MyApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);

    /**
     * Extras are merged into the launcher intent. setup() runs create, start and resume, and
     * idle(0) then runs the tasks those steps posted.
     */
    private MainActivity launch(final Intent extras) {
        final Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(MyApp.APP_PACKAGE);
        if (extras != null) intent.putExtras(extras);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(0);
        return main;
    }

    private static void idle(final long millis) {
        // idleFor moves the paused main looper's clock forward by millis and runs every task due
        // by then, so idle(0) runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String title(final AlertDialog dialog) {
        // String.valueOf turns a missing title into the text "null" instead of throwing, so a
        // wrong dialog fails the comparison and does not crash the test.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void mainMenuTogglesSoundAndShowsPrompts() {
        MainActivity main = launch(null);
        final ImageView sound = main.findViewById(R.id.sound_onOff);
        sound.performClick();
        // The default true means an unset preference counts as sound on, so the first click must
        // store false.
        assertEquals(false, mPrefs.getBoolean("soundOnOff", true));
        assertEquals(R.drawable.ic_sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
        sound.performClick();
        assertEquals(R.drawable.ic_sound_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
        // without a newer version, the rating prompt counted this launch
        assertEquals(1, mApp.getSharedPreferences("apprater", 0).getInt("launch_count", 0));

        final Intent message = new Intent().putExtra("message", "Hallo");
        // A stored latest version far above the installed one makes the next launch show the
        // new-version prompt.
        mPrefs.edit().putInt(MyApp.PREFERENCE_LATEST_APP_VERSION, Integer.MAX_VALUE - 1).commit();
        launch(message);
        assertEquals("Hallo", ShadowToast.getTextOfLatestToast());
        assertEquals(mApp.getString(R.string.new_version), title(ShadowAlertDialog.getLatestAlertDialog()));
        // The count is still 1, so this second launch, which showed the new-version prompt, was
        // not counted by the rating prompt.
        assertEquals(1, mApp.getSharedPreferences("apprater", 0).getInt("launch_count", 0));
    }

    @Test
    public void roundsAgainstComputerEndInReportsAndFinalScores() throws Exception {
        // The preference holds the round count as a string, and the menu passes it on as the int
        // extra 4 checked below. It is also the limit that ends the game after round 4.
        mPrefs.edit().putString("playing_time", "4").commit();
        final MainActivity main = launch(null);
        main.findViewById(R.id.playComputer).performClick();
        // first time: the variants prompt; "no" starts the game
        final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.settings_varianten), title(prompt));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        // The menu only records the intent it started, so the test builds the game activity from
        // it by hand.
        final Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayComputer.class.getName(), game.getComponent().getClassName());
        assertEquals(4, game.getIntExtra("playingTime", 0));
        // The extra is added before the activity is built from this intent.
        game.putExtra("gameSpeed", 1);

        final ActivityController<PlayComputer> controller = Robolectric.buildActivity(PlayComputer.class, game).setup();
        final PlayComputer play = controller.get();
        idle(0);
        final HandCards hand = play.findViewById(R.id.hand_cards);
        // The fake surface holder does not call its callbacks by itself, so each registered
        // callback gets surfaceCreated by hand.
        for (SurfaceHolder.Callback callback : shadowOf(hand).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(hand.getHolder());
        }
        final GameState state = gameState(play);
        // The hand is kept as a sorted string, so the repeated deal can be compared whatever order
        // the hand is shown in.
        final String firstDeal = sorted(state);
        assertEquals(12, state.getCards(0).size());
        // a hand made anew in choose mode (an Armut swap after the screen turned) has only free slots
        final HandCards turned = new HandCards(play, null);
        turned.setChooseMode(true, 3);
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1}, turned.getSelectedCards());

        // the general menu: table rules, a hint, the history
        assertEquals(mApp.getString(R.string.table_rules), title(menuItem(play, 2)));
        final String hint = title(menuItem(play, 3));
        assertTrue(hint.equals(mApp.getString(R.string.get_hint))
                || mApp.getString(R.string.computer_no_hint).equals(ShadowToast.getTextOfLatestToast()));
        // No round has been played yet, so the history title is the plural for 0 rounds.
        assertEquals(mApp.getResources().getQuantityString(R.plurals.history_x_rounds, 0, 0), title(menuItem(play, 1)));

        AlertDialog report = playRound(play, hand, state);
        assertEquals(1, state.getGamesPlayed());
        final String log = String.valueOf(shadowOf(report).getMessage());
        assertTrue(log, log.length() > 0);
        final TextView self = play.findViewById(R.id.player1_name);
        // The label ends with the points in brackets, for example "Uwe (3)" when player 0 has 3
        // points.
        assertTrue(self.getText().toString().endsWith("(" + state.getPoints(0) + ")"));
        // the report's second button shows the last trick
        report.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        // The last-trick dialog is a newer dialog than the report, and it is showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != report && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // repeat game deals the same cards again
        play.findViewById(R.id.repeat_game).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The repeated deal gives the same sorted hand as the first deal.
        assertEquals(firstDeal, sorted(state));

        // The repeated deal is played as round 2, so the loop starts at 2 and the games-played
        // count matches the loop variable after each round.
        for (int round = 2; round <= 4; round++) {
            report = playRound(play, hand, state);
            assertEquals(round, state.getGamesPlayed());
            report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
        }
        // the round limit is reached: closing the last report showed the final scores
        final String finalTitle = title(ShadowAlertDialog.getLatestAlertDialog());
        // The final-scores title is the plural for the 4 rounds set in "playing_time".
        assertEquals(mApp.getResources().getQuantityString(R.plurals.final_scores_x_rounds, 4, 4), finalTitle);

        // leaving the finished game enters it in the highscores when its points are positive
        controller.pause().stop().destroy();
        // The highscore entry is written after destroy and off the test thread, so the loop polls
        // for up to 5 s of real time. It skips the wait at once when the points are not positive,
        // because then no entry is expected.
        final long end = System.currentTimeMillis() + 5000;
        while (mApp.getHighscores().isEmpty() && state.getPoints(0) > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The list holds exactly one entry for positive points and none otherwise.
        assertEquals(state.getPoints(0) > 0 ? 1 : 0, mApp.getHighscores().size());
    }

    private static String sorted(final GameState state) {
        // Card strings sorted alphabetically and joined by List.toString, for example "[a, b, c]",
        // so two hands with the same cards compare equal.
        final List<String> cards = new ArrayList<>();
        for (Card card : state.getCards(0)) cards.add(card.toString());
        Collections.sort(cards);
        return cards.toString();
    }

    /** Says "gesund", then plays the recommended card on each turn until the round report shows. */
    private AlertDialog playRound(final PlayComputer play, final HandCards hand, final GameState state) throws Exception {
        // After the "gesund" tap a confirmation dialog may show. If so, it is accepted so that the
        // round can start.
        play.findViewById(R.id.gesund).performClick();
        idle(0);
        final AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        if (sure != null && sure.isShowing()) {
            sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The loop gives up after 120 s of real time.
        final long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper 100 ms forward and sleeps 5 ms of real time, so that work
            // on other threads can go on between passes.
            idle(100);
            Thread.sleep(5);
            final AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest.isShowing() && isReport(title(latest))) {
                return latest;
            } else if (hand.isActive() && state.getActivePlayer() == 0 && state.hasAnnouncedReservation(0) && !state.isStackComplete()) {
                playRecommendedCard(hand, state);
            }
        }
        throw new AssertionError("no round report");
    }

    /**
     * Returns the latest dialog after the tap. If the item only showed a toast, that is still the
     * menu list itself.
     */
    private static AlertDialog menuItem(final PlayComputer play, final int item) {
        play.findViewById(R.id.menu_general).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static boolean isReport(final String title) {
        // A report is any dialog titled won, lost or round log.
        final MyApp mApp = (MyApp) RuntimeEnvironment.getApplication();
        return title.equals(mApp.getString(R.string.capital_won)) || title.equals(mApp.getString(R.string.capital_lost))
                || title.equals(mApp.getString(R.string.round_log));
    }

    static GameState gameState(final PlayComputer play) throws Exception {
        // The private field is read by name, so renaming mGameState in PlayComputer breaks every
        // test that uses this.
        final Field field = PlayComputer.class.getDeclaredField("mGameState");
        field.setAccessible(true);
        return (GameState) field.get(play);
    }

    /** Draws one frame as the render thread does, then taps the card that the hint recommends. */
    static void playRecommendedCard(final HandCards hand, final GameState state) throws Exception {
        final Method doDraw = HandCards.class.getDeclaredMethod("doDraw", Canvas.class);
        doDraw.setAccessible(true);
        // createBitmap throws on a zero size, so the view must already be laid out with a positive
        // width and height.
        doDraw.invoke(hand, new Canvas(Bitmap.createBitmap(hand.getWidth(), hand.getHeight(), Bitmap.Config.ARGB_8888)));
        final int count = state.getCards(0).size();
        // Slot width is the smaller of width/count and height*99/150. For example, with width
        // 1080, height 300 and 12 cards: 1080/12 = 90 and 300*99/150 = 198, so the slots are 90
        // wide and card 4 is tapped at x = 4*90 + 45 = 405.
        final int spacing = Math.min(hand.getWidth() / count, hand.getHeight() * 99 / 150);
        for (int i = 0; i < count; i++) {
            // The recommendation is worked out again for each slot and compared with isSameAs, so
            // the first matching slot from the left is tapped.
            if (hand.getCard(i).isSameAs(ComputerMoves.getRecommendedCard(state, state.getStapel(), state.getCards(0), state.getSoloArt(), state.getVariants()))) {
                final float x = i * spacing + spacing / 2f;
                // A down and an up at the same point, 10 px from the top, make one tap. When no
                // slot matches, nothing is tapped and playRound tries again on its next pass.
                hand.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
                hand.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
                return;
            }
        }
    }
}
