package com.mellevan.doppelkopf;

import static com.mellevan.doppelkopf.GameState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The rules the offline game rests on: legal cards, trick winner, card and game points
 * with bids, Hochzeit / solo / Armut, and saving a game to its string or a Parcel and back.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * A round in the given trick where each seat (0..3) holds the given cards and seat 0 leads
     * (seat 3 dealt). Cards are suit D(Karo) H(Herz) S(Pik) C(Kreuz) and rank 9 J Q K T A, "*"
     * marks a piglet; seats with a Kreuz-Dame are Re. There is no other way to give a GameState
     * a chosen hand than loading it from its string, so the string of a dealt game is changed.
     */
    private static GameState deal(int variants, int trick, String... hands) throws Exception {
        String[] f = new GameState(new String[] {"A", "B", "C", "D"}, variants, false, new Random(1))
                .toString().split("§", -1);
        StringBuilder cards = new StringBuilder();
        int[] teams = {TEAM_CONTRA, TEAM_CONTRA, TEAM_CONTRA, TEAM_CONTRA};
        int n = 0;
        for (int p = 0; p < 4; p++) {
            for (String c : hands[p].split(" ")) {
                // suit, rank, possessor + 4, special role + 4 (piglet 0, none -1), rule
                cards.append(n++ > 0 ? "," : "").append("DHSC".indexOf(c.charAt(0)))
                        .append("9JQKTA".indexOf(c.charAt(1))).append(p + 4)
                        .append(c.endsWith("*") ? 4 : 3).append(0);
                if (c.startsWith("CQ")) teams[p] = teams[p] == TEAM_RE ? TEAM_MARRIAGE : TEAM_RE;
            }
        }
        for (; n < NUMBER_TOTAL_CARDS; n++) cards.append(",null");
        f[1] = "3";
        f[3] = MyApp.implode(teams);
        f[18] = cards.toString();
        f[19] = "0";
        f[20] = String.valueOf(trick);
        return new GameState(String.join("§", f));
    }

    /** The game with one field of its saved string replaced. */
    private static GameState set(GameState g, int field, String value) throws Exception {
        String[] f = g.toString().split("§", -1);
        f[field] = value;
        return new GameState(String.join("§", f));
    }

    private void say(GameState g, int variants, int... reservations) {
        for (int p = 0; p < 4; p++) g.vorbehaltSagen(p, reservations[p], true, ctx, variants);
    }

    private static Card card(GameState g, int seat, String code) {
        for (Card c : g.getCards(seat)) {
            if (c.getSuit() == "DHSC".indexOf(code.charAt(0)) && c.getRank() == "9JQKTA".indexOf(code.charAt(1))) return c;
        }
        throw new AssertionError("seat " + seat + " holds no " + code);
    }

    /** The seats in turn play the given cards; returns the seat that took the trick. */
    private int play(GameState g, String... codes) throws Exception {
        for (String code : codes) {
            int p = g.getActivePlayer();
            assertNotNull(code, g.placeCard(card(g, p, code), p, -1, ctx));
        }
        g.finishStack(ctx);
        return g.getActivePlayer();
    }

    /** Each seat holds the given cards; seat 0 plays a solo (or none) and all play their first. */
    private int winner(int variants, int solo, int trick, String... hands) throws Exception {
        GameState g = deal(variants, trick, hands);
        say(g, variants, solo, SOLO_NONE, SOLO_NONE, SOLO_NONE);
        String[] first = new String[4];
        for (int p = 0; p < 4; p++) first[p] = hands[p].split(" ")[0];
        return play(g, first);
    }

    /** Seat 0 has led its first card in the given game. */
    private GameState led(int variants, int solo, String... hands) throws Exception {
        GameState g = deal(variants, 1, hands);
        say(g, variants, solo, SOLO_NONE, SOLO_NONE, SOLO_NONE);
        g.placeCard(card(g, 0, hands[0].split(" ")[0]), 0, -1, ctx);
        return g;
    }

    private static boolean legal(GameState g, int seat, String code) {
        return g.isMoveLegal(card(g, seat, code));
    }

    private static GameState viaParcel(GameState g) {
        Parcel p = Parcel.obtain();
        g.writeToParcel(p, 0);
        p.setDataPosition(0);
        GameState back = GameState.CREATOR.createFromParcel(p);
        p.recycle();
        return back;
    }

    private static int[] points(GameState g) {
        return new int[] {g.getPoints(0), g.getPoints(1), g.getPoints(2), g.getPoints(3)};
    }

    @Test
    public void legalCardsFollowTheLeadWithTrumpsByVariantAndSolo() throws Exception {
        // Pik led: the Pik-Dame is trump and does not follow Pik; who has no Pik plays anything
        GameState g = led(0, SOLO_NONE, "SA", "SQ SK", "HT C9", "D9 H9");
        assertFalse(legal(g, 1, "SQ"));
        assertTrue(legal(g, 1, "SK"));
        assertTrue(legal(g, 2, "HT") && legal(g, 2, "C9"));
        // the computer plays the one legal card
        assertSame(card(g, 1, "SK"), ComputerMoves.getRecommendedCard(g, g.getStapel(), g.getCards(1), SOLO_NONE, 0));

        // trump led: the Dulle and the Pik-Dame follow, a plain Ace does not
        g = led(0, SOLO_NONE, "D9", "HT SA", "SQ CA", "HA CA");
        assertTrue(legal(g, 1, "HT"));
        assertFalse(legal(g, 1, "SA"));
        assertFalse(legal(g, 2, "CA"));
        assertTrue(legal(g, 3, "HA"));

        // Herz led: the Dulle is trump, unless "Herz-10 bedient Herz", where it must follow Herz
        assertTrue(legal(led(0, SOLO_NONE, "HA", "HT S9", "H9", "H9"), 1, "S9"));
        assertFalse(legal(led(FLAG_VARIANT_TEN_OF_HEARTS_FOLLOWS_SUIT, SOLO_NONE, "HA", "HT S9", "H9", "H9"), 1, "S9"));
        // with the Karo-10 as Dulle the Herz-10 is a plain Herz
        assertFalse(legal(led(FLAG_VARIANT_TEN_OF_DIAMONDS_ATOP, SOLO_NONE, "HA", "HT DT", "H9", "H9"), 1, "DT"));

        // Buben-Solo: the Pik-Dame is a plain Pik and must follow; a Bube is trump
        g = led(0, SOLO_JACKS, "SA", "SQ DJ", "H9", "H9");
        assertTrue(legal(g, 1, "SQ"));
        assertFalse(legal(g, 1, "DJ"));
        // Fleischlos: no trumps, the Herz-10 follows Herz
        assertFalse(legal(led(0, SOLO_FLESHLESS, "HA", "HT CQ", "H9", "H9"), 1, "CQ"));
        // Herz-Solo: Herz is trump, a Kreuz-Dame follows it, Karo does not
        g = led(0, SOLO_SUIT_SOLO_HEARTS, "HA", "DA CQ", "H9", "H9");
        assertTrue(legal(g, 1, "CQ"));
        assertFalse(legal(g, 1, "DA"));
    }

    @Test
    public void trickGoesToTheHighestCardByVariantAndSolo() throws Exception {
        assertEquals(2, winner(0, SOLO_NONE, 1, "SK", "ST", "SA", "HA")); // highest of the suit led
        assertEquals(3, winner(0, SOLO_NONE, 1, "SK", "SA", "S9", "D9")); // the lowest trump wins
        assertEquals(1, winner(0, SOLO_NONE, 1, "CQ", "HT", "CQ", "DA")); // the Dulle is highest
        assertEquals(0, winner(0, SOLO_NONE, 1, "HT", "HT", "CQ", "CQ")); // of two equal cards the first
        // "zweitedulle": the second Dulle wins, but with "not in the last trick" not in the 10th
        // trick without nines
        int second = FLAG_VARIANT_SECOND_MISTRESS_TRUMPS;
        assertEquals(1, winner(second, SOLO_NONE, 1, "HT", "HT", "CQ", "CQ"));
        int notLast = second | FLAG_VARIANT_SECOND_MISTRESS_NOT_LAST_TRICK | FLAG_VARIANT_WITHOUT_NINES;
        assertEquals(1, winner(notLast, SOLO_NONE, 9, "HT", "HT", "CQ", "CQ"));
        assertEquals(0, winner(notLast, SOLO_NONE, 10, "HT", "HT", "CQ", "CQ"));
        // Karo-Koenig as Dulle: it beats the Kreuz-Dame, the Herz-10 is a plain Herz
        assertEquals(1, winner(FLAG_VARIANT_KING_OF_DIAMONDS_ATOP, SOLO_NONE, 1, "CQ", "DK", "HT", "CQ"));
        // Schweine: the Karo-Ace of the seat holding both beats the Dulle
        assertEquals(0, winner(FLAG_VARIANT_PIGLET, SOLO_NONE, 1, "DA* DA*", "HT", "CQ", "CQ"));
        // Buben-Solo: the Kreuz-Bube trumps the Herz-10; Fleischlos: the Herz-Ace takes the Dame
        assertEquals(1, winner(0, SOLO_JACKS, 1, "HT", "CJ", "HA", "C9"));
        assertEquals(1, winner(0, SOLO_FLESHLESS, 1, "HK", "HA", "CQ", "HT"));
    }

    /** Plays the round's last trick (each seat its one card), scores it and checks the totals. */
    private String score(GameState g, int[] expected) throws Exception {
        while (!g.isEnd()) {
            String[] trick = new String[4];
            for (int i = 0; i < 4; i++) trick[i] = code(g.getCards((g.getActivePlayer() + i) % 4).get(0));
            play(g, trick);
        }
        String report = g.startNextRound(new Random(2), ctx, false, false);
        assertEquals(report, Arrays.toString(expected), Arrays.toString(points(g)));
        return report;
    }

    private static String code(Card c) {
        return "" + "DHSC".charAt(c.getSuit()) + "9JQKTA".charAt(c.getRank());
    }

    @Test
    public void gamePointsCountCardPointsBidsAndSpecialPoints() throws Exception {
        // last trick CQ D9 CQ DK (10 points) to seat 0; Re (seats 0, 2) ends with 121 and wins
        GameState g = set(deal(0, 1, "CQ", "D9", "CQ", "DK"), 13, "60,60,51,59");
        say(g, 0, 0, 0, 0, 0);
        String report = score(g, new int[] {1, -1, 1, -1});
        assertTrue(report, report.contains("Re: 121 Augen, 1 Punkt"));

        // with 120 Kontra wins, plus one for winning against the Kreuz-Damen
        g = set(deal(0, 1, "CQ", "D9", "CQ", "DK"), 13, "60,60,50,60");
        say(g, 0, 0, 0, 0, 0);
        report = score(g, new int[] {-2, 2, -2, 2});
        assertTrue(report, report.contains("Kontra gewinnt gegen die Alten"));

        // ... but when only Kontra bid, Re wins with 120 and gets 2 for the Kontra
        g = set(deal(0, 1, "CQ", "D9", "CQ", "DK"), 13, "60,60,50,60");
        say(g, 0, 0, 0, 0, 0);
        g.macheAnsage(1, ANNOUNCEMENT_CONTRA, ctx);
        score(g, new int[] {3, -3, 3, -3});

        // Re bid "keine 90" and took 140: Kontra wins 1, plus 2 for the Re and 1 for the "keine 90"
        g = set(deal(0, 1, "CQ", "D9", "CQ", "DK"), 13, "70,50,60,50");
        say(g, 0, 0, 0, 0, 0);
        g.macheAnsage(0, ANNOUNCEMENT_RE, ctx);
        g.macheAnsage(2, ANNOUNCEMENT_RE_90, ctx);
        report = score(g, new int[] {-4, 4, -4, 4});
        assertTrue(report, report.contains("Ansagen für Kontra: 3 Punkte"));

        // "Re und Kontra verdoppeln": 160 for Re gives 2 points, doubled twice
        int doubling = FLAG_VARIANT_RE_CONTRA_DOUBLE;
        g = set(deal(doubling, 1, "CQ", "D9", "CQ", "DK"), 13, "80,40,70,40");
        say(g, doubling, 0, 0, 0, 0);
        g.macheAnsage(0, ANNOUNCEMENT_RE, ctx);
        g.macheAnsage(1, ANNOUNCEMENT_CONTRA, ctx);
        score(g, new int[] {8, -8, 8, -8});

        // Kontra (seat 1) catches the Fuchs of seat 0 in a trick of 41: Fuchs and Doppelkopf
        // come on top of 2 points (Re under 90) and the one against the Kreuz-Damen
        g = set(set(deal(0, 1, "DA", "HT", "DT", "DT"), 13, "40,70,40,49"), 3, "1,-1,1,-1");
        say(g, 0, 0, 0, 0, 0);
        report = score(g, new int[] {-5, 5, -5, 5});
        assertTrue(report, report.contains("Fuchs gefangen für Kontra"));
        assertTrue(report, report.contains("Doppelkopf für Kontra"));
        assertTrue(report, report.contains("Gesamt: 5 Punkte für Kontra"));

        // seat 1 wins a Buben-Solo with 160: 2 points, three times for the soloist
        g = set(deal(0, 1, "D9", "CJ", "DK", "DT"), 13, "30,144,25,25");
        say(g, 0, 0, SOLO_JACKS, 0, 0);
        report = score(g, new int[] {-2, 6, -2, -2});
        assertTrue(report, report.contains("Gesamt: 6 Punkte für Re"));
    }

    @Test
    public void bidsBelongToOneSideAndCloseWithTheTricks() throws Exception {
        // seats 0 and 2 are Re, in the second trick of the round
        String[] hands = {"CQ C9 S9", "D9 CK SK", "CQ CT ST", "DK CA SA"};
        GameState g = deal(0, 2, hands);
        say(g, 0, 0, 0, 0, 0);
        assertFalse(g.kannAnsageMachen(1, ANNOUNCEMENT_RE));
        assertFalse(g.kannAnsageMachen(0, ANNOUNCEMENT_CONTRA));
        g.macheAnsage(1, ANNOUNCEMENT_CONTRA, ctx);
        assertEquals(ANNOUNCEMENT_CONTRA, g.getAnsageByParty(1));
        assertEquals(TEAM_CONTRA, g.getPublicTeam(1));
        assertFalse(g.kannAnsageMachen(3, ANNOUNCEMENT_CONTRA)); // no second Kontra
        play(g, "C9", "CK", "CT", "CA");
        // third trick: too late for a first bid, but Re may still answer the Kontra
        assertFalse(g.kannAnsageMachen(0, ANNOUNCEMENT_RE_90));
        assertTrue(g.kannAnsageMachen(0, ANNOUNCEMENT_RE));
        assertTrue(g.kannAnsageMachen(1, ANNOUNCEMENT_CONTRA_90));
        play(g, "SA", "S9", "SK", "ST");
        assertFalse(g.kannAnsageMachen(0, ANNOUNCEMENT_RE));

        // the other way round: Kontra answers a Re one trick later
        g = deal(0, 2, hands);
        say(g, 0, 0, 0, 0, 0);
        g.macheAnsage(0, ANNOUNCEMENT_RE, ctx);
        play(g, "C9", "CK", "CT", "CA");
        assertTrue(g.kannAnsageMachen(1, ANNOUNCEMENT_CONTRA));

        // the bid the computer (and the hint) would choose for a strong hand is weighed against
        // the opponents' card points: after taking the first two tricks it rises to "keine 30"
        g = deal(0, 1, "HT HT CQ SQ SQ HQ CJ CJ SJ DA DA HA", "CQ HQ DQ DQ HJ DJ DJ DT DK D9 H9 HK",
                "SJ HJ DT DK D9 HK HA S9 SK ST SA SA", "H9 S9 SK ST C9 C9 CK CK CT CT CA CA");
        say(g, 0, 0, 0, 0, 0);
        assertEquals(ANNOUNCEMENT_RE_60, g.getRecommendedAnsage(0));
        assertEquals(0, play(g, "HA", "H9", "HK", "H9"));
        assertEquals(0, play(g, "DA", "DK", "DK", "CK"));
        assertEquals(ANNOUNCEMENT_RE_30, g.getRecommendedAnsage(0));
    }

    @Test
    public void hochzeitFindsItsPartnerInTheFirstTricksOrPlaysAlone() throws Exception {
        String[] hands = {"CQ CQ HA DA", "H9 S9 D9 DK", "HK SK DJ DT", "HT SA C9 CK"};
        GameState g = deal(0, 1, hands);
        assertFalse(g.kannVorbehaltSagen(1, SOLO_MARRIAGE, 0));
        say(g, 0, SOLO_MARRIAGE, 0, 0, 0);
        assertEquals(SOLO_MARRIAGE, g.getSoloArt());
        assertFalse(g.kannAnsageMachen(0, ANNOUNCEMENT_RE)); // no bids while the partner is open
        assertEquals(3, play(g, "DA", "D9", "DJ", "HT"));
        assertEquals(TEAM_RE, g.getPlayersTeam(3, true, 0));
        assertTrue(g.kannAnsageMachen(0, ANNOUNCEMENT_RE));

        // "Hochzeit nur mit Fehlstich": the trump trick finds no partner, the Pik trick does
        int fehl = FLAG_VARIANT_NON_TRUMP_SUIT_DETERMINES_MARRIAGE;
        g = deal(fehl, 1, hands);
        say(g, fehl, SOLO_MARRIAGE, 0, 0, 0);
        play(g, "DA", "D9", "DJ", "HT");
        assertEquals(TEAM_CONTRA, g.getPlayersTeam(3, true, 0));
        assertEquals(3, play(g, "SA", "HA", "S9", "SK"));
        assertEquals(TEAM_RE, g.getPlayersTeam(3, true, 0));

        // who takes the first three tricks plays alone, as a Karo-Solo
        g = deal(0, 1, "CQ CQ HT HT", "H9 S9 D9 DK", "HK SK DJ DT", "HA SA C9 CK");
        say(g, 0, SOLO_MARRIAGE, 0, 0, 0);
        play(g, "HT", "D9", "DJ", "HA");
        play(g, "HT", "DK", "DT", "SA");
        assertEquals(SOLO_MARRIAGE, g.getSoloArt());
        play(g, "CQ", "H9", "HK", "C9");
        assertEquals(SOLO_SUIT_SOLO_DIAMONDS, g.getSoloArt());
        assertEquals(0, g.getSoloPlayer());
    }

    @Test
    public void soloWinsOverOtherReservationsAndArmutSwapsCards() throws Exception {
        // Hochzeit (seat 0) and two solos: the first solo in turn order plays, and with
        // "Solist kommt raus" leads; the deal does not move on after it
        GameState g = deal(FLAG_VARIANT_START_IN_SOLO, 1, "CQ CQ HT HT", "H9 S9 D9 DK", "HK SK DJ DT", "HA SA C9 CK");
        say(g, FLAG_VARIANT_START_IN_SOLO, SOLO_MARRIAGE, SOLO_NONE, SOLO_QUEENS, SOLO_JACKS);
        assertEquals(SOLO_QUEENS, g.getSoloArt());
        assertEquals(2, g.getSoloPlayer());
        assertEquals(2, g.getActivePlayer());
        assertEquals(TEAM_RE, g.getPlayersTeam(2, true, 0));
        assertEquals(TEAM_CONTRA, g.getPlayersTeam(0, true, 0));
        g.startNextRound(new Random(2), ctx, false, false);
        assertEquals(0, g.getActivePlayer());

        // Armut: seat 0 with three trumps offers them, seat 1 takes them and gives three back;
        // the offer survives a Parcel (the screen turned while seat 1 chose its cards)
        int armut = FLAG_VARIANT_POVERTY;
        g = deal(armut, 1, "DJ D9 DK HA HA HK SA SA SK CA CA CK", "CQ HT HT SQ SQ HQ HQ DQ DQ CJ CJ SJ",
                "CQ SJ HJ HJ DJ DA DA DT DT DK D9 H9", "H9 HK S9 S9 ST ST SK C9 C9 CK CT CT");
        assertEquals(3, g.getArmutSwapCardCount(0, armut));
        assertFalse(g.kannVorbehaltSagen(2, SOLO_POVERTY, armut));
        g.setArmutSwapOffer(0, g.getRecommendedSwapCards(0, false, armut));
        say(g, armut, SOLO_POVERTY, 0, 0, 0);
        g = viaParcel(g);
        g.armutAnnehmen(1, g.getRecommendedSwapCards(1, true, armut), ctx, 3);
        assertEquals(SOLO_POVERTY, g.getSoloArt());
        assertEquals(12, g.getCards(0).size());
        assertEquals(12, g.getCards(1).size());
        assertTrue(hand(g, 1).contains("D9"));
        assertTrue(hand(g, 0).contains("CJ"));
        assertEquals(TEAM_POVERTY, g.getPlayersTeam(0, true, 0));
        assertEquals(TEAM_RE, g.getPlayersTeam(1, true, 0));
        assertEquals(TEAM_CONTRA, g.getPlayersTeam(2, true, 0));
    }

    @Test
    public void savedGameStringAndParcelRestoreTheGame() throws Exception {
        GameState g = new GameState(new String[] {"Anna", "Bea", "Carl", "Dora"}, FLAG_VARIANT_PIGLET, false, new Random(7));
        say(g, FLAG_VARIANT_PIGLET, 0, 0, 0, 0);
        g.macheAnsage(1, g.getPlayersTeam(1, true, 1) > 0 ? ANNOUNCEMENT_RE : ANNOUNCEMENT_CONTRA, ctx);
        for (int i = 0; i < 9; i++) {
            int p = g.getActivePlayer();
            g.placeCard(ComputerMoves.getRecommendedCard(g, g.getStapel(), g.getCards(p), g.getSoloArt(), FLAG_VARIANT_PIGLET), p, -1, ctx);
            if (g.isStackComplete()) g.finishStack(ctx);
        }
        String saved = g.toString();

        // the saved string loads to the same game (field 29 is not read back, by design)
        List<String> expected = new ArrayList<>(Arrays.asList(saved.split("§", -1)));
        List<String> loaded = new ArrayList<>(Arrays.asList(new GameState(saved).toString().split("§", -1)));
        expected.set(29, "");
        loaded.set(29, "");
        assertEquals(expected, loaded);

        // the shared link's string leaves out the round log and score history, nothing of the play
        List<String> shared = new ArrayList<>(Arrays.asList(new GameState(g.toString(true)).toString().split("§", -1)));
        assertEquals("", shared.get(25));
        for (int i : new int[] {25, 29, 31, 32, 33, 34, 35, 36, 37, 38}) {
            expected.set(i, "");
            shared.set(i, "");
        }
        assertEquals(expected, shared);

        // broken strings are refused: empty, cut short, a card cut, a number that is none
        String[] f = saved.split("§", -1);
        String[] badCard = f.clone();
        badCard[18] = f[18].substring(1);
        String[] badTurn = f.clone();
        badTurn[19] = "x";
        for (String[] broken : new String[][] {{""}, Arrays.copyOf(f, 38), badCard, badTurn}) {
            try {
                new GameState(String.join("§", broken));
                fail("accepted: " + String.join("§", broken));
            } catch (Exception e) {
                assertEquals("Could not parse GameState object", e.getMessage());
            }
        }

        // through a Parcel (screen rotation), and a Parcel without a game
        assertEquals(saved, viaParcel(g).toString());
        Parcel empty = Parcel.obtain();
        assertNull(GameState.CREATOR.createFromParcel(empty));
        empty.recycle();
    }

    @Test
    public void computerPlayersFinishARoundThatIsScoredAndCanBeDealtAgain() throws Exception {
        int v = FLAG_VARIANT_WITHOUT_NINES;
        Random rnd = new Random(11);
        GameState g = new GameState(new String[] {"A", "B", "C", "D"}, v, false, rnd);
        List<List<String>> dealt = new ArrayList<>();
        for (int p = 0; p < 4; p++) dealt.add(hand(g, p));
        int first = g.getActivePlayer();
        for (int p = 0; p < 4; p++) g.vorbehaltSagen(p, g.getRecommendedVorbehalt(p, v), true, ctx, v);
        int cards = 0;
        while (!g.isEnd()) {
            int p = g.getActivePlayer();
            int bid = g.getRecommendedAnsage(p);
            if (g.kannAnsageMachen(p, bid)) g.macheAnsage(p, bid, ctx);
            Card c = ComputerMoves.getRecommendedCard(g, g.getStapel(), g.getCards(p), g.getSoloArt(), v);
            assertTrue(code(c), g.isMoveLegal(c));
            assertNotNull(g.placeCard(c, p, -1, ctx));
            cards++;
            if (g.isStackComplete()) g.finishStack(ctx);
        }
        assertEquals(40, cards);
        assertEquals(240, g.getCurrentPoints(0) + g.getCurrentPoints(1) + g.getCurrentPoints(2) + g.getCurrentPoints(3));

        String report = g.startNextRound(rnd, ctx, false, false);
        assertTrue(report, report.contains("Gesamt: "));
        int[] scored = points(g);
        assertEquals(0, scored[0] + scored[1] + scored[2] + scored[3]);
        assertEquals(1, g.getGamesPlayed());
        assertEquals(10, g.getCards(0).size());

        // "repeat game": the same cards again, the same seat to start, not scored
        g.startNextRound(rnd, ctx, true, true);
        for (int p = 0; p < 4; p++) assertEquals(dealt.get(p), hand(g, p));
        assertEquals(first, g.getActivePlayer());
        g.startNextRound(rnd, ctx, false, false);
        assertEquals(Arrays.toString(scored), Arrays.toString(points(g)));

        // the trick points a computer player wants before it gives a queen keep the suit order
        assertEquals(13, new Card(Card.SUIT_CLUBS, Card.RANK_QUEEN).getDesiredPoints(SOLO_QUEENS, 0));
        assertEquals(11, new Card(Card.SUIT_CLUBS, Card.RANK_QUEEN).getDesiredPoints(SOLO_JACKS_AND_QUEENS, 0));
    }

    private static List<String> hand(GameState g, int seat) {
        List<String> codes = new ArrayList<>();
        for (Card c : g.getCards(seat)) codes.add(code(c));
        Collections.sort(codes);
        return codes;
    }
}
