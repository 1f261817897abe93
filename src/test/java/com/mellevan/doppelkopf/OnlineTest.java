/*
 * Robolectric tests of the online lobby and the online game for four. Each Player builds its own
 * MultiplayerService, logs in with random credentials and records its callbacks in fields that the
 * tests poll through waitFor. openLobby walks the user from the main menu into the Lobby and
 * starts and binds the user's service by hand. Table puts these together into a full public table.
 * The tests check seating, dealing from the shared seed, the order of held-back moves, refusals,
 * chat, leaving and the friends list. Every service built is kept in mServices and destroyed after
 * each test.
 */
package com.mellevan.doppelkopf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.mellevan.doppelkopf.beans.FirebaseBean_Settings;
import com.mellevan.doppelkopf.util.HandCards;
import com.mellevan.doppelkopf.util.MultiplayerCallback;
import com.mellevan.doppelkopf.util.Room;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The online lobby and the online game for four. The user's app (main menu, Lobby,
 * PlayComputer) and the other players, each a MultiplayerService of its own in this process with
 * credentials of its own, share the in-process database that stands in for the online one.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    private final MyApp mApp = (MyApp) RuntimeEnvironment.getApplication();
    /**
     * Every service controller built here, the user's included, is added to this list so that
     * leaveOnline can destroy it.
     */
    private final List<ServiceController<MultiplayerService>> mServices = new ArrayList<>();
    /**
     * Set by openLobby, so it stays null in tests that never open the lobby.
     */
    private MultiplayerService mUserService;

    /** Another player: a service of its own, logged in with credentials of its own, driven as a client. */
    private final class Player implements MultiplayerCallback {
        final MultiplayerService service;
        final String name;
        boolean connected;
        final Map<String, String> rooms = new LinkedHashMap<>(); // table -> creator
        /**
         * Maps each room to its member UUIDs as the last onRoomChanged listed them. The list is
         * copied, so later changes to the service's list do not alter it.
         */
        final Map<String, List<String>> members = new LinkedHashMap<>();
        /**
         * Each join error code in arrival order. Tests compare it with a one-element list, so a
         * second error fails them too.
         */
        final List<Integer> joinErrors = new ArrayList<>();
        String gameRoom;
        /**
         * Stays -1 until onGameReady gives this player a seat.
         */
        int position = -1;
        int varianten;
        long seed;
        final List<String> events = new ArrayList<>(); // "type data", as the callback got them
        /** When set, a move is taken only if it was made on this stack (as PlayComputer does); then the stack grows. */
        String stack;

        Player(final String name) throws Exception {
            // The controller is recorded before login, so leaveOnline destroys the service even if
            // the login wait fails.
            final ServiceController<MultiplayerService> controller = Robolectric.buildService(MultiplayerService.class).create();
            mServices.add(controller);
            service = controller.get();
            this.name = name;
            service.setCallback(this);
            // Random credentials make each Player a new user, unknown to the others.
            service.connect(UUID.randomUUID().toString(), UUID.randomUUID().toString(), name, 100, 0);
            // Login counts as done only when onConnected has come and the service has a user UUID.
            waitFor(name + " is logged in", () -> connected && service.getUserUUID() != null);
        }

        String id() {
            return service.getUserUUID();
        }

        /** The open table this player's lobby shows for the creator, or null (older tables may be listed too). */
        String tableOf(final String creator) {
            // The entries are walked in the order onRoomCreated first added them, and the first
            // table whose creator matches is returned.
            for (Map.Entry<String, String> room : rooms.entrySet()) {
                if (room.getValue().equals(creator)) return room.getKey();
            }
            return null;
        }

        @Override public void onNetworkStateChanged(boolean status) { }
        @Override public void onDebug(String message) { }
        @Override public void onServiceInactive() { }
        @Override public void onUpdateAvailable(int availablecode) { }
        @Override public void onFriendAdded(String uuid) { }
        @Override public void onFriendRemoved(String uuid) { }
        @Override public void onFriendshipAdded(String uuid) { }
        @Override public void onFriendshipRemoved(String uuid) { }
        /**
         * Nothing ever removes an entry, and put on a known room keeps its first place in the
         * LinkedHashMap.
         */
        @Override public void onRoomCreated(String room, int varianten, String creatorName, String creator, int visibility) { rooms.put(room, creator); }
        @Override public void onRoomDeleted(String room) { }
        @Override public void onRoomJoinError(int errorCode) { joinErrors.add(errorCode); }
        @Override public void onJoinedRoom(String room) { }
        @Override public void onLeftRoom(String room) { }
        @Override public void onRoomChanged(String room, List<String> users) { members.put(room, new ArrayList<>(users)); }
        @Override public void onGameReady(String room, int position, int varianten, long seed) {
            gameRoom = room;
            this.position = position;
            this.varianten = varianten;
            this.seed = seed;
        }
        @Override public void onUserJoined(String uuid, String userName, boolean self) { }
        @Override public void onUserLeft(String uuid) { }
        @Override public void onConnected() { connected = true; }
        @Override public void onDisconnected() { connected = false; }
        @Override public void onLeft(String data) { events.add(MultiplayerService.EVENT_LEFT + " " + data); }
        @Override public void onMaxPlayerLimit() { }
        @Override public void onLeave(String data) { events.add(MultiplayerService.EVENT_LEAVE + " " + data); }
        /**
         * Returns true to take the event.
         */
        @Override public boolean onVorbehalt(String data) { events.add(MultiplayerService.EVENT_VORBEHALT + " " + data); return true; }
        @Override public void onAnsage(String data) { events.add(MultiplayerService.EVENT_ANSAGE + " " + data); }
        @Override public void onShout(String data) { events.add(MultiplayerService.EVENT_SHOUT + " " + data); }
        @Override public boolean onMove(String data) {
            final String[] move = data.split(" ");
            if (stack != null) {
                // Example: with stack "S", the data "1 33333 S" matches on its third field, so the
                // stack becomes "S1" and the event is kept. "2 22222 S1" would come before it and
                // be refused. A false return leaves the move with the service, which offers it
                // again later, as the ordering test shows.
                if (!stack.equals(move[2])) return false;
                stack += move[0];
            }
            events.add(MultiplayerService.EVENT_MOVE + " " + data);
            return true;
        }
    }

    @After
    public void leaveOnline() {
        // the game's waiting task ends as a new game would end it; it would hold up later AsyncTasks
        mApp.clearTasks();
        // every service goes offline (and out of the lobby) so that the next test's players are alone
        for (ServiceController<MultiplayerService> controller : mServices) {
            // The callback is cleared before destroy, so events fired during teardown do not reach
            // the Player of a finished test.
            controller.get().setCallback(null);
            controller.destroy();
        }
        // Runs the tasks that the destroyed services posted, before the next test starts.
        idle(100);
    }

    private static void idle(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (100 ms a step, four times as fast as real time) until cond holds, 60 s at most. */
    private static void waitFor(final String what, final BooleanSupplier cond) {
        // 2400 steps of 100 ms come to 240 s on the looper clock. The condition is checked before
        // each step, so a condition that already holds costs no step.
        for (int i = 0; i < 2400 && !cond.getAsBoolean(); i++) {
            step();
        }
        // The condition is checked once more, so the assertion reports the final state under the
        // given description.
        assertTrue(what, cond.getAsBoolean());
    }

    private static void step() {
        idle(100);
        try {
            // The real sleep gives the services' other threads time to deliver. An interrupt
            // becomes an AssertionError, so callers need no throws clause.
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The user: main menu, "Online spielen", the Lobby with the service it starts and binds; logged in. */
    private ActivityController<Lobby> openLobby() {
        // The lobby takes the user's name from this preference. Later checks expect it in the
        // self_x label.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("username", "Uwe").commit();
        final Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(MyApp.APP_PACKAGE);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle(0);
        main.findViewById(R.id.playOnline).performClick();
        final Intent lobbyIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(Lobby.class.getName(), lobbyIntent.getComponent().getClassName());
        // The Lobby is only created here. The service intent it asked for is taken next and that
        // service is created and started by hand.
        final ActivityController<Lobby> lobby = Robolectric.buildActivity(Lobby.class, lobbyIntent).create();
        final Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(MultiplayerService.class.getName(), started.getComponent().getClassName());
        final ServiceController<MultiplayerService> service = Robolectric.buildService(MultiplayerService.class, started).create().startCommand(0, 1);
        mServices.add(service);
        mUserService = service.get();
        // Registered before start().resume(), so the binding the Lobby asks for gets the user's
        // service binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MultiplayerService.class), mUserService.onBind(started));
        lobby.start().resume();
        // a tap on "create table" before the service is bound does nothing
        final AlertDialog shown = dialog();
        lobby.get().findViewById(R.id.create_table).performClick();
        assertEquals(shown, dialog());
        lobby.visible();
        // a new user: the first login registers the stored credentials, then the lobby counts the user
        waitFor("the user is logged in", () -> mUserService.isConnected() && status(lobby.get()).equals(mApp.getString(R.string.players_online_x, 1)));
        return lobby;
    }

    private static String status(final Lobby lobby) {
        return ((TextView) lobby.findViewById(R.id.lobby_status)).getText().toString();
    }

    private static AlertDialog dialog() {
        // May be null before any dialog is shown, or a dialog that has since been dismissed, so
        // callers check isShowing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The table row in the user's lobby: its name, users, and rules; null when not listed. */
    private static Room row(final Lobby lobby, final String room) {
        // The adapter is read again on each call, because the lobby changes its rows as events
        // arrive.
        for (int i = 0; i < lobby.getListAdapter().getCount(); i++) {
            final Room r = (Room) lobby.getListAdapter().getItem(i);
            if (r.getUUID().equals(room)) return r;
        }
        return null;
    }

    private static int position(final Lobby lobby, final String room) {
        for (int i = 0; i < lobby.getListAdapter().getCount(); i++) {
            if (((Room) lobby.getListAdapter().getItem(i)).getUUID().equals(room)) return i;
        }
        throw new AssertionError("no row for " + room);
    }

    private static void tapRow(final Lobby lobby, final String room) {
        final ListView list = lobby.getListView();
        final int i = position(lobby, room);
        // getView makes a row view for the click. performItemClick then runs the list's item
        // listener with position and id both i.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static List<String> itemsOf(final AlertDialog dialog) {
        final List<String> out = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) out.add(item.toString());
        return out;
    }

    /** The lobby job's path: the user makes a public table in the lobby, three others fill it. */
    private final class Table {
        final ActivityController<Lobby> controller;
        final Lobby lobby;
        final Player[] others;
        final String room;
        Intent game;

        Table() throws Exception {
            controller = openLobby();
            lobby = controller.get();
            others = new Player[] { new Player("Anna"), new Player("Bert"), new Player("Carl") };
            // Four online means the user plus the three others.
            waitFor("four players online", () -> status(lobby).equals(mApp.getString(R.string.players_online_x, 4)));

            lobby.findViewById(R.id.create_table).performClick();
            assertEquals(mApp.getString(R.string.create_table), OfflineGameTest.title(dialog()));
            shadowOf(dialog()).clickOnItem(0); // public
            // The room is found by its creator being the user's UUID, since the test never learns
            // the new table's id in any other way.
            waitFor("the table shows to the others", () -> others[0].tableOf(mUserService.getUserUUID()) != null);
            room = others[0].tableOf(mUserService.getUserUUID());
            // The user's own table must show as one the user is connected to before the others
            // join.
            waitFor("the user's lobby lists the table as the user's own", () -> row(lobby, room) != null && row(lobby, room).isConnectedTo());
            for (Player other : others) {
                waitFor(other.name + " sees the table", () -> other.rooms.containsKey(room));
                other.service.openRoom(room, MultiplayerService.VISIBILITY_PUBLIC, mUserService.getUserUUID());
            }
            // getNextStartedActivity returns an intent only once, so the lambda keeps it in game.
            // The wait also needs Carl's onGameReady, because Carl joins last.
            waitFor("the game starts", () -> (game != null || (game = shadowOf(lobby).getNextStartedActivity()) != null)
                    && others[2].gameRoom != null);
        }
    }

    @Test
    public void lobbyLogsInMakesTableAndStartsTheGameForAll() throws Exception {
        final Table table = new Table();
        assertEquals(PlayComputer.class.getName(), table.game.getComponent().getClassName());
        assertEquals(table.room, table.game.getStringExtra(PlayComputer.EXTRA_ONLINE_CHANNEL));
        // The creator sits in seat 0, and the three who join get seats 1 to 3 in join order.
        assertEquals(0, table.game.getIntExtra(PlayComputer.EXTRA_LOCAL_POSITION_ID, -1));
        for (int i = 0; i < 3; i++) {
            final Player other = table.others[i];
            assertEquals(table.room, other.gameRoom);
            assertEquals(i + 1, other.position);
            // All four get one seed, so every client deals the same cards.
            assertEquals(other.seed, table.game.getLongExtra(PlayComputer.EXTRA_SEED, 0));
            // the lobby adds its display flags (round points, animations) to the table's variants
            assertEquals(other.varianten | 0x3000, table.game.getIntExtra(PlayComputer.EXTRA_VARIANTEN, 0));
            // Every member list is in seat order: the user, then Anna, Bert and Carl.
            assertEquals(Arrays.asList(mUserService.getUserUUID(), table.others[0].id(), table.others[1].id(), table.others[2].id()),
                    other.members.get(table.room));
        }
        assertEquals(mApp.variantenToBitmask(true), table.others[0].varianten);
        assertEquals(View.VISIBLE, table.lobby.getListView().getVisibility());
        // The Lobby finishes itself once it has started the game.
        assertTrue(table.lobby.isFinishing());
    }

    @Test
    public void onlineRoundRunsToTheEndWithTheSamePointsForAll() throws Exception {
        final Table table = new Table();
        // The lobby is torn down before the game activity is built from its intent.
        table.controller.pause().stop().destroy();
        final PlayComputer play = Robolectric.buildActivity(PlayComputer.class, table.game).setup().get();
        idle(0);
        final HandCards hand = play.findViewById(R.id.hand_cards);
        for (SurfaceHolder.Callback callback : shadowOf(hand).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(hand.getHolder());
        }
        final GameState state = OfflineGameTest.gameState(play);
        final int varianten = table.game.getIntExtra(PlayComputer.EXTRA_VARIANTEN, 0);
        // Anna's client: the game dealt from the room's seed, fed by what arrives through her service
        final Player anna = table.others[0];
        // Anna's game is rebuilt from the seat names, the game's variants and a Random seeded with
        // her seed. Equal hands for all four seats show that dealing depends only on these.
        final GameState mirror = new GameState(new String[] { "Uwe", "Anna", "Bert", "Carl" }, varianten, false, new Random(anna.seed));
        for (int p = 0; p < 4; p++) {
            assertEquals("the same cards for player " + p, String.valueOf(mirror.getCards(p)), String.valueOf(state.getCards(p)));
        }

        play.findViewById(R.id.gesund).performClick();
        idle(0);
        if (dialog() != null && dialog().isShowing()) {
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // a silent marriage is fine
        }
        // applied counts Anna's events already fed into the mirror. The keys in sent make sure
        // each reservation, and each turn of the other players, is sent only once.
        int applied = 0;
        final Set<String> sent = new HashSet<>();
        AlertDialog report = null;
        for (int i = 0; i < 2400 && report == null; i++) {
            step();
            while (applied < anna.events.size()) {
                // Each event is "type player rest", as Player recorded it, so field 2 holds the
                // reservation, the bid or the card.
                final String[] event = anna.events.get(applied++).split(" ");
                final int player = Integer.parseInt(event[1]);
                if (event[0].equals(String.valueOf(MultiplayerService.EVENT_VORBEHALT))) {
                    mirror.vorbehaltSagen(player, Integer.parseInt(event[2]), true, mApp, varianten);
                } else if (event[0].equals(String.valueOf(MultiplayerService.EVENT_ANSAGE))) {
                    mirror.macheAnsage(player, Integer.parseInt(event[2]), mApp);
                } else if (event[0].equals(String.valueOf(MultiplayerService.EVENT_MOVE))) {
                    mirror.placeCard(new Card(event[2]), player, 1, mApp);
                    mirror.finishStack(mApp);
                }
            }
            // the three others say their reservations, then bid and play their cards, as the computer would
            if (!mirror.allReservationsDeclared()) {
                for (int p = 1; p < 4; p++) {
                    // Set.add returns false for a key already present, so while the echo is on its
                    // way a player's reservation is not sent again.
                    if (!mirror.hasAnnouncedReservation(p) && sent.add("reservation " + p)) {
                        final Player other = table.others[p - 1];
                        // The data is the seat, the recommended reservation and the player's name,
                        // sent from that player's own service.
                        other.service.send(MultiplayerService.EVENT_VORBEHALT, p + " " + mirror.getRecommendedVorbehalt(p, varianten) + " " + other.name);
                    }
                }
            } else if (!mirror.isEnd() && mirror.getActivePlayer() != 0 && sent.add(mirror.getTrickNumber() + mirror.getStackHash())) {
                final int p = mirror.getActivePlayer();
                final int bid = mirror.getRecommendedAnsage(p);
                // A bid is sent only when the mirror allows it, and it goes before the card.
                if (mirror.kannAnsageMachen(p, bid)) {
                    table.others[p - 1].service.send(MultiplayerService.EVENT_ANSAGE, p + " " + bid);
                }
                final Card card = ComputerMoves.getRecommendedCard(mirror, mirror.getStapel(), mirror.getCards(p), mirror.getSoloArt(), varianten);
                // The stack hash goes with the card, so receivers can hold back a move that
                // arrives before the moves it follows, as Player.onMove does.
                table.others[p - 1].service.send(MultiplayerService.EVENT_MOVE, p + " " + card + " " + mirror.getStackHash());
            }
            if (dialog() != null && dialog().isShowing() && OfflineGameTest.isReport(OfflineGameTest.title(dialog()))) {
                report = dialog();
            } else if (hand.isActive() && state.getActivePlayer() == 0 && state.hasAnnouncedReservation(0) && !state.isStackComplete()) {
                OfflineGameTest.playRecommendedCard(hand, state);
            }
        }
        assertNotNull("the round report shows", report);
        assertTrue("Anna's game ended too", mirror.isEnd());
        // The mirror's points are compared only after its startNextRound. The new Random only
        // seeds the next deal.
        mirror.startNextRound(new Random(), mApp, false, false);
        for (int p = 0; p < 4; p++) {
            assertEquals("points of player " + p, mirror.getPoints(p), state.getPoints(p));
        }
        assertEquals(1, state.getGamesPlayed());
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // chat: a quick message and a custom one go to the others, the conversation lists them with Anna's
        anna.service.send(MultiplayerService.EVENT_SHOUT, "1 Gut gespielt, Uwe");
        waitFor("Anna's message shows", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Gut gespielt, Uwe"));
        multiplayerMenu(play, 1);
        final String quick = mApp.getResources().getStringArray(R.array.shout_predefined_messages)[0];
        // Item 1 of the multiplayer menu lists the predefined messages, and item 0 of that list
        // sends the first of them.
        shadowOf(dialog()).clickOnItem(0);
        multiplayerMenu(play, 0);
        final AlertDialog custom = dialog();
        ((EditText) custom.findViewById(R.id.shout_input_text)).setText("Noch eine Runde?");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Receivers record the user's messages with seat 0 in front of the text.
        waitFor("the others get both messages", () -> table.others[2].events.contains(MultiplayerService.EVENT_SHOUT + " 0 " + quick)
                && table.others[2].events.contains(MultiplayerService.EVENT_SHOUT + " 0 Noch eine Runde?"));
        multiplayerMenu(play, 2);
        final String log = String.valueOf(shadowOf(dialog()).getMessage());
        assertTrue(log, log.contains("Gut gespielt, Uwe") && log.contains(quick) && log.contains("Noch eine Runde?"));

        // announced leave: the others are told
        multiplayerMenu(play, 3);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Bert is told by an EVENT_LEAVE with the user's seat 0.
        waitFor("the others hear that the user leaves", () -> table.others[1].events.contains(MultiplayerService.EVENT_LEAVE + " 0"));
    }

    private static void multiplayerMenu(final PlayComputer play, final int item) {
        play.findViewById(R.id.menu_multiplayer).performClick();
        shadowOf(dialog()).clickOnItem(item);
        idle(0);
    }

    @Test
    public void tablesAreRefusedBySettingsToNonFriendsAndWhenFull() throws Exception {
        final Lobby lobby = openLobby().get();
        final Player anna = new Player("Anna");

        // the settings node refuses tables while switched off, to old versions and above the cap
        final Firebase settings = new Firebase(MyApp.MULTIPLAYER_FIREBASE_URL).child("settings");
        try {
            settings.setValue(new FirebaseBean_Settings(0, 100, false));
            idle(0);
            createTable(lobby, 0);
            assertEquals(mApp.getString(R.string.online_maintenance_title), OfflineGameTest.title(dialog()));
            // The first value, 101, is stored as the latest app version, as the check below shows.
            settings.setValue(new FirebaseBean_Settings(101, 100, true));
            idle(0);
            createTable(lobby, 0);
            assertEquals(mApp.getString(R.string.new_version), OfflineGameTest.title(dialog()));
            assertEquals(101, PreferenceManager.getDefaultSharedPreferences(mApp).getInt(MyApp.PREFERENCE_LATEST_APP_VERSION, 0));
            // With the second value lowered from 100 to 1, the user and Anna are already more than
            // that.
            settings.setValue(new FirebaseBean_Settings(0, 1, true));
            idle(0);
            createTable(lobby, 0);
            assertEquals(mApp.getString(R.string.over_capacity_title), OfflineGameTest.title(dialog()));
        } finally {
            // The node is removed even when an assertion fails, so later tests are not refused.
            settings.removeValue();
            idle(0);
        }
        // None of the three refused attempts made a table.
        assertEquals(null, anna.tableOf(mUserService.getUserUUID()));
        // a table that is gone refuses a join as full
        anna.service.openRoom("gone", MultiplayerService.VISIBILITY_PUBLIC, anna.id());
        waitFor("refused: gone", () -> anna.joinErrors.equals(Arrays.asList(MultiplayerService.ERROR_JOIN_ROOM_FULL)));

        anna.service.createRoom("Anna", mApp.variantenToBitmask(true), MultiplayerService.VISIBILITY_FRIENDS);
        waitFor("Anna's table shows in the lobby", () -> anna.tableOf(anna.id()) != null && row(lobby, anna.tableOf(anna.id())) != null);
        final String room = anna.tableOf(anna.id());
        // A friends-only table is named with table_name_friends.
        assertEquals(mApp.getString(R.string.table_name_friends, "Anna"), row(lobby, room).getName(false));
        tapRow(lobby, room);
        waitFor("refused: friends only", () -> mApp.getString(R.string.room_join_private).equals(ShadowToast.getTextOfLatestToast()));

        // once Anna has made the user, Bert, Carl and Dora her friends, they may sit down, but not a fifth
        final Player bert = new Player("Bert");
        final Player carl = new Player("Carl");
        final Player dora = new Player("Dora");
        for (String friend : new String[] { mUserService.getUserUUID(), bert.id(), carl.id(), dora.id() }) {
            // Anna adds each of them as a friend.
            anna.service.addFriendship(friend, "");
        }
        idle(0);
        tapRow(lobby, room);
        // With Anna's friendship in place, the same tap now seats the user.
        waitFor("the user sits at Anna's table", () -> row(lobby, room).isConnectedTo());
        for (Player friend : new Player[] { bert, carl }) {
            waitFor(friend.name + " sees the table", () -> friend.rooms.containsKey(room));
            friend.service.openRoom(room, MultiplayerService.VISIBILITY_FRIENDS, anna.id());
        }
        waitFor("the table is full", () -> carl.gameRoom != null);
        final Intent game = shadowOf(lobby).getNextStartedActivity();
        // The user joined Anna's table before Bert and Carl, so the user gets seat 1 and the same
        // seed as Carl.
        assertEquals("the user sits in seat 1", 1, game.getIntExtra(PlayComputer.EXTRA_LOCAL_POSITION_ID, -1));
        assertEquals(carl.seed, game.getLongExtra(PlayComputer.EXTRA_SEED, 0));
        dora.service.openRoom(room, MultiplayerService.VISIBILITY_FRIENDS, anna.id());
        // Dora is a friend too, so only the count refuses her.
        waitFor("refused: full", () -> dora.joinErrors.equals(Arrays.asList(MultiplayerService.ERROR_JOIN_ROOM_FULL)));
        assertEquals(Arrays.asList(), bert.joinErrors);
    }

    private static void createTable(final Lobby lobby, final int visibilityItem) {
        lobby.findViewById(R.id.create_table).performClick();
        shadowOf(dialog()).clickOnItem(visibilityItem);
        // Waits until a dialog other than create_table is showing: the refusal, or whatever the
        // lobby shows next.
        waitFor("an answer to the new table", () -> dialog().isShowing() && !OfflineGameTest.title(dialog()).equals(lobby.getString(R.string.create_table)));
    }

    @Test
    public void eventsThatComeTooEarlyWaitAndAreAppliedInOrder() throws Exception {
        final Player anna = new Player("Anna");
        final Player bert = new Player("Bert");
        anna.service.createRoom("Anna", 0, MultiplayerService.VISIBILITY_PUBLIC);
        waitFor("Bert sees Anna's table", () -> bert.tableOf(anna.id()) != null);
        bert.service.openRoom(bert.tableOf(anna.id()), MultiplayerService.VISIBILITY_PUBLIC, anna.id());
        waitFor("Bert sits at the table", () -> bert.service.isConnectedToChannel());

        // Bert sends the moves in reverse order. Only "1 33333 S" fits stack "S", which makes it
        // "S1". Then the held "2 22222 S1" fits and gives "S12", and at last "3 11111 S12" fits.
        anna.stack = "S";
        bert.service.send(MultiplayerService.EVENT_MOVE, "3 11111 S12");
        bert.service.send(MultiplayerService.EVENT_MOVE, "2 22222 S1");
        bert.service.send(MultiplayerService.EVENT_SHOUT, "1 Hallo");
        bert.service.send(MultiplayerService.EVENT_MOVE, "1 33333 S");
        waitFor("all moves are applied", () -> anna.events.size() == 4);
        // The shout carries no stack, so it is applied as it comes, ahead of the held moves.
        assertEquals(Arrays.asList(MultiplayerService.EVENT_SHOUT + " 1 Hallo", MultiplayerService.EVENT_MOVE + " 1 33333 S",
                MultiplayerService.EVENT_MOVE + " 2 22222 S1", MultiplayerService.EVENT_MOVE + " 3 11111 S12"), anna.events);

        // a move that still comes too early waits until the game asks for the queue again (trick taken)
        anna.stack = "S";
        bert.service.send(MultiplayerService.EVENT_MOVE, "0 44444 S3");
        // Half a second on the looper clock does not offer the refused move again.
        idle(500);
        assertEquals(4, anna.events.size());
        anna.stack = "S3";
        // dispatchQueuedEvents offers the held move at once, so it is checked right after the call
        // with no idle.
        anna.service.dispatchQueuedEvents();
        assertEquals(MultiplayerService.EVENT_MOVE + " 0 44444 S3", anna.events.get(4));
    }

    @Test
    public void tableRowsListTheirMembersInSeatOrder() throws Exception {
        final Lobby lobby = openLobby().get();
        final Player anna = new Player("Anna");
        final Player bert = new Player("Bert");
        // The variants are the default bitmask with bit 0 flipped, and the rules title reports 96
        // for them.
        anna.service.createRoom("Anna", mApp.variantenToBitmask(true) ^ 1, MultiplayerService.VISIBILITY_PUBLIC);
        waitFor("Anna's table shows in the lobby", () -> anna.tableOf(anna.id()) != null && row(lobby, anna.tableOf(anna.id())) != null);
        final String room = anna.tableOf(anna.id());
        final Room row = row(lobby, room);
        // getName(true) adds the seat count, here 1 of 4.
        assertEquals(mApp.getString(R.string.table_name_public, "Anna") + " (1/4)", row.getName(true));
        assertEquals("Anna", row.getUserList());
        // A row view is built to read its rules title.
        final View view = lobby.getListAdapter().getView(position(lobby, room), null, lobby.getListView());
        assertEquals(mApp.getString(R.string.table_rules_with_resemblance, 96), ((TextView) view.findViewById(R.id.rules_title)).getText().toString());

        bert.service.openRoom(room, MultiplayerService.VISIBILITY_PUBLIC, anna.id());
        waitFor("Bert is listed", () -> "Anna, Bert".equals(row.getUserList()));
        tapRow(lobby, room);
        // The user is added last, under the self_x label.
        waitFor("the user is listed", () -> ("Anna, Bert, " + mApp.getString(R.string.self_x, "Uwe")).equals(row.getUserList()));
        assertTrue(row.isConnectedTo());
        anna.service.leaveRoom();
        // After Anna leaves, the remaining members keep their order.
        waitFor("Anna has left", () -> ("Bert, " + mApp.getString(R.string.self_x, "Uwe")).equals(row.getUserList()));
        // A tap on the table the user sits at leaves it.
        tapRow(lobby, room); // the user leaves
        waitFor("the user has left", () -> !row.isConnectedTo() && "Bert".equals(row.getUserList()));
        bert.service.leaveRoom();
        // The table is removed from the list once its last member has left.
        waitFor("the empty table is gone", () -> row(lobby, room) == null);
    }

    @Test
    public void whoIsOnlineListsFriendsFirstThenByNameAndSelfLast() throws Exception {
        final Lobby lobby = openLobby().get();
        // These Players need no variable, because mServices keeps their services for teardown.
        new Player("Carl");
        new Player("anna");
        new Player("Bert");
        waitFor("four players online", () -> status(lobby).equals(mApp.getString(R.string.players_online_x, 4)));
        final String self = mApp.getString(R.string.self_x, "Uwe");

        lobby.findViewById(R.id.who_is_online).performClick();
        // Names are sorted without regard to case, so "anna" comes before "Bert", and the user is
        // listed last.
        assertEquals(Arrays.asList("anna", "Bert", "Carl", self), itemsOf(dialog()));
        // Item 2 is Carl, and the only choice for a non-friend is to add him.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(Arrays.asList(mApp.getString(R.string.friends_user_add)), itemsOf(dialog()));
        shadowOf(dialog()).clickOnItem(0);
        waitFor("Carl is a friend", () -> mApp.getString(R.string.friends_user_added, "Carl").equals(ShadowToast.getTextOfLatestToast()));

        lobby.findViewById(R.id.who_is_online).performClick();
        // As a friend, Carl is listed first under the friend_x label.
        assertEquals(Arrays.asList(mApp.getString(R.string.friend_x, "Carl"), "anna", "Bert", self), itemsOf(dialog()));
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(Arrays.asList(mApp.getString(R.string.friends_user_remove)), itemsOf(dialog()));
        shadowOf(dialog()).clickOnItem(0);
        waitFor("Carl is no friend", () -> mApp.getString(R.string.friends_user_removed, "Carl").equals(ShadowToast.getTextOfLatestToast()));
        lobby.findViewById(R.id.who_is_online).performClick();
        // With the friendship removed, the list is back in name order.
        assertEquals(Arrays.asList("anna", "Bert", "Carl", self), itemsOf(dialog()));
    }
}
