/*
 * Checks that a game shared through the general menu can be reopened from its link. The test plays
 * an offline game and records each player's cards and points. It then takes the link out of the
 * share intent and sends it back to MainActivity as a VIEW intent. It asserts that the started
 * PlayComputer shows the same hands and points, and that leaving it adds no saved game. Last, a
 * link whose query is replaced must start nothing and show the could-not-continue toast.
 */
package com.mellevan.doppelkopf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * A game shared from the general menu opens from its link as a shared game.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedGameTest {

    private final MyApp mApp = (MyApp) RuntimeEnvironment.getApplication();

    private MainActivity open(final Intent intent) {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void sharedLinkOpensTheSameGame() throws Exception {
        // Committed before MainActivity is built, so the flag is already stored when the activity
        // first starts.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("hasCompletedSetup", true).commit();
        final MainActivity main = open(mApp.getPackageManager().getLaunchIntentForPackage(MyApp.APP_PACKAGE));
        main.findViewById(R.id.playComputer).performClick();
        // Robolectric only records the intent the click sent, so the test builds PlayComputer from
        // that intent itself.
        final ActivityController<PlayComputer> offline = Robolectric.buildActivity(PlayComputer.class, shadowOf(main).getNextStartedActivity()).setup();
        final PlayComputer play = offline.get();
        shadowOf(Looper.getMainLooper()).idle();
        final GameState shared = OfflineGameTest.gameState(play);

        play.findViewById(R.id.menu_general).performClick();
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the fifth item of the general menu dialog; what the test expects from it is a
        // chooser intent.
        shadowOf(menu).clickOnItem(4);
        final Intent chooser = shadowOf(play).getNextStartedActivity();
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        final String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Strips the first and last character of the shared text: a 50-character text gives the 48
        // characters between them.
        final String link = text.substring(1, text.length() - 1);
        // Leaves the offline game, whose single saved row is counted further down.
        offline.pause().stop();

        // the link opens the app, which starts the game it carries as a shared game
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Confirms that the manifest routes the link to MainActivity before the intent is made
        // explicit for the build.
        assertEquals(MainActivity.class.getName(), mApp.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        final MainActivity opened = open(view.setClassName(mApp, MainActivity.class.getName()));
        final Intent game = shadowOf(opened).getNextStartedActivity();
        assertEquals(PlayComputer.SAVEDGAME_ID_SHARED, game.getIntExtra(PlayComputer.EXTRA_SAVEDGAME_ID, 0));
        final ActivityController<PlayComputer> replayController = Robolectric.buildActivity(PlayComputer.class, game).setup();
        final PlayComputer replay = replayController.get();
        shadowOf(Looper.getMainLooper()).idle();
        final GameState state = OfflineGameTest.gameState(replay);
        // Hands are compared through toString() for all four players, together with their points.
        for (int player = 0; player < 4; player++) {
            assertEquals(shared.getCards(player).toString(), state.getCards(player).toString());
            assertEquals(shared.getPoints(player), state.getPoints(player));
        }
        // the offline game left before is saved once; leaving the shared game adds no row
        replayController.pause().stop();
        // idle() only runs the main looper, so the sleep gives any other pending work time to
        // finish before the list is read.
        Thread.sleep(300);
        assertEquals(1, mApp.getSavedGameList(10).length);

        // a broken link starts no game
        final MainActivity broken = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link.substring(0, link.indexOf('?') + 1) + "YnJva2Vu"))
                .setClassName(mApp, MainActivity.class.getName()));
        assertNull(shadowOf(broken).getNextStartedActivity());
        assertEquals(mApp.getString(R.string.could_not_continue_game), ShadowToast.getTextOfLatestToast());
    }
}
