/*
 * Robolectric tests of the add-ons screen and the paid card decks, driven through the main menu.
 * Each test opens Addons from the intent the menu recorded, waits until billing answers and the
 * loading dialog closes, and checks the buy buttons' labels. Without purchases, buying fails, and
 * a game with a paid deck closes and sends the player to Addons with a note. With the shadowed
 * Inventory, both decks count as bought and the game keeps running.
 */
package com.mellevan.doppelkopf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.mellevan.doppelkopf.util.billing.Inventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The add-ons screen from the main menu, and games with the paid card decks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mellevan.doppelkopf.util.billing")
public class AddonsTest {

    /** The app store answers that both decks were bought; used by one test only. */
    @Implements(Inventory.class)
    public static class ShadowBoughtInventory {
        /**
         * Robolectric applies this shadow only because the class-level Config instruments the
         * billing package; every SKU then reads as bought.
         */
        @Implementation
        public boolean hasPurchase(final String sku) {
            return true;
        }
    }

    private final MyApp mApp = (MyApp) RuntimeEnvironment.getApplication();

    private static void idle() {
        // The main looper is paused in these tests, so queued posts and callbacks run only when
        // this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity menu() {
        // setup() takes the activity through create, start and resume.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Opens Addons with the intent; billing answers after a thread, then the loading dialog closes. */
    private Addons addons(final Intent intent, final int text) throws InterruptedException {
        assertEquals(Addons.class.getName(), intent.getComponent().getClassName());
        final Addons addons = Robolectric.buildActivity(Addons.class, intent).setup().get();
        // This polls up to 300 times with 10 ms sleeps, about 3 s in all, until the latest dialog
        // is a ProgressDialog that has closed. Billing answers on another thread, so each round
        // idles the looper to run the callbacks it posted. On a timeout, the asserts below fail.
        for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The label shows the purchase state: buy_99 when not bought, bought once owned.
        assertEquals(mApp.getString(text), ((Button) addons.findViewById(R.id.buy_altenburg_fr)).getText().toString());
        assertEquals(mApp.getString(text), ((Button) addons.findViewById(R.id.buy_altenburg_de)).getText().toString());
        return addons;
    }

    /** Taps "play against computer" with the deck set and builds the game it starts. */
    private PlayComputer playWithDeck(final MainActivity main, final String deck) {
        // commit() writes synchronously, so both values are stored before the click below starts
        // the game.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("card_deck", deck).putBoolean("hasCompletedSetup", true).commit();
        main.findViewById(R.id.playComputer).performClick();
        // Robolectric only records the started intent, so the test builds the game activity from
        // it.
        final Intent game = shadowOf(main).getNextStartedActivity();
        game.putExtra("gameSpeed", 1);
        final PlayComputer play = Robolectric.buildActivity(PlayComputer.class, game).setup().get();
        idle();
        return play;
    }

    @Test
    public void unpaidDecksOfferPurchaseThatFailsAndGameOpensAddons() throws Exception {
        final MainActivity main = menu();
        main.findViewById(R.id.infosAndStats).performClick();
        final Addons addons = addons(shadowOf(main).getNextStartedActivity(), R.string.buy_99);
        addons.findViewById(R.id.buy_altenburg_fr).performClick();
        idle();
        // Without the shadow, the purchase is not completed, and the failure appears as an alert.
        assertEquals("Der Kauf konnte nicht abgeschlossen werden!", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // a paid deck not bought: no game, Addons with the note instead
        final PlayComputer play = playWithDeck(main, "ass_german");
        assertTrue(play.isFinishing());
        final Intent buy = shadowOf(play).getNextStartedActivity();
        assertEquals(mApp.getString(R.string.missing_card_deck), buy.getStringExtra("message"));
        addons(buy, R.string.buy_99);
        boolean noteShown = false;
        // All shown dialogs are scanned because the latest one is the ProgressDialog checked in
        // addons(); the note must be an AlertDialog that is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            noteShown |= dialog.isShowing() && dialog instanceof AlertDialog
                    && mApp.getString(R.string.missing_card_deck).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        assertTrue(noteShown);

        // an online game with that deck ends before it binds the service, so it unbinds none
        shadowOf(mApp).setUnbindServiceShouldThrowIllegalArgument(true);
        // The deck preference still holds ass_german from the game above.
        final Intent online = mApp.getGameIntent(true, main).putExtra(PlayComputer.EXTRA_ONLINE_CHANNEL, "table");
        Robolectric.buildActivity(PlayComputer.class, online).setup().destroy();
    }

    @Test
    @Config(shadows = ShadowBoughtInventory.class)
    public void boughtDeckReadsBoughtAndPlays() throws Exception {
        final MainActivity main = menu();
        main.findViewById(R.id.infosAndStats).performClick();
        addons(shadowOf(main).getNextStartedActivity(), R.string.bought);

        final PlayComputer play = playWithDeck(main, "ass_french");
        // The deck is owned, so the game neither finishes nor starts Addons.
        assertFalse(play.isFinishing());
        assertNull(shadowOf(play).getNextStartedActivity());
        // getIntExtra defaults to 0, so a missing extra also fails this check.
        assertEquals(3, play.getIntent().getIntExtra("blattID", 0));
    }
}
