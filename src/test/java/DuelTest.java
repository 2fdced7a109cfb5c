/*
 * Plays duels on the emulated phone through Phone's key presses. It reads or overwrites the duel's
 * private fields by name to force outcomes: healthTarget to end a duel, shields to block hits, and
 * shots to drop a shot at a chosen point. Each step polls with Phone.await until the duel reaches
 * the state the test expects.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import server.GameServer;

public class DuelTest {
    /**
     * Phone.get returns the named field boxed; the cast unboxes it.
     */
    private static int field(DuelScreen duel, String name) {
        return (Integer) Phone.get(duel, name);
    }

    private static int[] array(DuelScreen duel, String name) {
        return (int[]) Phone.get(duel, name);
    }

    private static void awaitTurn(DuelScreen duel, int player, int state) throws InterruptedException {
        // The player index and the state must both match, since the same state number recurs for
        // each player.
        Phone.await("state " + state + " of player " + player, () -> field(duel, "currentPlayer") == player && field(duel, "state") == state);
    }

    /** Closes the controls dialog that comes with the first duel, and waits for the duel to be set up. */
    private static DuelScreen enterDuel() throws InterruptedException {
        Phone.await("Controles", () -> "Controles".equals(Phone.title()));
        Phone.press(Phone.FIRE);
        Phone.await("duel", () -> Phone.screen() instanceof DuelScreen);
        DuelScreen duel = (DuelScreen) Phone.screen();
        Phone.await("duel set up", () -> field(duel, "state") == 2);
        return duel;
    }

    private static DuelScreen startDuel(int item) throws Exception {
        // Port 1, with no server started, for modes that play without the network.
        Phone.startToMainMenu("http://localhost:1/");
        Phone.choose(0);
        Phone.await("Jogar", () -> Phone.screen().state == 5);
        Phone.choose(item);
        return enterDuel();
    }

    /** Waits for the falling items to land, as the game does before it lets a player charge a shot. */
    private static void fire(DuelScreen duel) throws InterruptedException {
        // Waits until itemsLow is false, then holds FIRE for 400 ms to charge the shot.
        Phone.await("items down", () -> !(Boolean) Phone.get(duel, "itemsLow"));
        Phone.hold(Phone.FIRE, 400);
    }

    /** The user aims and fires, the computer aims and fires back, and the user's turn comes again. */
    private static void exchangeShotsWithTheComputer(DuelScreen duel) throws InterruptedException {
        int me = field(duel, "myIndex");
        long aim = ((long[]) Phone.get(duel, "angles"))[me];
        Phone.hold(Phone.UP, 300);
        // Holding UP for 300 ms must change this player's stored angle.
        assertNotEquals(aim, ((long[]) Phone.get(duel, "angles"))[me]);
        // an umbrella keeps the computer's shot from ending the duel here
        array(duel, "shields")[me] = 1;
        fire(duel);
        // The computer's state 5 must come before the user's state 2 returns.
        awaitTurn(duel, 1 - me, 5);
        awaitTurn(duel, me, 2);
    }

    private static void injectShot(DuelScreen duel, int x, int y, int type) {
        Vector<long[]> shots = (Vector<long[]>) Phone.get(duel, "shots");
        synchronized (shots) {
            // x and y are shifted into the upper 32 bits, so x = 40 goes in as 40L << 32; the lock
            // keeps the add from interleaving with other code synchronized on the vector.
            shots.addElement(new long[] { (long) x << 32, (long) y << 32, 2L << 32, 0, type });
        }
    }

    @Test
    public void singleplayerTurnsPassWithTheComputerUntilOneSideFallsAndFireThenReturnsToTheMenu() throws Exception {
        DuelScreen duel = startDuel(0);
        // Menu item 0 gives mode 1; training gives 0 and an online match 3, as the other tests
        // assert.
        assertEquals(1, field(duel, "gameMode"));
        exchangeShotsWithTheComputer(duel);
        int me = field(duel, "myIndex");
        // A zero target for the computer's side makes the next hit end the duel.
        array(duel, "healthTarget")[1 - me] = 0;
        fire(duel);
        Phone.await("game over", () -> field(duel, "state") == 8 && Phone.screen() instanceof DialogBox);
        Phone.press(Phone.FIRE);
        // FIRE closes the game-over dialog back to the duel, and a second FIRE leaves for the main
        // menu, state 3.
        Phone.await("duel", () -> Phone.screen() == duel);
        Phone.press(Phone.FIRE);
        Phone.await("main menu", () -> Phone.screen().state == 3);
    }

    @Test
    public void twoPlayersTakeTurnsOnOnePhone() throws Exception {
        DuelScreen duel = startDuel(1);
        fire(duel);
        // After player 0 fires, player 1 gets state 2, and after player 1 fires, player 0 gets it
        // again.
        awaitTurn(duel, 1, 2);
        long aim = ((long[]) Phone.get(duel, "angles"))[1];
        Phone.hold(Phone.UP, 300);
        assertNotEquals(aim, ((long[]) Phone.get(duel, "angles"))[1]);
        fire(duel);
        awaitTurn(duel, 0, 2);
    }

    @Test
    public void trainingWhileWaitingForAnOnlineMatchIsADuelAgainstTheComputer() throws Exception {
        // Port 0 lets the server pick a free port, which port() reports.
        GameServer server = new GameServer(0, 30, 15000, 90000, 900000);
        try {
            Phone.startToMainMenu("http://localhost:" + server.port() + "/");
            Phone.choose(1);
            // State 41 is the go-online prompt; FIRE in the waiting screen, state 31, starts the
            // training duel.
            Phone.await("Fique online", () -> Phone.screen().state == 41);
            Phone.press(Phone.FIRE);
            Phone.await("waiting", () -> Phone.screen().state == 31);
            Phone.press(Phone.FIRE);
            DuelScreen duel = enterDuel();
            assertEquals(0, field(duel, "gameMode"));
            exchangeShotsWithTheComputer(duel);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aHitDoesDamageUnlessAnUmbrellaBlocksItWhichIsThenUsedUp() throws Exception {
        DuelScreen duel = startDuel(1);
        // The shots land relative to player 1: 18 pixels above, then 13 above, then 3 below.
        int x = array(duel, "playerX")[1], y = array(duel, "playerY")[1] - 18;
        Vector<int[]> effects = (Vector<int[]>) Phone.get(duel, "effects");
        array(duel, "shields")[1] = 1;
        injectShot(duel, x, y, 1);
        // An effect with e[2] == 3 marks the block, and health stays at 100.
        Phone.await("blocked", () -> effects.stream().anyMatch(e -> e[2] == 3));
        Phone.await("umbrella used", () -> array(duel, "shields")[1] == 0);
        assertEquals(100, array(duel, "healthTarget")[1]);

        injectShot(duel, x, y + 5, 1);
        Phone.await("hit", () -> array(duel, "healthTarget")[1] < 100);
        int health = array(duel, "healthTarget")[1];
        assertEquals(31, health);
        // The damage effect's e[3] is the health change, 31 - 100 = -69.
        assertTrue(effects.stream().anyMatch(e -> e[2] == 1 && e[3] == health - 100));

        // the umbrella also blocks a blast on the ground at the player's feet
        array(duel, "shields")[1] = 1;
        injectShot(duel, x, y + 21, 1);
        // The blocked ground blast shows as e[2] == 3 with e[3] == -25, and health stays at 31.
        Phone.await("blast blocked", () -> effects.stream().anyMatch(e -> e[2] == 3 && e[3] == -25));
        Phone.await("umbrella used", () -> array(duel, "shields")[1] == 0);
        assertEquals(health, array(duel, "healthTarget")[1]);
    }

    @Test
    public void theAimAndTheCratersRestOnSineCosineAndArcsine() {
        // Results are compared after scaling by 100 or 1000 and truncating with toInt, so the
        // arcsine must match sixthOfPi to three decimals.
        long sixthOfPi = 0x3243f6a88L / 6;
        assertEquals(0, Widget.toInt(Widget.sinFixed(0) * 100));
        assertEquals(-50, Widget.toInt(Widget.sinFixed(-sixthOfPi) * 100));
        assertEquals(87, Widget.toInt(Widget.cosFixed(-sixthOfPi) * 100));
        assertEquals(Widget.toInt(sixthOfPi * 1000), Widget.toInt(Widget.asinFixed(0x80000000L) * 1000));
    }

    @Test
    public void aShotThatMeetsAnItemGivesItToTheShooterWhoseNextShotIsThatItem() throws Exception {
        DuelScreen duel = startDuel(1);
        Phone.await("items down", () -> !(Boolean) Phone.get(duel, "itemsLow"));
        Vector<int[]> effects = (Vector<int[]>) Phone.get(duel, "effects");
        int[] types = { 16, 17, 10 };
        array(duel, "healthTarget")[0] = 40;
        for (int i = 0; i < 3; ++i) {
            // Each pass takes the first item effect (e[2] == 0), sets its type, and shoots exactly
            // where it lies.
            int[] item = effects.stream().filter(e -> e[2] == 0).findFirst().get();
            item[3] = types[i];
            injectShot(duel, item[0], item[1], 1);
            // Pickup shows as the effect leaving the list while its e[2] stays 0.
            Phone.await("picked up", () -> item[2] == 0 && !effects.contains(item));
        }
        // After types 16, 17 and 10, health rose from 40 to 90, one umbrella was gained, and 10
        // waits as player 0's next shot.
        assertEquals(90, array(duel, "healthTarget")[0]);
        assertEquals(1, array(duel, "shields")[0]);
        assertArrayEquals(new int[] { 10 }, ((int[][]) Phone.get(duel, "usedItems"))[0]);

        awaitTurn(duel, 1, 2);
        fire(duel);
        awaitTurn(duel, 0, 2);
        fire(duel);
        Vector<long[]> shots = (Vector<long[]>) Phone.get(duel, "shots");
        // Player 0's following shot has type 10, and the stored item is used up.
        Phone.await("bananas", () -> shots.stream().anyMatch(s -> s[4] == 10));
        assertEquals(0, ((int[][]) Phone.get(duel, "usedItems"))[0].length);
    }
}
